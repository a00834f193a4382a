/*
 * Android list adapter showing the files of one UpdateDef, one FileView per row. The row id is
 * simply the position.
 */
package org.ixrovo.defrostsetup.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.ixrovo.defrostsetup.info.FileDef;
import org.ixrovo.defrostsetup.info.UpdateDef;
import org.ixrovo.defrostsetup.views.FileView;

public class FileDefListAdapter extends BaseAdapter {

	private UpdateDef update;
	
	public FileDefListAdapter(UpdateDef update) {
		super();
		this.update = update;
	}

	@Override
	public int getCount() {
		return update.files.size();
	}

	@Override
	public Object getItem(int position) {
		return update.files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileDef def = update.files.get(position);
		// A new FileView is built for every call and convertView is not reused.
		return new FileView(parent.getContext(), def);
	}

}
