/*
 * List adapter showing one group's updates as rows from the update_list_item layout. Each row
 * shows the title, the subtitle (hidden when empty) and the author name, which falls back to the
 * unknow string resource when there is no author or name. The status view is always hidden. A
 * fresh row is inflated on every call, and the row id is the position.
 */
package org.ixrovo.defrostsetup.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ixrovo.defrostsetup.R;
import org.ixrovo.defrostsetup.info.GroupDef;
import org.ixrovo.defrostsetup.info.UpdateDef;

public class UpdateDefListAdapter extends BaseAdapter {
	
	private GroupDef group;
	private Activity activity;
	
	public UpdateDefListAdapter(Activity activity, GroupDef group) {
		this.activity = activity;
		this.group = group;
	}
	
	@Override
	public int getCount() {
		return group.updates.size();
	}
	
	@Override
	public Object getItem(int position) {
		return group.updates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UpdateDef update = group.updates.get(position);
		
		LinearLayout listItem = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.update_list_item, null);
		
		TextView tv = (TextView)listItem.findViewById(R.id.title);
		tv.setText(update.title);
		ViewUtils.setTextEtVisibility(listItem, R.id.subtitle, update.subTitle);
		tv = (TextView)listItem.findViewById(R.id.author);
		
		if ( update.author == null || update.author.name == null ) {
			tv.setText(R.string.unknow);
		} else {
			tv.setText(update.author.name);
		}
		tv = (TextView)listItem.findViewById(R.id.status);
		tv.setVisibility(View.GONE);
		
		return listItem;
	}
}
