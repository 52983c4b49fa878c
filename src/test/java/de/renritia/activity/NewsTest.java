/*
 * Drives the news screen end to end under Robolectric against a local stub club server. setUp
 * starts the server, opens the main screen, picks the news menu entry and builds the news activity
 * from the intent the main screen recorded. Robolectric records a started service without running
 * it, so each test runs the feed service by hand through runNewsService before checking the
 * screen. One test follows the list to an item's detail and its web link; the other stops the
 * server first and expects the connection warning. tearDown stops the server after every test.
 */
package de.renritia.activity;

import static de.renritia.AppTestSupport.startMain;
import static de.renritia.AppTestSupport.texts;
import static de.renritia.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import de.renritia.AppTestSupport;
import de.renritia.rss.RSSIntentService;
import de.renritia.stub.ClubServer;
import de.tustengern.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private ClubServer server;
    private NewsActivity news;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_news);
        // The news activity is built from the intent the main screen recorded rather than launched
        // by the system; setup() takes it through create, start and resume.
        news = Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The system runs the service that the screen started */
    private void runNewsService() {
        // Takes the intent the news screen queued while starting. The assertion makes sure it
        // targets the feed service before that service is run.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RSSIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the feed is fetched, or
        // fails, before the screen is checked.
        Robolectric.buildIntentService(RSSIntentService.class, service).create().handleIntent();
    }

    @Test
    public void theNewsListLeadsToAnItem() {
        runNewsService();

        ListView list = news.findViewById(R.id.news_list);
        // The stub feed is expected to give three items; the list may fill only after the
        // service's work reaches the screen, hence the wait.
        waitFor("the news", () -> list.getCount() == 3);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Derby win") && shown.contains("From next week the women train on Fridays."));

        // Position 1 is the second item, whose detail is expected to show "New training times" and
        // whose link ends in n2.
        list.performItemClick(null, 1, 1);
        Intent item = shadowOf(news).getNextStartedActivity();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, item).setup().get();
        List<String> article = texts(detail.findViewById(android.R.id.content));
        assertTrue(article.toString(), article.contains("New training times") && article.contains("Press team") && article.contains("Women"));
        assertTrue(article.toString(), article.stream().anyMatch(text -> text.startsWith("Training is now on Fridays at 18:00.")));

        detail.findViewById(R.id.news_link).performClick();
        assertEquals(Uri.parse("https://www.tustengern.example/news/n2"), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void withoutServerTheNewsWarn() {
        // With the server stopped before the service runs, the fetch fails, and the screen is
        // expected to show its connection warning.
        server.stop();

        runNewsService();

        waitFor("the warning", () -> news.findViewById(R.id.connection_warning).getVisibility() == View.VISIBLE);
    }
}
