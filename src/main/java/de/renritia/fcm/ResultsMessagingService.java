/*
 * Turns incoming game-result messages into one notification per group. canHandle must run first,
 * because it reads the date formats, the configured groups and the notification preferences into
 * the fields that addGame uses. addGame filters each item by league, favorite group and team and
 * collects the survivors in pendingByGroup. showNotifications then merges each batch with the
 * games stored for that group and posts a single notification. afterNotifications stores the raw
 * JSON of the new games afterwards, so a later message for the same group shows them again.
 */
package de.renritia.fcm;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.activity.DetailActivity;
import de.renritia.activity.MainActivity;
import de.renritia.core.DateParser;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.model.Address;
import de.renritia.model.Game;
import de.renritia.model.Group;
import de.renritia.model.Team;
import de.tustengern.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultsMessagingService extends BaseNotificationService {

	// Variables for converting and storing JSON data to simple games for further processing
	SimpleDateFormat displayDateFormat;
	/**
	 * Created in canHandle from Settings and reused for every game that buildGame parses.
	 */
	SimpleDateFormat displayTimeFormat;
	/**
	 * Group IDs the user marked as favorites, split from one preference string separated by "~~~".
	 */
	String[] favoriteGroups;
	boolean notifyAllLeagues;
	boolean notifyOtherTeams;
	Group[] groups;
	/**
	 * Keyed by group ID; holds each group's new games and their untouched JSON until the
	 * notifications are shown and stored.
	 */
	HashMap<String, NotificationBatch> pendingByGroup;
	NotificationStorage gameStore;

	@Override
	protected Object parseItem(JSONObject item) throws JSONException {
		return addGame(item);
	}

	@Override
	public boolean canHandle() {
		displayDateFormat = new SimpleDateFormat(Settings.getInstance().general_date_format, AppUtils.getLocale());
		displayTimeFormat = new SimpleDateFormat(Settings.getInstance().general_time_format, AppUtils.getLocale());

		pendingByGroup = new HashMap<String, NotificationBatch>();
		groups = Settings.getInstance().groups;

		// An empty preference splits into a single empty entry, so the loop in addGame then
		// matches no real group ID.
		favoriteGroups = Prefs.getString(context.getString(R.string.pref_key_list_favorites), "").split("~~~");
		// True only when the stored list choice equals the "all" entry value. A missing preference
		// falls back to the favorites value and gives false.
		notifyAllLeagues = Prefs.getString(context.getString(R.string.pref_key_enable_notifications_list), context.getString(R.string.pref_entryValue_enable_notifications_list_favorites)).equals(context.getString(R.string.pref_entryValue_enable_notifications_list_all));
		notifyOtherTeams = Prefs.getBoolean(context.getString(R.string.pref_key_other_teams_notifications), false);

		gameStore = NotificationStorage.getInstance(context);

		return true;
	}

	@Override
	protected boolean isEnabled() {
		if (!Prefs.getBoolean(context.getString(R.string.pref_key_enable_notifications), true)) {
			AppLog.error(this, "onReceive", "Should not receive notifications when favorites or notifications are disabled");
			return false;
		}
		return true;
	}

	/**
	 * Returns the parsed game when it is queued for notification, and null when the item is
	 * filtered out or has no teams. A JSONException from missing keys propagates to the caller.
	 */
	protected Game addGame(JSONObject item) throws JSONException {
		String groupID = item.getString("groupID");
		String leagueID = item.getString("leagueID");

		// Checking the league first also makes sure buildGame's group and league lookups find
		// entries for this item.
		if (!AppUtils.hasLeague(groups, groupID, leagueID)) {
			AppLog.debug(this, "addObject", "Probably old or new league, ignoring group: " + groupID + " and league: " + leagueID);
			return null;
		}

		boolean favorite = false;
		for (String f : favoriteGroups) {
			if (f.equals(groupID)) {
				favorite = true;
				break;
			}
		}

		// Favorites always pass this check; non-favorite groups pass only when notifications are
		// enabled for all leagues.
		if (!(favorite || notifyAllLeagues)) {
			AppLog.debug(this, "addObject", "Not my favorite group: " + groupID + " and league: " + leagueID);
			return null;
		}

		// buildGame overwrites the team and address fields with local keys, so it gets a copy. The
		// original item stays intact for addJson, and loadStoredGames can later rebuild the real
		// names from it.
		JSONObject itemCopy = new JSONObject(item.toString());
		Game httpGame = buildGame(itemCopy);

		if (httpGame.homeTeam == null || httpGame.guestTeam == null) {
			AppLog.error(this, "addObject", "Game " + httpGame.gameNo + " was empty (group " + groupID + ", league " + leagueID + ")");
			Application.reportException(new Exception("ResultsMessagingService.addGame: Game " + httpGame.gameNo + " was empty (group " + groupID + ", league " + leagueID + ")"));
			return null;
		}

		// A game from a favorite group is queued when other teams are enabled; otherwise it is
		// queued only when isAnyNameDifferent holds.
		if ((favorite && notifyOtherTeams) || (httpGame.isAnyNameDifferent())) {
			NotificationBatch pending = pendingByGroup.get(groupID);
			if (null == pending) {
				pending = new NotificationBatch();
				pendingByGroup.put(groupID, pending);
			}

			pending.addGame(httpGame);
			pending.addJson(item);
			return httpGame;
		} else {
			AppLog.debug(this, "addGame", "Not my favorite team: " + httpGame.homeTeam + " vs " + httpGame.guestTeam + " - Group: " + groupID + ", League: " + leagueID + ", Game: " + httpGame.gameNo);
			return null;
		}
	}

	/**
	 * Parses into a fresh Game by handing AppUtils.parseGame small one-entry lookup tables. This
	 * mutates the given object's "game" content, so callers pass a copy or a freshly parsed
	 * object.
	 */
	private Game buildGame(JSONObject item) throws JSONException {
		JSONObject content = item.getJSONObject("game");

		String groupID = item.getString("groupID");
		String leagueID = item.getString("leagueID");
		// The game's date comes from the "d" key of the nested content.
		Calendar now = DateParser.parseDate(content.getString("d"));

		Group group = Group.findByGroupId(groups, groupID);
		Group.League league = Group.League.findByLeagueId(group.leagues, leagueID);
		String leagueName = AppUtils.getClubName(league);
		String strippedLeagueName = AppUtils.stripAnchors(leagueName);

		Game result = new Game();
		HashMap<String, Team> localTeams = new HashMap<String, Team>();
		// Home team goes under key "0" and guest under "1". The content is then rewritten to point
		// at these keys, which is what parseGame resolves.
		localTeams.put("0", new Team("0", content.getString("tH")));
		localTeams.put("1", new Team("1", content.getString("tG")));
		content.put("tH", "0");
		content.put("tG", "1");

		HashMap<String, Address> localAddresses = new HashMap<String, Address>();
		// The single address goes under key "0"; the same rewrite is applied to "a".
		Address address = new Address(content.getString("a"), content.getString("aN"), content.getString("aS"), content.getString("aC"));
		localAddresses.put("0", address);
		content.put("a", "0");

		AppUtils.parseGame(group, league, result, content, now, displayDateFormat, displayTimeFormat, localTeams, localAddresses, context.getString(R.string.referee_notassigned), leagueName, strippedLeagueName, item.getString("leagueName"), isEnabledByDefault());
		return result;
	}

	/**
	 * Rebuilds games from the raw JSON strings already stored for this group. An entry that throws
	 * JSONException is skipped, so the result can be shorter than the stored list.
	 */
	private ArrayList<Game> loadStoredGames(String groupID) {
		ArrayList<Game> result = new ArrayList<>();
		ArrayList<String> rawNotifications = gameStore.getNotificationsForGroup(groupID);

		for (String raw : rawNotifications) {
			try {
				Game stored = buildGame(new JSONObject(raw));
				result.add(stored);
			} catch (JSONException jsonEx) {
				// Entries that cannot be parsed are skipped
			}
		}

		return result;
	}

	@Override
	protected void showNotifications() {
		for (Map.Entry<String, NotificationBatch> entry : pendingByGroup.entrySet()) {
			String groupID = entry.getKey();
			ArrayList<Game> games = entry.getValue().games;

			// Stored games are appended after the new ones, so index 0 is always a new game. For
			// example, one new game plus two stored ones gives three, which selects the plural
			// texts and the inbox layout.
			games.addAll(loadStoredGames(groupID));

			String team = games.get(0).group.teamName;
			// The channel is chosen by isNighttime.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, isNighttime ? "results_notifications_nighttime" : "results_notifications");

			builder.setSmallIcon(Application.getInstance().getResources().getIdentifier("ic_launcher", "drawable", Application.getInstance().getPackageName()))
					.setTicker(String.format(games.size() == 1 ? context.getString(R.string.gcm_new_result) : context.getString(R.string.gcm_new_results), team))
					.setContentTitle(String.format(games.size() == 1 ? context.getString(R.string.gcm_new_result_title) : context.getString(R.string.gcm_new_results_title), team))
					.setContentText(games.size() == 1 ? describeGame(games.get(0)) : games.size() + " " + context.getString(R.string.gcm_new_results_detail));

			// Handle long text or multiple games
			if (games.size() == 1)
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(describeGame(games.get(0))));
			else {
				// Every game, new or stored, gets its own line under the team name.
				NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
				style.setBigContentTitle(team);
				for (int j = 0; j < games.size(); j++)
					style.addLine(describeGame(games.get(j)));
				builder.setStyle(style);
			}

			builder.setAutoCancel(true);
			builder.setSound(sound);
			builder.setDefaults(notificationFlags);

			// Build deep link for DetailActivity or MainActivity depending on number of new games
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			Intent notifyIntent;
			// One game opens DetailActivity with that game, with MainActivity on tab 0 behind it.
			// Several games open MainActivity on tab 1 for the group.
			if (games.size() == 1) {
				notifyIntent = new Intent(context, DetailActivity.class);
				notifyIntent.putExtra(context.getPackageName() + ".game", games.get(0));

				Intent parentIntent = new Intent(context, MainActivity.class);
				parentIntent.putExtra(context.getPackageName() + ".showGroup", groupID);
				parentIntent.putExtra(context.getPackageName() + ".showTab", 0);
				parentIntent.setAction(Intent.ACTION_MAIN);
				parentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				parentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				stackBuilder.addNextIntent(parentIntent);
			} else {
				notifyIntent = new Intent(context, MainActivity.class);
				notifyIntent.putExtra(context.getPackageName() + ".showGroup", groupID);
				notifyIntent.putExtra(context.getPackageName() + ".showTab", 1);
				notifyIntent.setAction(Intent.ACTION_MAIN);
				notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				stackBuilder.addParentStack(MainActivity.class);
			}
			stackBuilder.addNextIntent(notifyIntent);

			// Intent for deleting the stored notifications
			Intent deleteIntent = new Intent(context, DeleteReceiver.class);
			deleteIntent.putExtra(context.getPackageName() + ".groupID", groupID);
			// The request code is derived from the group ID, so each group has its own
			// PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras when the code is reused.
			PendingIntent dismissIntent = PendingIntent.getBroadcast(context, NotificationStorage.hashOf(groupID), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			builder.setContentIntent(stackBuilder.getPendingIntent(NotificationStorage.hashOf(groupID), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			builder.setDeleteIntent(dismissIntent);

			// Post notification
			notificationManager.notify(NotificationStorage.hashOf(groupID), builder.build());
		}
	}

	/**
	 * Builds a line like "Home 2:1 Guest" from the team names and score.
	 */
	protected String describeGame(Game game) {
		return game.homeTeam.name + " " + game.score.home + ":" + game.score.away + " " + game.guestTeam.name;
	}

	@Override
	protected void afterNotifications() {
		// Runs after showNotifications. Storing earlier would make loadStoredGames return the new
		// games again, so each would be listed twice.
		for (Map.Entry<String, NotificationBatch> entry : pendingByGroup.entrySet()) {
			String groupID = entry.getKey();
			ArrayList<JSONObject> jsons = entry.getValue().jsonObjects;

			for (JSONObject j : jsons)
				gameStore.addNotification(j.toString(), groupID);
		}
	}

	@Override
	protected String getType() {
		return "game";
	}

	/**
	 * Flag passed on when parsing games; subclasses may override it.
	 */
	protected boolean isEnabledByDefault() {
		return true;
	}

}
