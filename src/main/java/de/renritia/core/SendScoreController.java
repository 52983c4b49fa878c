/*
 * Runs the dialog-driven flow for submitting a game's score. The constructor checks that the
 * activity implements ScoreConfirmListener and opens the score dialog right away. onScoreEntered
 * stores the four scores and then either sends them with saved credentials or asks for a login
 * first. sendScore shows a loading screen and starts a ScoreTask with this controller as its
 * ContactListener. Each ContactListener callback hides the loading screen and then shows its
 * outcome: success notifies the activity, an error offers a retry with the stored values, and
 * wrong credentials reopen the login dialog.
 */
package de.renritia.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.renritia.AppLog;
import de.renritia.AppUtils;
import de.renritia.activity.Application;
import de.renritia.liveticker.ContactListener;
import de.renritia.liveticker.ScoreTask;
import de.renritia.model.Game;
import de.renritia.widget.dialog.AddScoreDialog;
import de.renritia.widget.dialog.LoginDialog;
import de.tustengern.app.R;

/**
 * Serves as the single callback target for the score dialog, the login dialog and the ScoreTask,
 * so all three share the fields below.
 */
public class SendScoreController implements ContactListener, LoginDialog.LoginListener, AddScoreDialog.AddScoreListener {

    private FragmentManager fragmentManager;

    private Activity activity;

    private Game game;

    /**
     * Set in onScoreEntered and reused unchanged by retries and by the confirm callback.
     */
    private int homeScore, guestScore;

    private int halfTimeHome, halfTimeGuest;

    /**
     * Held in memory for the rest of the flow even when the password is not remembered, so a retry
     * does not ask for the login again.
     */
    private String username;

    private String password;


    public SendScoreController(Activity activity, FragmentManager fragmentManager, Game game) {
        // showSendSuccess later casts the activity to ScoreConfirmListener, so the constructor
        // rejects a wrong activity at once instead of failing after a successful send.
        if (!(activity instanceof ScoreConfirmListener))
            throw new IllegalStateException("Activity must implement SendScoreControllerCallback");

        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.game = game;

        // Creating the controller is enough to start the flow, because the constructor opens the
        // dialog itself.
        showScoreDialog();
    }

    private void showScoreDialog() {

        // With no game, only a toast is shown and no dialog opens, so none of the listener
        // callbacks will follow.
        if (game == null) {
            Toast.makeText(activity, R.string.info_app_problem, Toast.LENGTH_LONG).show();
            return;
        }

        AddScoreDialog addScoreDialog = new AddScoreDialog();
        addScoreDialog.setListener(this);
        addScoreDialog.setHeader(game.homeTeam.name + " vs " + game.guestTeam.name);
        // Pre-fills the dialog from the game's stored pairs, passing the half-time pair before the
        // final pair.
        addScoreDialog.setScores(game.halfTimeScore.home, game.halfTimeScore.away, game.score.home, game.score.away);
        AppUtils.showFragmentIfActive(activity, fragmentManager, addScoreDialog);
    }

    @Override
    public void onScoreEntered(DialogFragment dialog, int homeHalf, int guestHalf, int homeFinal, int guestFinal) {
        this.homeScore = homeFinal;
        this.guestScore = guestFinal;
        this.halfTimeHome = homeHalf;
        this.halfTimeGuest = guestHalf;

        username = Prefs.getString(Application.getInstance().getString(R.string.pref_key_resultservice_login_username), "");
        password = Prefs.getString(Application.getInstance().getString(R.string.pref_key_resultservice_login_password), "");

        // Both stored values must be non-empty. A saved username without a remembered password
        // (the default is "") still leads to the login dialog.
        if (!username.equals("") && !password.equals(""))
            sendScore();
        else
            showLoginDialog();
    }

    private void showLoginDialog() {
        LoginDialog loginDialog = new LoginDialog();
        loginDialog.setListener(this);
        loginDialog.setHeader(Application.getInstance().getString(R.string.pref_dialog_resultservice_login_header));
        // Only the username is pre-filled; the password field is always left empty.
        loginDialog.setUsername(Prefs.getString(Application.getInstance().getString(R.string.pref_key_resultservice_login_username), ""));
        AppUtils.showFragmentIfActive(activity, fragmentManager, loginDialog);
    }

    @Override
    public void onLoginSubmitted(DialogFragment dialog, String username, String password, boolean remember) {
        this.username = username;
        this.password = password;

        // The username is always saved. The password is saved only when remember is set and is
        // otherwise removed, so the next submission asks for it again.
        Prefs.putString(Application.getInstance().getString(R.string.pref_key_resultservice_login_username), username);

        if (remember)
            Prefs.putString(Application.getInstance().getString(R.string.pref_key_resultservice_login_password), password);
        else
            Prefs.removeIfPresent(Application.getInstance().getString(R.string.pref_key_resultservice_login_password));

        sendScore();
    }

    private void sendScore() {
        // The loading screen is shown first. Each ContactListener callback below hides it before
        // showing its result.
        AppUtils.showSponsorLoadingWithSport(activity, game.group.teamLoadingSponsors, false, game.group.sport);
        // The scores go last and as strings, in the order half-time home, half-time guest, final
        // home, final guest. For example, halfTimeHome 12 becomes "12".
        new ScoreTask(this).execute(String.format(Application.getInstance().getString(R.string.addscore_url), "tustengern"), Application.getInstance().getString(R.string.addscore_url_post), game.league.leagueID, game.gameNo, username, password, "" + halfTimeHome, "" + halfTimeGuest, "" + homeScore, "" + guestScore);
    }

    @Override
    public void onSuccess() {
        AppLog.debug(this, "onScoreSuccessfullySent", "Successfully saved");

        // The success message runs as the follow-up that hideLoadingScreen is given.
        AppUtils.hideLoadingScreen(activity, () -> showSendSuccess());
    }

    private void showSendSuccess() {

        Toast.makeText(activity, Application.getInstance().getString(R.string.dialog_add_score_success), Toast.LENGTH_LONG).show();

        ((ScoreConfirmListener) activity).onScoreConfirmed(homeScore, guestScore, halfTimeHome, halfTimeGuest);
    }


    @Override
    public void onError(int code, String message) {
        AppLog.debug(this, "onScoreRequestFailed", "Request error (code " + code + ", message: " + message + ")");

        AppUtils.hideLoadingScreen(activity, () -> showRequestError(message, code));
    }

    private void showRequestError(String message, int code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The message joins a text resource, the server message and the code, for example "<text>
        // Not found (404)". The retry button resends and the cancel button only closes the dialog.
        builder.setMessage(Application.getInstance().getString(R.string.dialog_nointernet) + " " + message + " (" + code + ")").setTitle(R.string.dialog_send_error).setCancelable(true).setNegativeButton(R.string.dialog_cancel, null).setPositiveButton(R.string.dialog_retry, (dialog, which) -> retrySend(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void retrySend(DialogInterface dialog, int which) {
        // Resends with the stored scores and credentials and opens no dialog, so the user does not
        // enter anything again.
        sendScore();
    }

    @Override
    public void onInvalid() {
        // Treated as a score that was already submitted. The dialog cannot be cancelled and offers
        // only OK, so the flow ends here.
        AppLog.debug(this, "onScoreAlreadySent", "Score already sent");

        AppUtils.hideLoadingScreen(activity, () -> showAlreadySent());
    }

    private void showAlreadySent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_score_already_sent)
                .setTitle(R.string.dialog_send_error)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onUnauthorized() {
        AppLog.debug(this, "onScoreWrongCredentials", "Wrong username or password");

        AppUtils.hideLoadingScreen(activity, () -> showWrongCredentials());
    }

    private void showWrongCredentials() {
        Toast toast = Toast.makeText(activity, Application.getInstance().getString(R.string.dialog_wrong_credentials), Toast.LENGTH_LONG);
        // After the centred toast, the login dialog opens again with the saved username, and a new
        // submission goes through onLoginSubmitted.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        showLoginDialog();
    }


    /**
     * Must be implemented by the hosting activity. It receives the submitted scores only after the
     * server has accepted them.
     */
    public interface ScoreConfirmListener {

        void onScoreConfirmed(int homeScore, int guestScore, int halfTimeHome, int halfTimeGuest);
    }
}
