/*
 * Callback that receives the number of a month chosen from a calendar.
 */
package de.renritia.liveticker;

public interface CalendarPicker {

	public void onCalendarSelected(int monthNo);
}
