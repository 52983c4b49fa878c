/*
 * Registers the app's notification channels with the system on API 26 and later; on older versions
 * nothing happens. There are eight channels: a normal one and a nighttime one for each of results,
 * news, ticker and relocation. The ticker and relocation services pass these IDs to
 * NotificationCompat.Builder and pick the nighttime ID when isNighttime is set. Normal channels
 * use default importance with vibration, nighttime channels use low importance without vibration,
 * and all of them enable lights. For results, ticker and relocation, the description switches to a
 * single-group text when Settings holds fewer than two groups.
 */
package de.renritia.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import de.renritia.activity.Application;
import de.renritia.core.Settings;
import de.tustengern.app.R;

public class NotificationChannels {

    public static void createChannels() {
        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the system notification service
            NotificationManager notificationManager = Application.getInstance().getSystemService(NotificationManager.class);

            // Without a NotificationManager no channel is created, and the method returns without
            // an error.
            if (notificationManager == null)
                return;

            // Each helper builds and registers one independent channel.
            createResultsChannel(notificationManager);
            createResultsNighttimeChannel(notificationManager);
            createNewsChannel(notificationManager);
            createNewsNighttimeChannel(notificationManager);
            createTickerChannel(notificationManager);
            createTickerNighttimeChannel(notificationManager);
            createRelocationChannel(notificationManager);
            createRelocationNighttimeChannel(notificationManager);
        }
    }

    /**
     * Normal results channel, with badges shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createResultsChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_notifications);
        NotificationChannel resultsChannel = new NotificationChannel("results_notifications", name, NotificationManager.IMPORTANCE_DEFAULT);
        // One or zero groups selects the single-group text. When groups is null the &&
        // short-circuits to the else branch, so the length is never read on null.
        if (Settings.getInstance().groups != null && Settings.getInstance().groups.length < 2)
            resultsChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_notifications_single));
        else
            resultsChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_notifications));
        resultsChannel.enableLights(true);
        resultsChannel.enableVibration(true);
        resultsChannel.setShowBadge(true);
        // Registering an ID that already exists creates no duplicate. The system keeps the
        // existing channel and only takes over changes such as its name and description.
        notificationManager.createNotificationChannel(resultsChannel);
    }

    /**
     * Nighttime counterpart of the results channel with the same description rule. Low importance
     * means no sound, and vibration is switched off.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createResultsNighttimeChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_notifications_nighttime);
        NotificationChannel resultsNighttimeChannel = new NotificationChannel("results_notifications_nighttime", name, NotificationManager.IMPORTANCE_LOW);
        if (Settings.getInstance().groups != null && Settings.getInstance().groups.length < 2)
            resultsNighttimeChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_notifications_single_nighttime));
        else
            resultsNighttimeChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_notifications_nighttime));
        resultsNighttimeChannel.enableLights(true);
        resultsNighttimeChannel.enableVibration(false);
        resultsNighttimeChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(resultsNighttimeChannel);
    }

    /**
     * News has no group-dependent description, so its text is always the same.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNewsChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_news_notifications);
        NotificationChannel newsChannel = new NotificationChannel("news_notifications", name, NotificationManager.IMPORTANCE_DEFAULT);
        newsChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_news_notifications));
        newsChannel.enableLights(true);
        newsChannel.enableVibration(true);
        newsChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(newsChannel);
    }

    /**
     * Nighttime news channel with low importance and no vibration; badges are still shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNewsNighttimeChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_news_notifications_nighttime);
        NotificationChannel newsNighttimeChannel = new NotificationChannel("news_notifications_nighttime", name, NotificationManager.IMPORTANCE_LOW);
        newsNighttimeChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_news_notifications_nighttime));
        newsNighttimeChannel.enableLights(true);
        newsNighttimeChannel.enableVibration(false);
        newsNighttimeChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(newsNighttimeChannel);
    }

    /**
     * Ticker channel used by TickerNotificationService by day. Unlike results and news, it shows
     * no launcher badge.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createTickerChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_ticker_notifications);
        NotificationChannel tickerChannel = new NotificationChannel("ticker_notifications", name, NotificationManager.IMPORTANCE_DEFAULT);
        if (Settings.getInstance().groups != null && Settings.getInstance().groups.length < 2)
            tickerChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_ticker_notifications_single));
        else
            tickerChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_ticker_notifications));
        tickerChannel.enableLights(true);
        tickerChannel.enableVibration(true);
        tickerChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(tickerChannel);
    }

    /**
     * Nighttime ticker channel, used by TickerNotificationService when isNighttime is set.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createTickerNighttimeChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_ticker_notifications_nighttime);
        NotificationChannel tickerNighttimeChannel = new NotificationChannel("ticker_notifications_nighttime", name, NotificationManager.IMPORTANCE_LOW);
        if (Settings.getInstance().groups != null && Settings.getInstance().groups.length < 2)
            tickerNighttimeChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_ticker_notifications_single_nighttime));
        else
            tickerNighttimeChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_ticker_notifications_nighttime));
        tickerNighttimeChannel.enableLights(true);
        tickerNighttimeChannel.enableVibration(false);
        tickerNighttimeChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(tickerNighttimeChannel);
    }

    /**
     * Relocation channel used by RelocationNotificationService by day. The group rule is the same
     * as for results, and it shows no badge.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createRelocationChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_relocation_notifications);
        NotificationChannel relocationChannel = new NotificationChannel("relocation_notifications", name, NotificationManager.IMPORTANCE_DEFAULT);
        if (Settings.getInstance().groups != null && Settings.getInstance().groups.length < 2)
            relocationChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_relocation_notifications_single));
        else
            relocationChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_relocation_notifications));
        relocationChannel.enableLights(true);
        relocationChannel.enableVibration(true);
        relocationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(relocationChannel);
    }

    /**
     * Nighttime relocation channel with low importance, no vibration and no badge.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createRelocationNighttimeChannel(NotificationManager notificationManager) {
        CharSequence name = Application.getInstance().getString(R.string.pref_title_enable_relocation_notifications_nighttime);
        NotificationChannel relocationNighttimeChannel = new NotificationChannel("relocation_notifications_nighttime", name, NotificationManager.IMPORTANCE_LOW);
        if (Settings.getInstance().groups != null && Settings.getInstance().groups.length < 2)
            relocationNighttimeChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_relocation_notifications_single_nighttime));
        else
            relocationNighttimeChannel.setDescription(Application.getInstance().getString(R.string.pref_description_enable_relocation_notifications_nighttime));
        relocationNighttimeChannel.enableLights(true);
        relocationNighttimeChannel.enableVibration(false);
        relocationNighttimeChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(relocationNighttimeChannel);
    }

}
