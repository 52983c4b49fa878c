package de.renritia.liveticker;

import android.content.Context;
import android.os.AsyncTask;

import de.renritia.AppUtils;
import de.renritia.core.Prefs;
import de.renritia.core.Settings;
import de.renritia.model.Game;
import de.tustengern.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * An asynchronous task that performs handling calendar entries.
 */
public class CalendarSyncTask extends AsyncTask<String, Void, String> {

    private Context context;

    private CalendarCallback listener;

    private ArrayList<Game> games;

    /**
     * Runs on the background thread; the returned action string is handed to onPostExecute on the
     * main thread.
     */
    @Override
    protected String doInBackground(String... params) {
        return performAction(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    /**
     * Initializes the task.
     *
     * @param context  The context.
     * @param listener The listener to refresh the data.
     * @param games    List of games to update.
     */
    public CalendarSyncTask(Context context, CalendarCallback listener, ArrayList<Game> games) {
        this.context = context;
        this.listener = listener;
        this.games = games;
    }

    /**
     * Performs the given calendar action.
     *
     * @param params The action ("create", "delete", "unlink" or "update"), the league name and, for "create",
     *               the reminder and the filter flag ("1" to add only the matching games).
     * @return The given action or null if there were no parameters or no entry has been updated.
     */
    protected String performAction(String... params) {
        // Only an empty call is caught here; with a single parameter, reading the league name
        // throws ArrayIndexOutOfBoundsException.
        if (params == null || params.length == 0) return null;
        String type = params[0];
        String leagueName = params[1];
        switch (type) {
            case "create":
                // Integer.valueOf throws NumberFormatException on a non-numeric reminder, which
                // ends the task with an exception.
                int reminder = Integer.valueOf(params[2]);
                boolean filterGames = params[3].equals("1");
                SimpleDateFormat sdf = new SimpleDateFormat(Settings.getInstance().general_datetime_format, AppUtils.getLocale());
                for (Game game : games) {
                    // Without the filter every game is added; with it, only games where
                    // isAnyNameDifferent is true.
                    if (game.isAnyNameDifferent() || !filterGames) {
                        AppUtils.addGameToCalendar(context, sdf, game, reminder);
                    }
                }
                // remember the league in the list of leagues saved to the calendar as a whole
                Prefs.addToStringList(context.getString(R.string.save_calendar_whole_leagues), leagueName, new ArrayList<String>());
                return "create";
            case "update":
                // Returning null makes handleResult skip the listener, so onUpdated fires only
                // when at least one entry reported true.
                if (!syncEntries()) return null;
                return "update";
            case "delete":
                AppUtils.deleteLeagueCalendar(context, listener.getLeague(), leagueName);
                return "delete";
            case "unlink":
                AppUtils.unlinkLeagueCalendar(context, listener.getLeague(), leagueName);
                return "unlink";
        }
        // Unknown actions are passed through unchanged, and handleResult then ignores them.
        return type;
    }

    private boolean syncEntries() {
        // synchronize the calendar entries of all games
        SimpleDateFormat sdf = new SimpleDateFormat(Settings.getInstance().general_datetime_format, AppUtils.getLocale());
        JSONObject entriesList = Prefs.getJson(context.getString(R.string.save_calendar_entries));
        boolean cleared = false;
        Calendar calendar = Calendar.getInstance();
        for (Game game : games) {
            boolean clear = AppUtils.updateCalendarEntry(context, entriesList, game, calendar, sdf);
            // Every game is still processed after the first true result; the flag only records
            // that one occurred.
            if (clear) {
                if (!cleared) {
                    cleared = true;
                }
            }
        }
        return cleared;
    }

    /**
     * Handles the result of the calendar task.
     *
     * @param result The result of the calendar task, the performed action.
     */
    protected void handleResult(String result) {
        // A null result means nothing changed, so no callback is made.
        if (result == null) return;
        switch (result) {
            case "create":
                listener.onCreated();
                break;
            case "update":
                listener.onUpdated();
                break;
            // Unlinking and deleting share the same callback.
            case "unlink":
            case "delete":
                listener.onDeleted();
                break;
        }
    }
}
