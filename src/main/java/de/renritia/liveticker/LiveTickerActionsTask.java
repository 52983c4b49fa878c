/*
 * Downloads one game's live ticker state over HTTP and hands it to a LiveTickerListener. runTask
 * builds the request URL from the app's uuid, the game's league and number, and lastUpdate, then
 * reads the whole response. It passes the body to parseActions only when the status is below 400
 * and the read was not cut short by cancellation. parseActions fills the instance fields (scores,
 * flags, rosters, new and deleted events), and onPostExecute forwards them all in one
 * onGameChanged call. Fields the response did not contain keep their defaults, so the lists and
 * the roster may arrive as null.
 */
package de.renritia.liveticker;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.core.AppState;
import de.renritia.model.Game;
import de.renritia.model.Player;
import de.renritia.model.PlayerRoster;
import de.renritia.model.TickerEvent;
import de.tustengern.app.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTickerActionsTask extends BackgroundTask<String> {

    /**
     * HTTP status of the request, or 0 when reading or JSON parsing failed; it is sent to the
     * listener alongside the parsed data.
     */
    private int responseCode;

    /**
     * Each of these stays null unless the response carries its key: "a" for actions, "d" for
     * removedActions, "p" for lineups.
     */
    private ArrayList<TickerEvent> actions;
    private ArrayList<TickerEvent> removedActions;
    private PlayerRoster lineups;
    /**
     * The four scores are required fields of the "lt" object, so a parse that gets past them has
     * set all of them.
     */
    private int homeScore;
    private int guestScore;
    private int halftimeHomeScore;
    private int halftimeGuestScore;
    /**
     * version, timestamp, title and the two flags below are optional in the response and keep
     * their earlier values when absent.
     */
    private int version;
    private long timestamp;
    private String title;
    private boolean isRunning, hasCommentary;
    private boolean finished;

    private LiveTickerListener listener;
    private Game game;
    private boolean fullDownload;
    private long lastUpdate;

    /**
     * This AsyncTask class reads live ticker actions from server.
     */
    public LiveTickerActionsTask(
            LiveTickerListener activity,
            Game g,
            boolean fullDownload,
            long lastUpdate
    ){
        this.listener = activity;
        this.game = g;
        // fullDownload picks "get" or "head" as the first URL argument; lastUpdate is sent as the
        // final one.
        this.fullDownload = fullDownload;
        this.lastUpdate = lastUpdate;
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverActions(result);
    }

    /**
     * The parameter is ignored; every result field goes to the listener, including ones left at
     * their defaults when the download failed, was cut short or returned an error status.
     */
    protected void deliverActions(Void o){
        AppLog.debug(this, "onPostExecute", "Delivering actions to activity");
        listener.onGameChanged(
                responseCode,
                actions, removedActions, lineups,
                homeScore, guestScore, halftimeHomeScore, halftimeGuestScore,
                version, timestamp, title,
                isRunning, hasCommentary, finished
        );
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task asks the listener to refresh instead of delivering partial data.
        listener.onRefresh();
    }

    @Override
    void runTask() throws IOException {
        AppLog.debug(this, "doInBackground", "Trying to retrieve live ticker actions, fullDownload: " + fullDownload);

        // Both format strings come from resources; the query format receives, in order, the mode,
        // the URL-encoded uuid, the league ID, the game number and lastUpdate.
        URL url = new URL(String.format(Application.getInstance().getString(R.string.liveticker_url), "tustengern")
                + "?"
                + String.format(Application.getInstance().getString(R.string.live_ticker_url_get),
                (fullDownload ? "get" : "head"), AppUtils.urlEncode(AppState.uuid), game.league.leagueID, game.gameNo, lastUpdate));

        AppLog.debug(this, "doInBackground", "URL: " + url.toString());
        // The connection is opened outside the try, so a failure here propagates out of runTask
        // instead of setting responseCode to 0.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            // Recorded before reading so the listener sees the real status even when the body is
            // an error or is never parsed.
            responseCode = conn.getResponseCode();
            AppLog.debug(this, "doInBackground", "Received response code: " + responseCode + " - message: " + conn.getResponseMessage());

            InputStream in;
            if( conn.getResponseCode() >= 400 ){
                // errors are read from error stream
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }

            BufferedInputStream bin = new BufferedInputStream( in );
            InputStreamReader ir = new InputStreamReader( bin, "UTF-8" );
            StringWriter writer = new StringWriter();
            char[] buffer = new char[ 10240 ];
            int n;
            // Copies up to 10240 chars per read; read returns -1 at end of stream, which ends the
            // loop with n <= 0, while a cancellation between reads ends it with n still positive.
            do {
                n = ir.read( buffer );
                if( n <= 0 ) {
                    break;
                }
                writer.write( buffer, 0, n );
            }
            while ( !isCancelled() );

            // A positive n can only mean the loop stopped on isCancelled(), so nothing is parsed
            // and all result fields keep their defaults.
            if( n > 0 ) {
                // cancelled before the response was read completely
                return;
            }

            String scheduleString = writer.toString();
            AppLog.debug(this, "doInBackground", "Received response data: " + scheduleString);

            writer.close();
            ir.close();

            if(conn.getResponseCode() >= 400){
                // we probably have error data here
                return;
            }

            // begin process downloaded data
            parseActions(scheduleString);
        } catch (MalformedURLException e){
            // MalformedURLException is a subclass of IOException, so this clause has to come first
            // to be reached; it resets the status without printing a trace.
            responseCode = 0;
        } catch (IOException e){
            responseCode = 0;
            e.printStackTrace();
        } catch (JSONException e) {
            responseCode = 0;
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }
    }

    private void parseActions(String data) throws JSONException, IOException {
        AppLog.debug(this, "doInBackground", "Processing downloaded actions...");

        // parse JSON data
        ObjectMapper objectMapper = new ObjectMapper();
        // JsonOrgModule lets Jackson build an org.json JSONObject directly, so the rest of the
        // parsing uses org.json getters, which throw JSONException on missing or mistyped keys.
        objectMapper.registerModule(new JsonOrgModule());

        JSONObject json = objectMapper.readValue(data, JSONObject.class);

        // Without an "lt" object nothing is set and every field keeps its default.
        if(json.has("lt")){
            // found actual live ticker data
            JSONObject jsonData = json.getJSONObject("lt");

            homeScore = jsonData.getInt("sH");
            guestScore = jsonData.getInt("sG");
            halftimeHomeScore = jsonData.getInt("hH");
            halftimeGuestScore = jsonData.getInt("hG");

            // sH, sG, hH, hG and f are read without has() checks, so a response lacking any of
            // them aborts parsing with JSONException and responseCode becomes 0.
            finished = jsonData.getBoolean("f");

            if(jsonData.has("r")) {
                isRunning = jsonData.getBoolean("r");
            }
            if(jsonData.has("tx")) {
                hasCommentary = jsonData.getBoolean("tx");
            }
            if(jsonData.has("v")) {
                version = jsonData.getInt("v");
            }

            // A JSON null title is skipped, keeping the previous value instead of storing null.
            if(jsonData.has("ti") && !jsonData.isNull("ti")) {
                title = jsonData.getString("ti");
            }
            if(jsonData.has("t")) {
                timestamp = jsonData.getLong("t");
            }

            if(jsonData.has("p")){

                // Players are keyed by their number string; within one map a repeated number
                // replaces the earlier player.
                lineups = new PlayerRoster();

                JSONObject playerData = jsonData.getJSONObject("p");
                parsePlayers(playerData, lineups.homePlayers, "h");
                parsePlayers(playerData, lineups.awayPlayers, "g");

                // Staff lists in "st" use the same keys: "h" fills officials and "g" fills
                // reserves, which later serve as fallbacks for home and guest lookups.
                JSONObject officialsData =jsonData.has("st")? jsonData.getJSONObject("st") : null;
                if(officialsData!=null) {
                    parsePlayers(officialsData, lineups.officials, "h");
                    parsePlayers(officialsData, lineups.reserves, "g");

                }
            }

            if(jsonData.has("a")) {


                actions = new ArrayList<TickerEvent>();

                JSONArray jsonActions = jsonData.getJSONArray("a");
                // The numeric "ty" is an index into the enum's declaration order.
                TickerEvent.Type[] eventTypes = TickerEvent.Type.values();

                for(int i=0; i<jsonActions.length(); i++){
                    JSONObject action = jsonActions.getJSONObject(i);

                    int etid = action.getInt("ty");

                    // Unknown type ids are skipped: with 10 enum constants, ty 9 is kept and ty 10
                    // is dropped without an error.
                    if(etid < eventTypes.length){
                        TickerEvent event = new TickerEvent(
                                eventTypes[etid],
                                action.getInt("h"),
                                action.getInt("ti")
                        );
                        // Events read from the server are marked as already sent.
                        event.status = TickerEvent.Status.STATUS_SENT;

                        event.eventId = action.getInt("i");

                        if(!action.isNull("te")) {
                            event.teamName = action.getString("te");
                        }

                        event.homeScore = action.getInt("sH");
                        event.awayScore = action.getInt("sG");

                        if(!action.isNull("m")) {
                            event.extraText = action.getString("m");
                        }

                        event.timestamp = action.getLong("ts");



                        // Player links need both a parsed roster and a team name; otherwise
                        // event.player and event.lineup stay unset.
                        if(lineups != null) {
                            if(event.teamName != null) {

                                AppLog.debug(this, "doInBackground", "Teams: " + game.homeTeam + ", " + event.teamName);
                                // The team is matched by exact name; a name equal to neither team
                                // leaves the player fields unset.
                                boolean isHomeTeam = game.homeTeam.name.equals(event.teamName);
                                boolean isGuestTeam = game.guestTeam.name.equals(event.teamName);

                                if(!action.isNull("p")) {
                                    AppLog.debug(this, "doInBackground", "Searching player " + action.getString("p") + ", isHomeTeam: " + isHomeTeam + ", isGuestTeam: "+isGuestTeam);
                                    // Home players are searched first, then officials; for the
                                    // guest side, guest players first, then reserves.
                                    if(isHomeTeam) {
                                        event.player = lineups.homePlayers.get(action.getString("p"));

                                        if(event.player==null)
                                           event.player = lineups.officials.get(action.getString("p"));

                                    } else if(isGuestTeam) {
                                        event.player = lineups.awayPlayers.get(action.getString("p"));

                                        if(event.player==null)
                                            event.player = lineups.reserves.get(action.getString("p"));
                                    }
                                }

                                if(!action.isNull("mp")) {
                                    // TextUtils.split treats its second argument as a regex, so
                                    // the pipe is escaped; "7|12" yields two numbers and a
                                    // two-slot lineup, and a number found in neither map leaves a
                                    // null slot.
                                    String[] players = TextUtils.split(action.getString("mp"), "\\|");
                                    event.lineup = new Player[players.length];
                                    for(int i_inner=0; i_inner<players.length; i_inner++){
                                        AppLog.debug(this, "doInBackground", "Searching player " + players[i_inner] + ", isHomeTeam: " + isHomeTeam+ ", isGuestTeam: "+isGuestTeam);
                                        if(isHomeTeam) {
                                            event.lineup[i_inner] = lineups.homePlayers.get(players[i_inner]);

                                            if(event.lineup[i_inner]==null)
                                                event.lineup[i_inner] = lineups.officials.get(players[i_inner]);

                                        } else if(isGuestTeam) {
                                            event.lineup[i_inner] = lineups.awayPlayers.get(players[i_inner]);

                                            if(event.lineup[i_inner]==null)
                                                event.lineup[i_inner] = lineups.reserves.get(players[i_inner]);

                                        }

                                    }
                                }
                            }
                        }

                        actions.add(event);
                    }
                }
            }

            // actions that should be removed
            if(jsonData.has("d")){
                removedActions = new ArrayList<TickerEvent>();
                JSONArray jsonActionsD = jsonData.getJSONArray("d");
                for(int i=0; i<jsonActionsD.length(); i++){
                    JSONObject action = jsonActionsD.getJSONObject(i);
                    // Removal entries carry only the event id and timestamp, wrapped in a
                    // TYPE_NONE event.
                    TickerEvent event = new TickerEvent(TickerEvent.Type.TYPE_NONE);
                    event.eventId = action.getInt("i");
                    event.timestamp = action.getLong("ts");
                    removedActions.add(event);
                }
            }
        }

        AppLog.debug(this, "doInBackground", "Finished downloading live ticker action...");
    }

    /**
     * Adds each object of the array under key to players, keyed by "nu", with "na" and "p" as the
     * other constructor arguments; a null object or absent key leaves players untouched, and an
     * element lacking nu, na or p throws JSONException, which ends the whole parse.
     */
    private void parsePlayers(JSONObject jsonData, TreeMap<String, Player> players, String key) throws JSONException {
        if(jsonData!=null && jsonData.has(key)){
            JSONArray jsonPlayers = jsonData.getJSONArray(key);
            if( jsonPlayers == null){
                return;
            }

            for(int i=0;i<jsonPlayers.length();i++){
                JSONObject playerObj = jsonPlayers.getJSONObject(i);
                String number = playerObj.getString("nu");
                if(number != null) {
                    players.put(number, new Player(number, playerObj.getString("na"), playerObj.getString("p")));
                }
            }
        }
    }

    /**
     * These hooks do nothing here; onPrepare ignores its parameters because the constructor
     * supplies every input.
     */
    @Override
    void onPrepare(String[] params) {

    }

    @Override
    void onFinish() {

    }

    @Override
    protected void onProgressUpdate(Void[] values) {

    }

    @Override
    void onComplete() {

    }
}
