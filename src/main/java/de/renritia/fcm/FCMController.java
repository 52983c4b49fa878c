/*
 * Acts as the app's Firebase messaging entry point and as the client that registers this device
 * with the server. Every incoming message is passed to the four handler objects built in the
 * constructor, and each handler checks the message itself. A token arrives either through
 * onNewToken or through the asynchronous lookup started by registerDevice. Both paths go through
 * sendTokenToServer, which posts the token and the notification preferences to the server on a
 * background thread.
 */
package de.renritia.fcm;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.core.AppState;
import de.renritia.core.Prefs;
import de.renritia.rss.NewsMessagingService;
import de.tustengern.app.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FCMController extends FirebaseMessagingService {

    private ArrayList<FirebaseMessagingService> services = new ArrayList<>(3);

    /**
     * The handlers are plain objects created here rather than services started by the system, and
     * they receive messages only through onMessageReceived below.
     */
    public FCMController() {
        super();
        services.add(new ResultsMessagingService());
        services.add(new NewsMessagingService());
        services.add(new TickerNotificationService());
        services.add(new RelocationNotificationService());
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Every handler receives every message and decides by itself whether to act on it.
        for (FirebaseMessagingService svc : services) {
            svc.onMessageReceived(message);
        }
    }

    public static void registerDevice() {
        // The lookup completes asynchronously, so the token is sent from onTokenComplete and not
        // from this call.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> onTokenComplete(task));
    }

    private static void onTokenComplete(Task<InstanceIdResult> task) {
        // A failed lookup or a missing result is only logged, and this code makes no retry.
        if (!task.isSuccessful() || task.getResult() == null) {
            String exception = String.valueOf(task.getException());
            AppLog.debug(FCMController.class, "updateTokenOnServer.onComplete", "getInstanceId failed: " + exception);
            return;
        }
        String token = task.getResult().getToken();
        AppLog.debug(FCMController.class, "updateTokenOnServer.onComplete", "Token obtained: " + token);
        sendTokenToServer(token);
    }

    private static void sendTokenToServer(final String token) {
        // The request runs on a background thread because network I/O must not run on the main
        // thread. The Boolean result goes nowhere, since no onPostExecute is defined.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
                return postRegistration(token);
            }
        }.execute();
    }

    /**
     * Builds the form body from preferences. Favorites stored as "A~~~B" become "A,B" and then
     * pass through AppUtils.urlEncode, while the teams list is inserted exactly as stored. Each
     * switch becomes "1" or "0"; with all defaults, notification_other_teams is 0 and games, news,
     * ticker and relocation are 1.
     */
    private static String buildPostData() {
        boolean notifyGames = Prefs.getBoolean(Application.getInstance().getString(R.string.pref_key_enable_notifications), true);
        boolean notifyNews = Prefs.getBoolean(Application.getInstance().getString(R.string.pref_key_enable_news_notifications), true);
        boolean notifyTicker = Prefs.getBoolean(Application.getInstance().getString(R.string.pref_key_enable_ticker_notifications), true);
        boolean notifyRelocation = Prefs.getBoolean(Application.getInstance().getString(R.string.pref_key_enable_relocation_notifications), true);

        String listFavorites = Prefs.getString(Application.getInstance().getString(R.string.pref_key_list_favorites), "").replaceAll("~~~", ",");
        String teamsList = Prefs.getString(Application.getInstance().getString(R.string.pref_key_enable_notifications_list), Application.getInstance().getString(R.string.pref_entryValue_enable_notifications_list_favorites));
        boolean otherTeams = Prefs.getBoolean(Application.getInstance().getString(R.string.pref_key_other_teams_notifications), false);
        String postData = String.format("list_favorites=%s&notification_teams=%s&notification_other_teams=%s",
                AppUtils.urlEncode(listFavorites), teamsList, otherTeams ? "1" : "0");

        postData += "&notification_games=" + (notifyGames ? "1" : "0");
        postData += "&notification_news=" + (notifyNews ? "1" : "0");
        postData += "&notification_ticker=" + (notifyTicker ? "1" : "0");
        postData += "&notification_relocation=" + (notifyRelocation ? "1" : "0");

        return postData;
    }

    private static boolean postRegistration(String regId) {
        String postData = buildPostData();

        try {
            // The server address comes from a string resource formatted with the fixed name
            // "tustengern". The action, client UUID, os=0 and the token travel in the query
            // string, and the preferences travel in the body.
            URL url = new URL(String.format(Application.getInstance().getString(R.string.notification_url), "tustengern") + "?action=register&client=" + AppState.uuid + "&os=0&id=" + regId);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(20000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            //Write
            OutputStream os = con.getOutputStream();
            DataOutputStream writer = new DataOutputStream(os);
            writer.writeBytes(postData);
            writer.flush();
            writer.close();

            //Get Response
            InputStream is = con.getInputStream();
            is.close();

            AppLog.debug(FCMController.class, "doInBackground", "Registered with server, regId: " + regId + " - postData: " + postData + " - deviceUUID: " + AppState.uuid);
        } catch (IOException ex) {
            AppLog.debug(FCMController.class, "doInBackground", "Failed to register with server, regId: " + regId + " - postData: " + postData + " - deviceUUID: " + AppState.uuid);
            return false;
        }
        return true;
    }
}
