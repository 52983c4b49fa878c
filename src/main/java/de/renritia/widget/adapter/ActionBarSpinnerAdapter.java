package de.renritia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.renritia.core.Prefs;
import de.tustengern.app.R;

/**
 * Adapter for actionbar spinners
 * 
 */
public class ActionBarSpinnerAdapter extends SportListAdapter {

	public ActionBarSpinnerAdapter(Context context, int resource, String[] objects) {

		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// inflate regular spinner item view
			convertView = inflater.inflate(R.layout.actionbar_spinner_item, parent, false);
		}

		boolean colored = false;
		String ui_style = Prefs.getString(getContext().getString(R.string.pref_key_ui_styles), getContext().getString(R.string.pref_entryValue_ui_style_colored));
		if (getContext().getResources().getBoolean(R.bool.actionbar_color_light) && ui_style.equals(getContext().getString(R.string.pref_entryValue_ui_style_colored))) {
			colored = true;
		}

		bindView(convertView, position, colored, true);

		// tint the dropdown icon according theme
		if (colored) {
			ImageView icon = (ImageView) convertView.findViewById(R.id.spinner_dropdown_icon);
			icon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		}

		// hide spinner icon when only one item is being shown
		if (items.length < 2) {
			convertView.findViewById(R.id.spinner_dropdown_icon).setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// watch out for null view
		if (convertView == null) {
			// inflate custom dropdown item view
			convertView = inflater.inflate(R.layout.actionbar_spinner_dropdown_item, parent, false);
		}

		// bind values
		bindView(convertView, position, true, false);

		return convertView;

	}

}
