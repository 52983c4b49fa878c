/*
 * Tests the push message handler by creating the messaging service directly and feeding it data
 * messages through push, which puts the type under "type" and each item under the type name plus a
 * count starting at 1. game builds the JSON of one game for a group and league, dated today at
 * 12:00. setUp makes group G1 the only favourite. Notifications are read back from the shadow
 * notification manager, checking text, channel, delete intent and content intent, while the sound
 * window preference decides between day and nighttime channels.
 */
package de.renritia.fcm;

import static de.renritia.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import de.renritia.AppTestSupport;
import de.renritia.activity.LiveTickerActivity;
import de.renritia.activity.NewsDetailActivity;
import de.renritia.core.Prefs;
import de.renritia.stub.ClubServer;
import de.renritia.stub.SampleClub;
import de.tustengern.app.R;

import java.time.LocalTime;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private ClubServer server;
    private Context app;
    private FCMController messaging;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        startMain();
        app = RuntimeEnvironment.getApplication();
        Prefs.putString(app.getString(R.string.pref_key_list_favorites), "G1");
        // The service is created without being started, so onMessageReceived can be called
        // directly and runs on the test thread.
        messaging = Robolectric.buildService(FCMController.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Plays Google's messaging service: a data message of one type with its items */
    private void push(String type, String... items) {
        Bundle data = new Bundle();
        data.putString("type", type);
        for (int i = 0; i < items.length; i++) {
            // For example push("ticker", a, b) stores ticker1 = a and ticker2 = b.
            data.putString(type + (i + 1), items[i]);
        }
        messaging.onMessageReceived(new RemoteMessage(data));
    }

    private static String game(String group, String league, String no, String home, String guest, int sH, int sG) {
        // sH and sG are the final score; half-time, cards and venue are fixed, and
        // SampleClub.day(0, "12:00") dates the game today.
        return "{\"groupID\":\"" + group + "\",\"leagueID\":\"" + league + "\",\"leagueName\":\"Landesliga\",\"game\":{\"g\":\"" + no
                + "\",\"d\":\"" + SampleClub.day(0, "12:00") + "\",\"tH\":\"" + home + "\",\"tG\":\"" + guest + "\",\"sH\":" + sH + ",\"sG\":" + sG
                + ",\"hH\":1,\"hG\":1,\"cH\":2,\"cG\":0,\"a\":\"A1\",\"aN\":\"Sporthalle\",\"aS\":\"Hauptstr. 1\",\"aC\":\"12345 Tustengern\",\"r\":\"nna\"}}";
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so an assertion on it fails with a
        // readable message.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void resultsOfFavouritesAreGroupedAndClearedWhenSwipedAway() {
        // Sounding all day, so that the day channels are picked at any hour
        Prefs.putString(app.getString(R.string.pref_key_timepicker_notifications), "00:00-23:59");
        push("game", game("G1", "L100", "101", "TuS Tustengern", "SC Gast", 30, 25));
        List<Notification> posted = notifications().getAllNotifications();
        // The favourite's result gives one notification whose text is home, score and guest, on
        // the results channel.
        assertEquals(1, posted.size());
        assertEquals("TuS Tustengern 30:25 SC Gast", text(posted.get(0)));
        assertEquals("results_notifications", posted.get(0).getChannelId());

        push("game", game("G1", "L100", "102", "HSG Nord", "TuS Tustengern", 27, 27));
        // The second result replaces the first instead of adding one; the text becomes the count,
        // here "2", followed by the new-results string.
        assertEquals(1, notifications().size());
        assertEquals("2 " + app.getString(R.string.gcm_new_results_detail), text(notifications().getAllNotifications().get(0)));

        // A team that is not a favourite
        push("game", game("G2", "L200", "201", "TuS Tustengern", "SV West", 20, 24));
        // G2 is not a favourite, so its result changes nothing.
        assertEquals(1, notifications().size());

        // Swiped away: the next result comes alone
        Intent swiped = shadowOf(notifications().getAllNotifications().get(0).deleteIntent).getSavedIntent();
        new DeleteReceiver().onReceive(app, swiped);
        push("game", game("G1", "L100", "103", "TuS Tustengern", "TV Sued", 31, 20));
        assertEquals("TuS Tustengern 31:20 TV Sued", text(notifications().getAllNotifications().get(0)));
    }

    @Test
    public void outsideTheSoundWindowResultsComeQuietly() {
        LocalTime now = LocalTime.now();
        // The window runs two to three hours after the current hour, wrapping at 24; at 22:xx it
        // is "00:00-01:00", so now lies outside it.
        String window = String.format("%02d:00-%02d:00", (now.getHour() + 2) % 24, (now.getHour() + 3) % 24);
        Prefs.putString(app.getString(R.string.pref_key_timepicker_notifications), window);

        push("game", game("G1", "L100", "101", "TuS Tustengern", "SC Gast", 30, 25));

        // Outside the window the result goes to the nighttime channel.
        assertEquals("results_notifications_nighttime", notifications().getAllNotifications().get(0).getChannelId());

        // Inside the window again, the next result rings
        Prefs.putString(app.getString(R.string.pref_key_timepicker_notifications), "00:00-23:59");
        push("game", game("G1", "L100", "102", "HSG Nord", "TuS Tustengern", 27, 27));
        // With an all-day window the result again goes to the day channel.
        assertEquals("results_notifications", notifications().getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void tickerRelocationAndNewsEachNotifyAndOpenTheirScreens() throws Exception {
        // Sounding all day, so that the day channels are picked at any hour
        Prefs.putString(app.getString(R.string.pref_key_timepicker_notifications), "00:00-23:59");
        push("ticker", game("G1", "L100", "104", "SC Gast", "TuS Tustengern", 3, 4));
        Notification ticker = notifications().getAllNotifications().get(0);
        assertEquals("ticker_notifications", ticker.getChannelId());
        // The content intent holds a stack of intents; its last one is the screen opened on tap.
        Intent[] stack = shadowOf(ticker.contentIntent).getSavedIntents();
        assertEquals(LiveTickerActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());

        push("relocation", game("G1", "L100", "105", "TuS Tustengern", "HSG Nord", 0, 0));
        // A relocation adds a second notification next to the ticker instead of replacing it.
        assertEquals(2, notifications().size());
        assertTrue(notifications().getAllNotifications().stream().anyMatch(n -> "relocation_notifications".equals(n.getChannelId())));

        // A news item is JSON under "news" with the keys t, dT, i and d; its notification opens
        // the news detail screen.
        push("news", "{\"news\":{\"t\":\"Derby win\",\"dT\":\"" + SampleClub.day(0, "10:00") + "\",\"i\":\"n1\",\"d\":\"A great evening\"}}");
        Notification news = notifications().getAllNotifications().stream().filter(n -> "news_notifications".equals(n.getChannelId())).findFirst().get();
        stack = shadowOf(news.contentIntent).getSavedIntents();
        assertEquals(NewsDetailActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }

    @Test
    public void theGameOpenInTheTickerGetsNoTickerNotificationButOthersDo() {
        // Marks game 104 of league L100 as the one open in the ticker, and makes G1 and G2
        // favourites, separated by "~~~".
        de.renritia.core.AppState.currentMatch = new de.renritia.model.Game();
        de.renritia.core.AppState.currentMatch.league = new de.renritia.model.Group.League();
        de.renritia.core.AppState.currentMatch.league.leagueID = "L100";
        de.renritia.core.AppState.currentMatch.gameNo = "104";
        Prefs.putString(app.getString(R.string.pref_key_list_favorites), "G1~~~G2");

        // One ticker message carries two items: one for the open game and one for a game of G2.
        push("ticker", game("G1", "L100", "104", "SC Gast", "TuS Tustengern", 3, 4), game("G2", "L200", "202", "TSG Ost", "TuS Tustengern", 1, 0));

        assertEquals(1, notifications().size());
        assertTrue(String.valueOf(notifications().getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)).contains("TSG Ost"));
        // currentMatch is static and shared, so it is reset for the tests that follow.
        de.renritia.core.AppState.currentMatch = null;
    }
}
