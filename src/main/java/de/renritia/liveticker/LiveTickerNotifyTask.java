package de.renritia.liveticker;

import android.os.AsyncTask;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.LiveTickerActivity;
import de.renritia.core.AppState;
import de.renritia.model.Game;
import de.tustengern.app.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is an asynchronous task that sends a control notice for a game to the live ticker server.
 */
public class LiveTickerNotifyTask extends AsyncTask<Void, Void, Void> {

    /**
     * The live ticker activity.
     */
    private LiveTickerActivity activity;

    /**
     * The related game.
     */
    private Game game;

    @Override
    protected Void doInBackground(Void... params) {
        return sendControlNotice(params);
    }

    /**
     * @param activity The live ticker activity.
     * @param game     The related game.
     */
    public LiveTickerNotifyTask(LiveTickerActivity activity, Game game) {
        this.activity = activity;
        this.game = game;
    }

    protected Void sendControlNotice(Void... params) {
        try {
            // The notice is best effort; failures are logged or ignored and nobody is notified.
            AppLog.debug(this, "doInBackground", "Trying to send live ticker control notice (do not care if failing)...");
            // The control query is appended to the ticker URL, and the uuid, league and game
            // number are URL-encoded into it.
            URL url = new URL(String.format(activity.getString(R.string.liveticker_url), "tustengern")
                    +"?"+String.format(activity.getString(R.string.live_ticker_url_control),
                    AppUtils.urlEncode(AppState.uuid), AppUtils.urlEncode(game.league.leagueID), AppUtils.urlEncode(game.gameNo)));
            AppLog.debug(this, "doInBackground", "URL: "+url.toString());
            // do get request
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set, so reading the response can still wait without
            // limit.
            connection.setConnectTimeout(5000);
            // getResponseCode sends the GET request; the body is never read.
            int responseCode = connection.getResponseCode();
            AppLog.debug(this, "doInBackground", "Received response code: "+responseCode+" - message: "+connection.getResponseMessage());
            connection.disconnect();
            AppLog.debug(this, "doInBackground", "Response: "+responseCode);
            AppLog.debug(this, "doInBackground", "Finished sending live ticker control notice...");
        } catch (MalformedURLException e) {
            // ignored, the notice is optional
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
