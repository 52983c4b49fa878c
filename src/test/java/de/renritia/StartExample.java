/*
 * Runs as a single JUnit test under Robolectric. It starts the server, builds the main activity,
 * and waits until either the pager or the connection warning is visible. It then walks every pager
 * page and prints the page title and the visible texts below that page's fragment view. The server
 * is stopped in the finally block, so it is stopped even when waitFor times out or the app
 * crashes.
 */
package de.renritia;

import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.renritia.activity.MainActivity;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would, against the stand-in server, and prints what the main screen
 * shows, tab by tab. It plays the host's part only and asserts nothing:
 * mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ClubServer server = AppTestSupport.startServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("the main screen", () -> activity.findViewById(R.id.pager).getVisibility() == View.VISIBLE
                    || activity.findViewById(R.id.connection_warning).getVisibility() == View.VISIBLE);
            ViewPager pager = activity.findViewById(R.id.pager);
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
                pager.setCurrentItem(tab);
                // The page is looked up by the tag "android:switcher:<pager id>:<position>"; a
                // page that has no fragment or no view yet prints "(not built)".
                Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
                System.out.println("== " + pager.getAdapter().getPageTitle(tab));
                System.out.println(page != null && page.getView() != null ? texts(page.getView()) : "(not built)");
            }
        } finally {
            server.stop();
        }
    }
}
