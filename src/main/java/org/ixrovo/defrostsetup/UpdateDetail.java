/*
 * Shows one update picked by its UID from the Intent, lets the user contact the author, and drives
 * downloading and installing the update's files. onCreate looks the update up in UpdateDatabase
 * and fills in the header views, and onClick routes taps by view id. Downloading queues each
 * FileDef with DownloadService, targeting a defrostsetup folder on external storage. Installing is
 * a chain of steps: the user confirms, the recovery file is checked (its download goes through
 * DownloadRecoveryDialog, whose dismissal comes back through the Handler), and then the files are
 * verified and passed to Installer.
 */
package org.ixrovo.defrostsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ixrovo.defrostsetup.download.DownloadService;
import org.ixrovo.defrostsetup.info.FileDef;
import org.ixrovo.defrostsetup.info.UpdateDatabase;
import org.ixrovo.defrostsetup.info.UpdateDef;
import org.ixrovo.defrostsetup.utils.FileDefListAdapter;
import org.ixrovo.defrostsetup.utils.ViewUtils;

public class UpdateDetail extends Activity implements Handler.Callback {

	/**
	 * Set once in onCreate from the database; it is null only when no update matches the UID, and
	 * in that case the activity finishes.
	 */
	private UpdateDef update = null;

	private ListView fileList;

	/**
	 * Message code that the recovery dialog posts to handler when it closes; handleMessage acts on
	 * it.
	 */
	private static final int WHAT_DOWNLOAD_RECOVERY_DIALOG_DISMISS = 1;

	private Handler handler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A Handler created without a Looper uses the current thread's, so the dialog's dismiss
		// message runs handleMessage on the UI thread.
		this.handler = new Handler(this);

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.update_detail, null);

		Intent intent = getIntent();
		// This key must match the one UpdateList puts in the Intent: the package name plus
		// ".UpdateDef.UID".
		String uid = intent.getStringExtra(getPackageName() + ".UpdateDef.UID");
		update = UpdateDatabase.getInstance(this).getUpdate(uid);

		if (update == null) {
			System.out.println("update == null");
			finish();
		} else {
			ViewUtils.setTextEtVisibility(layout, R.id.title, update.title);
			ViewUtils.setTextEtVisibility(layout, R.id.subtitle, update.subTitle);

			// The description header hides for both null and empty text, but the author header
			// below hides only when the author is null.
			layout.findViewById(R.id.headerDescription).setVisibility(
					update.description == null
							|| update.description.equals("") ? View.GONE
							: View.VISIBLE);
			ViewUtils.setTextEtVisibility(layout, R.id.description,
					update.description);

			layout.findViewById(R.id.headerAuthor).setVisibility(
					update.author == null ? View.GONE : View.VISIBLE);
			ViewUtils.setTextEtVisibility(layout, R.id.author,
					update.author != null ? update.author.name : null);
			ViewUtils.setTextEtVisibility(layout, R.id.authorEmail,
					update.author != null ? update.author.email : null);
			ViewUtils.setTextEtVisibility(layout, R.id.authorUrl,
					update.author != null ? update.author.url : null);

			ImageView vDonate = (ImageView) layout.findViewById(R.id.donate);
			// The donate icon appears only when a non-empty donate URL exists, and onClick's
			// donate case reads update.author.donateUrl without checking it again.
			if (update.author == null || update.author.donateUrl == null
					|| update.author.donateUrl.equals("")) {
				vDonate.setVisibility(View.GONE);
			} else {
				vDonate.setVisibility(View.VISIBLE);
			}
		}

		// This runs on the finish path as well, so the fileList lookup below still finds its view.
		setContentView(layout);

		this.fileList = (ListView) findViewById(R.id.fileList);
	}

	@Override
	protected void onStart() {
		super.onStart();

		fileList.setAdapter(new FileDefListAdapter(update));
	}

	/**
	 * The email and web cases read the address from the text of the tapped TextView itself.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.authorEmail: {
			TextView tv = (TextView) v;
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that handle email.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { tv.getText().toString() });
			startActivity(Intent.createChooser(emailIntent,
					getText(R.string.emailAuthor)));
		}
			break;

		case R.id.authorUrl: {
			TextView tv = (TextView) v;
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(tv.getText().toString()));
			startActivity(webIntent);
		}
			break;

		case R.id.donate: {
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setData(Uri.parse(update.author.donateUrl));
			startActivity(webIntent);
		}
			break;

		case R.id.btnDownload:
			download();
			break;

		case R.id.btnInstall:
			install();
			break;
		}

	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case WHAT_DOWNLOAD_RECOVERY_DIALOG_DISMISS:
			DownloadRecoveryDialog dlg = (DownloadRecoveryDialog) msg.obj;
			onDownloadRecoveryReturn(dlg.getResult());
			break;
		}
		// Returning false lets the Handler's own handleMessage run too, and the plain Handler
		// created in onCreate does nothing there.
		return false;
	}

	private void download() {
		// Each file is handled on its own: a bad URL or name is logged by the catch, and the loop
		// moves on to the next file.
		for (FileDef fileDef : update.files) {
			try {
				final URL url = new URL(fileDef.url);
				final File file = new File(
						Environment.getExternalStorageDirectory(),
						"defrostsetup");
				file.mkdirs();

				File target;

				if (fileDef.name == null) {
					target = new File(file, new File(url.getFile()).getName());
				} else {
					target = new File(file, fileDef.name);
				}

				// A name such as ../x.zip resolves outside the folder and is rejected before any
				// download starts.
				if (!isInsideFolder(file, target)) {
					throw new IOException("Invalid file name: " + target);
				}

				DownloadService.download(this, url, target, fileDef.md5);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. The added separator stops a
	 * sibling such as defrostsetup2/f from matching, and the folder itself also fails.
	 */
	private static boolean isInsideFolder(File folder, File target)
			throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(folderPath + File.separator);
	}

	private void install() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.install);
		builder.setMessage(R.string.confirmInstall);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						installConfirmed();
					}

				});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Second install step: when the recovery file is missing, the user is offered a download, and
	 * checkFiles runs only after it returns RESULT_OK.
	 */
	private void installConfirmed() {
		UpdateDatabase database = UpdateDatabase.getInstance(this);
		if (!database.checkRecoveryFile()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.recovery);
			builder.setMessage(R.string.confirmDownloadRecovery);
			builder.setPositiveButton(R.string.download,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DownloadRecoveryDialog dlg = new DownloadRecoveryDialog(
									UpdateDetail.this);
							// The dialog itself travels as msg.obj, so that handleMessage can read
							// its result.
							dlg
									.setDismissMessage(handler
											.obtainMessage(
													WHAT_DOWNLOAD_RECOVERY_DIALOG_DISMISS,
													0, 0, dlg));
							dlg.show();
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		} else {
			checkFiles();
		}

	}

	/**
	 * Results other than RESULT_OK and RESULT_ERR are ignored.
	 */
	private void onDownloadRecoveryReturn(int result) {
		switch (result) {
		case DownloadRecoveryDialog.RESULT_OK:
			checkFiles();
			break;

		case DownloadRecoveryDialog.RESULT_ERR:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.errorDownloadingRecovery);
			builder.setTitle(R.string.error);
			builder.show();
			break;
		}
	}

	private void checkFiles() {
		// Installer receives the files in the same order as update.files; a non-null return is
		// shown as a toast.
		if (update.checkFiles()) {
			List<File> fileList = new ArrayList<File>();
			for (FileDef fileDef : update.files) {
				fileList.add(fileDef.getFile());
			}
			File files[] = fileList.toArray(new File[fileList.size()]);
			String msg = Installer.install(this, files);
			if (msg != null) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.errorCheckingFiles);
			builder.show();
		}
	}

}
