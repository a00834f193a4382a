/*
 * Tests the Config and About tabs. The install-location choice is kept in a file under PHONE_DIR
 * and read back, the status report is posted to a local paste site and its URL shown, a failed
 * post shows errorSending, and About shows the build's version and opens its links.
 */
package org.ixrovo.defrostsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PasteSite;

public class ConfigAndAboutTest extends AppTest {

	/**
	 * Started only by sendStatusTo, so stopPasteSite skips it when a test did not use it.
	 */
	private PasteSite site;

	@After
	public void stopPasteSite() {
		if (site != null) {
			site.stop();
		}
	}

	/** Starts a paste site whose form is at that path, then taps Config's send button. */
	private Config sendStatusTo(String path) throws Exception {
		// The folder lies inside the served temporary folder, so pastes are deleted after the
		// test.
		site = new PasteSite(served.newFolder());
		// Set before the Config tab starts. The path decides whether the post reaches the paste
		// form.
		System.setProperty("org.ixrovo.defrostsetup.pasteUrl", site.url(path));
		Config config = startTab("Config");
		config.findViewById(R.id.Button01).performClick();
		return config;
	}

	@Test
	public void installLocationIsSetThroughPm() throws Exception {
		// PHONE_DIR must be set in the environment. Deleting the file first makes exists() below a
		// sign of this test's write.
		File stored = new File(System.getenv("PHONE_DIR"), "install_location");
		stored.delete();
		Config config = startTab("Config");
		Spinner locations = (Spinner) config.findViewById(R.id.spnInstLoc);
		assertEquals(0, locations.getSelectedItemPosition());
		assertTrue(locations.isEnabled());
		assertEquals(View.GONE, config.findViewById(R.id.usbdebug).getVisibility());

		locations.setSelection(2);
		// The file may be written after setSelection returns, so the test waits for it.
		waitFor(() -> stored.exists());
		assertEquals("2", Files.readString(stored.toPath()).trim());
		// A fresh Config tab must read the stored value back as its selection.
		Spinner again = (Spinner) startTab("Config").findViewById(R.id.spnInstLoc);
		assertEquals(2, again.getSelectedItemPosition());
	}

	@Test
	public void statusReportIsPostedAndItsUrlShown() throws Exception {
		Config config = sendStatusTo("api_public.php");
		// The message is this text, a newline, then the URL, and the URL is cut out after that
		// prefix.
		String sent = config.getString(R.string.sendThisURL) + "\n";
		waitFor(() -> latestDialogMessage().startsWith(sent));

		String url = latestDialogMessage().substring(sent.length());
		// Reading the paste back checks the body the app posted, not just the site's answer.
		String paste = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(paste, paste.contains("ROM Version: " + Build.DISPLAY + "\nBOOTLOADER: "));
		assertTrue(paste, paste.contains("\nUptime: "));
		assertTrue(paste, paste.contains("# ps\n") && paste.contains("PID"));
		assertTrue(paste, paste.contains("# df\n") && paste.contains("Filesystem"));

		// The neutral button must start a view intent for the same URL.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> shadowOf(config).peekNextStartedActivity() != null);
		Intent open = shadowOf(config).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(url, open.getDataString());
	}

	@Test
	public void pasteSiteErrorShowsErrorSending() throws Exception {
		// The site keeps a paste only for posts to api_public.php, so this post is answered
		// another way and the app must show errorSending.
		Config config = sendStatusTo("no_such_api.php");
		String error = config.getString(R.string.errorSending);
		waitFor(() -> latestDialogMessage().equals(error));
	}

	@Test
	public void aboutShowsTheRomVersionAndLinks() throws Exception {
		About about = startTab("About");
		assertEquals(Build.DISPLAY, ((TextView) about.findViewById(R.id.versionText)).getText().toString());
		assertEquals("File /data/changelog.txt does not exists.",
				((TextView) about.findViewById(R.id.changelogText)).getText().toString());

		about.findViewById(R.id.ImageView01).performClick();
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("/showthread.php?t=690477"));
		ViewGroup page = (ViewGroup) about.findViewById(R.id.versionText).getParent();
		// Child 3 of the page that holds the version text is taken as the donate view, so
		// reordering that layout breaks this index.
		page.getChildAt(3).performClick();
		Intent donate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertTrue(donate.getDataString().startsWith("https://www.paypal.com/"));
	}
}
