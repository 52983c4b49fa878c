/*
 * Shows the details of one game passed in as a serialized Game extra, and keeps them current.
 * onCreate parses the game's start time, derives the visitor registration windows from it, fills
 * the rows and decides whether to start a live-ticker load. LiveTickerActionsTask reports back
 * through onGameChanged, which merges scores into the shared game object and redraws the score and
 * ticker rows, or retries later. The visit, calendar, score and navigation handlers all read the
 * game, the windows and calendarEntryId set in onCreate, and the options menu is recomputed from
 * these fields after each change.
 */
package de.renritia.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.visit.QRCodeActivity;
import de.renritia.activity.visit.VisitGameActivity;
import de.renritia.core.Prefs;
import de.renritia.core.SendScoreController;
import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.renritia.liveticker.LiveTickerActionsTask;
import de.renritia.liveticker.LiveTickerListener;
import de.renritia.model.Game;
import de.renritia.model.PlayerRoster;
import de.renritia.model.Reservation;
import de.renritia.model.Score;
import de.renritia.model.Sport;
import de.renritia.model.TickerEvent;
import de.renritia.widget.dialog.NavigationAppDialog;
import de.tustengern.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements four listener interfaces so that the score dialog, the ticker task and the navigation
 * chooser can call back into this activity directly.
 */
public class DetailActivity
        extends ToolbarActivity
        implements View.OnLongClickListener, SendScoreController.ScoreConfirmListener, LiveTickerListener, NavigationAppDialog.NavigationAppListener {

    /**
     * Mutable and shared: onScoreConfirmed and onGameChanged overwrite its scores in place, and
     * the same object is passed as an extra to every activity started from here.
     */
    private Game game;
    /**
     * Holds the parsed start time, or the time of parsing when the date text cannot be parsed, so
     * every "has the game started" check then treats the game as starting now.
     */
    private Calendar gameDateTime;
    private Menu menu;
    /**
     * Zero means no calendar entry is known; addToCalendar does nothing on the newer path while it
     * is nonzero, and removeFromCalendar does nothing while it is zero.
     */
    private int calendarEntryId;
    /**
     * The value -1 means no saved choice; hasNavigationApp mirrors that.
     */
    private int navigationApp;
    /**
     * loadingScores stops overlapping ticker loads and is cleared only in onGameChanged;
     * gameLoaded becomes true after the first ticker response, so onResume refreshes only games
     * that were loaded before.
     */
    private boolean hasNavigationApp, gameLoaded, loadingScores;

    /**
     * Reservation stored for this game, reloaded in updateVisitRow; null means nothing is booked.
     */
    private Reservation visit;
    /**
     * registrationStart and registrationEnd may stay null, which isRegistrationOpen treats as no
     * limit on that side; the preregistration bounds are set for every game that reaches them in
     * onCreate.
     */
    private Calendar registrationStart, registrationEnd, preregistrationStart, preregistrationEnd;

    private SharedPreferences preferences;
    /**
     * Request code for the QR scan; onActivityResult passes only results with this code to
     * QRCodeActivity.
     */
    private final int qrRequestCode = 2;

    public DetailActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
    
        preferences = getPreferences(Context.MODE_PRIVATE);
        // The saved navigation app lives in this activity's private preferences; -1 is the default
        // when none was saved.
        navigationApp  = preferences.getInt(getString(R.string.save_navigation_app), -1);
        hasNavigationApp = navigationApp != -1;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Retrieve game object
        game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");
        // Without a game nothing can be filled, so the activity stays on the bare layout after the
        // toast.
        if(game == null) {
            Toast.makeText(this, R.string.info_app_problem, Toast.LENGTH_LONG).show();
            return;
        }

        // Parse the game's date and time into a java.util.Calendar
        gameDateTime = parseGameDateTime();

        // Offsets are minutes relative to the start and are added to clones so gameDateTime itself
        // is never moved; for example, a start of 18:00 with startOffset -120 opens registration
        // at 16:00.
        if(game.group.visitorRegistration != null) {
            if(game.group.visitorRegistration.maxPlayers != null) {
                registrationStart = (Calendar) gameDateTime.clone();
                registrationStart.add(Calendar.MINUTE, game.group.visitorRegistration.maxPlayers);
            }
            if(game.group.visitorRegistration.deadlineDays != null) {
                registrationEnd = (Calendar) gameDateTime.clone();
                registrationEnd.add(Calendar.MINUTE, game.group.visitorRegistration.deadlineDays);
            }
        }
        // The preregistration window runs from lead_time minutes before the start to past_time
        // minutes after it; with 60 and 30 and a start of 18:00 it is 17:00 to 18:30.
        preregistrationStart = (Calendar) gameDateTime.clone();
        preregistrationStart.add(Calendar.MINUTE, -Settings.getInstance().visitors_registration_lead_time);
        preregistrationEnd = (Calendar) gameDateTime.clone();
        preregistrationEnd.add(Calendar.MINUTE, Settings.getInstance().visitors_registration_past_time);

        // Looks up an existing calendar entry so the menu offers removal instead of adding a
        // second one.
        calendarEntryId = AppUtils.getCalendarEventId(this, game);

        AppLog.debug(this, "onCreate", "Loaded game: " + game.gameNo + " - Home team: " + game.homeTeam);

        // Hide progress view.
        findViewById(R.id.marker_progress).setVisibility(View.GONE);

        // Fill TextViews with the game properties.
        setViewText(R.id.league, game.leagueName);
        setViewText(R.id.matchDay, game.matchDay + "");
        // A match day of 0 is treated as having none, so the row and its separator are hidden.
        if(game.matchDay == 0) {
            findViewById(R.id.matchDay_row).setVisibility(View.GONE);
            findViewById(R.id.matchDay_separator).setVisibility(View.GONE);
        }
        setViewText(R.id.gameNo, game.gameNo);
        setViewText(R.id.date, game.date);
        setViewText(R.id.time, game.time);
        setViewText(R.id.homeTeam, game.homeTeam.name);
        setViewText(R.id.guestTeam, game.guestTeam.name);

        // Show the team logo instead of the team name where applicable
        if(game.group.teamLogo != null && !game.group.teamLogo.equals("")) {
            if(game.isHomeNameDifferent()) {
                findViewById(R.id.homeTeam).setVisibility(View.GONE);
                ImageView imgHomeTeamLogo = (ImageView) findViewById(R.id.homeTeamLogo);
                imgHomeTeamLogo.setImageBitmap(StorageUtils.loadBitmap(game.group.teamLogo));
                imgHomeTeamLogo.setVisibility(View.VISIBLE);
            }
            if(game.isGuestNameDifferent()) {
                findViewById(R.id.guestTeam).setVisibility(View.GONE);
                ImageView imgGuestTeamLogo = (ImageView) findViewById(R.id.guestTeamLogo);
                imgGuestTeamLogo.setImageBitmap(StorageUtils.loadBitmap(game.group.teamLogo));
                imgGuestTeamLogo.setVisibility(View.VISIBLE);
            }
        }

        // First drawn as inactive; a ticker response redraws the scores with active set to true.
        updateScoreViews(false);

        setViewText(R.id.address_label, AppUtils.getAddressLabel(game.group.sport));
        if(game.address != null) setViewText(R.id.address, game.address.formatFields("\n", true, true));
        setViewText(R.id.referee, game.referee);
        if(TextUtils.isEmpty(game.referee)) {
            findViewById(R.id.referee_row).setVisibility(View.GONE);
            findViewById(R.id.referee_separator).setVisibility(View.GONE);
        }
        setViewText(R.id.judges_label, AppUtils.getJudgesLabel(game.group.sport));
        setViewText(R.id.judges, game.judges);
        if(TextUtils.isEmpty(game.judges)) {
            findViewById(R.id.judges_row).setVisibility(View.GONE);
            findViewById(R.id.judges_separator).setVisibility(View.GONE);
        }
        setViewText(R.id.info, game.info);
        if(TextUtils.isEmpty(game.info)) {
            findViewById(R.id.info_row).setVisibility(View.GONE);
            findViewById(R.id.info_separator).setVisibility(View.GONE);
        }

        // Without an address the row is disabled and its icon made INVISIBLE, which keeps its
        // space in the layout; otherwise a long click resets the saved navigation app.
        View addressRow = findViewById(R.id.detail_addressRow);
        if(game.address == null || game.address.isIncomplete()) {
            addressRow.setClickable(false);
            addressRow.setLongClickable(false);
            addressRow.findViewById(R.id.address_image).setVisibility(View.INVISIBLE);
        } else {
            addressRow.setOnLongClickListener(this);
        }

        // Load and show watermark
        StorageUtils.showImage(this, R.id.watermark, game.group.teamBackground);

        // Also invalidates the options menu so the visit action matches the row.
        updateVisitRow();

        View scoresRow = findViewById(R.id.detail_scoresRow);
        // The clone is checked before the hour is subtracted, so result submission opens only at
        // the real start time and only if canSubmitResult allows it.
        Calendar gameDateTimeSubHour = (Calendar) gameDateTime.clone();
        Calendar now = Calendar.getInstance();
        if(gameDateTimeSubHour.after(now) || !game.canSubmitResult()) {
            scoresRow.findViewById(R.id.scores_image).setVisibility(View.INVISIBLE);
            scoresRow.setClickable(false);
        }

        // From here on the clone is one hour before the start, so for an 18:00 game the ticker is
        // considered from 17:00.
        gameDateTimeSubHour.add(Calendar.HOUR, -1);
        // Ticker off or too early leaves the ticker row disabled with no load; a result game
        // starts disabled but is loaded, and onGameChanged enables it with the report text;
        // otherwise the row waits for the response.
        if(!game.group.liveTickerEnabled || gameDateTimeSubHour.after(now)) {
            updateTickerRow(false, null);
        } else if(Game.isResultGame(game)) {
            updateTickerRow(false, null);
            loadGameScores();
        } else {
            loadGameScores();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads scores only when the ticker had already answered once, and re-reads the stored
        // reservation so changes made while another activity was in front appear.
        if(game != null && game.group.liveTickerEnabled && gameLoaded)
            loadGameScores();
        if(game != null)
            updateVisitRow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        // Kept so updateCalendarMenuItems can change items after the menu exists.
        this.menu = menu;

        if(AppUtils.getWeblinkGame(game) == null)
            menu.findItem(R.id.action_www_show_game).setVisible(false);
        if(AppUtils.getWeblinkAddress(game) == null)
            menu.findItem(R.id.action_www_show_address).setVisible(false);

        menu.findItem(R.id.action_www_links).setTitle(
                String.format(getString(R.string.action_www_links),
                AppUtils.getSystemName(game)));

        updateCalendarMenuItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(game == null)
            return super.onPrepareOptionsMenu(menu);
        // Black icons are used only when the action bar is light and the coloured UI style is
        // chosen; every other combination gets white icons.
        String theme = Prefs.getString(getString(R.string.pref_key_ui_styles),
                getString(R.string.pref_default_ui_style));

        if(isVisitBooked()) {
            if(getResources().getBoolean(R.bool.actionbar_color_light)
                    && theme.equals(getString(R.string.pref_entryValue_ui_style_colored)))
                menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_done_black_36dp);
            else
                menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_done_white_36dp);
            menu.findItem(R.id.action_visit).setVisible(true);
        } else {
            if(getResources().getBoolean(R.bool.actionbar_color_light)
                    && theme.equals(getString(R.string.pref_entryValue_ui_style_colored)))
                menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_add_black_36dp);
            else
                menu.findItem(R.id.action_visit).setIcon(R.drawable.ic_person_add_white_36dp);
            // When nothing is booked, the visit action shows only while one of the two windows is
            // open.
            menu.findItem(R.id.action_visit).setVisible(isPreregistrationOpen() || isRegistrationOpen());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A reservation with action "visit" counts as booked at any time; any other stored action
     * counts only until preregistrationEnd has passed.
     */
    private boolean isVisitBooked() {
        Calendar now = Calendar.getInstance();
        return visit != null
                && game.canRegisterVisitors()
                && (visit.action.equals("visit") || preregistrationEnd.after(now));
    }

    /**
     * Both bounds are strict, so the exact start and end instants count as closed.
     */
    private boolean isPreregistrationOpen() {
        Calendar now = Calendar.getInstance();
        return game.canRegisterVisitors() && preregistrationStart.before(now) && preregistrationEnd.after(now);
    }

    /**
     * Checks allowsMultipleVisitors rather than canRegisterVisitors, and a null bound imposes no
     * limit on that side.
     */
    private boolean isRegistrationOpen() {
        Calendar now = Calendar.getInstance();
        return game.allowsMultipleVisitors()
                && (registrationStart == null || registrationStart.before(now))
                && (registrationEnd == null || registrationEnd.after(now));
    }

    /**
     * Reloads the reservation, makes the row clickable when booking, preregistration or
     * registration applies, and swaps the row icon to match the booking.
     */
    private void updateVisitRow() {
        visit = AppUtils.loadContactForGame(game.league.leagueID, game.gameID);

        View row = findViewById(R.id.detail_gameNoRow);

        if(!isVisitBooked() && !isPreregistrationOpen() && !isRegistrationOpen()) {
            row.findViewById(R.id.visit_image).setVisibility(View.INVISIBLE);
            row.findViewById(R.id.visit_hint).setVisibility(View.INVISIBLE);
            row.setClickable(false);
        } else {
            row.findViewById(R.id.visit_image).setVisibility(View.VISIBLE);
            row.findViewById(R.id.visit_hint).setVisibility(View.VISIBLE);
            row.setClickable(true);
        }

        if(isVisitBooked())
            ((ImageView)findViewById(R.id.visit_image)).setImageResource(R.drawable.ic_person_done_black_36dp);
        else
            ((ImageView)findViewById(R.id.visit_image)).setImageResource(R.drawable.ic_person_add_black_36dp);

        // Triggers onPrepareOptionsMenu so the action bar icon follows the row.
        invalidateOptionsMenu();
    }

    /**
     * Called from onCreateOptionsMenu and after calendar changes; it is a no-op until both the
     * menu and the game exist.
     */
    private void updateCalendarMenuItems() {
        // The menu may not have been created yet.
        if(menu != null && game != null) {
            // A game with a nonzero result hides both calendar actions and shows goalscorers only
            // when there are any.
            if(game.scores != null && !game.scores.isZero()) {
                menu.findItem(R.id.action_goalscorers).setVisible(game.hasGoalscorers());
                menu.findItem(R.id.action_add_to_calendar).setVisible(false);
                menu.findItem(R.id.action_remove_from_calendar).setVisible(false);
            } else {
                // A past game without a result cannot be added or removed; an upcoming one offers
                // removal when an entry id is known and adding otherwise.
                if(gameDateTime.before(Calendar.getInstance())) {
                    menu.findItem(R.id.action_add_to_calendar).setVisible(false);
                    menu.findItem(R.id.action_remove_from_calendar).setVisible(false);
                } else if(calendarEntryId != 0) {
                    menu.findItem(R.id.action_add_to_calendar).setVisible(false);
                    menu.findItem(R.id.action_remove_from_calendar).setVisible(true);
                } else {
                    menu.findItem(R.id.action_add_to_calendar).setVisible(true);
                    menu.findItem(R.id.action_remove_from_calendar).setVisible(false);
                }
                menu.findItem(R.id.action_goalscorers).setVisible(false);
            }
        }
    }

    /**
     * Only the game is replaced; fields already derived in onCreate, such as gameDateTime and the
     * windows, are not recomputed.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState.containsKey(getString(R.string.save_game_detail)))
            game = (Game) savedInstanceState.getSerializable(getString(R.string.save_game_detail));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // game is null when onCreate stopped early, and nothing is saved then.
        if(game != null)
            outState.putSerializable(getString(R.string.save_game_detail), game);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String weblink;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_goalscorers:
                intent = new Intent(this, GoalscorersActivity.class);
                intent.putExtra(getPackageName() + ".game", game);
                startActivity(intent);
                return true;
            case R.id.action_add_to_calendar:
                addToCalendar();
                return true;
            case R.id.action_remove_from_calendar:
                removeFromCalendar();
                return true;
            case R.id.action_visit:
                // Reuses the row click logic; the view argument is never read there, so null is
                // passed.
                OnClickGameNoRow(null);
                return true;
            case R.id.action_share:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Clears the chooser from this task when the task is reset from the launcher.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getGameTitle(game));
                intent.putExtra(Intent.EXTRA_TEXT, AppUtils.getGameDetails(this, game));
                startActivity(Intent.createChooser(intent, getString(R.string.action_share_text)));
                return true;
            case R.id.action_www_show_game:
                weblink = AppUtils.getWeblinkGame(game);
                // Returns false when no link exists, so the item is reported as not handled.
                if(weblink == null) return false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                return true;
            case R.id.action_www_show_address:
                weblink = AppUtils.getWeblinkAddress(game);
                if(weblink == null) return false;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // qrRequestCode is a compile-time constant field, which lets it serve as a case label.
            case qrRequestCode:
                QRCodeActivity.handleActivityResult(this, resultCode, intent);
        }
    }

    private void setViewText(int viewId, String text) {
        setViewTextForStatus(viewId, text, false);
    }

    /**
     * The flag is (isResult and the sport is not handball) or active, because && binds tighter
     * than ||; a finished non-handball result is flagged even when active is false.
     */
    private void setViewTextForStatus(int viewId, String text, boolean active) {
        AppUtils.setTextByIdFlagged(this, viewId, text,
                game.isResult && game.group.sport != Sport.SPORT_HANDBALL || active);
    }

    /**
     * Parses date and time joined by one space with the configured format and locale.
     */
    private Calendar parseGameDateTime() {
        SimpleDateFormat timeFormatter = new SimpleDateFormat(
                Settings.getInstance().general_datetime_format, AppUtils.getLocale());
        Calendar gameTime = Calendar.getInstance();
        try {
            gameTime.setTime(timeFormatter.parse(game.date + " " + game.time));
        } catch (ParseException ex) {
            // Keep the current time if the game's date cannot be parsed
        }
        return gameTime;
    }

    /**
     * If a visit is booked it opens the visit screen; when both windows are open a dialog whose
     * visit button starts the QR scan and whose preregister button opens the visit screen is
     * shown; registration alone opens the visit screen; preregistration alone starts the QR scan.
     */
    public void OnClickGameNoRow(View view) {
        // If a visit is already booked open it, otherwise decide whether to scan or preregister
        if(isVisitBooked()) {
            startVisitGame();
        } else {
            boolean canRegister = isRegistrationOpen();
            boolean canPreregister = isPreregistrationOpen();
            if(canRegister && canPreregister) AppUtils.showDialogFromResId(this,
                    R.string.detail_visit_game_choose_title,
                    R.string.detail_visit_game_choose_message,
                    R.string.detail_visit_game_choose_button_visit,
                    (dialog, which) -> onVisitChosen(dialog, which),
                    R.string.detail_visit_game_choose_button_preregister,
                    (dialog, which) -> onPreregisterChosen(dialog, which),
                    R.string.dialog_cancel, null,
                    true, null);
            else if(canRegister) startVisitGame();
            else if(canPreregister) startQrCodeScan();
        }
    }

    private void onVisitChosen(DialogInterface dialog, int id) {
        startQrCodeScan();
    }

    private void onPreregisterChosen(DialogInterface dialog, int id) {
        startVisitGame();
    }

    /**
     * The visit screen always gets the ACTION_PREREGISTER action together with the game.
     */
    private void startVisitGame() {
        Intent intent = new Intent(this, VisitGameActivity.class);
        intent.setAction("ACTION_PREREGISTER");
        intent.putExtra(getPackageName() + ".game", game);
        startActivity(intent);
    }

    private void startQrCodeScan() {
        // The result comes back in onActivityResult under qrRequestCode.
        startActivityForResult(new Intent(this, QRCodeActivity.class), qrRequestCode);
    }

    /**
     * The score row is clickable only after updateTickerRow(true, ...) ran.
     */
    public void OnClickScoreRow(View view) {
        if(game == null) {
            Toast.makeText(this, R.string.info_app_problem, Toast.LENGTH_LONG).show();
            return;
        }

        startActivity(new Intent(this, LiveTickerActivity.class).putExtra(getPackageName() + ".game", game));
    }

    public void OnClickScoresRow(View view) {
        // The controller gets this activity, which implements ScoreConfirmListener, so confirmed
        // values arrive in onScoreConfirmed.
        new SendScoreController(this, getSupportFragmentManager(), game);
    }

    /**
     * Expects score, halfTimeScore and scores to exist already; only the three texts are redrawn,
     * not the colours or trophy icons.
     */
    @Override public void onScoreConfirmed(int homeScore, int guestScore, int halfTimeHome, int halfTimeGuest) {
        // Set the score and update the TextViews
        game.halfTimeScore.home = halfTimeHome;
        game.halfTimeScore.away = halfTimeGuest;
        game.score.home = homeScore;
        game.score.away = guestScore;
        game.scores.setResult(homeScore, guestScore, game.group.sport);

        setViewText(R.id.score, game.score.toString());
        setViewText(R.id.halfTimeScore, game.halfTimeScore.toString());
        setViewText(R.id.scores, game.scores.toString());
    }

    @Override public void onRefresh() {
        // Not used
    }

    /**
     * Without a saved app the chooser is shown and the choice arrives in onAppChosenOnce or
     * onAppChosenAlways.
     */
    public void OnClickAddressRow(View view) {
        if(game == null || game.address == null) return;

        if(!hasNavigationApp) {
            NavigationAppDialog navigationAppDialog = new NavigationAppDialog();
            AppUtils.showFragmentIfActive(this, getSupportFragmentManager(), navigationAppDialog);
        } else {
            AppUtils.startNavigation(this, game.address, navigationApp);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Clears the saved choice in memory and in preferences before asking again.
        hasNavigationApp = false;
        preferences.edit().remove(getString(R.string.save_navigation_app)).apply();
        NavigationAppDialog navigationAppDialog = new NavigationAppDialog();
        AppUtils.showFragmentIfActive(this, getSupportFragmentManager(), navigationAppDialog);
        return true;
    }

    /**
     * Used for this navigation only: nothing is saved and hasNavigationApp stays false, so the
     * next tap asks again.
     */
    @Override public void onAppChosenOnce(DialogFragment dialog, int chosenApp) {
        if(game == null || game.address == null) return;
        navigationApp = chosenApp;
        AppUtils.startNavigation(this, game.address, navigationApp);
    }

    /**
     * Saves the choice so later taps on the address row go straight to navigation.
     */
    @Override public void onAppChosenAlways(DialogFragment dialog, int chosenApp) {
        if(game == null || game.address == null) return;
        hasNavigationApp = true;
        navigationApp = chosenApp;
        preferences.edit().putInt(getString(R.string.save_navigation_app), navigationApp).apply();
        AppUtils.startNavigation(this, game.address, navigationApp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues only when the helper reports the permission result as handled and granted.
        if(!AppUtils.handlePermissionResult(this, requestCode, permissions, grantResults))
            return;

        // Codes 1 and 2 match those passed by addToCalendar and removeFromCalendar; the action
        // re-runs and checks again, so after WRITE_CALENDAR is granted the READ_CALENDAR request
        // follows; any other code throws.
        switch (requestCode) {
            case 1:
                addToCalendar();
                break;
            case 2:
                removeFromCalendar();
                break;
            default:
                throw new IllegalArgumentException("Unsupported request code " + requestCode);
        }
    }

    private void addToCalendar() {
        // Both permissions use code 1, and each grant re-enters this method, so they are asked for
        // one after the other.
        if(!AppUtils.requestPermissionIfNeeded(
                this, Manifest.permission.WRITE_CALENDAR, 1)) return;

        if(!AppUtils.requestPermissionIfNeeded(
                this, Manifest.permission.READ_CALENDAR, 1)) return;

        try {
            SimpleDateFormat timeFormatter = new SimpleDateFormat(
                    Settings.getInstance().general_datetime_format, AppUtils.getLocale());
            // Newer systems let the user pick a calendar and store the new entry id; the older
            // path writes to calendar 0 and keeps no id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Don't allow creating multiple entries for the same game
                if(calendarEntryId != 0) return;

                AppUtils.showCalendarPicker(this,
                        (calendarId) -> onCalendarEntryCreated(timeFormatter, calendarId));
            } else AppUtils.addGameToCalendar(this, timeFormatter, game, 0);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occured) + " " + e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Storing the returned id switches the menu from add to remove.
     */
    private void onCalendarEntryCreated(SimpleDateFormat timeFormatter, int calendar) {
        calendarEntryId = AppUtils.addGameToCalendar(
                this, timeFormatter, game, calendar);
        updateCalendarMenuItems();

        // The hint dialog is shown once; the preference flag is set right after, so later
        // additions show a toast instead.
        if(!Prefs.getBoolean(getString(R.string.save_all_calendar_entries_hint), false)) {
            // First time users have pressed the calendar button, show hint
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_hint))
                    .setMessage(getString(R.string.dialog_add_all_games))
                    .setPositiveButton(R.string.dialog_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            Prefs.putBoolean(getString(R.string.save_all_calendar_entries_hint), true);
        } else {
            Toast.makeText(this, getString(R.string.dialog_calendar_entry_created), Toast.LENGTH_SHORT).show();
        }
    }

    private void removeFromCalendar() {
        if(!AppUtils.requestPermissionIfNeeded(
                this, Manifest.permission.WRITE_CALENDAR, 2)) return;

        try {
            if(calendarEntryId == 0) return;
            // Deletes by game rather than by the stored id, then resets the id so adding becomes
            // possible again.
            AppUtils.deleteGameCalendarEntry(this, game);
            calendarEntryId = 0;

            Toast.makeText(this, getString(R.string.dialog_calendar_entry_removed), Toast.LENGTH_SHORT).show();
            updateCalendarMenuItems();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_occured) + " " + e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * The delay is in milliseconds; a timer whose interval equals its duration only fires
     * onFinish, so it acts as a single delayed load, and 0 loads at once.
     */
    private void scheduleRefresh(int delay) {
        if(delay == 0) {
            loadGameScores();
        } else {
            new CountDownTimer(delay, delay) {
                @Override public void onTick(long millisUntilFinished) { }
                @Override public void onFinish() {
                    AppLog.debug(this, "onFinish", "Countdown finished");
                    // A screen that is gone loads nothing more, which ends the chain of refreshes.
                    if(!isDestroyed()) loadGameScores();
                }
            }.start();
        }
    }

    private void loadGameScores() {
        if(loadingScores) return;
        // Every load asks for the same game with the same fixed arguments.
        loadingScores = true;
        (new LiveTickerActionsTask(this, game, false, 0)).execute();
    }

    @Override
    public void onGameChanged(
            int status,
            ArrayList<TickerEvent> commentary,
            ArrayList<TickerEvent> goalscorers,
            PlayerRoster roster,
            int score1, int score2,
            int halfTimeScore1, int halfTimeScore2, int delayNewData,
            long serverTimestamp, String version,
            boolean isRunning, boolean hasChanges, boolean scoresValid) {
        loadingScores = false;
        gameLoaded = true;

        // A nonzero status below 400 is treated as success; 416 stops refreshing, and every other
        // status retries after 60 * 1000 ms, that is one minute.
        if(status != 0 && status < 400) {
            // Result games keep their stored scores; the others take the ticker scores, for
            // example 12 and 10.
            if(!Game.isResultGame(game)) {
                // Created lazily because a game without any result may not have these objects yet.
                if(game.score == null) game.score = new Score();
                if(game.halfTimeScore == null) game.halfTimeScore = new Score();
                if(game.scores == null) game.scores = new Score();

                game.score.home = score1;
                game.score.away = score2;

                // Half-time and scores are copied only when the server marks them valid; otherwise
                // they are zeroed so no partial value is shown.
                if(scoresValid) {
                    game.halfTimeScore.home = halfTimeScore1;
                    game.halfTimeScore.away = halfTimeScore2;
                    game.scores.setResult(score1, score2, game.group.sport);
                } else {
                    game.halfTimeScore.home = 0;
                    game.halfTimeScore.away = 0;
                    game.scores.home = 0;
                    game.scores.away = 0;
                }
            }

            // Result games show the report text on the enabled ticker row; other games keep the
            // layout's hint.
            updateTickerRow(true, Game.isResultGame(game) ? getString(R.string.detail_report) : null);
            updateScoreViews(true);
        } else if(status != 416) {
            scheduleRefresh(60 * 1000);
        }
    }

    private void updateTickerRow(boolean active, String text) {
        View scoreRow = findViewById(R.id.detail_scoreRow);
        // INVISIBLE rather than GONE keeps the row layout stable while the row is disabled.
        scoreRow.findViewById(R.id.score_image).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        scoreRow.findViewById(R.id.ticker_hint).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        scoreRow.setClickable(active);
        if(text != null) {
            TextView textView = (TextView) scoreRow.findViewById(R.id.ticker_hint);
            textView.setText(text);
        }
    }

    private void updateScoreViews(boolean active) {
        setViewTextForStatus(R.id.score, game.score.toString(), active);
        // A running game with no result shows the running label in the half-time slot, "0:0" as
        // scores and the score in the error colour.
        if(Score.isNullOrEmpty(game.scores) && active) {
            // Game is running and has no result yet
            setViewText(R.id.halfTimeScore, getString(R.string.detail_game_active));
            ((TextView) findViewById(R.id.score)).setTextColor(getResources().getColor(R.color.error));
            setViewText(R.id.scores, "0:0");
        } else {
            // Without a result the score uses the normal text colour; with one it uses the success
            // colour.
            if(Score.isNullOrEmpty(game.scores)) {
                ((TextView) findViewById(R.id.score)).setTextColor(getResources().getColor(R.color.text));
            } else {
                ((TextView) findViewById(R.id.score)).setTextColor(getResources().getColor(R.color.success));
            }
            if(game.halfTimeScore != null)
                setViewText(R.id.halfTimeScore, game.halfTimeScore.toString());
            if(game.scores != null)
                setViewText(R.id.scores, game.scores.toString());
        }

        // With scores of 25 and 23 the difference is 2, so home shows the winner icon and guest
        // the loser icon; 20 and 20 shows draw on both sides.
        if(!Score.isNullOrEmpty(game.scores)) {
            // Set winner/loser/draw trophy symbols
            int difference = game.scores.home - game.scores.away;
            if(difference < 0) {
                findViewById(R.id.home_winner).setVisibility(View.GONE);
                findViewById(R.id.home_draw).setVisibility(View.GONE);
                findViewById(R.id.home_loser).setVisibility(View.VISIBLE);

                findViewById(R.id.guest_winner).setVisibility(View.VISIBLE);
                findViewById(R.id.guest_draw).setVisibility(View.GONE);
                findViewById(R.id.guest_loser).setVisibility(View.GONE);
            } else if(difference > 0) {
                findViewById(R.id.home_winner).setVisibility(View.VISIBLE);
                findViewById(R.id.home_draw).setVisibility(View.GONE);
                findViewById(R.id.home_loser).setVisibility(View.GONE);

                findViewById(R.id.guest_winner).setVisibility(View.GONE);
                findViewById(R.id.guest_draw).setVisibility(View.GONE);
                findViewById(R.id.guest_loser).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.home_winner).setVisibility(View.GONE);
                findViewById(R.id.home_draw).setVisibility(View.VISIBLE);
                findViewById(R.id.home_loser).setVisibility(View.GONE);

                findViewById(R.id.guest_winner).setVisibility(View.GONE);
                findViewById(R.id.guest_draw).setVisibility(View.VISIBLE);
                findViewById(R.id.guest_loser).setVisibility(View.GONE);
            }
        }
    }

}
