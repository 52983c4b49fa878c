package de.renritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.renritia.activity.MainActivity;
import de.renritia.core.AppState;
import de.renritia.core.DataCache;
import de.renritia.core.Settings;
import de.renritia.core.SettingsDefaults;
import de.renritia.fcm.NotificationStorage;
import de.renritia.stub.ClubServer;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tustengern.app.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part in the tests: the stand-in server on the port that the app's URLs name,
 * and the main looper, idled until the screen shows what a test waits for.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Each test is a fresh install: the app's process-wide singletons start empty, as after a
     * restart of the process.
     */
    public static void freshProcess() throws Exception {
        for (Class<?> type : new Class<?>[] { Settings.class, DataCache.class, SettingsDefaults.class, NotificationStorage.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        AppState.loadingSponsorShowingTime = 0;
        AppState.sponsorMinimumVisibility = 0;
        AppState.sessionActive = false;
        AppState.currentMatch = null;
    }

    /** What a background thread of the app threw; ACRA would end the whole test run */
    private static volatile Throwable crash;

    public static ClubServer startServer() throws Exception {
        freshProcess();
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash = error);
        ClubServer server = new ClubServer(ClubServer.DEFAULT_PORT);
        server.start();
        return server;
    }

    /**
     * Builds the start screen and waits until it shows the tables or the connection warning.
     */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor("the main screen", () -> activity.findViewById(R.id.pager).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.connection_warning).getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * Taps the row of a list on the main screen's tab, and builds the screen that the tap starts.
     */
    public static <T extends Activity> ActivityController<T> tapRow(MainActivity main, int tab, int listId, int position, Class<T> screen) {
        showList(main, tab, listId).performItemClick(null, position, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("The tap started " + intent);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Shows the main screen's tab and gives its list, once the list is there.
     */
    public static ListView showList(MainActivity main, int tab, int listId) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        waitFor("the list", () -> main.findViewById(listId) != null);
        return ((StickyListHeadersListView) main.findViewById(listId)).getWrappedList();
    }

    /**
     * Plays a slow network: the app's background tasks wait, in their order, until the latch that
     * this gives is opened.
     */
    public static CountDownLatch holdBackgroundWork() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /**
     * Waits until the background tasks that the app has started so far have run, and their results
     * have reached the main thread.
     */
    public static void finishBackgroundWork() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor("the background work", () -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (crash != null) {
                throw new AssertionError("The app crashed", crash);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The texts of the visible text views below a view, in tree order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
