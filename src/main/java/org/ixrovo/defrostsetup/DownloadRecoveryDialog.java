/*
 * Horizontal progress dialog that starts downloading the recovery image when shown. It writes the
 * image to the file that UpdateDatabase names and checks its MD5 against the expected value. The
 * worker thread posts (max, progress) pairs through handler and sets result before each dismiss,
 * so a dismiss listener can read getResult. The cancel button sets a volatile flag that the copy
 * loop checks before each chunk.
 */
package org.ixrovo.defrostsetup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.ixrovo.defrostsetup.info.UpdateDatabase;
import org.ixrovo.defrostsetup.utils.FileUtils;

public class DownloadRecoveryDialog extends ProgressDialog implements
		Runnable, DialogInterface.OnClickListener {

	public static final int RESULT_OK = 0;
	public static final int RESULT_ERR = 1;
	public static final int RESULT_CANCEL = 2;

	final Handler handler = new Handler() {
		public void handleMessage(Message m) {
			setMax(m.arg1);
			setProgress(m.arg2);
		}
	};

	/**
	 * Written on the UI thread and read on the worker, so both flags are volatile.
	 */
	private volatile boolean cancel = false;
	private Thread thread;
	private volatile int result;

	public DownloadRecoveryDialog(Context context) {
		super(context);

		setProgressStyle(STYLE_HORIZONTAL);
		setMessage(context.getText(R.string.downloadingRecoveryImage));
		setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), this);

		// A Thread can be started only once, so each instance supports a single showing.
		this.thread = new Thread(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		thread.start();
	}

	public void onClick(DialogInterface dialog, int which) {
		// the button dismisses the dialog at once: its result must already say so
		result = RESULT_CANCEL;
		cancel = true;
	}

	public void run() {
		int done = 0;
		UpdateDatabase ud = UpdateDatabase.getInstance(getContext());
		final File f = ud.getRecoveryFile();
		System.out.println("URL: " + ud.recoveryUrl);
		try {
			URL url = new URL(ud.recoveryUrl);

			URLConnection con = url.openConnection();
			// getContentLength gives -1 when the server sends no length; that value is passed on
			// as the bar maximum.
			int total = con.getContentLength();
			long t = 0;
			// arg1 carries the maximum and arg2 the bytes written so far.
			handler.obtainMessage(0, total, done).sendToTarget();

			MessageDigest md = MessageDigest.getInstance("MD5");

			InputStream is = con.getInputStream();
			f.getParentFile().mkdirs();
			FileOutputStream os = new FileOutputStream(f);
			try {
				byte[] buf = new byte[8192];
				t = System.currentTimeMillis();
				for (int i = is.read(buf); i != -1; i = is.read(buf)) {
					// On cancel the partial file is deleted before dismissing, so no unchecked
					// image is left behind.
					if (cancel) {
						this.result = RESULT_CANCEL;
						f.delete();
						dismiss();
						return;
					}
					os.write(buf, 0, i);

					if (md != null) {
						md.update(buf, 0, i);
					}

					done += i;
					// Progress is posted at most about every 500 ms. For example, a chunk
					// finishing 620 ms after the last post sends an update and restarts the timer.
					if (System.currentTimeMillis() - t > 500) {
						handler.obtainMessage(0, total, done).sendToTarget();
						t = System.currentTimeMillis();
					}
				}
			} finally {
				is.close();
				os.close();
			}
			// A final post after the loop makes the bar show the full byte count.
			handler.obtainMessage(0, total, done).sendToTarget();

			String md5 = FileUtils.toHex(md.digest());

			// String equals is case-sensitive, so the expected MD5 must use the same hex case that
			// toHex produces.
			if (md5.equals(ud.recoveryMd5)) {
				this.result = RESULT_OK;
				dismiss();
			} else {
				this.result = RESULT_ERR;
				f.delete();
				dismiss();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			this.result = RESULT_ERR;
			f.delete();
			dismiss();
			return;
		}
	}

	public int getResult() {
		return result;
	}
}
