/*
 * Drives SettingsActivity's studio list, theme and mode pickers, lock-screen switch and widget
 * section under Robolectric. Studios are prepared through Host and StudioStore, and prefs()
 * exposes the store's preferences so tests can check raw keys such as theme_choice, token:<slug>
 * and cache:<slug>. The row helpers index the children of set_studios, so assertions depend on the
 * order in which rows are listed. Removal and unlinking finish asynchronously, hence the waits on
 * list size or row text.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.studio.ui.Studio;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestBase {

    private static View row(SettingsActivity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.set_studios)).getChildAt(index);
    }

    private static String state(SettingsActivity activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.ss_state)).getText().toString();
    }

    /**
     * Taps the row's remove button, confirms the dialog, then waits for the list to lose exactly
     * one child before checking the toast.
     */
    private static void remove(SettingsActivity activity, int index) throws InterruptedException {
        LinearLayout list = activity.findViewById(R.id.set_studios);
        int rows = list.getChildCount();
        row(activity, index).findViewById(R.id.ss_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == rows - 1);
        assertEquals("Estudio quitado de este móvil", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The stored role and level feed the row's state line: level "admin" is shown as
     * "administración", while "productor" appears unchanged.
     */
    private void setLevel(String slug, String level) {
        Studio studio = new StudioStore(context).find(slug);
        studio.role = "Dirección";
        studio.level = level;
        new StudioStore(context).save(studio);
    }

    private SharedPreferences prefs() {
        return (SharedPreferences) new StudioStore(context).b;
    }

    @Test
    public void unlinksALinkedStudioFromItsRow() throws Exception {
        String token = Host.linkStudio(context, "demo", "Demo Films");
        // Scheduled so that unlinking can be seen cancelling the periodic sync.
        SyncWorker.schedulePeriodic(context);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Button link = row(activity, 0).findViewById(R.id.ss_link);
        assertEquals("Desvincular", link.getText().toString());
        link.performClick();
        // Unlinking runs asynchronously; the row text changing to "Desvinculado" marks its end.
        waitFor(() -> state(activity, 0).contains("Desvinculado"));

        assertFalse(server.tokenActive(token));
        assertEquals("demo.estudios.example\nDesvinculado (se cerró la sesión o se quitó desde la web)", state(activity, 0));
        assertEquals("Activar", ((Button) row(activity, 0).findViewById(R.id.ss_link)).getText().toString());
        assertEquals("Móvil desvinculado", ShadowToast.getTextOfLatestToast());
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(context).getWorkInfosForUniqueWork("fs-sync").get().get(0).getState());
    }

    @Test
    public void themeAndModeChoicesAreStoredByTheirRules() {
        // Starts from theme "neon" plus the old key theme_mode set to dark.
        prefs().edit().putString("theme_choice", "neon").putString("theme_mode", "dark").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();

        controller.get().findViewById(R.id.set_mode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With that old dark setting the mode list opens with item 3 checked.
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1); // Como el sistema
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app|system", prefs().getString("theme_choice", "") + "|" + prefs().getString("theme_mode_v2", ""));
        // Choosing a mode writes theme_mode_v2, removes the old theme_mode key and turns the
        // stored "neon" theme into "app".
        assertFalse(prefs().contains("theme_mode"));
        assertEquals("Modo: Como el sistema", text(controller.get(), R.id.set_mode));

        controller.get().findViewById(R.id.set_theme).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nine themes are offered; item 4 is Cristal.
        assertEquals(9, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(4); // Cristal
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity activity = controller.get();
        assertEquals("cristal|system", prefs().getString("theme_choice", "") + "|" + prefs().getString("theme_mode_v2", ""));
        assertEquals("Tema: Cristal", text(activity, R.id.set_theme));
        // The chosen theme's background is applied to the window at once, without recreating the
        // activity.
        assertEquals(WidgetUtils.THEME_CRISTAL.background, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        activity.findViewById(R.id.set_theme).performClick();
        // Reopening the picker checks the stored choice.
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void lockSwitchPicksTheLockScreenFormOfSyncNotifications() throws Exception {
        // Granted so the sync worker may post notifications.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.linkStudio(context, "demo", "Demo Films");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (boolean hide : new boolean[] {true, false}) {
            ((Switch) activity.findViewById(R.id.set_lock)).setChecked(hide);
            server.addEvent("demo", "encargos", "Encargo nuevo", "Boda en Toledo", "page:set");
            // The sync button enqueues "fs-sync-now"; meeting its constraints runs it and fetches
            // the event just added.
            activity.findViewById(R.id.set_sync).performClick();
            WorkInfo sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("fs-sync-now").get().get(0);
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(sync.getId());
            Notification posted = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(hide ? Notification.VISIBILITY_PRIVATE : Notification.VISIBILITY_PUBLIC, posted.visibility);
            // Cleared so the next pass reads only its own notification.
            manager.cancelAll();
        }
    }

    @Test
    public void removalAsksFirstThenDropsTheStudioAndItsData() throws Exception {
        // The assertions expect rows in the order otro, demo, nada.
        Host.linkStudio(context, "otro", "Otro Estudio");
        String token = Host.linkStudio(context, "demo", "Demo Films");
        Host.cache(context, "demo", "{\"shoots\":[]}");
        setLevel("demo", "admin");
        setLevel("otro", "productor");
        StudioStore store = new StudioStore(context);
        // A failed attempt with no cache gives otro "Sin datos todavía · el estudio no responde".
        store.recordAttempt("otro", false, "unavailable", System.currentTimeMillis());
        Studio nada = new Studio();
        nada.slug = "nada";
        // Saved without a token, so its row says it has no widgets or notices.
        store.save(nada);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("otro.estudios.example\nVinculado como Dirección (productor) · Sin datos todavía · el estudio no responde", state(activity, 0));
        assertTrue(state(activity, 1).startsWith("demo.estudios.example\nVinculado como Dirección (administración) · "));
        assertEquals("nada.estudios.example\nSin widgets ni avisos", state(activity, 2));

        row(activity, 1).findViewById(R.id.ss_remove).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Quitar Demo Films de este móvil?", shadowOf(dialog).getTitle().toString());
        // Cancelling the dialog keeps the studio.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(store.find("demo"));

        remove(activity, 1);
        assertNull(store.find("demo"));
        // Removal drops the token, cache, synced and status records, and also "current", which
        // named demo as the last studio linked.
        for (String key : new String[] {"token:demo", "cache:demo", "synced:demo", "status:demo", "current"}) {
            assertFalse(key, prefs().contains(key));
        }
        // The token is revoked on the server as well.
        assertFalse(server.tokenActive(token));
        assertEquals(View.GONE, activity.findViewById(R.id.set_empty).getVisibility());
        // After demo, index 0 removes otro and then nada; the empty message shows only once no
        // rows remain.
        remove(activity, 0);
        remove(activity, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.set_empty).getVisibility());
    }

    @Test
    public void widgetsHeadingShowsOnlyWithItsButtons() {
        for (boolean pinning : new boolean[] {false, true}) {
            // Pinning support decides whether the widget buttons, and with them their heading,
            // appear.
            shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(pinning);
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Only views shown are found.
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, "Widgets", View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText matches contained text case-insensitively, so only views whose
            // whole text is "Widgets" are kept.
            found.removeIf(view -> !"Widgets".equals(((TextView) view).getText().toString()));
            assertEquals(pinning ? 1 : 0, found.size());
        }
    }
}
