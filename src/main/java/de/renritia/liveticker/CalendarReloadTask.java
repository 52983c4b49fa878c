/*
 * Rebuilds the calendar lists of the view's DataCache in the background. Games from homeList
 * become result rows and games from awayList become schedule rows, each a field map made by
 * AppUtils.reflectFieldsToMap. When it is done, the view is told on the main thread through
 * onCalendarReloaded.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.model.Game;

public class CalendarReloadTask extends AsyncTask<Void, Void, Void> {

	private CalendarView view;

	/**
	 * When true every game is listed; otherwise only games whose isHomeNameDifferent() returns
	 * true are listed.
	 */
	private boolean showAll;

	public CalendarReloadTask(CalendarView view, boolean showAll) {
		this.view = view;
		this.showAll = showAll;
	}
	
	protected Void reload(Void...voids) {
		AppLog.debug(this, "doInBackground", "Reloading calendar view...");
		
		fillResults();
		fillSchedules();
		
		AppLog.debug(this, "doInBackground", "Finished reloading calendar view...");
		return null;
	}
	
	private void fillResults() {
		// Cleared first so a repeated reload replaces the rows instead of appending to them; the
		// schedule list is handled the same way.
		view.getLeague().calendarResultItems.clear();

		for(Game vg : view.getLeague().homeList) {
			if(showAll || vg.isHomeNameDifferent()) {
				view.getLeague().calendarResultItems.add(AppUtils.reflectFieldsToMap(vg, Game.CALENDAR_RESULT_FIELDS));
			}
		}

		if(view.getLeague().calendarResultItems.isEmpty()) {
			AppLog.debug(this, "reloadResultsData", "No games were found...");
		}
	}

	private void fillSchedules() {
		view.getLeague().calendarScheduleItems.clear();

		for(Game vg : view.getLeague().awayList) {
			if(showAll || vg.isHomeNameDifferent()) {
				view.getLeague().calendarScheduleItems.add(AppUtils.reflectFieldsToMap(vg, Game.CALENDAR_SCHEDULE_FIELDS));
			}
		}

		if(view.getLeague().calendarScheduleItems.isEmpty()) {
			AppLog.debug(this, "reloadSchedulesData", "No games were found...");
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return reload(params);
	}
	
	protected void onFinished(Void result) {
		view.onCalendarReloaded();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onFinished(result);
	}

}
