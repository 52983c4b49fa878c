/*
 * Rebuilds the standings, results and schedule rows of the view's DataCache from its current
 * selection, as field maps. It then sets loading and calls setAdapters, all inside the background
 * step, and onTablesReloaded follows on the main thread.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.model.Game;
import de.renritia.model.Standing;

import java.util.HashMap;

public class TablesReloadTask extends AsyncTask<Void, Void, Void> {

	private TablesView view;
	
	public TablesReloadTask(TablesView view) {
		this.view = view;
	}
	
	protected Void reload(Void...voids) {
		AppLog.debug(this, "doInBackground", "Reloading tables...");
		
		fillStandings();
		fillResults();
		fillSchedules();
		
		// loading is set to true after all three lists are filled and before setAdapters runs.
		view.getLeague().loading = true;
		
		AppLog.debug(this, "doInBackground", "Setting list adapters...");
		
		view.setAdapters();
		
		AppLog.debug(this, "doInBackground", "Finished reloading tables...");
		return null;
	}

	private void fillStandings() {
		view.getLeague().standingsItems.clear();

		for(Standing g : view.getLeague().selection.standings) {
			// reflect all standing fields to hash map for the adapter
			HashMap<String, Object> data = AppUtils.reflectFieldsToMap(g, Standing.FIELDS);
			// Standings that reflectFieldsToMap turns into null are skipped; results and schedules
			// have no such check.
			if (data != null) {
				view.getLeague().standingsItems.add(data);
			}
		}
	}

	private void fillResults() {
		view.getLeague().resultsItems.clear();

		for(Game vg : view.getLeague().selection.results) {
			// With filterResults false every game is kept; with it true, only games whose
			// isAnyNameDifferent() returns true are kept.
			if(vg.isAnyNameDifferent() || !view.getLeague().filterResults) {
				view.getLeague().resultsItems.add(AppUtils.reflectFieldsToMap(vg, Game.RESULT_FIELDS));
			}
		}
	}

	private void fillSchedules() {
		view.getLeague().scheduleItems.clear();

		for(Game vg : view.getLeague().selection.schedule) {
			if(vg.isAnyNameDifferent() || !view.getLeague().filterResults) {
				view.getLeague().scheduleItems.add(AppUtils.reflectFieldsToMap(vg, Game.SCHEDULE_FIELDS));
			}
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return reload(params);
	}
	
	protected void onFinished(Void result) {
		view.onTablesReloaded();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		onFinished(result);
	}


}
