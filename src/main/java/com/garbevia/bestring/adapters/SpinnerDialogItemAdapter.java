/*
 * Wraps a list of strings in an ArrayAdapter that shows each one in the given TextView of the
 * given row layout.
 */
package com.garbevia.bestring.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Plain text rows for a BestRingSpinner drop-down, one string per row in the row layout's
 * TextView. The adapter keeps its own copy of the strings, so clearing it leaves the caller's
 * list (an employee's job codes, say) as it was.
 */
public class SpinnerDialogItemAdapter extends ArrayAdapter<String> {

	public SpinnerDialogItemAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> items) {
		// A null list yields an empty adapter instead of an exception.
		super(context, resource, textViewResourceId,
				(items != null) ? new ArrayList<String>(items) : new ArrayList<String>());
	}
}
