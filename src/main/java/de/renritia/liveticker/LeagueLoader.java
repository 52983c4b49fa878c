/*
 * Parses league data already held in the callback's league object into standings, finished games,
 * upcoming games, qualification notes and squad details, on an AsyncTask worker thread.
 * doInBackground reaches loadLeagues, which picks single- or multi-group mode. For each group,
 * loadGroup runs loadLeague per league and then the group-level qualification and squad parsers.
 * Games go into the two lists handed to the constructor and everything else into
 * callback.getLeague().selection. Failure is signalled by the league's error flag. loadLeagues
 * sets the formats, today and multipleLeagues first, and every later parser reads them.
 */
package de.renritia.liveticker;

import android.os.AsyncTask;
import android.text.TextUtils;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.core.DateParser;
import de.renritia.core.Settings;
import de.renritia.model.Address;
import de.renritia.model.Advisor;
import de.renritia.model.Game;
import de.renritia.model.Group;
import de.renritia.model.KeyValue;
import de.renritia.model.LeagueName;
import de.renritia.model.Member;
import de.renritia.model.MatchInfo;
import de.renritia.model.PlayerStat;
import de.renritia.model.Score;
import de.renritia.model.SingleValue;
import de.renritia.model.SortOrder;
import de.renritia.model.Standing;
import de.renritia.model.StatsSummary;
import de.renritia.model.Team;
import de.tustengern.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the groups to load as input; the Long progress type is never published here and the
 * background result is always null.
 */
public class LeagueLoader extends AsyncTask<Group, Long, Void> {
    /**
     * Source of the league data and target of all parsed output; it also receives onCancel once
     * loading ends.
     */
    private TickerCallback callback;
    /**
     * When true, standings, qualifications and squads are left untouched and only the two game
     * lists are rebuilt, limited to games up to today and from today on; it also forces
     * multi-league filtering.
     */
    private boolean refreshing;
    /**
     * Owned by the caller and filled in place: cleared on refresh, appended per league, then
     * sorted in reversed natural order.
     */
    private ArrayList<Game> results;
    /**
     * Filled like results but sorted in natural order.
     */
    private ArrayList<Game> schedule;
    /**
     * Built from settings in loadLeagues and null until then, so computeMinDate, computeMaxDate
     * and the debug lines need loadLeagues to run first.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Captured once per load and used as the anchor for the date windows in both loadResults and
     * loadSchedule.
     */
    private Calendar today;
    /**
     * Set only in multi-group or refresh mode and never reset on this instance; it switches on
     * club filtering and date windows in the game parsers.
     */
    private boolean multipleLeagues;

    @Override
    protected void onPostExecute(Void result) {
        notifyFinished(result);
    }

    public LeagueLoader(TickerCallback callback, boolean refreshing, ArrayList<Game> results, ArrayList<Game> schedule) {
        this.callback = callback;
        this.refreshing = refreshing;
        this.results = results;
        this.schedule = schedule;
    }

    protected Void doInBackground(Group... groups) {
        loadInBackground(groups);
        return null;
    }

    /**
     * Completion is always reported through onCancel, whether loading worked or not; callers learn
     * about failure from the league's error flag.
     */
    protected void notifyFinished(Void data) {
        callback.onCancel();
    }

    /**
     * Returns the earliest result date to keep: the base moved back by the configured number of
     * months, or null for no lower limit when the setting is 0. For example, a base of 15 March
     * with 2 months gives 15 January.
     */
    private Calendar computeMinDate(Calendar baseDate) {
        int months_before = Settings.getInstance().favorites_months_before;

        if (months_before == 0) // All results
            return null;
        else {
            // Cloning keeps the caller's Calendar from being shifted, since the base may be the
            // shared today field or a parsed game date.
            Calendar dtMin = (Calendar)baseDate.clone();
            dtMin.add(Calendar.MONTH, -months_before);
            AppLog.debug(this, "loadLeagues", "dtMin is set to " + dateFormat.format(dtMin.getTime()));
            return dtMin;
        }
    }

    /**
     * Mirror of computeMinDate for upcoming games: the base plus the configured months, or null
     * meaning no upper limit. A base of 15 March with 3 months yields 15 June.
     */
    private Calendar computeMaxDate(Calendar baseDate) {
        int months_after = Settings.getInstance().favorites_months_after;

        if (months_after == 0) // All results
            return null;
        else {
            Calendar dtMax = (Calendar)baseDate.clone();
            dtMax.add(Calendar.MONTH, months_after);
            AppLog.debug(this, "loadLeagues", "dtMax is set to " + dateFormat.format(dtMax.getTime()));
            return dtMax;
        }
    }

    /**
     * Midnight at the start of the current day in the default time zone; refresh mode drops
     * scheduled games before this instant.
     */
    private Calendar startOfToday() {
        Calendar startOfToday = Calendar.getInstance();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        return startOfToday;
    }

    /**
     * Last millisecond of the current day; refresh mode drops results after this instant, so
     * results dated later today are still kept.
     */
    private Calendar endOfToday() {
        Calendar endOfToday = Calendar.getInstance();
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        endOfToday.set(Calendar.SECOND, 59);
        endOfToday.set(Calendar.MILLISECOND, 999);
        return endOfToday;
    }

    /**
     * Stops early with the error flag set when no data was fetched, or without a flag when no
     * group is given. Otherwise it clears the right output, parses every group and sorts the
     * shared lists.
     */
    private void loadLeagues(Group[] groups) {
        boolean success = false;

        if (callback.getLeague().responseJson == null) {
            AppLog.debug(this, "loadLeagues", "No internet connection available");
            callback.getLeague().loadingFailed = true;
            return;
        }

        // A full load wipes all league data, while a refresh only empties the two game lists, so
        // standings, qualifications and squads from the last full load remain.
        if (!refreshing)
            callback.getLeague().selection.clear();
        else {
            results.clear();
            schedule.clear();
        }

        if (groups == null || groups.length == 0) {
            AppLog.debug(this, "loadLeagues", "No league selected");
            return;
        }

        // Must happen before any group is parsed, because the date helpers and parseGame read
        // these fields.
        this.dateFormat = new SimpleDateFormat(Settings.getInstance().general_date_format, AppUtils.getLocale());
        this.timeFormat = new SimpleDateFormat(Settings.getInstance().general_time_format, AppUtils.getLocale());
        this.today = Calendar.getInstance(AppUtils.getLocale());

        try {
            AppLog.debug(this, "loadLeagues", "Loading leagues object");

            // The feed holds groups under "g" and leagues under "l", both keyed by ID; a missing
            // key throws and ends in the catch below.
            JSONObject jsonGroups = callback.getLeague().responseJson.getJSONObject("g");
            JSONObject jsonLeagues = callback.getLeague().responseJson.getJSONObject("l");

            // Refreshing takes this path even for one group, so refreshed lists are always
            // filtered by club and windowed by date.
            if (groups.length > 1 || refreshing) {
                multipleLeagues = true;

                int successCount = 0;

                // A failing group does not stop the others; the error flag is set only when none
                // succeeds.
                for (Group group : groups) {
                    if (loadGroup(group, jsonGroups, jsonLeagues))
                        successCount++;
                }

                if (successCount == 0)
                    callback.getLeague().loadingFailed = true;
                else if (callback.getLeague().selection.leagues.size() > 1) {
                    // Replace multiple squads with a single placeholder entry
                    callback.getLeague().selection.leagues.clear();
                    callback.getLeague().selection.leagues.put("0", new MatchInfo(true));
                }

                success = true;
            } else {
                // With one group, the combined sort below runs only when the group spans several
                // leagues ordered by date; otherwise the per-league order built by loadResults and
                // loadSchedule is kept.
                if (groups[0] != null && groups[0].leagues.length > 1 && groups[0].gameOrder == SortOrder.ORDER_DATE)
                    success = true;

                // Here a failure sets the error flag even when success is already true, so partial
                // data can be both sorted and flagged.
                if (!loadGroup(groups[0], jsonGroups, jsonLeagues))
                    callback.getLeague().loadingFailed = true;
            }

            AppLog.debug(this, "loadLeagues", "Finished processing all leagues");

            if (success) {
                AppLog.debug(this, "loadLeagues", "Sorting results with " + results.size() + " entries");
                // Uses Game's natural ordering, reversed for results and plain for the schedule,
                // across all leagues collected so far.
                Collections.sort(results, Collections.reverseOrder());

                AppLog.debug(this, "loadLeagues", "Sorting schedule with " + schedule.size() + " entries");
                Collections.sort(schedule);

                AppLog.debug(this, "loadLeagues", "Finished sorting games");
            }
        } catch (JSONException jsone) {
            callback.getLeague().loadingFailed = true;
            jsone.printStackTrace();
        }
    }

    /**
     * Returns false for a null group, for a group ID absent from the feed, or at the first league
     * that fails; leagues before the failing one have already added their data.
     */
    private boolean loadGroup(Group group, JSONObject jsonGroups, JSONObject jsonLeagues) throws JSONException {
        if (group == null) {
            return false;
        }

        AppLog.debug(this, "loadGroup", "Processing group " + group.groupID);

        if (!jsonGroups.has(group.groupID)) {
            return false;
        }

        JSONObject jsonGroup = jsonGroups.getJSONObject(group.groupID);

        for (Group.League league : group.leagues) {
            if (!loadLeague(group, league, jsonLeagues)) {
                return false;
            }

            // Group-level parts run after each league, so a group with several leagues rebuilds
            // its qualification arrays and squad entry each time and the last pass stands.
            if (!refreshing) {
                loadQualifications(jsonGroup);
                loadSquad(group, jsonGroup);
            }
        }

        AppLog.debug(this, "loadGroup", "Finished processing group " + group.groupID);
        return true;
    }

    /**
     * Parses one league's teams and venues, then standings (full load only), results and schedule.
     * Returns false for a null league, for an ID missing from the leagues object, or for a group
     * without teamName.
     */
    private boolean loadLeague(Group group, Group.League league, JSONObject jsonLeagues) throws JSONException {
        if (league == null) {
            return false;
        }

        AppLog.debug(this, "loadLeague", "Processing league " + league.leagueID);

        if (!jsonLeagues.has(league.leagueID)) {
            return false;
        }

        JSONObject jsonLeague = jsonLeagues.getJSONObject(league.leagueID);
        // Teams and addresses are parsed before the teamName check, so a league with bad "t" or
        // "a" data throws even when it would otherwise be skipped.
        HashMap<String, Team> teams = loadTeams(jsonLeague);
        HashMap<String, Address> addresses = loadAddresses(jsonLeague);

        if (group.teamName == null) {
            return false;
        }

        // The club name and its anchor-stripped form are what the AppUtils matchers compare team
        // entries against.
        String clubName = AppUtils.getClubName(league);
        String clubNameClean = AppUtils.stripAnchors(clubName);

        if (!refreshing)
            loadStandings(group, league, jsonLeague, teams, clubName, clubNameClean);

        loadResults(group, league, jsonLeague, teams, addresses, clubName, clubNameClean);
        loadSchedule(group, league, jsonLeague, teams, addresses, clubName, clubNameClean);

        AppLog.debug(this, "loadLeague", "Finished processing league " + league.leagueID);
        return true;
    }

    /**
     * Maps each team ID to a Team named by the string stored under that key; these Team objects
     * are shared by reference with the standings and games of this league.
     */
    private HashMap<String, Team> loadTeams(JSONObject jsonLeague) throws JSONException {
        HashMap<String, Team> teams = new HashMap<>();

        AppLog.debug(this, "loadTeams", "Loading teams object");
        JSONObject jsonTeams = jsonLeague.getJSONObject("t");

        AppLog.debug(this, "loadTeams", "Processing teams");
        Iterator<?> teamKeys = jsonTeams.keys();

        while (teamKeys.hasNext()) {
            String teamID = (String)teamKeys.next();
            Team team = new Team(teamID, jsonTeams.getString(teamID));

            teams.put(teamID, team);
        }

        return teams;
    }

    /**
     * Builds venue records from objects with fields "i", "n", "s" and "c", keyed by "i"; a
     * repeated ID keeps the last entry.
     */
    private HashMap<String, Address> loadAddresses(JSONObject jsonLeague) throws JSONException {
        HashMap<String, Address> addresses = new HashMap<String, Address>();

        AppLog.debug(this, "loadAddresses", "Loading addresses array");
        JSONArray jsonAddresses = jsonLeague.getJSONArray("a");

        AppLog.debug(this, "loadAddresses", "Processing addresses");
        for (int j = 0; j < jsonAddresses.length(); j++) {
            JSONObject jsonAddress = jsonAddresses.getJSONObject(j);
            Address address = new Address(jsonAddress.getString("i"), jsonAddress.getString("n"), jsonAddress.getString("s"), jsonAddress.getString("c"));

            addresses.put(jsonAddress.getString("i"), address);
        }

        return addresses;
    }

    /**
     * Appends one Standing per row of "st" to the league data, in feed order. Teams matching the
     * club get a favoriteName of the club display name plus the group's team name; others reuse
     * their own name. The label is set on the same Team objects that are later passed to
     * loadResults and loadSchedule.
     */
    private void loadStandings(Group group, Group.League league, JSONObject jsonLeague, HashMap<String, Team> teams, String clubName, String clubNameClean) throws JSONException {
        ArrayList<Standing> standings = new ArrayList<>();

        AppLog.debug(this, "loadStandings", "Loading standings array");
        JSONArray jsonStandings = jsonLeague.getJSONArray("st");
        String leagueName = jsonLeague.getString("n");
        int promotion = jsonLeague.getInt("pro");
        int relegation = jsonLeague.getInt("rel");

        AppLog.debug(this, "loadStandings", "Processing " + jsonStandings.length() + " standings");
        for (int j = 0; j < jsonStandings.length(); j++) {
            JSONObject jsonStanding = jsonStandings.getJSONObject(j);

            Standing standing = new Standing();
            standing.place = jsonStanding.getString("p");
            // An ID not among the league's teams leaves team null and skips the favorite label.
            standing.team = teams.get(jsonStanding.getString("t"));

            if (standing.team != null) {
                if (AppUtils.matchesTeamName(jsonStanding, teams, clubName, clubNameClean))
                    standing.team.favoriteName = AppUtils.getClubNameDisplay(group) + " " + group.teamName;
                else
                    standing.team.favoriteName = standing.team.name;
            }

            standing.group = group;
            standing.league = league;
            // Shows games played over games in total, e.g. "12/26".
            standing.games = jsonStanding.getString("gP") + "/" + jsonStanding.getString("gO");
            standing.wins = jsonStanding.getString("w");
            standing.draws = jsonStanding.getString("d");
            standing.loses = jsonStanding.getString("l");
            standing.goals = new Score(jsonStanding.getInt("gS"), jsonStanding.getInt("gT"));
            standing.goalDifference = jsonStanding.getString("gD");

            // Soccer tables hold a single points value; other sports keep points as a plus/minus
            // pair from "sP" and "sM".
            switch (group.sport) {
                case SPORT_SOCCER:
                    standing.scores = new SingleValue(jsonStanding.getInt("sP"));
                    break;
                default:
                    standing.scores = new Score(jsonStanding.getInt("sP"), jsonStanding.getInt("sM"));
                    break;
            }

            standing.leagueName = new LeagueName(leagueName, group.groupID);

            // Markers go by row position, not by "p". With 14 rows, pro 2 and rel 3, rows 0 and 1
            // get 1 and rows 11 to 13 get 2. Where the zones overlap, promotion wins, and a
            // relegation count of 0 marks nothing.
            if (j < promotion) {
                standing.promotionMarker = 1;
            } else if (j >= jsonStandings.length() - relegation) {
                standing.promotionMarker = 2;
            }

            standings.add(standing);
        }

        callback.getLeague().selection.standings.addAll(standings);
    }

    /**
     * Parses one league's finished games and appends them to results. In multi-league mode, rows
     * not involving the club are skipped, and the date window ends the scan at the first row
     * before dtMin.
     */
    private void loadResults(Group group, Group.League league, JSONObject jsonLeague, HashMap<String, Team> teams, HashMap<String, Address> addresses, String clubName, String clubNameClean) throws JSONException {
        Calendar endOfToday = endOfToday();
        Calendar dtMin = null;
        Calendar dtResult;
        ArrayList<Game> resultsTemp = new ArrayList<>();

        AppLog.debug(this, "loadResults", "Loading results array");
        JSONArray jsonResults = jsonLeague.getJSONArray("r");
        String leagueName = jsonLeague.getString("n");

        AppLog.debug(this, "loadStandings", "Processing " + jsonResults.length() + " results");
        for (int j = 0; j < jsonResults.length(); j++) {
            JSONObject jsonResult = jsonResults.getJSONObject(j);

            dtResult = DateParser.parseDate(jsonResult.getString("d"));
            // An unparseable date is reported and replaced by the current time, so the game is
            // still listed instead of aborting the league.
            if (dtResult == null) {
                Application.reportException(new Exception("Error parsing date: " + jsonResult.getString("d") + " (locale: " + AppUtils.getLocale() + ", league: " + leagueName + ", game: " + jsonResult.getString("g") + ")"));
                dtResult = Calendar.getInstance();
            }

            if (multipleLeagues) {
                // The lower bound is computed once, from the earlier of the first row's date and
                // today, and is kept even when that row is then skipped. With a first row from 10
                // January, today 15 March and 2 months, dtMin is 10 November of the year before.
                if (dtMin == null) {
                    dtMin = computeMinDate(dtResult.before(today) ? dtResult : today);
                }

                if (!AppUtils.matchesAnyTeam(jsonResult, teams, clubName, clubNameClean)) {
                    // Skip result if this club is not involved, but keep looking
                    continue;
                }

                // On refresh, results later than the end of today are skipped.
                if (refreshing && dtResult.after(endOfToday)) {
                    AppLog.debug(this, "loadSchedule", "Result is after tomorrow, skipping: " + dateFormat.format(dtResult.getTime()));
                    continue;
                }

                // This is a break, not a continue: all remaining rows are dropped as well, which
                // discards only older games when the rows run newest first.
                if (dtMin != null && dtResult.before(dtMin)) {
                    AppLog.debug(this, "loadResults", "Result is out of our date range: " + dateFormat.format(dtResult.getTime()));
                    break;
                }
            }

            Game game = new Game();
            // The trailing true marks this as a result, the counterpart of false in loadSchedule.
            AppUtils.parseGame(group, league, game, jsonResult, dtResult, dateFormat, timeFormat, teams, addresses, Application.getInstance().getString(R.string.referee_notassigned), clubName, clubNameClean, leagueName, true);
            if (jsonResult.has("gs")) {
                AppLog.debug(this, "loadResults", "Loading goalscorers array");
                JSONArray jsonStats = jsonResult.getJSONArray("gs");

                AppLog.debug(this, "loadStandings", "Processing " + jsonStats.length() + " goalscorers");
                // With no fixed team passed, each scorer's team is looked up in this league's
                // teams by "t".
                game.goalscorers = parseGoalscorers(jsonStats, null, teams);
                game.sortGoalscorers();
            }

            resultsTemp.add(game);
        }

        // Date-ordered groups are sorted ascending first; the reverse then turns either that order
        // or the feed order around before appending.
        if (SortOrder.isDateOrder(group.gameOrder))
            Collections.sort(resultsTemp);

        Collections.reverse(resultsTemp);
        results.addAll(resultsTemp);
    }

    /**
     * Parses upcoming games like loadResults, but bounds them from above by dtMax and, on refresh,
     * drops games before today.
     */
    private void loadSchedule(Group group, Group.League league, JSONObject jsonLeague, HashMap<String, Team> teams, HashMap<String, Address> addresses, String clubName, String clubNameClean) throws JSONException {
        Calendar startOfToday = startOfToday();
        Calendar dtMax = null;
        Calendar dtSchedule;
        ArrayList<Game> schedulesTemp = new ArrayList<Game>();

        AppLog.debug(this, "loadSchedule", "Loading schedules array");
        JSONArray jsonSchedules = jsonLeague.getJSONArray("sc");
        String leagueName = jsonLeague.getString("n");

        AppLog.debug(this, "loadStandings", "Processing " + jsonSchedules.length() + " schedules");
        for (int j = 0; j < jsonSchedules.length(); j++) {
            JSONObject jsonSchedule = jsonSchedules.getJSONObject(j);

            dtSchedule = DateParser.parseDate(jsonSchedule.getString("d"));
            if (dtSchedule == null) {
                Application.reportException(new Exception("Error parsing date: " + jsonSchedule.getString("d") + " (locale: " + AppUtils.getLocale() + ", league: " + leagueName + ", game: " + jsonSchedule.getString("g") + ")"));
                dtSchedule = Calendar.getInstance();
            }

            if (multipleLeagues) {
                if (dtMax == null) {
                    // Upper bound from the later of the first row's date and today, computed once.
                    // For example, today 15 March, a first row from 2 March and 3 months give 15
                    // June.
                    dtMax = computeMaxDate(dtSchedule.after(today) ? dtSchedule : today);
                }

                if (!AppUtils.matchesAnyTeam(jsonSchedule, teams, clubName, clubNameClean)) {
                    // Skip schedule if this club is not involved, but keep looking
                    continue;
                }

                if (refreshing && dtSchedule.before(startOfToday)) {
                    AppLog.debug(this, "loadSchedule", "Schedule is before today, skipping: " + dateFormat.format(dtSchedule.getTime()));
                    continue;
                }

                // Breaks out of the loop, discarding all later rows, not just this one.
                if (dtMax != null && dtSchedule.after(dtMax)) {
                    AppLog.debug(this, "loadSchedule", "Schedule is out of our date range: " + dateFormat.format(dtSchedule.getTime()));
                    break;
                }
            }

            Game game = new Game();
            AppUtils.parseGame(group, league, game, jsonSchedule, dtSchedule, dateFormat, timeFormat, teams, addresses, Application.getInstance().getString(R.string.referee_notassigned), clubName, clubNameClean, leagueName, false);

            schedulesTemp.add(game);
        }

        if (SortOrder.isDateOrder(group.gameOrder))
            Collections.sort(schedulesTemp);
        // For reversed-order groups, this league's games go ahead of those already collected; for
        // other groups they are appended.
        if (SortOrder.isReversedOrder(group.gameOrder))
            schedule.addAll(0, schedulesTemp);
        else
            schedule.addAll(schedulesTemp);
    }

    /**
     * Copies the optional "q" array into two parallel arrays in the league data, index for index.
     * Each entry is an object whose first key becomes the label and whose value becomes the text.
     * Without "q", the existing arrays are left as they are.
     */
    private void loadQualifications(JSONObject jsonGroup) throws JSONException {
        AppLog.debug(this, "loadQualifications", "Loading qualifications array");

        if (!jsonGroup.has("q")) {
            return;
        }

        JSONArray jsonQualifications = jsonGroup.getJSONArray("q");
        ArrayList<String> qualificationKeys = new ArrayList<String>();
        ArrayList<String> qualificationValues = new ArrayList<String>();

        AppLog.debug(this, "loadQualifications", "Processing " + jsonQualifications.length() + " qualifications");
        for(int j = 0; j < jsonQualifications.length(); j++)
        {
            JSONObject jsonQualification = jsonQualifications.getJSONObject(j);
            // Only the first key of each object is read and any further keys are ignored; an empty
            // object makes the iterator throw NoSuchElementException.
            String key = jsonQualification.keys().next();
            String value = jsonQualification.getString(key);

            qualificationKeys.add(key);
            qualificationValues.add(value);
        }

        // Put data into league data objects
        callback.getLeague().selection.columnNames = new String[qualificationKeys.size()];
        // toArray fills the presized array, so keys and values keep the same length and order.
        callback.getLeague().selection.columnNames = qualificationKeys.toArray(callback.getLeague().selection.columnNames);

        callback.getLeague().selection.rowKeys = new String[qualificationValues.size()];
        callback.getLeague().selection.rowKeys = qualificationValues.toArray(callback.getLeague().selection.rowKeys);
    }

    /**
     * Builds a MatchInfo for the group from the optional "sq" object and stores it under the group
     * ID, replacing any earlier entry. A missing, null or empty "sq" leaves the squads untouched.
     */
    private void loadSquad(Group group, JSONObject jsonGroup) throws JSONException {
        AppLog.debug(this, "loadSquad", "Processing squad");

        if (!jsonGroup.has("sq") || jsonGroup.isNull("sq")) {
            return;
        }

        JSONObject jsonSquad = jsonGroup.getJSONObject("sq");

        if (jsonSquad.length() == 0) {
            return;
        }

        MatchInfo matchInfo = new MatchInfo();
        matchInfo.stats = group;

        // The coach is read only when "i" holds an object; any other value type leaves coach
        // unset, while a missing "i" throws.
        if (jsonSquad.get("i").getClass() == JSONObject.class) {
            JSONObject jsonCoach = jsonSquad.getJSONObject("i");
            KeyValue coach = new KeyValue(jsonCoach.getString("f"), jsonCoach.getString("l"));
            matchInfo.info = coach;
        }

        // These four strings are required, and a missing one throws and aborts the load.
        matchInfo.title = jsonSquad.getString("g");
        matchInfo.venue = jsonSquad.getString("d");
        matchInfo.date = jsonSquad.getString("t");
        matchInfo.referee = jsonSquad.getString("c");

        // Players and officials are optional; each array maps one to one onto the output array, in
        // feed order.
        if (jsonSquad.has("p")) {
            JSONArray jsonPlayers = jsonSquad.getJSONArray("p");
            Member[] players = new Member[jsonPlayers.length()];

            AppLog.debug(this, "loadSquad", "Processing " + jsonPlayers.length() + " players");
            for (int j = 0; j < jsonPlayers.length(); j++) {
                JSONObject jsonPlayer = jsonPlayers.getJSONObject(j);
                Member player = new Member();

                AppUtils.parsePlayer(group, matchInfo, player, jsonPlayer);
                players[j] = player;
            }

            matchInfo.awaySquad = players;
        }

        if (jsonSquad.has("s")) {
            JSONArray jsonAdvisors = jsonSquad.getJSONArray("s");
            Advisor[] advisors = new Advisor[jsonAdvisors.length()];

            AppLog.debug(this, "loadSquad", "Processing " + jsonAdvisors.length() + " officials");
            for (int j = 0; j < jsonAdvisors.length(); j++) {
                JSONObject jsonAdvisor = jsonAdvisors.getJSONObject(j);
                Advisor advisor = new Advisor();

                AppUtils.parsePlayer(group, matchInfo, advisor, jsonAdvisor);
                advisors[j] = advisor;
            }
            matchInfo.homeSquad = advisors;
        }

        if (jsonSquad.has("gs")) {
            JSONArray jsonStats = jsonSquad.getJSONArray("gs");

            AppLog.debug(this, "loadSquad", "Processing " + jsonStats.length() + " goalscorers");
            // Season scorers all belong to a placeholder team with ID "0" and the localized season
            // label, so no team map is needed.
            matchInfo.events = parseGoalscorers(jsonStats, new Team("0", Application.getInstance().getString(R.string.goalscorers_season)), null);

            // Places are assigned only for the season list; per-game scorers are sorted by the
            // Game instead.
            PlayerStat.assignPlaces(matchInfo.events.scorers, null);
        }

        callback.getLeague().selection.leagues.put(group.groupID, matchInfo);
    }

    /**
     * Converts a scorer array into a StatsSummary, one PlayerStat per entry in feed order. Missing
     * or empty numeric fields become 0, and missing cards become "0/0". When a team is given,
     * every stat uses it; otherwise the team is looked up in teams by "t".
     */
    private StatsSummary parseGoalscorers(JSONArray jsonStats, Team team, HashMap<String, Team> teams) throws JSONException {
        ArrayList<PlayerStat> statsTemp = new ArrayList<>();

        for (int k = 0; k < jsonStats.length(); k++) {
            JSONObject jsonStat = jsonStats.getJSONObject(k);
            PlayerStat stat = new PlayerStat();

            stat.name = jsonStat.getString("n");

            // Goals must be present; empty text counts as 0, while non-numeric text makes parseInt
            // throw NumberFormatException.
            stat.goals = TextUtils.isEmpty(jsonStat.getString("g")) ? 0 : Integer.parseInt(jsonStat.getString("g"));

            if (jsonStat.has("gA") && !TextUtils.isEmpty(jsonStat.getString("gA")))
                stat.goalsAverage = Float.parseFloat(jsonStat.getString("gA"));
            else
                stat.goalsAverage = 0;

            // The penalty value under "gPn" wins over "gP", and empty text counts as "0". With
            // neither key, the value stays as the new PlayerStat had it.
            if (jsonStat.has("gPn")) {
                stat.goalsPenalty = TextUtils.isEmpty(jsonStat.getString("gPn")) ? "0" : jsonStat.getString("gPn");
            } else if (jsonStat.has("gP")) {
                stat.goalsPenalty = TextUtils.isEmpty(jsonStat.getString("gP")) ? "0" : jsonStat.getString("gP");
            }

            if (jsonStat.has("gPP") && !TextUtils.isEmpty(jsonStat.getString("gPP")))
                stat.goalsPenaltyPercent = Float.parseFloat(jsonStat.getString("gPP"));
            else
                stat.goalsPenaltyPercent = 0;

            if (jsonStat.has("c") && !TextUtils.isEmpty(jsonStat.getString("c")))
                stat.cards = jsonStat.getString("c");
            else
                stat.cards = "0/0";

            if (jsonStat.has("cA") && !TextUtils.isEmpty(jsonStat.getString("cA")))
                stat.cardsAverage = Float.parseFloat(jsonStat.getString("cA"));
            else
                stat.cardsAverage = 0;

            if (jsonStat.has("tP") && !TextUtils.isEmpty(jsonStat.getString("tP")))
                stat.timePenalties = Integer.parseInt(jsonStat.getString("tP"));
            else
                stat.timePenalties = 0;

            if (jsonStat.has("tPA") && !TextUtils.isEmpty(jsonStat.getString("tPA")))
                stat.timePenaltiesAverage = Float.parseFloat(jsonStat.getString("tPA"));
            else
                stat.timePenaltiesAverage = 0;

            // Appearances are copied only when present.
            if (jsonStat.has("a")) {
                stat.appearances = jsonStat.getString("a");
            }

            Team actualTeam;

            if (team != null) {
                actualTeam = team;
            } else {
                // teams must be non-null on this path; an unknown ID falls back to an "n/a" team
                // with ID "0".
                actualTeam = teams.get(jsonStat.getString("t"));

                if (actualTeam == null)
                    actualTeam = new Team("0", "n/a");
            }

            stat.team = actualTeam;

            statsTemp.add(stat);
        }

        PlayerStat[] statsArray = new PlayerStat[statsTemp.size()];
        statsArray = statsTemp.toArray(statsArray);

        return new StatsSummary(statsArray);
    }

    /**
     * Always returns null, since all output goes to the shared lists and the league data.
     */
    private Void loadInBackground(Group... groups) {
        loadLeagues(groups);
        return null;
    }
}
