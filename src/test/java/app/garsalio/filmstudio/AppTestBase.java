/*
 * A Robolectric base class for the app's tests. Before each test it takes the Robolectric
 * application, installs the keystore provider through Host, initialises WorkManager and fetches
 * the stub studio server. After each test it removes the provider again. waitFor and text are
 * shared helpers for the subclasses.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StudioServer;

/** Every job's test: the host's part before, the keystore provider taken away after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application context;
    protected StudioServer server;

    @Before
    public void setUpHost() {
        context = RuntimeEnvironment.getApplication();
        Host.installKeystore();
        Host.initWorkManager(context);
        server = Host.server();
    }

    /** Waits (10 s at most) for what a "filmstudio-ui" thread hands to the main thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit. Each round first drains the main looper, so UI
        // follow-ups posted by worker threads run, then sleeps to let those threads progress.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDownHost() {
        Host.removeKeystore();
    }
}
