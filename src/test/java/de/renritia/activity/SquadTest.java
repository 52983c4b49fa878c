/*
 * Tests the squad tab of the main screen and the screens it opens, with a stub club server. The
 * h1000dp qualifier gives the test a screen height of 1000dp for layout. squadTab switches the
 * main pager to index 3, waits for the staff entry and returns the window's root view. open clicks
 * an entry, checks the target class of the recorded intent and builds that activity from it.
 * photoShown counts an image view as showing a photo when it holds a BitmapDrawable with a bitmap.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import de.renritia.AppTestSupport;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SquadTest {

    private ClubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        main = startMain().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The page views of a ViewPager may be created after the switch, so the helper waits until the
     * staff entry can be found.
     */
    private View squadTab() {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        waitFor("the squad tab", () -> main.findViewById(R.id.squad_staff) != null);
        // getRootView gives the window's root, so later lookups search the whole screen and not
        // only one page.
        return main.findViewById(R.id.squad_staff).getRootView();
    }

    private static boolean photoShown(View tab, int id) {
        ImageView photo = tab.findViewById(id);
        // A drawable of another type, or a BitmapDrawable without a bitmap, counts as no photo, so
        // a placeholder does not pass.
        return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null;
    }

    private <T extends android.app.Activity> T open(int entry, Class<T> screen) {
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checking the class name makes a wrong target fail here with a clear message instead of
        // later while building the screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theSquadTabShowsPhotoTextsAndEntries() {
        View tab = squadTab();

        waitFor("the team photo", () -> photoShown(tab, R.id.squad_image));
        // When the staff entry's parent is a View, texts are read from that container, which holds
        // the entries and texts; otherwise from the whole tab.
        List<String> shown = texts(tab.findViewById(R.id.squad_staff).getParent() instanceof View ? (View) tab.findViewById(R.id.squad_staff).getParent() : tab);
        assertTrue(shown.toString(), shown.contains("3 players"));
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.contains("Tue and Thu 19:00")));

        tab.findViewById(R.id.squad_image).performClick();
        // Tapping the photo is checked only by the target class of the intent it records.
        assertEquals(FullScreenImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutServerThePhotoWarnsAndComesOnRetry() throws Exception {
        View tab = squadTab();
        waitFor("the team photo", () -> photoShown(tab, R.id.squad_image));
        // The photo is gone from the device and the server can't be reached
        server.stop();
        // Deleting the stored file squads/squad_g1.png under the files directory forces the photo
        // to be fetched again, which must fail while the server is down.
        new java.io.File(main.getFilesDir(), "squads/squad_g1.png").delete();

        // The click on the warning view starts a new load of the photo; with no file and no server
        // it fails, and the warning is expected to become visible.
        tab.findViewById(R.id.squad_connection_warning).performClick();

        waitFor("the warning", () -> main.findViewById(R.id.squad_connection_warning).getVisibility() == View.VISIBLE);
        server = new ClubServer(ClubServer.DEFAULT_PORT);
        server.start();

        // The second click retries with the server running again, so the photo is fetched and
        // shown.
        main.findViewById(R.id.squad_connection_warning).performClick();

        waitFor("the team photo", () -> photoShown(main.findViewById(R.id.squad_staff).getRootView(), R.id.squad_image));
    }

    @Test
    public void thePlayersArePagedAndFound() {
        squadTab();
        SquadPlayersActivity players = open(R.id.squad_players, SquadPlayersActivity.class);
        ViewPager pager = players.findViewById(R.id.pager);
        // The stub squad has three players, one page each.
        assertEquals(3, pager.getAdapter().getCount());
        waitFor("the first player", () -> texts(pager).contains("Max Mustermann"));

        shadowOf(players).clickMenuItem(R.id.action_find_player);
        AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 2 of the find dialog is the third player, so the pager is expected to move to
        // index 2.
        shadowOf(find).clickOnItem(2);
        // The page change from the dialog click is posted to the main looper; idling runs it
        // before the index is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, pager.getCurrentItem());
        waitFor("the keeper", () -> texts(pager).contains("Karl Keeper") && texts(pager).contains("Goalkeeper"));
        // A side without a text of its own shows as the feed gives it
        assertTrue(texts(pager).toString(), texts(pager).stream().anyMatch(text -> text.contains("both")));
        // action_previous moves one page back, from index 2 to 1.
        shadowOf(players).clickMenuItem(R.id.action_previous);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theStaffCanBeCalled() {
        squadTab();
        SquadStaffActivity staff = open(R.id.squad_staff, SquadStaffActivity.class);
        waitFor("the coach", () -> texts(staff.findViewById(R.id.pager)).contains("Chris Coach"));

        shadowOf(staff).clickMenuItem(R.id.action_contact);
        AlertDialog contacts = ShadowAlertDialog.getLatestAlertDialog();
        // The coach offers two contact entries; entry 0 is expected to dial "+49 123 3".
        assertEquals(2, contacts.getListView().getCount());
        shadowOf(contacts).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent dial = shadowOf(staff).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+49 123 3"), dial.getData());
    }

    @Test
    public void theSeasonGoalscorersAreListed() {
        squadTab();
        GoalscorersActivity scorers = open(R.id.squad_goalscorers, GoalscorersActivity.class);

        List<String> rows = texts(scorers.findViewById(R.id.goalscorers_list));
        assertTrue(rows.toString(), rows.contains("Max Mustermann") && rows.contains("15"));
        // The header row with the name column label must appear, while the club's own name must
        // not be among the rows.
        assertTrue(rows.toString(), rows.contains(scorers.getString(R.string.goalscorers_name)) && !rows.contains("TuS Tustengern"));
    }
}
