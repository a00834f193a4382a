/*
 * Downloads one URL into one file on its own thread, tracking the amount received and the speed,
 * and optionally checks an MD5 hash. Status goes from NEW to STARTING to DOWNLOADING, then ends as
 * DONE, CANCELLED or ERROR. Each change and each periodic progress step is reported to
 * DownloadService and sent as an EVENT_UPDATE_STATUS event. A cancelled or failed download deletes
 * its partial file.
 */
package org.ixrovo.defrostsetup.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.ClosedByInterruptException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.ixrovo.defrostsetup.utils.EventManager;
import org.ixrovo.defrostsetup.utils.FileUtils;

public class DownloadTask implements Runnable {

	public static final String EVENT_UPDATE_STATUS = "DownloadTask.updateStatus";

	private File file;
	private URL url;
	private String md5;

	private Thread thread;
	/**
	 * Volatile because cancel() sets it from another thread while the download loop reads it.
	 */
	private volatile boolean cancel;

	public static final int STATUS_NEW = 0;
	public static final int STATUS_STARTING = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_CANCELLED = 4;
	public static final int STATUS_ERROR = 5;

	private int status = STATUS_NEW;

	/**
	 * Stays -1 until the connection reports a length, and remains -1 when the server sends none.
	 */
	private int length = -1;

	private int downloaded;

	private long startTime = 0;
	private long endTime = 0;

	private int rate = 0;

	DownloadTask(URL url, File file) {
		this.url = url;
		this.file = file;
	}

	DownloadTask(URL url, File file, String md5) {
		this.url = url;
		this.file = file;
		this.md5 = md5;
	}

	public File getFile() {
		return file;
	}

	public URL getUrl() {
		return url;
	}

	public int getStatus() {
		return status;
	}

	public int getLength() {
		return length;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getDownloadRate() {
		return rate;
	}

	public void start() {
		// Cancelled or failed tasks can be started again; a running or finished task is left
		// alone.
		if (status == STATUS_NEW || status == STATUS_CANCELLED
				|| status == STATUS_ERROR) {
			status = STATUS_STARTING;
			startTime = System.currentTimeMillis();
			cancel = false;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void cancel() {
		if (status == STATUS_STARTING || status == STATUS_DOWNLOADING) {
			cancel = true;
			// The interrupt can end a blocked read with ClosedByInterruptException, which run
			// ignores when cancel is set.
			thread.interrupt();
		}
	}

	private void updateStatus() {
		DownloadService.updateTaskStatus(this);
		EventManager.dispatchEvent(EVENT_UPDATE_STATUS, this);
	}

	public void run() {
		try {
			updateStatus();
			URLConnection con = url.openConnection();
			length = con.getContentLength();
			downloaded = 0;

			MessageDigest md5Digest = null;

			// If the MD5 algorithm is unavailable, the digest stays null and the hash check is
			// skipped.
			if (md5 != null) {
				try {
					md5Digest = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
				}
			}

			status = STATUS_DOWNLOADING;
			updateStatus();

			InputStream is = con.getInputStream();
			FileOutputStream os = new FileOutputStream(file);

			try {
				byte[] buffer = new byte[8192];
				try {
					int c = 0;
					
					long lastUpdateRate = System.currentTimeMillis();
					int rateCounter = 0;
					while (!cancel && ((c = is.read(buffer)) != -1)) {
						os.write(buffer, 0, c);
						if (md5Digest != null) {
							md5Digest.update(buffer, 0, c);
						}
						downloaded += c;
						
						rateCounter += c;
						if ((System.currentTimeMillis() - lastUpdateRate) > 500) {
							// Bytes received since the last report, divided by the elapsed
							// milliseconds and scaled to per second: 300000 bytes in 600 ms gives
							// 500000 bytes/s.
							rate = (int) (rateCounter * 1000L / (System.currentTimeMillis() - lastUpdateRate));
							rateCounter = 0;
							updateStatus();
							lastUpdateRate = System.currentTimeMillis();
						}
					}
					
					rate = 0;
				} catch (ClosedByInterruptException e) {
					if (!cancel) {
						throw e;
					}
				}

				if (cancel) {
					endTime = System.currentTimeMillis();
					status = STATUS_CANCELLED;
					// Closed before the partial file is deleted, then set to null so the finally
					// block does not close it again.
					os.close();
					os = null;
					if (file.exists()) {
						file.delete();
					}
					updateStatus();
				} else {
					// Compared as a hex string with the expected md5; a mismatch goes to the outer
					// catch, which deletes the file and sets STATUS_ERROR.
					if (md5Digest != null && !FileUtils.toHex(md5Digest.digest()).equals(md5)) {
						throw new IOException("MD5 mismatch: " + file);
					}
					endTime = System.currentTimeMillis();
					status = STATUS_DONE;
					updateStatus();
				}
			} finally {
				rate = 0;
				is.close();
				if (os != null) {
					os.close();
				}
			}
		} catch (Throwable e) {
			rate = 0;
			Log.d("DownloadThread", "Error: " + e);
			e.printStackTrace();
			if (file.exists()) {
				file.delete();
			}
			endTime = System.currentTimeMillis();
			status = STATUS_ERROR;
			updateStatus();
		}
	}
}
