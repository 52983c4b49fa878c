/*
 * Keeps notification JSON strings per group in a private SharedPreferences file, under the keys
 * groupID.0, groupID.1 and so on. Adding, reading and clearing all walk the indices from 0 up to
 * the first missing key, so a group's entries are expected to form an unbroken run.
 */
package de.renritia.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import de.renritia.AppLog;

import java.util.ArrayList;

public class NotificationStorage {

    private static NotificationStorage instance;

    /**
     * Lazily created singleton. The method is synchronized so that concurrent first calls build
     * only one instance, and that instance keeps the Context of the very first caller.
     */
    synchronized public static NotificationStorage getInstance(Context context) {
        if (NotificationStorage.instance == null) {
            NotificationStorage.instance = new NotificationStorage(context);
        }
        return NotificationStorage.instance;
    }

    private SharedPreferences preferences;

    static int hashOf(String input) {
        return input.hashCode();
    }

    private NotificationStorage(Context context) {
        AppLog.debug(this, "constructor", "Initializing Notification Storage");

        preferences = context.getSharedPreferences(context.getPackageName() + ".gcm.notificationstorage", Context.MODE_PRIVATE);
    }

    ArrayList<String> getNotificationsForGroup(String groupID) {
        ArrayList<String> result = new ArrayList<>();

        int i=0;
        // Stops at the first gap: with keys g.0, g.1 and g.3, only two strings come back.
        while (preferences.contains(groupID + "." + i)) {
            result.add(preferences.getString(groupID + "." + i, null));
            i++;
        }

        AppLog.debug(this, "getNotificationsForGroup", "Returning " + i + " notifications for group " + groupID);

        return result;
    }

    void addNotification(String json, String groupID) {
        // The pre-increment finds the first free index. An empty group gets 0, and a group holding
        // g.0 and g.1 gets 2.
        int i=-1;
        while (preferences.contains(groupID + "." + ++i));

        // apply changes the in-memory values at once and writes to disk later, so the next
        // contains call already sees the new key.
        preferences.edit().putString(groupID + "." + i, json).apply();
        AppLog.debug(this, "addNotification", "Added notification for group " + groupID + " at position " + i);
    }

    public void clearNotificationsForGroup(String groupID) {
        int i = 0;
        AppLog.debug(this, "clearNotificationsForGroup", "Clearing notifications for group " + groupID);

        // Removes entries from index 0 upward until the first missing key; entries beyond a gap
        // are left in place.
        while (preferences.contains(groupID + "." + i)) {
            preferences.edit().remove(groupID + "." + i).apply();
            i++;
        }
    }
}
