/*
 * Holds app-wide loading state in a lazily created singleton: the league selection, home and away
 * game lists, row lists for the views, and group arrays. The start methods launch background tasks
 * behind two guard flags. running covers the load, collect and update tasks, which share the one
 * stored task handle, and syncing covers the home and calendar tasks. Index lookups can skip games
 * that fail name-difference tests.
 */
package de.renritia.core;

import android.os.AsyncTask;

import de.renritia.liveticker.CalendarReloadTask;
import de.renritia.liveticker.CalendarView;
import de.renritia.liveticker.JsonDataTask;
import de.renritia.liveticker.JsonHost;
import de.renritia.liveticker.LeagueLoader;
import de.renritia.liveticker.TablesReloadTask;
import de.renritia.liveticker.TablesView;
import de.renritia.liveticker.TickerCallback;
import de.renritia.model.Game;
import de.renritia.model.Group;
import de.renritia.model.LeagueData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DataCache {

	/**
	 * Created on the first getInstance call; the constructor then reads groups from Settings.
	 */
	private static DataCache instance;
	
	/**
	 * Handle of the latest load, collect or update task, kept so cancelTask can stop it; home and
	 * calendar tasks are not stored here.
	 */
	private AsyncTask task;

	public ArrayList<HashMap<String, Object>> standingsItems = new ArrayList<HashMap<String, Object>>();
	public ArrayList<HashMap<String, Object>> resultsItems = new ArrayList<HashMap<String, Object>>();
	public ArrayList<HashMap<String, Object>> scheduleItems = new ArrayList<HashMap<String, Object>>();
	public ArrayList<HashMap<String, Object>> calendarResultItems = new ArrayList<HashMap<String, Object>>();
	public ArrayList<HashMap<String, Object>> calendarScheduleItems = new ArrayList<HashMap<String, Object>>();

	public JSONObject responseJson;
	
	public ArrayList<Game> homeList;
	public ArrayList<Game> awayList;
	
	public Group[] groups, otherGroups;
	
	public LeagueData selection;
	
	// filterResults: when set, only games with differing names are counted by index
	public boolean cancelled, testingEnded, loading, running, syncing, loadingFailed, filterResults, teamsChanged, skipCalendarPrompt;
	
	protected DataCache() {
		loadGroups();
	}
	
	public static DataCache getInstance() {
		if(instance == null) {
			instance = new DataCache();
		}
		
		return instance;
	}
	
	/**
	 * Builds a fresh selection and game lists and clears every flag except running, syncing,
	 * filterResults, teamsChanged and skipCalendarPrompt.
	 */
	public void reset() {
		selection = new LeagueData();
		homeList = new ArrayList<Game>();
		awayList = new ArrayList<Game>();
		testingEnded = false; cancelled = false; loading = false; 
		loadingFailed = false; responseJson = null; standingsItems.clear(); 
		resultsItems.clear();	scheduleItems.clear(); calendarResultItems.clear(); calendarScheduleItems.clear();
	}
	
	public void loadGroups() {
		setGroups(Settings.getInstance().groups);
	}

	public void setGroups(Group[] groups) {
		this.groups = groups;
	}
	
	public void setOtherGroups(Group[] otherGroups) {
		this.otherGroups = otherGroups;		
	}
	
	public Game getFirstItem(int pos) {
		return findActiveItem(selection.results, pos);
	}
	
	public Game getSecondItem(int pos) {
		return findActiveItem(selection.schedule, pos);
	}
	
	public Game getHomeListItem(int pos, boolean show) {
		return findItem(homeList, pos, show);
	}
	
	public Game getAwayListItem(int pos, boolean show) {
		return findItem(awayList, pos, show);
	}
	
	/**
	 * With show true, pos is a plain list index; otherwise it counts only games whose home name
	 * differs. Example: for A (differs), B (same), C (differs), pos 1 gives C, because A is
	 * visible 0, B is skipped and C is visible 1. A pos past the end gives null.
	 */
	private Game findItem(ArrayList<Game> list, int pos, boolean show) {
		Game origin = null;
		
		if(show) {
			if(pos < list.size()) {
				origin = list.get(pos);
			}
		} else {
			int visible = 0;			
			for(Game g : list) {
				if(g.isHomeNameDifferent()) {
					if(visible == pos) {
						origin = g;
						break;
					} else {
						visible++;
					}
				}
			}
		}
		
		return origin;
	}
	
	/**
	 * Indexes like findItem, but the shared filterResults flag picks the mode and the test is
	 * isAnyNameDifferent. selection stays null until reset runs.
	 */
	private Game findActiveItem(ArrayList<Game> list, int pos) {
		Game origin = null;
		
		if(!filterResults) {
			if(pos < list.size()) {
				origin = list.get(pos);
			}
		} else {
			int visible = 0;			
			for(Game g : list) {
				if(g.isAnyNameDifferent()) {
					if(visible == pos) {
						origin = g;
						break;
					} else {
						visible++;
					}
				}
			}
		}
		
		return origin;
	}
	
	public Group getGroup(String groupId) {	
		return Group.findByGroupId(groups, groupId);
	}
	
	/**
	 * Null varargs gives null; otherwise there is one slot per id, in the same order, each
	 * resolved through getGroup.
	 */
	public Group[] getGroups(String... groupIds) {
		if(groupIds == null) {
			return null;
		}
		
		Group[] groups = new Group[groupIds.length];
		for(int i=0; i < groupIds.length; i++) {
			groups[i] = getGroup(groupIds[i]);
		}
		
		return groups;
	}
	
	/**
	 * Does nothing while a running task is active; otherwise it clears all cached data and fetches
	 * serverUrl and url joined with no separator added.
	 */
	public void startLoadTask(JsonHost jsonHost, String serverUrl, String url) {
		if(running) {
			return;
		}
		
		reset();
		
		try	{
			running = true;
			task = new JsonDataTask(jsonHost).execute(serverUrl + url);
		} catch(Exception e) {}
	}
	
	public void startCollectTask(TickerCallback callback, Group[] groups) {
		if(running) {
			return;
		}
		
		try	{
			running = true;
			// Fills the selection's results and schedule lists, so selection must already exist
			// from reset.
			task = new LeagueLoader(callback, false, selection.results, selection.schedule).execute(groups);
		} catch(Exception e) {}
	}
	
	public void startUpdateTask(TablesView tablesView) {
		if(running) {
			return;
		}
		
		try	{
			running = true;
			task = new TablesReloadTask(tablesView).execute();
		} catch(Exception e) {}
	}
	
	/**
	 * Guarded by syncing, not running, so it can run beside a load task. The task is not stored,
	 * and cancelTask cannot stop it.
	 */
	public void startHomeTask(TickerCallback callback) {			
		if(syncing) {
			return;
		}

		try	{
			syncing = true;
			new LeagueLoader(callback, true, homeList, awayList).execute(groups);
		} catch(Exception e) {}
	}
	
	public void startSyncTask(CalendarView view, boolean enable) {
		if(syncing) { 
			return; 
		}
		
		try	{ 
			syncing = true;
			new CalendarReloadTask(view, enable).execute();
		} catch(Exception e) { }
	}
	
	/**
	 * Stops only the stored task, and only while running; clearing running lets the next start
	 * call go ahead. syncing is left as it is.
	 */
	public void cancelTask(boolean mayInterruptIfRunning) {
		if(task != null && running) {
			task.cancel(mayInterruptIfRunning);
			task = null;
			running = false;
		}
	}
}
