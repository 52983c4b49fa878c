/*
 * Fetches live scores for one group and writes them into the schedule items held by the listener's
 * DataCache. runTask builds the schedule URL from the URL-encoded uuid and the group's ID and
 * reads the whole body. It parses the body only when the status is below 400 and the read finished
 * without cancellation. parseScores walks the "lt" object, whose keys are league IDs and whose
 * values are arrays of game scores, and puts a live Score under "score" in each matching item. The
 * listener then receives only the response code and reads the updated scores from its own cache.
 */
package de.renritia.liveticker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.core.AppState;
import de.renritia.model.Group;
import de.renritia.model.Score;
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
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTickerScoresTask extends BackgroundTask<String> {

    /**
     * HTTP status, or 0 after a read or JSON failure; it is the only value handed to onResponse.
     */
    private int responseCode;
    private Group league;

    private ScoresListener listener;

    /**
     * This AsyncTask class reads live ticker scores.
     */
    public LiveTickerScoresTask(
            ScoresListener listener,
            Group g
    ){
        this.listener = listener;
        this.league = g;
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverScores(result);
    }

    protected void deliverScores(Void o){
        // Runs the base class's post-execute step before notifying the listener; the parameter
        // carries no data.
        super.onPostExecute(o);
        listener.onResponse(responseCode);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation is reported through the listener's own onCancelled, not through onResponse.
        listener.onCancelled();
    }

    @Override
    void runTask() throws IOException {
        AppLog.debug(this, "doInBackground", "Trying to retrieve live ticker scores...");

        // A null group sends an empty group ID in the query.
        String groupId = "";
        if(league != null){
            groupId = league.groupID;
        }

        URL url = new URL(String.format(Application.getInstance().getString(R.string.liveticker_url), "tustengern")
                + "?"
                + String.format(Application.getInstance().getString(R.string.live_ticker_url_schedule),
                AppUtils.urlEncode(AppState.uuid), groupId));

        AppLog.debug(this, "doInBackground", "URL: " + url.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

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
            // Reads in 10240-char chunks until end of stream; if the task is cancelled between
            // reads, n stays positive and the check below returns before parsing, leaving the
            // cache unchanged.
            do {
                n = ir.read( buffer );
                if( n <= 0 ) {
                    break;
                }
                writer.write( buffer, 0, n );
            }
            while ( !isCancelled() );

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
            parseScores(scheduleString);
        } catch (MalformedURLException e){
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

    private void parseScores(String data) throws JSONException, IOException {
        AppLog.debug(this, "processDownloadedGames", "Processing downloaded games...");

        // parse JSON data

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JsonOrgModule());

        JSONObject json = objectMapper.readValue(data, JSONObject.class);

        if(json.has("lt")){
            // found actual live ticker data
            ArrayList<HashMap<String, Object>> itemsN = listener.getData().scheduleItems;

            JSONObject jsonData = json.getJSONObject("lt");

            Iterator<String> keys = jsonData.keys();
            while(keys.hasNext()){
                String leagueId = keys.next();

                JSONArray jsonScores = jsonData.getJSONArray(leagueId);
                for(int i=0; i<jsonScores.length();i++) {
                    // Each ticker needs "id", "sH" and "sG"; a missing one throws JSONException,
                    // stops parsing and sets responseCode to 0, while items already updated keep
                    // their new scores.
                    JSONObject ticker = (JSONObject) jsonScores.get(i);

                    for(HashMap<String, Object> item: itemsN){
                        // An item matches when its "league.leagueID" equals the JSON key and its
                        // "gameID" equals the ticker's id, both compared with String.equals, so a
                        // non-String value in the map never matches.
                        if( (leagueId).equals( item.get("league.leagueID") ) ){
                            if(ticker.getString("id").equals(item.get("gameID"))) {
                                item.put("score", new Score(ticker.getInt("sH"), ticker.getInt("sG"), true));
                                // Only the first matching item gets the score; items with no
                                // ticker keep whatever score they had.
                                break;
                            }
                        }
                    }
                }
            }

            listener.getData().scheduleItems = itemsN;
        }

        AppLog.debug(this, "doInBackground", "Finished processing downloaded games.");
    }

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
