/*
 * Tests the update list and detail screens against the served database: rows and headers, the
 * cache on disk and its refresh, the failure message, the detail's fields and links, and
 * downloading an update's files through DownloadService.
 */
package org.ixrovo.defrostsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.ixrovo.defrostsetup.download.DownloadService;
import org.ixrovo.defrostsetup.download.DownloadTask;
import org.ixrovo.defrostsetup.info.UpdateDef;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UpdateListTest extends AppTest {

	/**
	 * Gives null for a view that is not visible, so hidden fields compare equal to null.
	 */
	private static String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void listShowsTheServedGroupsThenKeepsItsCache() throws Exception {
		File xml = serveDatabase();
		UpdateList list = startTab("Updates");
		TextView status = (TextView) list.findViewById(R.id.status);
		// There is no cache yet, so the status reads downloadingList until the list arrives.
		assertEquals(list.getText(R.string.downloadingList), status.getText().toString());
		ListView rows = (ListView) list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter() != null);
		assertEquals(View.GONE, status.getVisibility());

		Adapter adapter = rows.getAdapter();
		// Two group headers plus three updates make 5 rows.
		assertEquals(5, adapter.getCount());
		assertEquals("Kernels", adapter.getItem(0));
		assertEquals("Themes", adapter.getItem(3));
		View kernel = adapter.getView(1, null, rows);
		assertEquals("Kernel", text(kernel, R.id.title));
		assertEquals("Faster", text(kernel, R.id.subtitle));
		assertEquals("Alex", text(kernel, R.id.author));
		// Old kernel has no author element, so its row shows the unknow text.
		assertEquals(list.getString(R.string.unknow), text(adapter.getView(2, null, rows), R.id.author));
		// The loaded list is kept in the app's private files as updates.dat.
		assertTrue(list.getFileStreamPath("updates.dat").exists());

		// Header rows are disabled, so tapping row 0 starts nothing.
		shadowOf(rows).performItemClick(0);
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		shadowOf(rows).performItemClick(4);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(UpdateDetail.class.getName(), detail.getComponent().getClassName());

		// a changed list that is not newer than the cache leaves the cache in place
		long time = xml.lastModified();
		Files.write(xml.toPath(), Files.readString(xml.toPath()).replace("Faster", "Changed").getBytes());
		// Restoring the old time after the write keeps the file's date from moving forward.
		xml.setLastModified(time);
		// Drops the list from memory, so the new screen must read the cache on disk.
		newProcess();
		list = startTab("Updates");
		ListView cached = (ListView) list.findViewById(R.id.list);
		// The cached list is shown at once, before any answer from the server.
		assertEquals("Kernel", ((UpdateDef) cached.getAdapter().getItem(1)).title);
		TextView updating = (TextView) list.findViewById(R.id.status);
		// With a cache present, the status reads updateingList instead of downloadingList.
		assertEquals(list.getText(R.string.updateingList), updating.getText().toString());
		waitFor(() -> updating.getVisibility() == View.GONE);
		// After the check ends, the subtitle is still Faster, so the changed list was not taken.
		assertEquals("Faster", ((UpdateDef) cached.getAdapter().getItem(1)).subTitle);
	}

	@Test
	public void listSaysWhenTheServerFails() throws Exception {
		// No database is served in this test, so the list request fails.
		UpdateList list = startTab("Updates");
		TextView status = (TextView) list.findViewById(R.id.status);
		String failed = list.getString(R.string.downloadFailed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// The status stays visible and shows the failure text, and no adapter is set.
		assertEquals(failed, text(list.findViewById(android.R.id.content), R.id.status));
		assertEquals(null, ((ListView) list.findViewById(R.id.list)).getAdapter());
	}

	@Test
	public void detailShowsTheUpdateAndItsFiles() throws Exception {
		serveDatabase();
		UpdateDetail detail = openDetail(1);
		View root = detail.findViewById(android.R.id.content);
		assertEquals("Kernel", text(root, R.id.title));
		assertEquals("Faster", text(root, R.id.subtitle));
		assertEquals("A faster kernel.", text(root, R.id.description));
		assertEquals("Alex", text(root, R.id.author));
		assertEquals("alex@example.org", text(root, R.id.authorEmail));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.donate).getVisibility());

		ListView files = (ListView) detail.findViewById(R.id.fileList);
		// File rows appear only after layout, so the test waits for both.
		waitFor(() -> files.getChildCount() == 2);
		assertEquals("kernel.zip", text(files.getChildAt(0), R.id.name));
		assertEquals("modem.zip", text(files.getChildAt(1), R.id.name));
		// Nothing is downloaded yet, so the modem row reads notPresent.
		assertEquals(detail.getString(R.string.notPresent), text(files.getChildAt(1), R.id.status));

		detail.findViewById(R.id.authorEmail).performClick();
		// The send intent comes wrapped in a chooser and is read from EXTRA_INTENT.
		Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("alex@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		detail.findViewById(R.id.authorUrl).performClick();
		assertEquals("http://example.org/alex", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.donate).performClick();
		assertEquals("http://example.org/donate", shadowOf(detail).getNextStartedActivity().getDataString());

		// the Theme update has neither author nor description
		View theme = openDetail(4).findViewById(android.R.id.content);
		// Without an author, the author header and the donate link are hidden too.
		assertEquals(View.GONE, theme.findViewById(R.id.headerAuthor).getVisibility());
		assertEquals(View.GONE, theme.findViewById(R.id.headerDescription).getVisibility());
		assertEquals(View.GONE, theme.findViewById(R.id.donate).getVisibility());
	}

	@Test
	public void downloadFetchesEachFileOfTheUpdate() throws Exception {
		serveDatabase();
		UpdateDetail detail = openDetail(1);
		ListView files = (ListView) detail.findViewById(R.id.fileList);
		DownloadService service = download(detail);
		// Both tasks must reach STATUS_DONE, and the file list must have redrawn with no status on
		// the modem row.
		waitFor(() -> DownloadService.getDownloadTask(downloaded("kernel.zip")).getStatus() == DownloadTask.STATUS_DONE
				&& DownloadService.getDownloadTask(downloaded("modem.zip")).getStatus() == DownloadTask.STATUS_DONE
				&& files.getChildCount() == 2 && text(files.getChildAt(1), R.id.status) == null);

		assertEquals("kernel bytes", Files.readString(downloaded("kernel.zip").toPath()));
		assertEquals("modem bytes", Files.readString(downloaded("modem.zip").toPath()));
		assertEquals(null, text(files.getChildAt(0), R.id.status));
		NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification may be left once both downloads finish.
		assertEquals(0, shadowOf(notifications).size());
		// The service must stop itself after both files are done.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void fileMissingOrDamagedOnTheServerShowsTheFailedRow() throws Exception {
		serveDatabase();
		// old.zip is overwritten, so its bytes no longer match its listed md5.
		Files.writeString(new File(served.getRoot(), "old.zip").toPath(), "damaged");
		// Row 4, Theme, has no file on the server, and row 2, Old kernel, has a damaged one. Both
		// must end with notPresentErrorDown on their single file row.
		for (int row : new int[] { 4, 2 }) {
			UpdateDetail detail = openDetail(row);
			ListView files = (ListView) detail.findViewById(R.id.fileList);
			download(detail);
			String failed = detail.getString(R.string.notPresentErrorDown);
			waitFor(() -> files.getChildCount() == 1 && failed.equals(text(files.getChildAt(0), R.id.status)));
		}
		// Neither failed download may be left on external storage.
		assertTrue(!downloaded("theme.zip").exists());
		assertTrue(!downloaded("old.zip").exists());
	}
}
