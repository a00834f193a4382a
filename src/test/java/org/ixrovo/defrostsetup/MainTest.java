/*
 * Checks that each tab tag starts the expected activity, and that each screen's layout holds one
 * of its known views.
 */
package org.ixrovo.defrostsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;

public class MainTest extends AppTest {

	@Test
	public void mainHostsTheThreeScreens() throws Exception {
		Activity updates = startTab("Updates");
		assertEquals(UpdateList.class, updates.getClass());
		assertNotNull(updates.findViewById(R.id.list));
		Activity config = startTab("Config");
		assertEquals(Config.class, config.getClass());
		assertNotNull(config.findViewById(R.id.spnInstLoc));
		Activity about = startTab("About");
		assertEquals(About.class, about.getClass());
		assertNotNull(about.findViewById(R.id.changelogText));
	}
}
