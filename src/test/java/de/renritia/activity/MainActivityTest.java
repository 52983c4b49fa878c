/*
 * Starts the main screen against the stub club server and checks what it shows. With the server
 * up, the pager appears with the first team's four pages and their lists. With the server stopped
 * before the start, the connection warning appears in place of the pager. The server is started
 * around every test.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.renritia.AppTestSupport;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ClubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsTheFirstTeamsStandingsResultsAndSchedule() {
        MainActivity activity = startMain().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Standings, results, schedule and the squad of the first team
        assertEquals(4, pager.getAdapter().getCount());
        List<String> standings = texts(activity.findViewById(R.id.standings_list));
        assertTrue(standings.toString(), standings.contains("Landesliga"));
        assertTrue(standings.toString(), standings.contains("SC Gast"));

        // Pages are chosen by index: 1 holds the results and 2 the schedule. Each list is waited
        // for before reading, since it may not exist right after the page change.
        pager.setCurrentItem(1);
        waitFor("the results", () -> activity.findViewById(R.id.results_list) != null);
        List<String> results = texts(activity.findViewById(R.id.results_list));
        assertTrue(results.toString(), results.contains("30:25"));

        pager.setCurrentItem(2);
        waitFor("the schedule", () -> activity.findViewById(R.id.schedule_list) != null);
        List<String> schedule = texts(activity.findViewById(R.id.schedule_list));
        assertTrue(schedule.toString(), schedule.contains("TV Sued"));
    }

    @Test
    public void withoutServerOrCachedDataTheConnectionWarningShows() {
        // Stopped before the main screen starts, so the first load has no server to reach.
        server.stop();

        MainActivity activity = startMain().get();

        // The warning takes the pager's place: the warning is visible and the pager gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_warning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
    }
}
