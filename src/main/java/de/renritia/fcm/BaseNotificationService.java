/*
 * Handles one Firebase data message for a single notification type and leaves the display to
 * subclasses. onMessageReceived first runs shouldHandle, which checks the message's "type" entry
 * and the settings. It also fills the shared fields context, isNighttime, notificationFlags, sound
 * and notificationManager. Only after that do canHandle, parseItem, showNotifications and
 * afterNotifications run, so subclasses can read those fields inside them. Items arrive as JSON
 * strings under numbered keys built from the type.
 */
package de.renritia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.renritia.AppLog;
import de.renritia.activity.Application;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.widget.preference.TimePreference;
import de.tustengern.app.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is whatever parseItem returns, but the loop in onMessageReceived discards it, so anything a
 * subclass needs later has to be stored during parseItem.
 */
public abstract class BaseNotificationService<T> extends FirebaseMessagingService {

    protected Context context;
    protected boolean isNighttime;
    protected int notificationFlags;
    protected Uri sound;
    protected NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        AppLog.debug(this, "onReceive", "Checking incoming notification...");

        if (!shouldHandle(Application.getInstance(), message))
            return;

        if (!canHandle())
            return;

        // Because of the pre-increment, the first key read is getType() + "1". For type "ticker"
        // the keys are "ticker1", "ticker2" and so on, and the loop stops at the first missing
        // number, so an item after a gap is never read. A JSONException from any item ends the
        // loop and skips both showNotifications and afterNotifications.
        int counter = 0;
        try {
            while(message.getData().get(getType() + ++counter) != null) {
                parseItem(new JSONObject(message.getData().get(getType() + counter)));
            }
            showNotifications();
            afterNotifications();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns false when the "type" entry is missing or different, when settings are not loaded,
     * or when the type is disabled. context is stored before isEnabled runs because subclasses
     * read their preference through it.
     */
    private boolean shouldHandle(Context context, RemoteMessage message) {
        if (!message.getData().containsKey("type"))
            return false;

        String msgType = message.getData().get("type");
        if (!msgType.equals(getType()))
            return false;

        AppLog.debug(this, "onReceive", "Received new notification of type " + getType() + "!");

        this.context = context;
        if (!Settings.isLoaded())
            return false;

        if (!isEnabled())
            return false;

        String quietTimeframe = Prefs.getString(context.getString(R.string.pref_key_timepicker_notifications), context.getString(R.string.pref_default_timepicker_notifications));
        int notifyFrom = TimePreference.getHour(TimePreference.getStart(quietTimeframe));
        int notifyFromM = TimePreference.getMinute(TimePreference.getStart(quietTimeframe));
        int notifyTo = TimePreference.getHour(TimePreference.getEnd(quietTimeframe));
        int notifyToM = TimePreference.getMinute(TimePreference.getEnd(quietTimeframe));

        // Any time outside the window from start to end counts as nighttime, checked to the minute
        // at both edges. Example with 08:30–22:15: 08:10 and 22:20 are nighttime, while 08:30,
        // 12:00 and 22:15 are not.
        isNighttime = false;
        sound = null;
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) < notifyFrom || calendar.get(Calendar.HOUR_OF_DAY) > notifyTo)
            isNighttime = true;
        else if (calendar.get(Calendar.HOUR_OF_DAY) == notifyFrom) {
            if (calendar.get(Calendar.MINUTE) < notifyFromM)
                isNighttime = true;
        }
        else if (calendar.get(Calendar.HOUR_OF_DAY) == notifyTo) {
            if (calendar.get(Calendar.MINUTE) > notifyToM)
                isNighttime = true;
        }

        // Lights are always on. Vibration is added only by day, and only when the vibrate
        // preference allows it (it defaults to true).
        notificationFlags = Notification.DEFAULT_LIGHTS;
        boolean enableVibrate = Prefs.getBoolean(context.getString(R.string.pref_key_vibrate), true);
        if (!isNighttime) {
            if (enableVibrate)
                notificationFlags |= Notification.DEFAULT_VIBRATE;
        }
        // At night strRingtone stays empty, so neither DEFAULT_SOUND nor sound is set. By day, a
        // value equal to the default-ringtone string adds DEFAULT_SOUND, and any non-empty value,
        // including that one, is also parsed into sound.
        String strRingtone = "";
        if (!isNighttime)
            strRingtone = Prefs.getString(context.getString(R.string.pref_key_ringtone), "");
        if (strRingtone.equals(context.getString(R.string.pref_ringtone_default)))
            notificationFlags |= Notification.DEFAULT_SOUND;
        if (!strRingtone.equals(""))
            sound = Uri.parse(strRingtone);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        return true;
    }

    /**
     * Subclass hooks: parseItem runs once per numbered item, canHandle can still refuse the
     * message after the checks, and getType gives both the expected "type" value and the item key
     * prefix.
     */
    protected abstract T parseItem(JSONObject json) throws JSONException;
    protected abstract boolean isEnabled();
    protected abstract boolean canHandle();
    protected abstract void showNotifications();
    protected abstract void afterNotifications();
    protected abstract String getType();
}
