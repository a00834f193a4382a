/*
 * Tests SeparatedListAdapter's position mapping and TimeoutInputStream's data, end and timeout,
 * with no app screen involved.
 */
package org.ixrovo.defrostsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.ixrovo.defrostsetup.utils.SeparatedListAdapter;
import org.ixrovo.defrostsetup.utils.TimeoutInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void sectionsShowTheirHeaderThenTheirRows() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(RuntimeEnvironment.getApplication());
		adapter.addSection("Kernels", new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				R.layout.list_header, R.id.list_header_title, new String[] { "k1", "k2" }));
		adapter.addSection("Themes", new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				R.layout.list_header, R.id.list_header_title, new String[] { "t1" }));

		// Two headers plus three rows make 5.
		assertEquals(5, adapter.getCount());
		String[] items = { "Kernels", "k1", "k2", "Themes", "t1" };
		boolean[] rows = { false, true, true, false, true };
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], adapter.getItem(i));
			assertEquals(rows[i], adapter.isEnabled(i));
		}
		// Position 3 is the second header, so its type is 0. Position 4 is row 0 of the second
		// section: 1 + 1 for the first section's one type + 0 = 2.
		assertEquals(0, adapter.getItemViewType(3));
		assertEquals(2, adapter.getItemViewType(4));
		// The cast holds only while list_header's root view is its title TextView.
		TextView header = (TextView) adapter.getView(3, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("Themes", header.getText().toString());
	}

	@Test
	public void timeoutStreamGivesTheDataThenTheEnd() throws Exception {
		// The buffer of 2 is smaller than the 3 bytes, so reads must free room before the third
		// byte is stored. The byte 0xff checks that read returns it unsigned and not -1. A
		// closeTimeout of 0 lets close return without waiting for the thread.
		TimeoutInputStream in = new TimeoutInputStream(new ByteArrayInputStream(new byte[] { 'o', 'k', (byte) 0xff }), 2, 500, 0);
		assertEquals('o', in.read());
		assertEquals('k', in.read());
		assertEquals(0xff, in.read());
		assertEquals(-1, in.read());
		in.close();
	}

	@Test
	public void timeoutStreamGivesUpWhenNothingComes() throws Exception {
		PipedOutputStream out = new PipedOutputStream();
		// The pipe stays open after 'a', so the second read finds neither data nor an end and must
		// time out after 200 ms.
		TimeoutInputStream in = new TimeoutInputStream(new PipedInputStream(out), 16, 200, 0);
		out.write('a');
		out.flush();
		assertEquals('a', in.read());
		long start = System.currentTimeMillis();
		try {
			in.read();
			fail("read did not time out");
		} catch (InterruptedIOException e) {
			assertTrue(System.currentTimeMillis() - start >= 200);
		}
		out.close();
	}
}
