/*
 * Lets the user set the package manager's default install location and upload a device status
 * report. At creation it runs "pm getInstallLocation" through Shell and, if output comes back,
 * preselects the matching spinner row. Later spinner changes run "pm setInstallLocation" with the
 * row index. sendStatus shows dialog 0 and starts a worker thread that gathers build data plus ps
 * and df output, then posts it to a paste service. The worker reports each stage and the resulting
 * URL through handler, which retitles and dismisses the dialog and shows an alert.
 */
package org.ixrovo.defrostsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.ixrovo.defrostsetup.utils.Shell;

public class Config extends Activity implements AdapterView.OnItemSelectedListener {

	private Resources res;

	private Spinner spnInstLoc;
	/**
	 * -1 until a value is read from pm; after that it holds the spinner position last applied, 0,
	 * 1 or 2.
	 */
	private int installLocation = -1;
	private ProgressDialog progressDialog;

	/**
	 * Created during field initialisation on the UI thread, so worker messages are handled where
	 * dialogs may be touched. A "title" key retitles the progress dialog. A true "done" key closes
	 * dialog 0 and reports the "url" key.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String s = msg.getData().getString("title");

			if (s != null && progressDialog != null) {
				progressDialog.setTitle(s);
			}

			if (msg.getData().getBoolean("done")) {
				// to close the dialog
				dismissDialog(0);

				final String url = msg.getData().getString("url");

				// A null url means sendPasteBin failed, since it returns null whenever the request
				// throws.
				if (url == null) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							Config.this);
					alertbox.setMessage(res.getString(R.string.errorSending));
					alertbox.setNeutralButton(R.string.OK, null);
					alertbox.show();
				} else {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							Config.this);
					alertbox.setMessage(res.getString(R.string.sendThisURL)
							+ "\n" + url);
					alertbox.setPositiveButton(R.string.OK, null);
					// url is final so this listener can capture it; the neutral button opens the
					// returned paste address through a view intent.
					alertbox.setNeutralButton(R.string.open,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									startActivity(intent);
								}

							});
					alertbox.show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		setContentView(R.layout.config);

		spnInstLoc = (Spinner) findViewById(R.id.spnInstLoc);
		TextView usbdebug = (TextView) findViewById(R.id.usbdebug);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.installLocations,
				android.R.layout.simple_spinner_item);

		// Specify the layout to use when the list of choices appears
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spnInstLoc.setAdapter(adapter);
		// get current setting
		String s = Shell.execute("pm getInstallLocation", false);
		// A null result is treated as pm being unreachable: the spinner is disabled and the
		// usbdebug notice is shown instead.
		if (s != null) {
			// Only the first character of the output is checked; for example, output starting with
			// "2" selects row 2.
			if (s.startsWith("0")) {
				installLocation = 0;
			} else if (s.startsWith("1")) {
				installLocation = 1;
			} else if (s.startsWith("2")) {
				installLocation = 2;
			}
			spnInstLoc.setSelection(installLocation);
			// The listener is attached only after a value was read. A selection callback for the
			// preset row then finds installLocation equal to its position and runs no command.
			spnInstLoc.setOnItemSelectedListener(this);
			usbdebug.setVisibility(View.GONE);
		} else {
			spnInstLoc.setEnabled(false);
			usbdebug.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Kept in a field so the handler can retitle it. It is not cancelable, so it stays up
			// until the worker's done message dismisses it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("a");
			progressDialog.setMessage(res.getString(R.string.pleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Posts form-encoded paste fields: title as the name, message as the content, format text,
	 * expiry "N" and private "0". The endpoint can be replaced through the
	 * org.ixrovo.defrostsetup.pasteUrl system property. Returns the response body as text, or null
	 * on any failure, including a status of 300 or more, which BasicResponseHandler throws for.
	 */
	public String sendPasteBin(String title, String message) {

		HttpParams params = new BasicHttpParams();
		HttpClient client = new DefaultHttpClient(params);

		HttpPost post = new HttpPost(System.getProperty("org.ixrovo.defrostsetup.pasteUrl",
				"http://pastebin.com/api_public.php"));
		String body = null;
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new Entry("paste_format", "text"));
			pairs.add(new Entry("paste_expire_date", "N"));
			pairs.add(new Entry("paste_private", "0"));
			pairs.add(new Entry("paste_name", title));
			pairs.add(new Entry("paste_code", message));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			body = client.execute(post, responseHandler);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return body;
	}

	public void sendStatus(View v) {
		// The dialog is created first so progressDialog exists when the worker's first title
		// message is handled.
		showDialog(0);
		new SendStatusThread(handler).start();
	}

	/**
	 * An inner class so it can reach res and sendPasteBin of the enclosing activity while keeping
	 * shell and network work off the UI thread. It sends exactly three messages, in order:
	 * generating title, sending title, then done with the url.
	 */
	private final class SendStatusThread extends Thread {
		private Handler handler;

		public SendStatusThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Each message gets a fresh Bundle, so keys from an earlier stage never carry into a
			// later one.
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("title", res.getString(R.string.generating));
			msg.setData(b);
			handler.sendMessage(msg);

			String romVersion = "ROM Version: " + Build.DISPLAY
					+ "\n";
			String bootloader = "BOOTLOADER: " + Build.BOOTLOADER
					+ "\n";
			// elapsedRealtime counts milliseconds since boot, including time spent asleep.
			String uptime = "Uptime: " + SystemClock.elapsedRealtime()
					+ "ms\n";
			String ps = Shell.execute("ps", true);
			String df = Shell.execute("df", true);

			msg = handler.obtainMessage();
			b = new Bundle();
			b.putString("title", res.getString(R.string.sending));
			msg.setData(b);
			handler.sendMessage(msg);

			String url = sendPasteBin("DeFroST Setup",
					"Status generated by DeFroST Setup (sample.dev at example)\n\n"
							+ romVersion + bootloader + uptime + "# ps\n" + ps
							+ "\n# df\n" + df + "\n");
			msg = handler.obtainMessage();
			b = new Bundle();
			b.putBoolean("done", true);
			b.putString("url", url);
			msg.setData(b);
			handler.sendMessage(msg);

		}
	}

	/**
	 * Minimal NameValuePair that returns its constructor arguments unchanged for
	 * UrlEncodedFormEntity to encode.
	 */
	private static class Entry implements NameValuePair {

		private String name;
		private String value;

		public Entry(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return this.name;
		}

		public String getValue() {
			return this.value;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Comparing with installLocation keeps a reselection of the current row, including the
		// preset one, from rerunning pm.
		if (parent == spnInstLoc && installLocation != position) {
			setInstallLocation(position);
		}
	}

	/**
	 * The spinner index is passed to pm as is, so the order of the installLocations array must
	 * match the pm values 0, 1 and 2.
	 */
	private void setInstallLocation(int v) {
		installLocation = v;
		Shell.execute("pm setInstallLocation " + v, true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
