/*
 * Base class for the app's Robolectric tests. Before each test it serves a temporary folder over
 * HTTP, points the app at it with a system property and clears the update list held in memory;
 * after the test it stops the server. Subclasses build data with serveDatabase and serve, drive
 * the screens with startTab, openDetail and download, and keep pace with the main looper through
 * waitFor.
 */
package org.ixrovo.defrostsetup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.ixrovo.defrostsetup.download.DownloadService;
import org.ixrovo.defrostsetup.info.UpdateDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

/** Starts the app as Android would, against an update server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * The folder is made before each test and deleted after it, so served files never carry over
	 * to the next test.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	protected UpdateServer server;

	@Before
	public void startServer() throws Exception {
		server = new UpdateServer(served.getRoot());
		// Set before any screen starts, since every test starts its screens after this method
		// runs.
		System.setProperty("org.ixrovo.defrostsetup.updateUrl", server.url(""));
		// Each test starts with no list in memory, so a list loaded by an earlier test cannot leak
		// into it.
		newProcess();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Serves two groups of three updates; the Theme update's file is not on the server. */
	protected File serveDatabase() throws Exception {
		File xml = served.newFile("updates_15.xml");
		// Shown as list rows with one header per group, Kernel is row 1, Old kernel row 2 and
		// Theme row 4. Theme's URL has no md5 attribute.
		Files.write(xml.toPath(), ("<database>"
				+ "<recovery url='" + serve("recovery.zip", "recovery image") + "'/>"
				+ "<group title='Kernels'>"
				+ "<update title='Kernel' subtitle='Faster' url='http://example.org/kernel'>"
				+ "<author name='Alex' email='alex@example.org' url='http://example.org/alex' donateurl='http://example.org/donate'/>"
				+ "<description>A faster kernel.</description>"
				+ "<file url='" + serve("kernel.zip", "kernel bytes") + "'/>"
				+ "<file name='modem.zip' url='" + serve("radio.zip", "modem bytes") + "'/>"
				+ "</update>"
				+ "<update title='Old kernel'><file url='" + serve("old.zip", "old kernel") + "'/></update>"
				+ "</group>"
				+ "<group title='Themes'><update title='Theme'><file url='" + server.url("theme.zip") + "'/></update></group>"
				+ "</database>").getBytes(StandardCharsets.UTF_8));
		return xml;
	}

	/** Writes a served file and gives its URL and MD5 as the list's attributes. */
	protected String serve(String name, String content) throws Exception {
		Files.write(new File(served.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The text closes the url attribute and opens md5, so the caller's closing quote ends md5:
		// url='<url>' md5='<hex>'.
		return server.url(name) + "' md5='"
				+ HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)));
	}

	/** Starts the update tab, waits for the served list and taps the update at that row. */
	protected static UpdateDetail openDetail(int row) throws Exception {
		UpdateList list = startTab("Updates");
		ListView rows = (ListView) list.findViewById(R.id.list);
		// A set adapter is taken as the sign that the served list has loaded.
		waitFor(() -> rows.getAdapter() != null);
		shadowOf(rows).performItemClick(row);
		// The tap only records an intent in Robolectric, so the detail screen is built here from
		// that intent.
		return start(UpdateDetail.class, shadowOf(list).getNextStartedActivity());
	}

	/** Taps download, then starts DownloadService with the intents that the app asked for, as Android would. */
	protected static DownloadService download(UpdateDetail detail) {
		detail.findViewById(R.id.btnDownload).performClick();
		ServiceController<DownloadService> service = null;
		// Takes every service start recorded since the last drain, in order. The first intent
		// creates the service, and later ones go to the same instance, as with a running service.
		// At least one start is needed, or service stays null.
		for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
			service = service == null ? Robolectric.buildService(DownloadService.class, intent).create()
					: service.withIntent(intent);
			service.startCommand(0, 0);
		}
		return service.get();
	}

	/** The download's file in the app's folder on the external storage. */
	protected static File downloaded(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "defrostsetup"), name);
	}

	/** As after a restart of the app: no update list in memory. */
	protected static void newProcess() throws Exception {
		// Clears the static field by reflection, so the field must keep the name instance.
		Field instance = UpdateDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts Main, then the activity of its tab, as the tab host does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startTab(String tag) throws Exception {
		// setup() runs create, start and resume, so the tab host is filled before its specs are
		// read.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main uses each tab's title as its tag, so tests pass titles here.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// The class comes from the intent's component, so the cast to T is unchecked and a wrong T
		// fails at the caller.
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** The message of the dialog shown last, "" before any. */
	protected static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null" instead of throwing.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Runs the main thread's messages until the condition holds, 10 s at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass runs queued main-thread work, such as results posted back by background
			// threads, and the 20 ms sleep lets those threads move on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so waitFor(() -> true) just drains the
			// queue once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
