/*
 * Helpers that show a TextView with the given text, or hide it with GONE when the text is null or
 * the empty string. The first overload looks up the TextView by id under a root view and delegates
 * to the second.
 */
package org.ixrovo.defrostsetup.utils;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {
	public static void setTextEtVisibility(View root, int id, CharSequence value) {
		TextView tv = (TextView) root.findViewById(id);
		setTextEtVisibility(tv, value);
	}

	public static void setTextEtVisibility(TextView tv, CharSequence value) {
		if (value == null || value.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(value);
		}
	}
}
