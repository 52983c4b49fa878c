package de.renritia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.core.SendScoreController;
import de.renritia.core.AppState;
import de.renritia.core.Settings;
import de.renritia.core.StorageUtils;
import de.renritia.liveticker.LiveTickerActionsTask;
import de.renritia.liveticker.LiveTickerListener;
import de.renritia.liveticker.LiveTickerNotifyTask;
import de.renritia.liveticker.LiveTickerSendTask;
import de.renritia.model.Game;
import de.renritia.model.Player;
import de.renritia.model.PlayerRoster;
import de.renritia.model.Sport;
import de.renritia.model.TickerEvent;
import com.getbase.floatingactionbutton.FloatingActionButton;
import de.renritia.widget.adapter.BoundListAdapter;
import de.renritia.widget.adapter.LiveTickerAdapter;
import android.widget.NumberPicker;
import de.tustengern.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LiveTickerActivity extends ToolbarActivity implements SendScoreController.ScoreConfirmListener, LiveTickerListener {
    /**
     * Any value other than STATUS_NONE means this user is tickering.
     */
    private TickerStatus status = TickerStatus.STATUS_NONE; // help to detect if user is viewing one of the details for game events (goal, yellow card, select players etc)

    private EditText messageField; // input field for the message
    private FloatingActionButton sendButton; // send button
    private FloatingActionButton swapButton; // button to swap the screens
    private FloatingActionButton pauseTimerButton; // pause timer button
    private FloatingActionButton playTimerButton; // play timer button

    private TextView homeScoreView; // displays what the current score should be
    private TextView guestScoreView; // displays what the current score should be
    private TextView homeTeamScoreView; // displays the current score
    private TextView guestTeamScoreView; // displays the current score
    private TextView viewersView; // displays the number of viewers
    private TextView tickererView; // displays the current tickerer
    private View goalsHomeView; // home container for details for game events (goal, yellow card, select players etc)
    private View goalsGuestView; // guest container for details for game events (goal, yellow card, select players etc)
    private View penaltiesHomeView; // home container for details for game events (goal, yellow card, select players etc)
    private View penaltiesGuestView; // guest container for details for game events (goal, yellow card, select players etc)
    private View ttoView; // container for details for game events (goal, yellow card, select players etc)
    private View halfTimeView; // container for details for game events (halftime, end)
    private NumberPicker timePicker; // time picker

    private StickyListHeadersListView tickerList; // list view to display the actions from the server
    private BoundListAdapter listAdapter; // list view adapter to display the actions
    private ArrayList<HashMap<String, Object>> rowData; // array list for the rows in the list view

    private ArrayList<TickerEvent> actions; // array list of the current actions
    private ArrayList<TickerEvent> pendingActions; // removed actions waiting to be processed
    private PlayerRoster roster; // player roster (lists with home, away and officials, and their player numbers)

    private Dialog playerDialog; // currently open dialog (used for goals to select scorer, or for actions yellow, 2min etc to select player)
    private Dialog goalDialog; // currently open dialog to select the goal type
    private Game game; // stores the handball game retrieved from the intent

    private CountDownTimer reconnectTimer; // timer to automatically update the action list (if button is not pressed...)
    private CountDownTimer minuteTimer; // timer to advance the match minute
    private Animation refreshAnimation; // refresh animation for the action bar refresh button
    private MenuItem refreshItem; // refresh menu item, used to remove the animation
    private ImageView refreshIcon; // refresh animation icon

    private boolean isSystemTicker; // whether the current tickerer is the system
    private boolean loaded; // flag when activity has been loaded (downloaded actions at least once)
    private boolean matchEnded; // flag when the match has ended
    private boolean sending; // flag if the user is sending a message at the moment (used to reset the scores)
    private boolean pendingTakeover; // flag to ignore the takeover warning after the activity was restored
    private int homeScore; // control the scores at the moment
    private int guestScore; // control the scores at the moment

    private long lastTimestamp; // last timestamp of the downloaded actions from the server
    private TickerEvent currentAction; // store the action for viewing/editing when switch screens
    private int half = 1; // half of the match - counter for the halftime

    private LiveTickerSendTask uploadTask;
    private LiveTickerActionsTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveticker);

        // add the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // try to get game from intent
        game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");

        if (game != null) {
            // change title if result game
            if (Game.isResultGame(game)) {
                setTitle(R.string.title_activity_liveticker_report);
            }

            // prepare elements
            messageField = findViewById(R.id.message);
            sendButton = findViewById(R.id.button_send);
            swapButton = findViewById(R.id.button_swap);
            playTimerButton = findViewById(R.id.button_play_timer);
            pauseTimerButton = findViewById(R.id.button_pause_timer);
            homeScoreView = findViewById(R.id.score_home);
            guestScoreView = findViewById(R.id.score_guest);
            homeTeamScoreView = findViewById(R.id.homeTeamScore);
            guestTeamScoreView = findViewById(R.id.guestTeamScore);
            viewersView = findViewById(R.id.viewers);
            tickererView = findViewById(R.id.tickerer);
            goalsHomeView = findViewById(R.id.goals_home);
            goalsGuestView = findViewById(R.id.goals_guest);
            penaltiesHomeView = findViewById(R.id.penalties_home);
            penaltiesGuestView = findViewById(R.id.penalties_guest);
            ttoView = findViewById(R.id.tto);
            halfTimeView = findViewById(R.id.halfTime);

            switch (game.group.sport) {
                case SPORT_SOCCER:
                    findViewById(R.id.tto_handball).setVisibility(View.GONE);
                    findViewById(R.id.tto_soccer).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_home_2min).setVisibility(View.GONE);
                    findViewById(R.id.button_guest_2min).setVisibility(View.GONE);
                    findViewById(R.id.button_home_yellow_red).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_guest_yellow_red).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_home_7m).setVisibility(View.GONE);
                    findViewById(R.id.button_guest_7m).setVisibility(View.GONE);
                    findViewById(R.id.button_home_11m).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_guest_11m).setVisibility(View.VISIBLE);
                    break;
                default:
                    findViewById(R.id.tto_handball).setVisibility(View.VISIBLE);
                    findViewById(R.id.tto_soccer).setVisibility(View.GONE);
                    findViewById(R.id.button_home_2min).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_guest_2min).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_home_yellow_red).setVisibility(View.GONE);
                    findViewById(R.id.button_guest_yellow_red).setVisibility(View.GONE);
                    findViewById(R.id.button_home_7m).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_guest_7m).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_home_11m).setVisibility(View.GONE);
                    findViewById(R.id.button_guest_11m).setVisibility(View.GONE);
            }

            // add time picker
            timePicker = findViewById(R.id.picker_time);
            switch (game.group.sport) {
                case SPORT_SOCCER:
                    // Upper limit of the minute picker: 120 for soccer, 70 otherwise.
                    timePicker.setMaxValue(120);
                    break;
                default:
                    timePicker.setMaxValue(70);
            }
            timePicker.setMinValue(1);
            timePicker.setFocusable(false);
            timePicker.setFocusableInTouchMode(false);
            timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            timePicker.setWrapSelectorWheel(false);
            timePicker.setOnScrollListener((numberPicker, i) -> onTimeScrolled(numberPicker, i));

            // The play button exists only for soccer, because minuteTimer is created only for
            // soccer in beginTicker.
            if (game.group.sport == Sport.SPORT_SOCCER) {
                playTimerButton.setVisibility(View.VISIBLE);
            }

            // display team names
            ((TextView) findViewById(R.id.homeTeam)).setText(game.homeTeam.name);
            ((TextView) findViewById(R.id.guestTeam)).setText(game.guestTeam.name);

            // prepare list data for list view
            rowData = new ArrayList<>();
            actions = new ArrayList<>();
            pendingActions = new ArrayList<>();
            listAdapter = new LiveTickerAdapter(this, rowData, R.layout.fragment_liveticker_header, R.layout.fragment_liveticker_row,
                new String[]{"content", "categoryText"}, new int[]{R.id.content, R.id.league}, "category");

            // initialise list view with the list adapter data
            tickerList = findViewById(R.id.liveticker_list);
            tickerList.setAdapter(listAdapter);

            if (getResources().getBoolean(R.bool.actionbar_color_light)) {
                swapButton.setIcon(R.drawable.ic_soccer_yellowcard_black_36dp);
                sendButton.setIcon(R.drawable.ic_send_black_24dp);
                ((FloatingActionButton) findViewById(R.id.button_home_plus)).setIcon(R.drawable.ic_add_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_minus)).setIcon(R.drawable.ic_remove_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_no_goal)).setIcon(R.drawable.handball_ball_strikethrough);
                ((FloatingActionButton) findViewById(R.id.button_home_yellow)).setIcon(R.drawable.ic_soccer_yellowcard_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_2min)).setIcon(R.drawable.ic_2fingers_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_yellow_red)).setIcon(R.drawable.ic_soccer_yellowredcard_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_red)).setIcon(R.drawable.ic_soccer_redcard_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_7m)).setIcon(R.drawable.ic_7m_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_11m)).setIcon(R.drawable.ic_penalty_kick_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_tto)).setIcon(R.drawable.ic_tto_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_lineup)).setIcon(R.drawable.ic_soccer_lineup_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_home_switch)).setIcon(R.drawable.ic_switch_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_plus)).setIcon(R.drawable.ic_add_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_minus)).setIcon(R.drawable.ic_remove_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_no_goal)).setIcon(R.drawable.handball_ball_strikethrough);
                ((FloatingActionButton) findViewById(R.id.button_guest_yellow)).setIcon(R.drawable.ic_soccer_yellowcard_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_2min)).setIcon(R.drawable.ic_2fingers_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_yellow_red)).setIcon(R.drawable.ic_soccer_yellowredcard_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_red)).setIcon(R.drawable.ic_soccer_redcard_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_7m)).setIcon(R.drawable.ic_7m_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_11m)).setIcon(R.drawable.ic_penalty_kick_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_tto)).setIcon(R.drawable.ic_tto_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_lineup)).setIcon(R.drawable.ic_soccer_lineup_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_guest_switch)).setIcon(R.drawable.ic_switch_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_halftime)).setIcon(R.drawable.ic_soccer_whistle_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_end)).setIcon(R.drawable.ic_flag_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_play_timer)).setIcon(R.drawable.ic_play_arrow_black_36dp);
                ((FloatingActionButton) findViewById(R.id.button_pause_timer)).setIcon(R.drawable.ic_pause_black_36dp);
            }

            // add text watcher for the message field
            messageField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The typed text is stored HTML-encoded on a text action so it can later pass
                    // through the HTML formatting.
                    if (currentAction != null && currentAction.type == TickerEvent.Type.TYPE_TEXT_MESSAGE) {
                        currentAction.extraText = TextUtils.htmlEncode(s.toString());
                    }
                    setSendEnabled(!s.toString().equals(""));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // when the message field gets focus, start a new text message
            messageField.setOnFocusChangeListener((view, b) -> onMessageFocusChanged(view, b));

            // set the watermark
            StorageUtils.showImage(this, R.id.watermark, game.group.teamBackground);

            // download actions from the server
            downloadActions();

            // disable keyboard
            hideKeyboard();
        } else {
            Toast.makeText(this, R.string.info_app_problem, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moving the minute updates the time of the action being composed, not only future actions.
     */
    private void onTimeScrolled(NumberPicker numberPicker, int i) {
        if (currentAction != null) {
            currentAction.time = timePicker.getValue();
        }

        updateMessageField();
    }

    /**
     * Only gaining focus counts. The counters reset to the confirmed score and a fresh text
     * message action replaces any composed action.
     */
    private void onMessageFocusChanged(View view, boolean b) {
        if (!b) {
            return;
        }

        messageField.setHint(null);
        homeScore = game.score.home;
        guestScore = game.score.away;
        updateScoreViews(true);
        createAction(TickerEvent.Type.TYPE_TEXT_MESSAGE);
        messageField.setText("");
        setSendEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppState.currentMatch = game;
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppState.currentMatch = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLog.debug(this, "onDestroy", "Destroying...");

        // cancel the timers
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        if (minuteTimer != null) {
            minuteTimer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.liveticker, menu);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
            refreshIcon = (ImageView) inflater.inflate(
                    getResources().getBoolean(R.bool.actionbar_color_light) ? R.layout.menu_item_animated_refresh_light
                            : R.layout.menu_item_animated_refresh, null);
        refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.refresh);
        refreshAnimation.setRepeatCount(Animation.INFINITE);

        refreshItem = menu.findItem(R.id.action_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_refresh).setVisible(!Game.isResultGame(game));
        menu.findItem(R.id.action_upload_result).setVisible(isStatusActive() && matchEnded && game.canSubmitResult());

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A rebuilt menu drops the action view, so the refresh animation is stopped first.
     */
    @Override
    public void invalidateOptionsMenu() {
        stopRefreshAnimation();
        super.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isFinishing()) {
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_refresh:
                refresh();
                return true;
            case R.id.action_upload_result:
                new SendScoreController(this, getSupportFragmentManager(), game);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fallback of 1 matches the picker's minimum value.
        outState.putInt("picker", timePicker != null ? timePicker.getValue() : 1);
        outState.putSerializable("action", currentAction);
        // Always true, so every restore sets pendingTakeover and resumeOrStart then keeps the
        // previous active or inactive state.
        outState.putBoolean("ignoreWarning", true);
        // Only whether the user was on an active page is saved, not which page, so the restored
        // screen is always the first one.
        outState.putBoolean("status", status != null && status.ordinal() > 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restore time
        if (savedInstanceState.containsKey("picker") && timePicker != null) {
            timePicker.setValue(savedInstanceState.getInt("picker"));
        }

        // restore latest action
        if (savedInstanceState.containsKey("action")) {
            currentAction = (TickerEvent) savedInstanceState.getSerializable("action");

            if (currentAction != null) {
                setSendEnabled(true);
                switch (currentAction.type) {
                    case TYPE_GOAL:
                        homeScore = currentAction.homeScore;
                        guestScore = currentAction.awayScore;
                        if (homeScoreView != null) {
                            homeScoreView.setText(String.valueOf(homeScore));
                            guestScoreView.setText(String.valueOf(guestScore));
                        }
                        break;
                }
                updateMessageField();
            }
        }

        // prepare to ignore warning if tickerer left tickering screen in between
        if (savedInstanceState.containsKey("ignoreWarning")) {
            pendingTakeover = true;
        }

        // check if user was busy changing the score
        if (savedInstanceState.containsKey("status")) {
            // Index 1 is STATUS_GOALS and index 0 is STATUS_NONE. This relies on the enum order
            // staying as declared.
            status = TickerStatus.values()[savedInstanceState.getBoolean("status") ? 1 : 0];
        }
    }

    @Override
    protected void onResumeFromBackground() {
        AppUtils.showSponsorLoading(this, game.group.teamLoadingSponsors, game.group.sport);
    }

    private void startReconnectTimer() {
        // start a reconnect timer if not already started
        if (!Game.isResultGame(game) && reconnectTimer == null) {
            // A one-shot 10 second countdown that triggers a refresh at the end. Result games
            // never get a timer.
            reconnectTimer = new CountDownTimer(10000, 10000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    AppLog.debug(this, "onFinish", "Countdown finished");
                    refresh();
                }
            };
        }

        // restart countdown timer
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer.start();
        }
    }

    /**
     * Failed uploads are retried only while this user is tickering.
     */
    private void refresh() {
        // retry failed uploads
        if (isStatusActive()) {
            reprocessFailedActions();
        }

        // stop reconnect timer
        if (reconnectTimer != null)
            reconnectTimer.cancel();

        // start new download (and animation)
        downloadActions();
    }

    private void incrementTimePicker() {
        timePicker.setValue(timePicker.getValue() + 1);
    }

    private void beginTicker(boolean start) {
        // mark activity as loaded
        loaded = true;

        // start true enters the first page and shows the action buttons; false only marks the
        // screen as loaded and starts the timers.
        if (start) {
            // begin with the first page and show the action buttons
            status = TickerStatus.STATUS_GOALS;
            findViewById(R.id.liveticker_actions).setVisibility(View.VISIBLE);
            // Starts the picker at the minute of the newest action.
            if (actions.size() > 0) {
                timePicker.setValue(actions.get(0).time);
            }
            invalidateOptionsMenu();
            updateTickerer(null, true);
            rebuildAndRefresh();
        }

        startReconnectTimer();

        if (game.group.sport == Sport.SPORT_SOCCER) {
            // A 60 second countdown that restarts itself in onFinish, so the picker moves one
            // minute per minute until paused.
            minuteTimer = new CountDownTimer(60000, 60000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    incrementTimePicker();
                    minuteTimer.start();
                }
            };
        }
    }

    /**
     * Names a team only when exactly one goal separates the counters from the confirmed score. For
     * example, game 3:2 with counters 4:2 gives the home team; 4:3 or 2:2 gives null.
     */
    public String getScoringTeamName() {
        int homeDiff = homeScore - game.score.home;
        int guestDiff = guestScore - game.score.away;

        if (homeDiff == 1 && guestDiff == 0) {
            return game.homeTeam.name;
        } else if (homeDiff == 0 && guestDiff == 1) {
            return game.guestTeam.name;
        }
        return null;
    }

    /**
     * Take over tickering, if user confirms.
     */
    public void OnClickTakeOver(View v) {
        // if result game takeover not possible
        if (game.isResult) {
            return;
        }

        // With no tickerer shown there is nobody to take over from.
        if (TextUtils.isEmpty(tickererView.getText())) {
            return;
        }

        // show dialog if other tickerer is currently active
        if (findViewById(R.id.tickerer_takeover) != null && findViewById(R.id.tickerer_takeover).getVisibility() != View.GONE) {
            int title = isSystemTicker ? R.string.dialog_control_ticker_message_title_system : R.string.dialog_control_ticker_message_title;
            String message = isSystemTicker ? getString(R.string.dialog_control_ticker_message_text_system)
                    : String.format(getString(R.string.dialog_control_ticker_message_text), tickererView.getText());

            AppUtils.showDialogWithMessage(this, title, message,
                    R.string.dialog_yes, (dialog, which) -> onTakeOverConfirmed(dialog, which), R.string.dialog_no, null, 0, null,
                    true, null);
        }
    }

    /**
     * Starts tickering locally first, then notifies the server.
     */
    private void onTakeOverConfirmed(DialogInterface dialog, int i) {
        beginTicker(true);
        new LiveTickerNotifyTask(this, game).execute();
    }

    /**
     * Increase home score.
     */
    public void OnClickHomePlus(View v) {
        homeScore++;
        homeScoreView.setText(String.valueOf(homeScore));

        // create action
        createScoredAction(TickerEvent.Type.TYPE_GOAL, getScoringTeamName(), homeScore, guestScore);

        updateMessageField();
    }

    /**
     * Decrease home score (if value is more than 0).
     */
    public void OnClickHomeMinus(View v) {
        // The action is created even when the score is already 0; the counter simply stays at 0.
        if (homeScore > 0) {
            homeScoreView.setText(String.valueOf(--homeScore));
        }

        // create action
        createScoredAction(TickerEvent.Type.TYPE_GOAL, getScoringTeamName(), homeScore, guestScore);

        updateMessageField();
    }

    /**
     * Create action to display that the home team has scored no goal.
     */
    public void OnClickHomeNoGoal(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_NO_GOAL_PLACEHOLDER, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Increase guest score.
     */
    public void OnClickGuestPlus(View v) {
        guestScore++;
        guestScoreView.setText(String.valueOf(guestScore));

        // create action
        createScoredAction(TickerEvent.Type.TYPE_GOAL, getScoringTeamName(), homeScore, guestScore);

        updateMessageField();
    }

    /**
     * Decrease guest score (if value is more than 0).
     */
    public void OnClickGuestMinus(View v) {
        if (guestScore > 0) {
            guestScoreView.setText(String.valueOf(--guestScore));
        }

        // create action
        createScoredAction(TickerEvent.Type.TYPE_GOAL, getScoringTeamName(), homeScore, guestScore);

        updateMessageField();
    }

    /**
     * Create action to display that the guest team has scored no goal.
     */
    public void OnClickGuestNoGoal(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_NO_GOAL_PLACEHOLDER, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Goes to next screen, when screen switch button is pressed.
     */
    public void OnClickSwapScreen(View v) {
        status = status.next();

        AppLog.debug(this, "OnClickSwapScreen", "New status: " + status.name());

        hideKeyboard();

        goalsHomeView.setVisibility(View.GONE);
        goalsGuestView.setVisibility(View.GONE);
        penaltiesHomeView.setVisibility(View.GONE);
        penaltiesGuestView.setVisibility(View.GONE);
        ttoView.setVisibility(View.GONE);
        halfTimeView.setVisibility(View.GONE);

        switch (status) {
            case STATUS_GOALS:
                goalsHomeView.setVisibility(View.VISIBLE);
                goalsGuestView.setVisibility(View.VISIBLE);
                swapButton.setIcon(getResources().getBoolean(R.bool.actionbar_color_light) ? R.drawable.ic_soccer_yellowcard_black_36dp : R.drawable.ic_soccer_yellowcard_white_36dp);
                break;
            case STATUS_PENALTIES:
                penaltiesHomeView.setVisibility(View.VISIBLE);
                penaltiesGuestView.setVisibility(View.VISIBLE);
                swapButton.setIcon(getResources().getBoolean(R.bool.actionbar_color_light) ? R.drawable.ic_soccer_whistle_black_36dp : R.drawable.ic_soccer_whistle_white_36dp);
                break;
            case STATUS_TIME:
                ttoView.setVisibility(View.VISIBLE);
                halfTimeView.setVisibility(View.VISIBLE);
                swapButton.setIcon(getResources().getBoolean(R.bool.actionbar_color_light) ? R.drawable.ic_action_goalscorers_light : R.drawable.ic_action_goalscorers);
        }
    }

    /**
     * Create yellow card add for the home team.
     */
    public void OnClickHomeYellow(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_YELLOW, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create red card add for the home team.
     */
    public void OnClickHomeRed(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_RED, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create two minute add for the home team.
     */
    public void OnClickHome2min(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_2MIN, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create yellow/red card add for the home team.
     */
    public void OnClickHomeYellowRed(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_YELLOW_RED, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create penalty action add for the home team.
     */
    public void OnClickHomePenalty(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_PENALTY_PLACEHOLDER, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create yellow card add for the guest team.
     */
    public void OnClickGuestYellow(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_YELLOW, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create red card add for the guest team.
     */
    public void OnClickGuestRed(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_RED, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create two minute add for the guest team.
     */
    public void OnClickGuest2min(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_2MIN, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create yellow/red card add for the guest team.
     */
    public void OnClickGuestYellowRed(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_YELLOW_RED, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create penalty action add for the guest team.
     */
    public void OnClickGuestPenalty(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_PENALTY_PLACEHOLDER, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create team timeout action for the home team.
     */
    public void OnClickHomeTTO(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_TTO, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create lineup action for the home team.
     */
    public void OnClickHomeLineup(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_LINEUP, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create switch action for the home team.
     */
    public void OnClickHomeSwitch(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_SWITCH, game.homeTeam.name);

        updateMessageField();
    }

    /**
     * Create team timeout action for the guest team.
     */
    public void OnClickGuestTTO(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_TTO, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create lineup action for the guest team.
     */
    public void OnClickGuestLineup(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_LINEUP, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create switch action for the guest team.
     */
    public void OnClickGuestSwitch(View v) {
        // create action
        createTeamAction(TickerEvent.Type.TYPE_SWITCH, game.guestTeam.name);

        updateMessageField();
    }

    /**
     * Create halftime action.
     */
    public void OnClickHalfTime(View v) {
        // create action
        createScoredAction(TickerEvent.Type.TYPE_HALFTIME, null, game.score.home, game.score.away);

        updateMessageField();
    }

    /**
     * Create end action.
     */
    public void OnClickEnd(View v) {
        // create action
        createAction(TickerEvent.Type.TYPE_END);

        updateMessageField();
    }

    /**
     * Hide keyboard, then show player select dialog if intermediate score has to be selected or send message when TextMessage is selected.
     */
    public void OnClickSendMessage(View v) {
        // Nothing is sent without a composed action.
        if (currentAction == null) {
            return;
        }

        hideKeyboard();

        AppLog.debug(this, "OnClickSendMessage", "Sending message...");
        sending = true;

        // let the user choose the kind of missed goal first
        switch (currentAction.type) {
            case TYPE_NO_GOAL_PLACEHOLDER:
                showGoalDialog();
                return;
        }

        TreeMap<String, Player> players = null;
        // Player selection applies only to team-specific events whose team name matches one of the
        // two teams.
        switch (currentAction.type) {
            case TYPE_GOAL:
            case TYPE_MISSED:
            case TYPE_PARRIED:
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
            case TYPE_LINEUP:
            case TYPE_SWITCH:
            case TYPE_PENALTY_PLACEHOLDER:
                if (roster != null) {
                    if (game.homeTeam.name.equals(currentAction.teamName)) {
                        players = roster.homePlayers;
                    } else if (game.guestTeam.name.equals(currentAction.teamName)) {
                        players = roster.awayPlayers;
                    }
                }
        }
        switch (currentAction.type) {
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
                // Card events add officials for the home team or reserves for the guest team to
                // the choice list, a copy of the roster's own player list.
                if (roster != null && players != null) {
                    players = new TreeMap<>(players);
                    if (game.homeTeam.name.equals(currentAction.teamName)) {
                        players.putAll(roster.officials);
                    } else if (game.guestTeam.name.equals(currentAction.teamName)) {
                        players.putAll(roster.reserves);
                    }
                }
        }

        switch (currentAction.type) {
            case TYPE_PENALTY_PLACEHOLDER:
                // A penalty without player names goes straight to the outcome dialog.
                if (players == null || players.isEmpty()) {
                    showGoalDialog();
                    return;
                }
        }

        // Without player names the action is sent directly.
        if (players == null || players.isEmpty()) { // fallback to send even in case of missing player names
            sendCurrentAction();
        } else {
            showPlayerDialog(players, 1);
        }
    }

    public void OnClickPlayTimer(View v) {
        // minuteTimer exists only for soccer; this button is only shown there.
        minuteTimer.start();

        playTimerButton.setVisibility(View.GONE);
        pauseTimerButton.setVisibility(View.VISIBLE);
    }

    public void OnClickPauseTimer(View v) {
        minuteTimer.cancel();

        pauseTimerButton.setVisibility(View.GONE);
        playTimerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Creates and shows dialog listing roster players of the team/coaches to select scorer/receiver of card.
     */
    private void showPlayerDialog(final TreeMap<String, Player> players, final int switchStep) {
        if (currentAction == null) {
            return;
        }

        // convert player names to array
        final Player[] playerArray = players.values().toArray(new Player[players.size()]);

        // prepare the list of names, maybe with another option for the first position
        String[] playerNames = new String[]{getString(R.string.dialog_select_player_none)};

        // show dialog with option
        switch (currentAction.type) {
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
                playerNames[0] = getString(R.string.dialog_select_player_person_none);
        }

        // show dialog with list of player names
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int title = R.string.dialog_select_player_scorer_title;
        switch (currentAction.type) {
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
                title = R.string.dialog_select_player_person_title;
                break;
            case TYPE_SWITCH:
                title = switchStep == 2 ? R.string.dialog_select_player_switch2_title : R.string.dialog_select_player_switch1_title;
                break;
            default:
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        title = R.string.dialog_select_player_scorer_title_soccer;
                        break;
                }
        }
        builder.setTitle(title);
        switch (currentAction.type) {
            // Lineup uses a multi-choice list without the "none" entry, so checked positions map
            // directly to playerArray.
            case TYPE_LINEUP:
                // use multichoice list for lineup
                builder.setMultiChoiceItems(PlayerRoster.mergeNames(players, new String[]{}), null, null);
                break;
            default:
                // use single choice list for all others
                builder.setSingleChoiceItems(PlayerRoster.mergeNames(players, playerNames), 0, null);
        }

        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onPlayerDialogOk(players, playerArray, switchStep, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        AppUtils.showDialogIfActive(this, playerDialog = builder.create());
    }

    private void onPlayerDialogOk(TreeMap players, Player[] playerArray, int switchStep, DialogInterface dialogInterface, int i) {
        applyPlayerSelection(dialogInterface, players, playerArray, switchStep);
    }

    private void applyPlayerSelection(DialogInterface dialogInterface, TreeMap<String, Player> players, Player[] playerArray, int switchStep) {
        playerDialog = null;

        if (currentAction == null) {
            return;
        }

        ListView listView = ((AlertDialog) dialogInterface).getListView();

        // player selected (correct for first position, use optional name)
        SparseBooleanArray checked;
        ArrayList<Player> items;
        switch (currentAction.type) {
            case TYPE_LINEUP:
                checked = listView.getCheckedItemPositions();
                items = new ArrayList<>();

                // Checked positions can also list unchecked items with false, so only true values
                // count.
                for (int j = 0; j < checked.size(); j++) {
                    // unchecked entries stay in the array with the value false
                    if (checked.valueAt(j)) {
                        AppLog.debug(this, "onClick", "Selection found at " + checked.keyAt(j));
                        items.add(playerArray[checked.keyAt(j)]);
                    }
                }

                currentAction.lineup = new Player[items.size()];
                currentAction.lineup = items.toArray(currentAction.lineup);
                break;
            case TYPE_PENALTY_PLACEHOLDER:
                // check if other types of the goal should be shown
                if (listView.getCheckedItemPosition() > 0) {
                    AppLog.debug(this, "showPlayerSelection", "Found player: " + playerArray[listView.getCheckedItemPosition() - 1].number
                        + " at position " + listView.getCheckedItemPosition());
                    currentAction.player = playerArray[listView.getCheckedItemPosition() - 1];
                } else {
                    currentAction.player = null;
                }

                showGoalDialog();
                return;
            case TYPE_SWITCH:
                if (listView.getCheckedItemPosition() > 0) {
                    AppLog.debug(this, "showPlayerSelection", "Found player: " + playerArray[listView.getCheckedItemPosition() - 1].number
                        + " at position " + listView.getCheckedItemPosition());
                    // A substitution takes two picks: the first player is stored and the dialog
                    // opens again for the second, stored as the single lineup entry.
                    if (switchStep == 1) {
                        currentAction.player = playerArray[listView.getCheckedItemPosition() - 1];
                        showPlayerDialog(players, 2);
                        return;
                    }
                    currentAction.lineup = new Player[1];
                    currentAction.lineup[0] = playerArray[listView.getCheckedItemPosition() - 1];
                } else {
                    currentAction.player = null;
                }
                break;
            default:
                if (listView.getCheckedItemPosition() > 0) {
                    currentAction.player = playerArray[listView.getCheckedItemPosition() - 1];
                }
        }

        sendCurrentAction();
    }

    private void showGoalDialog() {
        if (currentAction == null) {
            return;
        }

        String[] goalList = null;
        switch (currentAction.type) {
            case TYPE_NO_GOAL_PLACEHOLDER:
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        goalList = new String[]{
                                getString(R.string.dialog_select_goal_missed_soccer),
                                getString(R.string.dialog_select_goal_parried)
                        };
                        break;
                    default:
                        goalList = new String[]{
                                getString(R.string.dialog_select_goal_missed),
                                getString(R.string.dialog_select_goal_parried)
                        };
                }
                break;
            case TYPE_PENALTY_PLACEHOLDER:
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        goalList = new String[]{
                                getString(R.string.dialog_select_goal_scored),
                                getString(R.string.dialog_select_goal_parried),
                                getString(R.string.dialog_select_goal_missed_soccer)
                        };
                        break;
                    default:
                        goalList = new String[]{
                                getString(R.string.dialog_select_goal_scored),
                                getString(R.string.dialog_select_goal_parried),
                                getString(R.string.dialog_select_goal_missed)
                        };
                }
                break;
        }

        // show dialog with list of goal types
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_select_goal_title);
        builder.setSingleChoiceItems(goalList, 0, null);

        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onGoalDialogOk(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        AppUtils.showDialogIfActive(this, goalDialog = builder.create());
    }

    private void onGoalDialogOk(DialogInterface dialogInterface, int i) {
        applyGoalSelection(dialogInterface);
    }

    private void applyGoalSelection(DialogInterface dialogInterface) {
        goalDialog = null;
        if (currentAction == null) {
            return;
        }

        ListView listView = ((AlertDialog) dialogInterface).getListView();

        switch (currentAction.type) {
            case TYPE_NO_GOAL_PLACEHOLDER:
                switch (listView.getCheckedItemPosition()) {
                    case 0:
                        currentAction.type = TickerEvent.Type.TYPE_MISSED;
                        break;
                    case 1:
                        currentAction.type = TickerEvent.Type.TYPE_PARRIED;
                        break;
                }

                // The type is no longer the placeholder here, so sending does not loop back to
                // this dialog.
                OnClickSendMessage(null);
                return;
            case TYPE_PENALTY_PLACEHOLDER:
                switch (listView.getCheckedItemPosition()) {
                    // Option order: 0 scored, 1 parried, 2 missed. A scored penalty adds one to
                    // the confirmed score of the named team.
                    case 0:
                        homeScore = game.score.home;
                        guestScore = game.score.away;
                        if (game.homeTeam.name.equals(currentAction.teamName)) {
                            homeScore++;
                        } else if (game.guestTeam.name.equals(currentAction.teamName)) {
                            guestScore++;
                        }
                        currentAction.homeScore = homeScore;
                        currentAction.awayScore = guestScore;
                        currentAction.type = TickerEvent.Type.TYPE_PENALTY_GOAL;
                        break;
                    case 1:
                        currentAction.type = TickerEvent.Type.TYPE_PENALTY_PARRIED;
                        break;
                    case 2:
                        currentAction.type = TickerEvent.Type.TYPE_PENALTY_MISSED;
                        break;
                }
        }

        sendCurrentAction();
    }

    private void sendCurrentAction() {
        if (currentAction == null) {
            return;
        }

        // create the task and execute it
        AppLog.debug(this, "sendMessage", "Sending message...");

        // set timestamp of the first update
        if (actions.size() == 0) {
            // The first local action on an empty list sets a non-zero timestamp in seconds, so the
            // next download is incremental and does not clear the list.
            lastTimestamp = System.currentTimeMillis() / 1000;
        }

        // Newest actions are kept at index 0, matching rowData, which addListRow also fills from
        // the front.
        actions.add(0, currentAction);
        new LiveTickerSendTask(this, game).execute(currentAction);

        // add row to the list adapter
        addListRow(currentAction);
        listAdapter.notifyDataSetChanged();

        // scroll to the top of the list
        tickerList.smoothScrollToPosition(0); // animate scroll :)

        // save current goal to game object and handle halftime
        switch (currentAction.type) {
            case TYPE_HALFTIME:
                half++;
                // Ending a half or the match pauses the minute timer; that timer only exists for
                // soccer.
                if (game.group.sport == Sport.SPORT_SOCCER) {
                    OnClickPauseTimer(null);
                }
                break;
            case TYPE_GOAL:
            case TYPE_PENALTY_GOAL:
                currentAction.homeScore = homeScore;
                currentAction.awayScore = guestScore;
                game.score.home = currentAction.homeScore;
                game.score.away = currentAction.awayScore;
                homeScore = game.score.home;
                guestScore = game.score.away;
                break;
            case TYPE_END:
                matchEnded = true;
                findViewById(R.id.liveticker_actions).setVisibility(View.GONE);
                invalidateOptionsMenu();
                if (game.group.sport == Sport.SPORT_SOCCER) {
                    OnClickPauseTimer(null);
                }
        }

        // update score views and reset the message
        updateScoreViews(true);
        currentAction = null;
        messageField.setText("");
        setSendEnabled(false);

        // hide screen with info about no messages yet
        findViewById(R.id.info_noticker).setVisibility(View.GONE);

        // go again to first page
        status = TickerStatus.STATUS_NONE;
        OnClickSwapScreen(null);
    }

    private void setScores(int home, int guest, int halfHome, int halfGuest) {
        game.score.home = home;
        game.score.away = guest;

        game.halfTimeScore.home = halfHome;
        game.halfTimeScore.away = halfGuest;

        // edit scores from server if score view is not being edited
        boolean updateInputs = currentAction == null;
        if (updateInputs) {
            homeScore = home;
            guestScore = guest;
        }

        updateScoreViews(updateInputs);
    }

    private void updateScoreViews(boolean updateInputs) {
        homeTeamScoreView.setText(String.valueOf(game.score.home));
        guestTeamScoreView.setText(String.valueOf(game.score.away));

        if (updateInputs) {
            homeScoreView.setText(String.valueOf(game.score.home));
            guestScoreView.setText(String.valueOf(game.score.away));
        }
    }

    /**
     * Load current action and format it according to type of action.
     */
    private void updateMessageField() {
        if (currentAction == null) {
            return;
        }

        // A null message leaves the field and the send button unchanged.
        String value = currentAction.formatMessage(game.group.sport);

        // print result for debugging
        AppLog.debug(this, "updateMessageField", "Updating message field with message: " + value);

        // display result
        if (value != null) {
            messageField.setText(Html.fromHtml(value));

            hideKeyboard();
            setSendEnabled(true);
        }
    }

    /**
     * Hide keyboard and focus the send button.
     */
    private void hideKeyboard() {
        // Moving focus to the send button keeps the message field from reopening the keyboard or
        // starting a new text action.
        messageField.clearFocus();
        sendButton.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
    }

    /**
     * Create a new action for the given type.
     */
    private void createAction(TickerEvent.Type type) {
        currentAction = new TickerEvent(type, half, timePicker.getValue());
    }

    /**
     * Create a new action with team and score for the given type.
     */
    private void createScoredAction(TickerEvent.Type type, String teamName, int home, int away) {
        currentAction = new TickerEvent(type, half, timePicker.getValue(), teamName, home, away);
    }

    /**
     * Create a new action with team for the given type.
     */
    private void createTeamAction(TickerEvent.Type type, String teamName) {
        currentAction = new TickerEvent(type, half, timePicker.getValue(), teamName);
    }

    /**
     * Returns 0 when there are no actions, otherwise the period of the newest action.
     */
    public int getLatestHalf() {
        if (actions.size() > 0) {
            return actions.get(0).period;
        }

        return 0;
    }

    /**
     * Only one retry upload runs at a time; onActionsUploaded or onUploadCancelled clears the task
     * again.
     */
    private void reprocessFailedActions() {
        if (uploadTask != null) {
            return;
        }

        int pos = 0;
        AppLog.debug(this, "reprocessFailedActions", "Collecting...");

        // The first pass counts failed actions to size the array; the second pass fills it in the
        // same order: current actions, then pending removals.
        for (TickerEvent action : actions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                pos++;
            }
        }
        for (TickerEvent action : pendingActions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                pos++;
            }
        }

        // This local array shadows the field, hence this.actions in the loops below.
        TickerEvent[] actions = new TickerEvent[pos];
        pos = 0;
        for (TickerEvent action : this.actions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                actions[pos] = action;
                pos++;
            }
        }
        for (TickerEvent action : pendingActions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                actions[pos] = action;
                pos++;
            }
        }

        AppLog.debug(this, "reprocessFailedActions", "Processing...");
        uploadTask = new LiveTickerSendTask(this, game);
        uploadTask.execute(actions);
    }

    /**
     * Removals that have been confirmed as sent are dropped from the queue; failed ones stay for
     * the next retry.
     */
    public void onActionsUploaded() {
        AppLog.debug(this, "onActionsUploaded", "Finished uploading and removing actions, cleaning up...");

        for (Iterator<TickerEvent> i = pendingActions.iterator(); i.hasNext(); ) {
            TickerEvent action = i.next();
            if (action.status == TickerEvent.Status.STATUS_SENT) {
                i.remove();
            }
        }
        uploadTask = null;
        // Sent: the server's scores apply again.
        sending = false;

        rebuildAndRefresh();
    }

    public void onUploadCancelled() {
        AppLog.debug(this, "onUploadCancelled", "Upload cancelled");

        uploadTask = null;
    }

    /**
     * Download actions from the server (based on the last timestamp).
     */
    private void downloadActions() {
        // check that tasks are not executed already
        if (downloadTask != null) {
            return;
        }

        AppLog.debug(this, "downloadActions", "Downloading actions...");

        findViewById(R.id.connection_warning).setVisibility(View.GONE);
        // hide info about empty ticker
        findViewById(R.id.info_noticker).setVisibility(View.GONE);

        if (!loaded) {
            // show sponsor while loading the first ticker data
            AppUtils.showSponsorLoadingWithSport(this, game.group.teamLoadingSponsors, true, game.group.sport);
        }

        // start refresh animation
        startRefreshAnimation();

        // create new task and start download
        AppLog.debug(this, "downloadActions", "ts: " + lastTimestamp);
        downloadTask = new LiveTickerActionsTask(this, game, true, lastTimestamp);
        downloadTask.execute();
    }

    @Override
    public void onGameChanged(int statusCode, ArrayList<TickerEvent> tickerEvents, ArrayList<TickerEvent> tickerEventsToDelete, PlayerRoster playerRoster, int scoreHome, int scoreAway, int halftimeScoreHome, int halftimeScoreAway, int spectators, long timestamp, String tickerer, boolean takeoverActive, boolean messagesEnabled, boolean gameCompleted) {
        // A code of 0 or any code from 400 up counts as a failed download. Clear the task first so
        // the reconnect timer's next refresh can start a new download.
        if (statusCode == 0 || statusCode >= 400) {
            downloadTask = null;
            startReconnectTimer();
            stopRefreshAnimation();

            if (!loaded) {
                AppUtils.hideLoadingScreen(this, () -> showConnectionWarning());
            }
            return;
        }

        AppLog.debug(this, "onActionsDownloaded", (tickerEvents != null ? tickerEvents.size() : 0) + " actions downloaded (to timestamp " + timestamp + "), now processing...");

        // clear the list on a full download
        if (lastTimestamp == 0) {
            AppLog.debug(this, "onActionsDownloaded", "Cleared list");
            actions.clear();
            half = 1;
        }

        if (tickerEvents != null) {
            // add list of actions from the server to the logical list and handle half time
            for (int i = tickerEvents.size() - 1; i >= 0; i--) {
                TickerEvent action = tickerEvents.get(i);
                if (!actions.contains(action)) {
                    AppLog.debug(this, "onActionsDownloaded", "Added action " + action.eventId + " to list");
                    actions.add(0, action);

                    if (action.type == TickerEvent.Type.TYPE_HALFTIME) {
                        // Each newly seen halftime event moves the counter on by one. Duplicates
                        // are skipped above, so they are not counted twice.
                        half++;
                    }
                }
            }
        }

        // Deleted events are matched by equals against the local list; events not present are
        // ignored.
        if (tickerEventsToDelete != null) {
            AppLog.debug(this, "onActionsDownloaded", "Found " + tickerEventsToDelete.size() + " actions to delete");

            for (int i = tickerEventsToDelete.size() - 1; i >= 0; i--) {
                TickerEvent action = tickerEventsToDelete.get(i);
                if (actions.contains(action)) {
                    actions.remove(action);
                }
            }
        }

        // save player roster
        if (playerRoster != null) {
            AppLog.debug(this, "onActionsDownloaded", "Found " + playerRoster.homePlayers.size() + " home and " + playerRoster.awayPlayers.size()
                + " guest players");
            this.roster = playerRoster;
        }

        // show screen with info about no messages yet
        if (actions.size() == 0) {
            findViewById(R.id.info_noticker).setVisibility(View.VISIBLE);
        }

        // hide loading screen
        AppUtils.hideLoadingScreen(this, () -> onDownloadResult(tickerer, takeoverActive, gameCompleted));

        // stop animation with delay
        new Handler().postDelayed(() -> refreshDelayed(), 750);

        AppLog.debug(this, "onActionsDownloaded", "Current message: " + messageField.getText());

        // save new timestamp
        lastTimestamp = timestamp;
        AppLog.debug(this, "onActionsDownloaded", "ts: " + timestamp + " saved: " + lastTimestamp);

        // check if other "ticker" is active
        if (isStatusActive() && tickerer != null) {
            // go back to start page and disable the action buttons
            status = TickerStatus.STATUS_NONE;
            findViewById(R.id.liveticker_actions).setVisibility(View.GONE);
            invalidateOptionsMenu();
            // Clearing this lets the server scores overwrite the local counters again below.
            sending = false;

            // close current open goal/player dialog first
            if (playerDialog != null && playerDialog.isShowing()) {
                playerDialog.cancel();
            }
            if (goalDialog != null && goalDialog.isShowing()) {
                goalDialog.cancel();
            }

            // show warning continue
            AppUtils.showDialogWithMessage(this, R.string.dialog_other_control_ticker_message_title,
                    String.format(getString(R.string.dialog_other_control_ticker_message_text), tickerer),
                    R.string.dialog_ok, null, 0, null, 0, null,
                    true, null);
        }

        // update viewer count, tickerer and takeover button
        updateViewerCount(spectators);
        updateTickerer(tickerer, takeoverActive);
        updateTakeOverButton(takeoverActive);
        // Typing is possible only when both the app setting and the server allow messages.
        boolean messageFieldEnabled = Settings.getInstance().enable_live_ticker_message && messagesEnabled;
        messageField.setFocusable(messageFieldEnabled);
        messageField.setFocusableInTouchMode(messageFieldEnabled);

        // do not control score when currently sending a message
        if (!sending) {
            setScores(scoreHome, scoreAway, halftimeScoreHome, halftimeScoreAway);
        }

        // set to null so that further downloads can be started
        downloadTask = null;

        // start reconnect timer and rebuild list
        startReconnectTimer();
        rebuildAndRefresh();
    }

    private void showConnectionWarning() {
        findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
    }

    /**
     * A completed game hides the input for an active tickerer, but leaves the screen in its
     * status.
     */
    private void onDownloadResult(String tickerer, boolean takeOverActive, boolean gameCompleted) {
        resumeOrStart(tickerer != null, takeOverActive);

        if (gameCompleted) {
            matchEnded = true;
            if (isStatusActive()) {
                findViewById(R.id.liveticker_actions).setVisibility(View.GONE);
                invalidateOptionsMenu();
            }
        }
    }

    private void refreshDelayed() {
        // stop animation
        if (!isFinishing()) {
            stopRefreshAnimation();
        }
    }

    @Override
    public void onRefresh() {
        AppLog.debug(this, "onDownloadCancelled", "Download cancelled");

        downloadTask = null;

        startReconnectTimer();
    }

    public void OnClickCancelRefresh(View v) {
        AppLog.debug(this, "OnClickCancelRefresh", "Refresh cancelled");
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        // Passes 408 only to reuse the failure branch of onGameChanged; the other arguments are
        // ignored on that path.
        onGameChanged(408, null, null, null, 0, 0, 0, 0, 0, 0, null, false, false, false);
    }

    /**
     * Resume ticker or show hint for starting ticker (once)
     */
    public void resumeOrStart(boolean otherTickerer, boolean takeoverActive) {
        // Runs only until the first load. After a restore, pendingTakeover keeps the active state
        // that was saved; otherwise another tickerer blocks starting and the server's takeover
        // flag decides.
        if (!loaded) {
            if (Game.isResultGame(game)) {
                beginTicker(false);
            } else if (pendingTakeover) {
                beginTicker(isStatusActive());
            } else if (otherTickerer) {
                beginTicker(false);
            } else {
                beginTicker(takeoverActive);
            }
        }
    }

    public void OnClickConnectionWarning(View v) {
        downloadActions();
    }

    /**
     * The position indexes actions and rowData alike, because both are kept newest first.
     */
    public void removeEntry(int position) {
        TickerEvent action = actions.get(position);
        if (action == null) {
            AppLog.debug(this, "removeEntry", "No entry found at position " + position);
            return;
        }

        AppLog.debug(this, "removeEntry", "Removing entry at position " + position + " - status: " + action.status.name());
        rowData.remove(position);
        actions.remove(position);

        // reverse status to sending (unpocessed) and add to processing queue
        action.active = true;
        // Status change on removal. A send in progress, or an event already sent or never sent,
        // becomes unprocessed and is queued. Only the already sent or never sent ones are
        // submitted at once. An unprocessed or failed one is marked sent and not queued.
        switch (action.status) {
            case STATUS_SENDING:
                action.status = TickerEvent.Status.STATUS_UNPROCESSED;
                pendingActions.add(action);
                break;
            case STATUS_SENT:
            case STATUS_NONE:
                action.status = TickerEvent.Status.STATUS_UNPROCESSED;
                pendingActions.add(action);
                new LiveTickerSendTask(this, game).execute(action);
                break;
            case STATUS_UNPROCESSED:
            case STATUS_ERROR:
                action.status = TickerEvent.Status.STATUS_SENT;
                break;
        }

        // handle score update
        boolean found;
        switch (action.type) {
            case TYPE_GOAL:
            case TYPE_PENALTY_GOAL:
                // Only removing the newest action changes the score. Because actions are newest
                // first, the first goal or penalty goal found below is the latest remaining one.
                if (position != 0) {
                    // score not latest, so do not change
                    break;
                }

                // search for first remaining goal
                found = false;
                for (TickerEvent entry : actions) {
                    if (entry.type == TickerEvent.Type.TYPE_GOAL || entry.type == TickerEvent.Type.TYPE_PENALTY_GOAL) {
                        // latest goal changed, reset score
                        game.score.home = entry.homeScore;
                        game.score.away = entry.awayScore;
                        found = true;
                        break;
                    }
                }
                // Without any remaining goal, the score falls back to 0:0.
                if (!found) {
                    // no more goals: reset
                    game.score.home = 0;
                    game.score.away = 0;
                }
                homeScore = game.score.home;
                guestScore = game.score.away;
                updateScoreViews(true);
                break;
            case TYPE_HALFTIME:
                // Removing a halftime moves new actions back into the previous half.
                half--;
                break;
            case TYPE_END:
                // reset end detection
                matchEnded = false;

                // allow input again
                if (isStatusActive()) {
                    findViewById(R.id.liveticker_actions).setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                }
                break;
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuild the list and refresh the list view.
     */
    private void rebuildAndRefresh() {
        rebuildList();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuild the list of rows from the actions array.
     */
    private void rebuildList() {
        AppLog.debug(this, "rebuildList", "Rebuilding list with " + actions.size() + " entries...");
        rowData.clear();
        // Iterates from the end with front insertion, so rowData ends in the same order as actions
        // (newest first). removeEntry relies on the same positions in both lists.
        for (int i = actions.size() - 1; i >= 0; i--) {
            addListRow(actions.get(i));
        }
    }

    /**
     * Add a new row to the list from the given action.
     */
    private void addListRow(TickerEvent action) {
        HashMap<String, Object> entry = new HashMap<>();

        entry.put("content", action.formatMessage(game.group.sport));
        entry.put("category", "" + action.period);
        entry.put("categoryText", String.format(getString(R.string.ticker_header_halftime), action.period));
        entry.put("type", action.type.name());
        entry.put("status", action.status.name());
        entry.put("sport", "" + game.group.sport);
        rowData.add(0, entry);
    }

    private void updateViewerCount(int viewers) {
        if (!isViewerCountEnabled()) {
            return;
        }

        if (viewersView == null) {
            setTitle(getString(R.string.title_activity_liveticker) + " (" + getString(R.string.ticker_viewers) + " " + viewers + " " + getString(R.string.ticker_online) + ")");
        } else {
            viewersView.setText(String.valueOf(viewers));
            if (findViewById(R.id.viewers_row) != null) {
                findViewById(R.id.viewers_row).setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateTickerer(String tickerer, boolean allowSystemTicker) {
        // The literal "SYSTEM" marks the automatic tickerer and is shown with a localized name.
        isSystemTicker = "SYSTEM".equals(tickerer);
        // The tickerer row is hidden for the active tickerer, when no name is given, and for the
        // system tickerer unless allowed.
        if (isStatusActive() || TextUtils.isEmpty(tickerer) || (isSystemTicker && !allowSystemTicker)) { // hide when tickerer is empty for example before takeover
            if (findViewById(R.id.tickerer_row) != null) {
                findViewById(R.id.tickerer_row).setVisibility(View.GONE);
            }
            return;
        }

        if (isSystemTicker) {
            tickerer = getString(R.string.ticker_system);
        }
        tickererView.setText(tickerer);
        if (findViewById(R.id.tickerer_row) != null) {
            findViewById(R.id.tickerer_row).setVisibility(View.VISIBLE);
        }
    }

    private void updateTakeOverButton(boolean takeoverActive) {
        if (findViewById(R.id.tickerer_takeover) != null) {
            findViewById(R.id.tickerer_takeover).setVisibility(takeoverActive ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isViewerCountEnabled() {
        return Settings.getInstance().show_live_ticker_viewers && !Game.isResultGame(game);
    }

    private void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        sendButton.setColorNormalResId(enabled ? R.color.background : android.R.color.darker_gray);
    }

    public boolean isStatusActive() {
        return status != TickerStatus.STATUS_NONE;
    }

    private void startRefreshAnimation() {
        if (refreshIcon != null && refreshItem != null) {
            refreshIcon.startAnimation(refreshAnimation);
            refreshItem.setActionView(refreshIcon);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem == null) {
            return;
        }

        View view = refreshItem.getActionView();
        if (view != null) {
            view.clearAnimation();
        }
        refreshItem.setActionView(null);
    }

    @Override
    public void onScoreConfirmed(int home, int guest, int half1, int half2) {
        // Confirming a submitted result ends tickering and rebuilds the menu and list.
        status = TickerStatus.STATUS_NONE;
        invalidateOptionsMenu();
        rebuildAndRefresh();
    }

    /**
     * Screens of the action panel. STATUS_NONE means the user is not tickering; the other three
     * are the pages the swap button cycles through.
     */
    private enum TickerStatus {
        STATUS_NONE, STATUS_GOALS, STATUS_PENALTIES, STATUS_TIME;

        /**
         * Cycles through the pages and skips STATUS_NONE. For example, STATUS_TIME (ordinal 3)
         * gives 4, which is past the end (4 values), so it wraps to 1 (STATUS_GOALS).
         * STATUS_NONE.next() also gives STATUS_GOALS.
         */
        public TickerStatus next() {
            int next = this.ordinal() + 1;

            if (next >= TickerStatus.values().length) {
                next = 1;
            }

            return TickerStatus.values()[next];
        }
    }
}
