package org.ixrovo.defrostsetup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.ixrovo.defrostsetup.info.UpdateDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

/** Starts the app as Android would, against an update server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	protected UpdateServer server;

	@Before
	public void startServer() throws Exception {
		server = new UpdateServer(served.getRoot());
		System.setProperty("org.ixrovo.defrostsetup.updateUrl", server.url(""));
		newProcess();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** As after a restart of the app: no update list in memory. */
	protected static void newProcess() throws Exception {
		Field instance = UpdateDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts Main, then the activity of its tab, as the tab host does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startTab(String tag) throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Runs the main thread's messages until the condition holds, 10 s at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
