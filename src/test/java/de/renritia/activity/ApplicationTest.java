/*
 * Checks the Application's startup. With crash reporting left on by default, ACRA is initialised
 * and a device id is set, which reportException attaches as custom data. With the preference
 * turned off, ACRA stays uninitialised. A second onCreate restores the same id. Each case calls
 * onCreate itself after setUp has replaced ACRA's reporter.
 */
package de.renritia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.renritia.core.AppState;
import de.renritia.core.Prefs;
import de.tustengern.app.R;

import java.lang.reflect.Field;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric has already created the application before the test, so each case calls
        // onCreate again to observe its effects.
        app = (Application) RuntimeEnvironment.getApplication();
        // ACRA keeps its reporter in a static field: start each case from a process without it
        Field singleton = ACRA.class.getDeclaredField("errorReporterSingleton");
        singleton.setAccessible(true);
        // A proxy whose handler returns null for each call, so getCustomData yields null unless
        // onCreate installs a real reporter through ACRA.
        singleton.set(null, java.lang.reflect.Proxy.newProxyInstance(ErrorReporter.class.getClassLoader(),
                new Class<?>[] { ErrorReporter.class }, (proxy, method, args) -> null));
    }

    @Test
    public void crashReportingStartsByDefaultAndCarriesTheDeviceId() {
        app.onCreate();

        assertTrue(ACRA.isInitialised());
        assertNotNull(AppState.uuid);
        Application.reportException(new Exception("test"));
        assertEquals(AppState.uuid, ACRA.getErrorReporter().getCustomData("device_uuid"));
    }

    @Test
    public void crashReportingStaysOffWhenTheUserTurnedItOff() {
        Prefs.putBoolean(app.getString(R.string.pref_key_send_crash_logs), false);

        app.onCreate();

        assertFalse(ACRA.isInitialised());
        Application.reportException(new Exception("test"));
        // The null comes from the proxy installed in setUp, because ACRA was not initialised and
        // so nothing replaced it.
        assertNull(ACRA.getErrorReporter().getCustomData("device_uuid"));
    }

    @Test
    public void theDeviceIdIsKeptAcrossStarts() {
        app.onCreate();
        String first = AppState.uuid;
        // Cleared so that only what onCreate reads back from storage can make the two ids equal.
        AppState.uuid = null;

        app.onCreate();

        assertEquals(first, AppState.uuid);
    }
}
