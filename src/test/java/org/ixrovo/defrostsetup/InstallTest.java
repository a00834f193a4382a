/*
 * Tests installing the Kernel update from end to end: the app checks the downloaded files' MD5s,
 * fetches the recovery image, writes update.sh into its files folder and reboots. Reboots are seen
 * as lines in a file under PHONE_DIR, which each test deletes first. Damaged or wrongly hashed
 * files must be deleted, and then nothing may reboot.
 */
package org.ixrovo.defrostsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class InstallTest extends AppTest {

	/**
	 * One "reboot recovery" line is added for each reboot.
	 */
	private final File reboot = new File(System.getenv("PHONE_DIR"), "reboot");

	@Before
	public void phoneStandIns() {
		// the install script reboots the phone: only the stand-in may be reached
		assertTrue(System.getenv("PATH").startsWith(new File("stubs/phone").getAbsolutePath() + ":"));
		reboot.delete();
	}

	private static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Taps install on the Kernel update and answers yes. */
	private static UpdateDetail install() throws Exception {
		// Row 1 is the Kernel update in the served list.
		UpdateDetail detail = openDetail(1);
		detail.findViewById(R.id.btnInstall).performClick();
		answer(R.string.confirmInstall, AlertDialog.BUTTON_POSITIVE);
		return detail;
	}

	private static void answer(int message, int button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the expected dialog is showing before answering, so a missing dialog fails
		// here instead of pressing the wrong button.
		assertEquals(dialog.getContext().getString(message), latestDialogMessage());
		dialog.getButton(button).performClick();
		waitFor(() -> true);
	}

	@Test
	public void installDownloadsTheRecoveryThenRebootsIntoIt() throws Exception {
		// a file name as a browser gives a second copy
		File xml = serveDatabase();
		// The file's name in the list becomes one with a space and brackets, which the script must
		// keep unchanged.
		write(xml, Files.readString(xml.toPath()).replace("modem.zip", "modem (2).zip"));
		// Both update files are present with the served content, so only the recovery has to be
		// downloaded.
		write(downloaded("kernel.zip"), "kernel bytes");
		write(downloaded("modem (2).zip"), "modem bytes");
		UpdateDetail detail = install();
		answer(R.string.confirmDownloadRecovery, AlertDialog.BUTTON_POSITIVE);
		// the script's reboot, then the app's own reboot helper, reach the stand-in
		waitFor(() -> reboot.length() == "reboot recovery\n".length() * 2);

		assertEquals("recovery image", Files.readString(downloaded("recovery.zip").toPath()));
		String script = Files.readString(new File(detail.getFilesDir(), "update.sh").toPath());
		assertTrue(script, script.contains("install_zip SDCARD:/defrostsetup/kernel.zip"));
		assertTrue(script, script.contains("install_zip SDCARD:/defrostsetup/modem (2).zip"));
		assertTrue(script, script.contains("cat " + downloaded("recovery.zip") + " > /cache/update.zip"));
		assertEquals("reboot recovery\nreboot recovery\n", Files.readString(reboot.toPath()));
	}

	@Test
	public void cancellingTheRecoveryDownloadDeletesItAndInstallsNothing() throws Exception {
		serveDatabase();
		// A recovery of 64 << 20 bytes, that is 64 MiB, keeps the download running long enough to
		// cancel it partway through.
		Files.write(new File(served.getRoot(), "recovery.zip").toPath(), new byte[64 << 20]);
		write(downloaded("kernel.zip"), "kernel bytes");
		write(downloaded("modem.zip"), "modem bytes");
		install();
		answer(R.string.confirmDownloadRecovery, AlertDialog.BUTTON_POSITIVE);
		DownloadRecoveryDialog dialog = (DownloadRecoveryDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		// The dialog's private thread is joined so that the cancelled download has stopped before
		// the checks, so the field must keep the name thread.
		Field thread = DownloadRecoveryDialog.class.getDeclaredField("thread");
		thread.setAccessible(true);
		((Thread) thread.get(dialog)).join();
		waitFor(() -> true);

		assertFalse(downloaded("recovery.zip").exists());
		assertFalse(reboot.exists());
	}

	@Test
	public void damagedFileIsDeletedAndNothingInstalls() throws Exception {
		serveDatabase();
		write(downloaded("recovery.zip"), "recovery image");
		write(downloaded("kernel.zip"), "kernel bytes");
		// Only modem.zip differs from its listed MD5, so the check must fail on that file alone.
		write(downloaded("modem.zip"), "damaged");
		UpdateDetail detail = install();

		// The check fails before the recovery prompt, so no second answer is given.
		assertEquals(detail.getString(R.string.errorCheckingFiles), latestDialogMessage());
		assertFalse(downloaded("modem.zip").exists());
		assertFalse(new File(detail.getFilesDir(), "update.sh").exists());
		assertFalse(reboot.exists());
	}

	@Test
	public void recoveryWithTheWrongMd5IsDeleted() throws Exception {
		serveDatabase();
		// The served recovery no longer matches the md5 in the list, so the downloaded copy must
		// be rejected.
		write(new File(served.getRoot(), "recovery.zip"), "tampered image");
		UpdateDetail detail = install();
		answer(R.string.confirmDownloadRecovery, AlertDialog.BUTTON_POSITIVE);
		String error = detail.getString(R.string.errorDownloadingRecovery);
		waitFor(() -> error.equals(latestDialogMessage()));

		assertFalse(downloaded("recovery.zip").exists());
		assertFalse(reboot.exists());
	}
}
