/*
 * Posts live-ticker notifications for "ticker" messages, limited to games of favorite groups. Each
 * numbered item goes through parseItem into addGame, which drops games whose group is not in
 * favoriteGroups and hands the rest to the inherited addGame. showNotifications then reads
 * pendingByGroup and posts one notification per group, built from the first game in its batch. It
 * skips the match currently open in the ticker and uses an inbox view for teams and score. A tap
 * opens the live ticker above the detail and main screens.
 */
package de.renritia.fcm;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.renritia.AppLog;
import de.renritia.activity.DetailActivity;
import de.renritia.activity.LiveTickerActivity;
import de.renritia.activity.MainActivity;
import de.renritia.core.AppState;
import de.renritia.core.Prefs;
import de.renritia.model.Game;
import de.tustengern.app.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TickerNotificationService extends ResultsMessagingService {

    @Override
    protected Object parseItem(JSONObject json) throws JSONException {
        return addGame(json);
    }

    @Override
    protected boolean isEnabled() {
        // A missing preference counts as enabled.
        return Prefs.getBoolean(context.getString(R.string.pref_key_enable_ticker_notifications), true);
    }

    @Override
    protected Game addGame(JSONObject json) throws JSONException {
        // Check first, if this is a favorite group
        String groupId = json.getString("groupID");
        String leagueId = json.getString("leagueID");

        // The match depends on groupID alone, compared as exact strings; leagueId is used only in
        // the log line.
        boolean found = false;
        for (String favoriteGroup : favoriteGroups) {
            if (favoriteGroup.equals(groupId)) {
                found = true;
                break;
            }
        }

        // Not a "favorite" group
        if (!found) {
            AppLog.debug(this, "addObject", "Not my favorite group: " + groupId + " and league: " + leagueId);
            // The inherited addGame is not called, so this item adds nothing to pendingByGroup.
            return null;
        }

        // Parse game
        return super.addGame(json);
    }

    @Override
    protected void showNotifications() {
        if (pendingByGroup.size() == 0)
            return;

        for (final Map.Entry<String, NotificationBatch> entry : pendingByGroup.entrySet()) {
            String groupId = entry.getKey();
            NotificationBatch batch = entry.getValue();
            // Only the first game of the batch supplies the text and the tap target.
            Game game = batch.games.get(0);
            // The game that is open in the ticker gets no notification; later groups still do.
            if (AppState.currentMatch != null && game.league.leagueID.equals(AppState.currentMatch.league.leagueID) && game.gameNo.equals(AppState.currentMatch.gameNo))
                continue;
            String leagueID = game.league.leagueID;
            String group = game.group.teamName;

            // The IDs match the two ticker channels from NotificationChannels, and isNighttime
            // picks the quiet one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, isNighttime ? "ticker_notifications_nighttime" : "ticker_notifications")
                    .setSmallIcon(R.drawable.ic_action_stopwatch)
                    .setTicker(String.format(context.getString(R.string.gcm_ticker_new_result), group))
                    .setContentTitle(String.format(context.getString(R.string.gcm_ticker_new_result_title), group))
                    .setContentText(describeGame(game));
            // The expanded view uses the group as its title, then shows a teams line and a score
            // line.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(group);
            inboxStyle.addLine(String.format(context.getString(R.string.gcm_ticker_new_result_big1), game.homeTeam.name, game.guestTeam.name));
            // Only 0:0 shows the start text; from the first goal on, for example 1:0, the score
            // is shown.
            if (game.score.home + game.score.away > 0)
                inboxStyle.addLine(String.format(context.getString(R.string.gcm_ticker_new_result_big2), game.score.home, game.score.away));
            else
                inboxStyle.addLine(context.getString(R.string.gcm_ticker_new_result_big2_start));
            builder.setStyle(inboxStyle);
            builder.setAutoCancel(true);
            builder.setSound(sound);
            builder.setDefaults(notificationFlags);

            // The stack order is main, detail, ticker. The tap lands in LiveTickerActivity, and
            // Back leads to the game's details, then to the main screen on tab 0 with this group.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent tickerIntent = new Intent(context, LiveTickerActivity.class);
            tickerIntent.putExtra(context.getPackageName() + ".game", game);
            Intent detailsInternal = new Intent(context, DetailActivity.class);
            detailsInternal.putExtra(context.getPackageName() + ".game", game);
            Intent mainInternal = new Intent(context, MainActivity.class);
            mainInternal.putExtra(context.getPackageName() + ".showGroup", groupId);
            mainInternal.putExtra(context.getPackageName() + ".showTab", 0);
            mainInternal.setAction(Intent.ACTION_MAIN);
            mainInternal.addCategory(Intent.CATEGORY_LAUNCHER);
            mainInternal.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stackBuilder.addNextIntent(mainInternal);
            stackBuilder.addNextIntent(detailsInternal);
            stackBuilder.addNextIntent(tickerIntent);
            // A per-game request code keeps the PendingIntents of different games apart. Using the
            // same hash as the notification ID makes a new ticker update for a game replace its
            // previous notification instead of adding another.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent((leagueID + game.gameNo).hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);

            notificationManager.notify(
                    (leagueID + game.gameNo).hashCode(),
                    builder.build());
        }
    }

    @Override
    protected String getType() {
        // Matches the message's "type" entry and prefixes the item keys "ticker1", "ticker2" and
        // so on.
        return "ticker";
    }

    @Override
    protected boolean isEnabledByDefault() {
        return false;
    }

    @Override
    protected void afterNotifications() {
        // Nothing to do
    }
}
