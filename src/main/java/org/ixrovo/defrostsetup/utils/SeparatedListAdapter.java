/*
 * Merges several adapters into one list, with each section's rows after a header row drawn by a
 * shared ArrayAdapter of titles. headers and sections are parallel lists, filled together by
 * addSection, so header i belongs to section i. Every lookup goes through locate, which walks the
 * sections in order.
 */
package org.ixrovo.defrostsetup.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.ixrovo.defrostsetup.R;

/**
 * Shows each section as a header row followed by the rows of its adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {

	/**
	 * Header rows take view type 0, and each section's own view types are shifted above it.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private final ArrayAdapter<String> headers;
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}

	// the section of a position and the row inside it, -1 for the section's header
	private int[] locate(int position) {
		for (int i = 0; i < sections.size(); i++) {
			// The +1 counts the section's header. Example: with sections of 2 and 1 rows, position
			// 3 takes 3 off the first section, which leaves 0 < 2, so it gives {1, -1}, the second
			// header.
			int size = sections.get(i).getCount() + 1;
			if (position < size) {
				return new int[] { i, position - 1 };
			}
			position -= size;
		}
		// Reached for a position past the last row, and for any position when there are no
		// sections.
		throw new IndexOutOfBoundsException("position " + position);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) {
			count += adapter.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? headers.getItem(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus the sum of every section's types, so no two sections share a
		// type number.
		int count = 1;
		for (Adapter adapter : sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return TYPE_SECTION_HEADER;
		}
		// The offset is 1 for headers plus the types of all earlier sections. For two sections of
		// one type each, a row of the second gets 1 + 1 + 0 = 2.
		int type = 1;
		for (int i = 0; i < at[0]; i++) {
			type += sections.get(i).getViewTypeCount();
		}
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows are not selectable, and isEnabled picks them out by their -1 row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return headers.getView(at[0], convertView, parent);
		}
		return sections.get(at[0]).getView(at[1], convertView, parent);
	}
}
