/*
 * Sets up the application process. onCreate stores the instance for static access, which Prefs and
 * others use, and then starts crash reporting only if the stored preference allows it (default
 * true). A session timer raises sessionExpired after ten minutes until it is stopped, and
 * reportException sends exceptions with the device UUID only when crash reporting was started.
 */
package de.renritia.activity;

import de.renritia.AppConstants;
import de.renritia.core.AppState;
import de.renritia.core.Prefs;
import de.renritia.fcm.NotificationChannels;
import de.tustengern.app.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.data.StringFormat;

@AcraCore(buildConfigClass = AppConstants.class, reportFormat = StringFormat.KEY_VALUE_LIST)
public class Application extends android.app.Application {

    public static Application instance;
    /**
     * 1000 * 60 * 10 = 600000 ms, which is ten minutes.
     */
    private final long timeoutMillis = 1000 * 60 * 10;
    private Timer timer;
    private TimerTask timerTask;
    public volatile boolean sessionExpired;

    public static Application getInstance() {
        return Application.instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // The client id that every server call and crash report carries, made once per install.
        AppState.uuid = Prefs.getString(getString(R.string.save_device_uuid), null);
        if (AppState.uuid == null) {
            AppState.uuid = UUID.randomUUID().toString();
            Prefs.putString(getString(R.string.save_device_uuid), AppState.uuid);
        }

        // This works only because instance was set on the line before, since Prefs reaches the
        // preferences through getInstance().
        boolean sendCrashLogs = Prefs.getBoolean(getString(R.string.pref_key_send_crash_logs), true);

        if (sendCrashLogs)
            ACRA.init(this);

        // Pushes may start the process without any screen, so the channels are made here.
        NotificationChannels.createChannels();
    }

    public void startSessionTimer() {
        // Each start creates a new Timer whose task runs once after timeoutMillis.
        timer = new Timer();

        timerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's background thread, not the main thread.
                sessionExpired = true;
            }
        };

        timer.schedule(timerTask, timeoutMillis);
    }

    public void stopSessionTimer() {

        if (timerTask != null)
            timerTask.cancel();

        if (timer != null)
            timer.cancel();

        // Stopping also clears the flag, so an expired session counts as fresh after a stop.
        sessionExpired = false;
    }

    public static void reportException(Exception ex) {

        // Does nothing when the crash-logs preference kept ACRA from starting.
        if (!ACRA.isInitialised()) return;

        // The UUID is attached before the exception is handled, so it goes into the same report.
        ACRA.getErrorReporter().putCustomData("device_uuid", AppState.uuid);
        ACRA.getErrorReporter().handleException(ex);

    }
}
