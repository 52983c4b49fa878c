/*
 * Tests sending a game result from the detail screen of yesterday's game to the stub server.
 * enterScore opens the score dialog from the scores row, sets four pickers and confirms; with no
 * stored login a login dialog follows, which logIn fills and confirms. latest() idles the main
 * looper before reading the newest dialog, so dialogs posted by a click exist when they are looked
 * up. The server's result("L100", "103") tells whether a result arrived; null means none did.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.tapRow;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import de.renritia.AppTestSupport;
import de.renritia.core.Prefs;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendScoreTest {

    private ClubServer server;
    private DetailActivity detail;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Yesterday's game, which has no result yet
        detail = tapRow(startMain().get(), 2, R.id.schedule_list, 0, DetailActivity.class).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AlertDialog latest() {
        // Dialogs and toasts from a click can be posted to the main looper; idling runs them, so
        // getLatestAlertDialog sees the newest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Arguments go final home, final guest, half-time home, half-time guest, matching the picker
     * ids sH, sG, hH and hG.
     */
    private void enterScore(int homeFinal, int guestFinal, int homeHalf, int guestHalf) {
        detail.findViewById(R.id.detail_scoresRow).performClick();
        AlertDialog dialog = latest();
        ((NumberPicker) dialog.findViewById(R.id.picker_sH)).setValue(homeFinal);
        ((NumberPicker) dialog.findViewById(R.id.picker_sG)).setValue(guestFinal);
        ((NumberPicker) dialog.findViewById(R.id.picker_hH)).setValue(homeHalf);
        ((NumberPicker) dialog.findViewById(R.id.picker_hG)).setValue(guestHalf);
        // Depending on the input and the stored login, confirming leads to the login dialog, an
        // invalid-score toast or a direct send, as the tests below show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void logIn(String user, String password, boolean remember) {
        // Expects the login dialog to be the newest dialog, so it must come right after enterScore
        // or after a refused login.
        AlertDialog login = latest();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_remember)).setChecked(remember);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aResultIsSentAfterTheRightLoginAndOnlyOnce() {
        enterScore(28, 25, 14, 12);
        // A wrong password must bring the refusal toast and leave the server without a result for
        // game 103 in league L100.
        logIn("scorer", "wrong", false);
        waitFor("the refusal", () -> detail.getString(R.string.dialog_wrong_credentials).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.result("L100", "103"));

        // The second attempt uses the right password with remember ticked, so the password is
        // expected in the preferences afterwards.
        logIn("scorer", "secret", true);

        waitFor("the result", () -> texts(detail.findViewById(android.R.id.content)).contains("28:25"));
        assertTrue(texts(detail.findViewById(android.R.id.content)).contains("14:12"));
        // The server stores the result as the final score followed by the half-time score in
        // brackets.
        assertEquals("28:25 (14:12)", server.result("L100", "103"));
        assertEquals("secret", Prefs.getString(detail.getString(R.string.pref_key_resultservice_login_password), ""));

        // The login is kept: the second result goes straight to the server, which refuses it
        enterScore(30, 25, 14, 12);
        // latest() can be null before the refusal dialog appears, so the null check guards the
        // message read; the server keeps the first result.
        waitFor("the refusal", () -> latest() != null
                && detail.getString(R.string.dialog_score_already_sent).equals(shadowOf(latest()).getMessage().toString()));
        assertEquals("28:25 (14:12)", server.result("L100", "103"));
    }

    @Test
    public void aHalfTimeScoreAboveTheFinalScoreIsRefused() {
        // The half-time home score of 12 is above the final home score of 10, so the score dialog
        // refuses it with a toast and nothing is sent.
        enterScore(10, 10, 12, 5);

        assertEquals(detail.getString(R.string.dialog_invalid_score), ShadowToast.getTextOfLatestToast());
        assertNull(server.result("L100", "103"));
    }

    @Test
    public void aFailedSendOffersARetry() throws Exception {
        // Storing the credentials beforehand skips the login dialog, so the send starts at once
        // and fails because the server is stopped.
        Prefs.putString(detail.getString(R.string.pref_key_resultservice_login_username), "scorer");
        Prefs.putString(detail.getString(R.string.pref_key_resultservice_login_password), "secret");
        server.stop();

        enterScore(28, 25, 14, 12);
        waitFor("the error", () -> latest() != null && latest().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && detail.getString(R.string.dialog_retry).contentEquals(latest().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        // A fresh server on ClubServer.DEFAULT_PORT takes the stopped one's place; reassigning the
        // field lets tearDown stop this one.
        server = new ClubServer(ClubServer.DEFAULT_PORT);
        server.start();
        // Pressing Retry sends the same score again, now to the running server.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the result", () -> "28:25 (14:12)".equals(server.result("L100", "103")));
    }
}
