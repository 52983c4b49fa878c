/*
 * Posts notifications for "relocation" messages that show the game's teams, date, time and
 * address, building on ResultsMessagingService. For each group in pendingByGroup, the first game
 * of its batch is shown on the relocation channel that matches isNighttime. It uses the sound and
 * notificationFlags fields set before showNotifications runs. A tap opens the game's detail screen
 * on top of the main screen at tab 2.
 */
package de.renritia.fcm;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import de.renritia.activity.DetailActivity;
import de.renritia.activity.MainActivity;
import de.renritia.core.Prefs;
import de.renritia.model.Game;
import de.tustengern.app.R;

import java.util.Map;

public class RelocationNotificationService extends ResultsMessagingService {

    @Override
    protected boolean isEnabled() {
        // A missing preference counts as enabled.
        return Prefs.getBoolean(context.getString(R.string.pref_key_enable_relocation_notifications), true);
    }

    @Override
    protected void showNotifications() {
        // An empty pendingByGroup means there is nothing to post.
        if (pendingByGroup.size() == 0)
            return;

        for (final Map.Entry<String, NotificationBatch> entry : pendingByGroup.entrySet()) {
            String groupId = entry.getKey();
            NotificationBatch batch = entry.getValue();
            // Only the first game of each batch is used, so further games in the same batch get no
            // notification of their own.
            Game game = batch.games.get(0);
            String leagueID = game.league.leagueID;
            String group = game.group.teamName;

            // These channel IDs must match the ones NotificationChannels creates, or the
            // notification is not shown on API 26 and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, isNighttime ? "relocation_notifications_nighttime" : "relocation_notifications")
                    .setSmallIcon(R.drawable.ic_location_on_black_36dp)
                    .setTicker(String.format(context.getString(R.string.gcm_relocation_title), group))
                    .setContentTitle(String.format(context.getString(R.string.gcm_relocation_title), group))
                    .setContentText(String.format(context.getString(R.string.gcm_relocation_short_text), game.homeTeam.name, game.guestTeam.name))
                    .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(String.format(context.getString(R.string.gcm_relocation_text),
                                game.homeTeam.name, game.guestTeam.name, game.date, game.time, game.address))
                    );
            builder.setAutoCancel(true);
            builder.setSound(sound);
            builder.setDefaults(notificationFlags);

            // The synthetic back stack puts MainActivity under DetailActivity, so Back from the
            // detail screen leads to the main screen showing this group on tab 2.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent detailsInternal = new Intent(context, DetailActivity.class);
            detailsInternal.putExtra(context.getPackageName() + ".game", game);
            Intent mainInternal = new Intent(context, MainActivity.class);
            mainInternal.putExtra(context.getPackageName() + ".showGroup", groupId);
            mainInternal.putExtra(context.getPackageName() + ".showTab", 2);
            mainInternal.setAction(Intent.ACTION_MAIN);
            mainInternal.addCategory(Intent.CATEGORY_LAUNCHER);
            mainInternal.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stackBuilder.addNextIntent(mainInternal);
            stackBuilder.addNextIntent(detailsInternal);
            // The request code and the notification ID both come from the hash of leagueID +
            // gameNo, e.g. "L1" + "42" hashes "L142". A later message for the same game therefore
            // replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its intent
            // extras.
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
        // Must equal the message's "type" entry, and it prefixes the item keys, e.g.
        // "relocation1".
        return "relocation";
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
