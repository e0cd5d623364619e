package app.garsalio.filmstudio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.studio.ui.Studio;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetUtils;

import org.robolectric.Robolectric;

import stubs.FakeAndroidKeyStore;
import stubs.StudioServer;

/**
 * The host's part: what Android (and the studio's servers) provide before the app runs, for tests
 * and the start harness.
 */
public final class Host {
    private Host() {}

    /** The JVM's studio server stand-in (started on first use), emptied. */
    public static StudioServer server() {
        StudioServer server = StudioServer.get();
        server.reset();
        return server;
    }

    /** A fresh in-memory "AndroidKeyStore" provider (call in @Before; Security is JVM-global). */
    public static void installKeystore() {
        FakeAndroidKeyStore.install();
    }

    /** Call in @After. */
    public static void removeKeystore() {
        FakeAndroidKeyStore.uninstall();
    }

    /** Tests: a test WorkManager running work synchronously on the calling thread. */
    public static void initWorkManager(Context context) {
        Configuration configuration = new Configuration.Builder()
                .setExecutor(new SynchronousExecutor())
                .setMinimumLoggingLevel(Log.DEBUG)
                .build();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, configuration);
    }

    /** A studio linked on the server and stored on the phone as the app stores it; returns the token. */
    public static String linkStudio(Context context, String slug, String name) {
        StudioServer.get().addStudio(slug, name);
        String token = StudioServer.get().linkDevice(slug, "Ana López", "Dirección", "admin", "");
        Studio studio = new Studio();
        studio.slug = slug;
        studio.name = name;
        studio.timezone = "Europe/Madrid";
        studio.deviceId = StudioServer.get().deviceId(token);
        StudioStore store = new StudioStore(context);
        store.save(studio);
        ((SharedPreferences) store.b).edit().putString("token:" + slug, WidgetUtils.encrypt(token)).putString("current", slug).commit();
        return token;
    }

    /** The sync cache as SyncWorker stores it, with this summary. */
    public static void cache(Context context, String slug, String summaryJson) {
        String json = "{\"summary\":" + summaryJson + ",\"server_time\":\"\"}";
        new StudioStore(context).recordAttempt(slug, true, "", System.currentTimeMillis());
        ((SharedPreferences) new StudioStore(context).b).edit().putString("cache:" + slug, WidgetUtils.encrypt(json)).commit();
    }

    /** Start harness: what Android does at process start, creating androidx.startup's provider. */
    public static void startWorkManagerAsAndroid() {
        Robolectric.setupContentProvider(InitializationProvider.class, "app.garsalio.filmstudio.androidx-startup");
    }
}
