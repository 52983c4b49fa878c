/*
 * When the broadcast arrives, clears the stored notifications of the group named in the intent's
 * package-prefixed groupID extra.
 */
package de.renritia.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationStorage.getInstance(context).clearNotificationsForGroup(intent.getStringExtra(context.getPackageName() + ".groupID"));
    }
}
