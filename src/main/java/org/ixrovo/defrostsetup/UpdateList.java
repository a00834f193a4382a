/*
 * Lists the available updates in sections, one per group, and opens UpdateDetail for the one
 * tapped. It draws any cached database at once, then asks UpdateDatabase to check the remote copy
 * and listens through EventManager for the result. A successful update redraws the list, while
 * failure or no change only adjusts the status line.
 */
package org.ixrovo.defrostsetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.ixrovo.defrostsetup.info.GroupDef;
import org.ixrovo.defrostsetup.info.UpdateDatabase;
import org.ixrovo.defrostsetup.info.UpdateDef;
import org.ixrovo.defrostsetup.utils.EventListener;
import org.ixrovo.defrostsetup.utils.EventManager;
import org.ixrovo.defrostsetup.utils.SeparatedListAdapter;
import org.ixrovo.defrostsetup.utils.UpdateDefListAdapter;
import org.ixrovo.defrostsetup.utils.ViewUtils;

public class UpdateList extends Activity implements AdapterView.OnItemClickListener,
		EventListener {

	private UpdateDatabase database;

	private TextView mainStatus;

	private ListView list;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_list);

		this.mainStatus = (TextView) findViewById(R.id.status);
		this.list = (ListView) findViewById(R.id.list);

		this.database = UpdateDatabase.getInstance(this);

		// With a cached database, the list is shown right away and the status says it is being
		// refreshed; otherwise the status says the list is being downloaded.
		if (database != null) {
			displayDatabase();
			ViewUtils.setTextEtVisibility(mainStatus, getText(R.string.updateingList));
		} else {
			ViewUtils.setTextEtVisibility(mainStatus, getText(R.string.downloadingList));
		}

		// Registered before the remote check starts so its result event reaches this activity; the
		// listener is removed in onDestroy.
		EventManager.addListener(this);

		UpdateDatabase.checkRemoteDatabase(this);
	}

	@Override
	protected void onDestroy() {
		EventManager.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Every branch posts its view changes with runOnUiThread, so they run on the UI thread
	 * whichever thread dispatched the event.
	 */
	public void onEvent(String event, Object[] args) {
		if (event.equals(UpdateDatabase.EVENT_DATABASE_UPDATE_UPDATED)) {
			// Fetched again so that displayDatabase reads the updated data instead of the instance
			// taken in onCreate.
			database = UpdateDatabase.getInstance(this);
			runOnUiThread(new Runnable() {
				public void run() {
					displayDatabase();
					ViewUtils.setTextEtVisibility(mainStatus, null);
				}
			});
		} else if (event.equals(UpdateDatabase.EVENT_DATABASE_UPDATE_FAILED)) {
			runOnUiThread(new Runnable() {
				public void run() {
					ViewUtils.setTextEtVisibility(mainStatus, getText(R.string.downloadFailed));
					Toast.makeText(UpdateList.this, R.string.downloadFailed,
							Toast.LENGTH_LONG).show();
				}
			});
		} else if (event.equals(UpdateDatabase.EVENT_DATABASE_UPDATE_UNMODIFIED)) {
			runOnUiThread(new Runnable() {
				public void run() {
					ViewUtils.setTextEtVisibility(mainStatus, null);
				}
			});
		}
	}

	/**
	 * Builds a new adapter on every call, with one section per group, titled by group.title and
	 * backed by its own UpdateDefListAdapter.
	 */
	private void displayDatabase() {
		SeparatedListAdapter listAdapter = new SeparatedListAdapter(this);
		for (GroupDef group : database.groups) {
			UpdateDefListAdapter adapter = new UpdateDefListAdapter(this, group);
			listAdapter.addSection(group.title, adapter);
		}

		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);

		mainStatus.setVisibility(View.GONE);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter adapter = parent.getAdapter();

		Object item = adapter.getItem(position);

		// Only UpdateDef items open the detail screen; taps on any other item the adapter returns
		// are ignored.
		if (item instanceof UpdateDef) {
			UpdateDef update = (UpdateDef) item;
			Intent intent = new Intent(this, UpdateDetail.class);
			intent.putExtra(getPackageName() + ".UpdateDef.UID", update
					.getUID());
			startActivity(intent);
		}

	}

}
