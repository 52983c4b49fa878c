/*
 * Edits a time range through a dialog. onSetInitialValue loads the persisted or default string
 * into value, and onCreateDialogView splits it to preset two 24-hour pickers. On OK,
 * onDialogClosed formats the pickers back into the same form and persists it. The static helpers
 * split such strings for any caller that reads the stored range.
 */
package de.renritia.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * The time of day in which notifications may ring, stored as "HH:mm-HH:mm" (start-end). The
 * dialog has one time picker for the start and one for the end.
 */
public class TimePreference extends DialogPreference {

	private String value;
	private TimePicker startPicker, endPicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Example: "22:00-07:30" gives start "22:00" and end "07:30"; then getHour("07:30") is 7 and
	 * getMinute("07:30") is 30. A string without "-" or ":" makes getEnd or getMinute throw an
	 * index exception, and a non-numeric part makes the parse throw.
	 */
	public static String getStart(String timeframe) {
		return timeframe.split("-")[0];
	}

	public static String getEnd(String timeframe) {
		return timeframe.split("-")[1];
	}

	public static int getHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}

	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		startPicker = new TimePicker(getContext());
		endPicker = new TimePicker(getContext());
		for (TimePicker picker : new TimePicker[] { startPicker, endPicker }) {
			picker.setIs24HourView(true);
			layout.addView(picker);
		}
		// value must already hold a full range here; onSetInitialValue sets it before any dialog
		// opens.
		startPicker.setHour(getHour(getStart(value)));
		startPicker.setMinute(getMinute(getStart(value)));
		endPicker.setHour(getHour(getEnd(value)));
		endPicker.setMinute(getMinute(getEnd(value)));
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// %02d pads to two digits (7 and 5 become "07:05"), and the English locale keeps the
			// digits ASCII so the helpers can parse them back.
			String newValue = String.format(Locale.ENGLISH, "%02d:%02d-%02d:%02d", startPicker.getHour(), startPicker.getMinute(),
					endPicker.getHour(), endPicker.getMinute());
			// If the change listener rejects the value, nothing is stored and value and the
			// summary stay as they were.
			if (callChangeListener(newValue)) {
				value = newValue;
				persistString(value);
				setSummary(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The default comes from the XML attribute through onGetDefaultValue; when restoring, the
		// persisted string wins and the default is used only if nothing was persisted.
		value = restorePersistedValue ? getPersistedString((String) defaultValue) : (String) defaultValue;
		setSummary(value);
	}
}
