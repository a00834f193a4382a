/*
 * Shows an about screen with the system build's display string and the text of
 * /data/changelog.txt. Its two click handlers open fixed web pages through view intents.
 */
package org.ixrovo.defrostsetup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class About extends Activity {

	private static final String DEFROST_URL = "http://forum.xda-developers.com/showthread.php?t=690477";
	private static final String DONATE_URL = 
		"https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations@maker.example&lc=EN&item_name=Alex Sample&currency_code=EUR&bn=PP-DonationsBF:btn_donate_SM.gif:NonHosted";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView versionTxt = (TextView) findViewById(R.id.versionText);
		// Build.DISPLAY is the system build's display ID, so the version shown belongs to the
		// installed ROM rather than to this app.
		versionTxt.setText(Build.DISPLAY);
		
		TextView changelogTxt = (TextView) findViewById(R.id.changelogText);

		// read changelog
		File file = new File("/data/changelog.txt");
		if (file.exists()) {
			try {
				StringBuilder sb = new StringBuilder();
				FileInputStream is = new FileInputStream(file);
				try {
					Reader rd = new InputStreamReader(is, "UTF-8");
					// The file is decoded as UTF-8 and read one char at a time into the builder.
					// The view is only set after the whole file has been read, so a failure
					// partway leaves the layout's own text.
					for (int ch = rd.read(); ch != -1; ch = rd.read()) {
						sb.append((char) ch);
					}
					changelogTxt.setText(sb.toString());
				} finally {
					// Closing the byte stream in finally releases the file even when decoding or
					// reading throws.
					is.close();
				}
			} catch (Throwable e) {
				// leave the changelog text unchanged on read errors
			}
		} else {
			changelogTxt.setText("File /data/changelog.txt does not exists.");
		}
	}

	
	/**
	 * Takes the clicked View, the signature a layout's onClick attribute requires. Builds a view
	 * intent for the fixed forum address and lets the system choose the app that opens it.
	 */
	public void onDeFroSTClick(View v){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(DEFROST_URL));
		startActivity(i);
	}
	
	public void onPayPalClick(View v){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(DONATE_URL));
		startActivity(i);
	}

}
