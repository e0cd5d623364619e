package app.garsalio.filmstudio;

import android.app.Application;
import android.content.Context;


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

    @After
    public void tearDownHost() {
        Host.removeKeystore();
    }
}
