/*
 * Loads a league's JSON feed from a URL, applies it to the host's DataCache, and caches the raw
 * text in a file named after the DataCache's runtime class, for example DataCache.json. The URL
 * comes from the first parameter in onPrepare, and runTask downloads and parses it. On an error,
 * the logError hook replays the saved file instead, without writing it back. Parsing fills
 * responseJson, may rebuild the qualification groups from "q2", and reloads the settings when the
 * "s" stamp differs. Failures are not thrown but recorded in loadingFailed, and the host is told
 * through onDataLoaded afterwards.
 */
package de.renritia.liveticker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.core.DataCache;
import de.renritia.core.Settings;
import de.renritia.core.SettingsDefaults;
import de.renritia.core.StorageUtils;
import de.renritia.model.Group;
import de.renritia.model.Sport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataTask extends BackgroundTask<String> {
	
	private String cacheFileName;
	
	private JsonHost host;
	
	private URL url;
	
	public JsonDataTask(JsonHost host) {
		this.host = host;
		
		this.cacheFileName = host.getLeague().getClass().getSimpleName() + ".json";
	}
	
	@Override
	protected void onPostExecute(Void result) {
		notifyLoaded(result);
	}
	
	protected void notifyLoaded(Void result) {
		host.onDataLoaded();
	}
	
	@Override
	void onPrepare(String[] params) {
		parseUrl(params);
	}
	
	@Override
	void onComplete() {
	
	}
	
	void parseUrl(String[] params) {
		try {
			AppLog.debug(this, "doInBackground", "Starting to receive data...");
			// Only the first parameter is used; if it is malformed, url stays null and
			// loadingFailed is set.
			this.url = new URL(params[0]);
		} catch (MalformedURLException e) {
			host.getLeague().loadingFailed = true;
			e.printStackTrace();
		}
	}
	
	@Override
	void runTask() throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		
		try {
			// Waits up to 10 s to connect and up to 15 s between reads.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);

			String received = AppUtils.readGzipText(connection.getInputStream());

			// A task cancelled during the download neither parses nor caches the data; the finally
			// block still disconnects.
			if (isCancelled())
				return;
			
			AppLog.debug(this, "doInBackground", "Received data, now processing...");

			// process data and save it to cache
			processData(received, true);

			AppLog.debug(this, "doInBackground", "Finished processing new data...");

		} finally {
			connection.disconnect();
		}
	}
	
	@Override
	void logError(Exception e) {
		super.logError(e);
		
		AppLog.debug(this, "doInBackground", "Error retrieving data, trying to load saved data...");
		// Besides the base logging, falls back to the copy saved by the last successful download.
		loadSavedData();
	}
	
	@Override
	void onFinish() {
		
	}
	
	private void processData(final String received, boolean update) {
		AppLog.debug(this, "processReceivedData", "Processing received data");
			
		// A null input is only logged: responseJson and the flags keep their previous values.
		if(received != null) {
			try {
				AppLog.debug(this, "processReceivedData", "Loading json object");

				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JsonOrgModule());
				host.getLeague().responseJson = mapper.readValue(received, JSONObject.class);

				AppLog.debug(this, "processReceivedData", "Loading qualifications");
				
				// Qualifications are handled before the settings check, so both steps may set
				// teamsChanged.
				if(host.getLeague().responseJson.has("q2"))
					loadQualifications();

				if(host.getLeague().responseJson.has("quit"))
					host.getLeague().testingEnded = true;

				if(host.getLeague().responseJson.has("s")) {
					AppLog.debug(this, "processReceivedData", "Checking settings last modification date...");
					
					// The "s" value is a modification stamp. Only when it differs from the stored
					// one are settings downloaded and reloaded and the groups rebuilt, while
					// downloadFiles runs whenever "s" is present.
					if(!host.getLeague().responseJson.getString("s").equals(Settings.getInstance().settings_last_modified)) {
						AppLog.debug(this, "processReceivedData", "Settings have changed, reloading...");

						Settings.downloadSettings();
						Settings.reload();

						final DataCache cache;
						// A SettingsDefaults league updates the shared DataCache singleton; any
						// other league updates itself.
						if(SettingsDefaults.class.isInstance(host.getLeague())) {
							cache = DataCache.getInstance();
						}
						else {
							cache = host.getLeague();
						}

						if(qualificationsChanged(cache.groups, Settings.getInstance().groups)) {
							cache.teamsChanged = true;
							AppLog.debug(this, "processReceivedData", "Team IDs or names have changed");
						}
						cache.loadGroups();
					}

					Settings.downloadFiles();
				}

				// Replays of the saved file pass false, so the cache file is written only from
				// freshly downloaded text.
				if (update) {
					AppLog.debug(this, "processReceivedData", "Finished processing data, now saving json file...");

					// only save to cache if data was processed without exceptions
					StorageUtils.writeFile(cacheFileName, received);

					AppLog.debug(this, "processReceivedData", "Finished saving json file");
				}
				else AppLog.debug(this, "processReceivedData", "Finished processing data...");
			} catch (Exception e) {
				// Any parse or lookup failure, such as a missing key or an "sp" index outside
				// Sport.values(), ends here, so the file is not saved.
				host.getLeague().loadingFailed = true;
				e.printStackTrace();
			}
		}
		else AppLog.debug(this, "processReceivedData", "No data received");
	}
	
/**
 * Compares old and new groups position by position, on groupID and teamName only. A null old array
 * or a change in length counts as changed; for example, two stored groups against three new ones
 * returns true.
 */
private boolean qualificationsChanged(Group[] groups, Group[] newGroups) {
	if(groups == null)
		return true;
	else if(groups.length != newGroups.length)
		return true;
	else
		for(int i = 0; i < groups.length; i++)
			if(!groups[i].groupID.equals(newGroups[i].groupID) ||
					!groups[i].teamName.equals(newGroups[i].teamName))
				return true;

	return false;
}

private void loadQualifications() throws JSONException {
	AppLog.debug(this, "loadQualifications", "Loading qualifications array");
	
	// Each "q2" entry holds "i" (group ID), "n" (team name), "cnd" (display club name), "sp" (an
	// index into Sport.values()) and "l", the array of its leagues.
	JSONArray qualifications = host.getLeague().responseJson.getJSONArray("q2");
	Group[] otherGroups = new Group[qualifications.length()];

	for(int i = 0; i < qualifications.length(); i++) {
		AppLog.debug(this, "loadQualifications", "Processing qualification " + i);

		JSONObject groupData = qualifications.getJSONObject(i);

		otherGroups[i] = new Group();
		otherGroups[i].groupID = groupData.getString("i");
		otherGroups[i].teamName = groupData.getString("n");
		String clubNameDisplay = groupData.getString("cnd");
		// An empty display name leaves the Group's default in place; the same holds for "cn"
		// below.
		if(clubNameDisplay != null && !clubNameDisplay.equals(""))
			otherGroups[i].clubNameDisplay = clubNameDisplay;
		otherGroups[i].sport = Sport.values()[groupData.getInt("sp")];
		// The club's visitor defaults apply, as for the settings' groups
		otherGroups[i].visitorRegistration = new Group.VisitorRegistration(Settings.getInstance().visitors_enable_registration,
				Settings.getInstance().visitors_preregistration_start_time, Settings.getInstance().visitors_preregistration_end_time);
		
		// When the setting is off, liveTickerEnabled keeps the Group's default rather than being
		// set to false.
		if(Settings.getInstance().enable_live_ticker_qualification)
			otherGroups[i].liveTickerEnabled = true;

		// single qualification
		JSONArray qualLeagues = groupData.getJSONArray("l");
		otherGroups[i].leagues = new Group.League[qualLeagues.length()];

		for(int j = 0; j < qualLeagues.length(); j++) {
			JSONObject qualLeague = qualLeagues.getJSONObject(j);

			otherGroups[i].leagues[j] = new Group.League();
			otherGroups[i].leagues[j].leagueID = qualLeague.getString("i");
			otherGroups[i].leagues[j].externalID = qualLeague.getString("e");
			String clubName = qualLeague.getString("cn");
			if(clubName != null && !clubName.equals(""))
				otherGroups[i].leagues[j].clubName = clubName;
			// The five systemInformation slots are filled in a fixed order from "system", "type",
			// "champ", "federation" and "urlpart".
			otherGroups[i].leagues[j].systemInformation[0] = qualLeague.getString("system");
			otherGroups[i].leagues[j].systemInformation[1] = qualLeague.getString("type");
			otherGroups[i].leagues[j].systemInformation[2] = qualLeague.getString("champ");
			otherGroups[i].leagues[j].systemInformation[3] = qualLeague.getString("federation");
			otherGroups[i].leagues[j].systemInformation[4] = qualLeague.getString("urlpart");
		}
	}

	host.getLeague().otherGroups = otherGroups;
	
	// For a SettingsDefaults league, the new groups replace its groups and the singleton's
	// otherGroups only when they differ from what the singleton already holds. Other leagues take
	// them through setOtherGroups every time.
	if(SettingsDefaults.class.isInstance(host.getLeague())) {
		DataCache cache = DataCache.getInstance();
		Group[] storedOtherGroups = cache.otherGroups;
		
		if(storedOtherGroups == null)
			storedOtherGroups = DataCache.getInstance().otherGroups;
		
		if(qualificationsChanged(storedOtherGroups, otherGroups)) {
			AppLog.debug(this, "loadQualifications", "Updating qualification teams");

			host.getLeague().teamsChanged = true;
			host.getLeague().setGroups(otherGroups);
			cache.setOtherGroups(otherGroups);
		}
	} else
		host.getLeague().setOtherGroups(otherGroups);
}

private void loadSavedData() {
	try {
		// read saved json data as string, don't save it again
		final String cachedJson = StorageUtils.readFile(cacheFileName);
		AppLog.debug(this, "loadSavedData", "Loaded saved data, now processing...");
		processData(cachedJson, false);
		
		// cancelled is set after any replay, even when processing the saved text failed, since
		// processData reports that through loadingFailed instead of throwing.
		host.getLeague().cancelled = true;

		AppLog.debug(this, "loadSavedData", "Finished processing saved data");
	} 
	catch(IOException ioe) {
		AppLog.debug(this, "loadSavedData", "Error loading saved data, returning error...");
		// If reading the file throws, nothing is processed and only loadingFailed reports it.
		host.getLeague().loadingFailed = true;
		ioe.printStackTrace();
	}
}

}
