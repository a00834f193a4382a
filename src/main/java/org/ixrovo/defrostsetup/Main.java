/*
 * Hosts three screens as tabs of one TabActivity: onCreate inflates the main layout, which must
 * hold the tab host, and addTab gives each screen a tab whose tag and label are both its title and
 * whose content is an Intent for that activity.
 */
package org.ixrovo.defrostsetup;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class Main extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "Updates", UpdateList.class);
		addTab(tabHost, "Config", Config.class);
		addTab(tabHost, "About", About.class);
	}

	private void addTab(TabHost tabHost, String title, Class<?> screen) {
		tabHost.addTab(tabHost.newTabSpec(title).setIndicator(title)
				.setContent(new Intent(this, screen)));
	}
}
