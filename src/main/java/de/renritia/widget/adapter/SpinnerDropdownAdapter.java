/*
 * Spinner dropdown adapter that inflates the dropdown item layout for every row and paints the row
 * at selectedPosition with the table colour, leaving other rows transparent.
 */
package de.renritia.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import de.renritia.activity.Application;
import de.tustengern.app.R;

/**
 * Dropdown adapter that highlights the selected position
 * 
 */
public class SpinnerDropdownAdapter extends SportListAdapter {

	/**
	 * Index of the row to highlight, set by callers. It starts at 0, so the first row is
	 * highlighted until it is changed.
	 */
	public int selectedPosition;

	public SpinnerDropdownAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// inflate custom dropdown item view
			convertView = inflater.inflate(R.layout.actionbar_spinner_dropdown_item,
					parent, false);
		}

		// Both branches set a colour, so a recycled view from the highlighted row loses its
		// background.
		if (position == selectedPosition) {
			convertView.setBackgroundColor(Application.getInstance().getResources().getColor(R.color.table));
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		// bind values
		bindView(convertView, position, true, false);

		return convertView;

	}

}
