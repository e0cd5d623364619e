/*
 * Settings screen for widget theme, notification access, exact alarms and stored studios. onCreate
 * wires each control to a listener, with SettingsClickListener instances told apart by an index
 * from 0 to 6. refresh rebuilds every status text and the studio list; it runs on each onResume
 * and after permission request 42. saveTheme stores the theme choice and mode, updates all widgets
 * and recreates the screen so the new look applies.
 */
package app.garsalio.filmstudio;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.studio.ui.ActionClickListener;
import app.studio.ui.FormatUtils;
import app.studio.ui.LockDetailsListener;
import app.studio.ui.SettingsClickListener;
import app.studio.ui.Studio;
import app.studio.ui.StudioHosts;
import app.studio.ui.StudioOpenListener;
import app.studio.ui.StudioStore;
import app.studio.ui.ThemePalette;
import app.studio.ui.WidgetUtils;

import java.time.ZoneId;

public final class SettingsActivity extends Activity {
    public static final int NO_FLAGS = 0;
    public final StudioHosts linkParser = new StudioHosts();

    @Override public final void onCreate(Bundle savedInstanceState) {
        // The activity theme is applied before super.onCreate and setContentView so the inflated
        // views pick it up.
        WidgetUtils.applyActivityTheme(this); super.onCreate(savedInstanceState); setContentView(R.layout.activity_settings);
        WidgetUtils.applyPaddingInsets(this, R.id.settings_root); WidgetUtils.applyScreenTheme(this, findViewById(R.id.settings_root));
        findViewById(R.id.set_theme).setOnClickListener(new SettingsClickListener(this, 0));
        findViewById(R.id.set_mode).setOnClickListener(new SettingsClickListener(this, 1));
        Switch lockSwitch = findViewById(R.id.set_lock);
        // The switch mirrors lock_details in fs_store, the flag the shoot reminder reads to hide
        // details.
        lockSwitch.setChecked(getApplicationContext().getSharedPreferences("fs_store", MODE_PRIVATE).getBoolean("lock_details", false));
        lockSwitch.setOnCheckedChangeListener(new LockDetailsListener(this));
        findViewById(R.id.set_android_notifs).setOnClickListener(new SettingsClickListener(this, 2));
        findViewById(R.id.set_allow).setOnClickListener(new SettingsClickListener(this, 3));
        findViewById(R.id.set_exact).setOnClickListener(new SettingsClickListener(this, 4));
        findViewById(R.id.set_sync).setOnClickListener(new SettingsClickListener(this, 5));
        findViewById(R.id.set_add).setOnClickListener(new SettingsClickListener(this, 6));
        WidgetUtils.addWidgetButtons(this, findViewById(R.id.set_widgets)); WidgetUtils.applyViewTheme(this, findViewById(R.id.set_widgets)); ((TextView) findViewById(R.id.set_version)).setText("FilmStudio 1.0.4 · actualizaciones en films.example/android");
    }

    @Override public final void onResume() { super.onResume(); refresh(); }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); if(requestCode == 42) refresh();
    }

    public final void refresh() {
        StudioStore store = new StudioStore(this); SharedPreferences preferences = (SharedPreferences) store.b; Studio current = WidgetUtils.currentWorkspace(store); String currentPalette = current == null ? "" : current.theme;
        // With "app" the label names the palette picked for the current studio's theme, as "Tema:
        // Igual que la app (<name>)"; with no current studio pickTheme gets an empty palette.
        String appliedTheme = preferences.getString("theme_choice", "app"); ((Button) findViewById(R.id.set_theme)).setText("Tema: " + ("app".equals(appliedTheme) ? "Igual que la app (" + WidgetUtils.themeName(WidgetUtils.pickTheme("app", currentPalette)) + ")" : WidgetUtils.themeName(appliedTheme)));
        ((Button) findViewById(R.id.set_mode)).setText("Modo: " + WidgetUtils.themeLabel(store.themeMode()));
        ThemePalette theme = WidgetUtils.currentTheme(this); TextView preview = findViewById(R.id.set_preview_accent); preview.setText("Widgets en " + WidgetUtils.themeName(WidgetUtils.pickTheme(preferences.getString("theme_choice", "app"), current == null ? "" : current.theme)) + (theme.dark ? " · oscuro" : " · claro")); preview.setTextColor(theme.accent);
        boolean notificationsEnabled = WidgetUtils.notificationsAllowed(this); ((TextView) findViewById(R.id.set_notif_state)).setText(notificationsEnabled ? "Los avisos están activados. Cada canal (encargos, cobros, rodajes y entregas) se apaga por separado en Android." : "Los avisos están desactivados en este móvil.");
        // The allow button shows only when notifications are off, the device runs API 33 or later
        // and POST_NOTIFICATIONS is not yet granted; before 33 that runtime permission does not
        // exist.
        findViewById(R.id.set_allow).setVisibility(!notificationsEnabled && Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ? View.VISIBLE : View.GONE);
        // Exact alarms count as allowed below API 31 or when AlarmManager is unavailable, so the
        // warning box appears only when canScheduleExactAlarms returns false.
        AlarmManager alarmManager; boolean exactAllowed = Build.VERSION.SDK_INT < 31 || (alarmManager = getSystemService(AlarmManager.class)) == null || alarmManager.canScheduleExactAlarms(); findViewById(R.id.set_exact_box).setVisibility(exactAllowed ? View.GONE : View.VISIBLE);
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        LinearLayout list = findViewById(R.id.set_studios); list.removeAllViews();
        for(Object item : store.all()) { Studio studio = (Studio) item; View row = LayoutInflater.from(this).inflate(R.layout.item_setting_studio, list, false); boolean connected = store.isLinked(studio.slug);
            ((TextView) row.findViewById(R.id.ss_name)).setText(studio.displayName());
            String state;
            // Example for role "Director", level "admin" and status "unavailable": "Vinculado como
            // Director (administración) · <sync status> · el estudio no responde"; the level shows
            // only with a non-empty role and unknown levels appear unchanged. For studios that are
            // not linked, status "unlinked" gets the signed-out text and any other status the
            // no-widgets text.
            if(connected) { String status = store.status(studio.slug); state = "Vinculado" + (studio.role.isEmpty() ? "" : " como " + studio.role + (studio.level.isEmpty() ? "" : " (" + ("admin".equals(studio.level) ? "administración" : "editor".equals(studio.level) ? "editor" : "socio".equals(studio.level) ? "socio" : studio.level) + ")")) + " · " + FormatUtils.formatStatus(store.lastSync(studio.slug), "offline".equals(status), System.currentTimeMillis(), ZoneId.systemDefault()) + ("unavailable".equals(status) ? " · el estudio no responde" : ""); }
            else state = "unlinked".equals(store.status(studio.slug)) ? "Desvinculado (se cerró la sesión o se quitó desde la web)" : "Sin widgets ni avisos";
            ((TextView) row.findViewById(R.id.ss_state)).setText(linkParser.toHost(studio.slug) + "\n" + state);
            // The listener receives the current linked flag, so the same button unlinks or
            // activates.
            Button link = row.findViewById(R.id.ss_link); link.setText(connected ? "Desvincular" : "Activar"); link.setOnClickListener(new StudioOpenListener(this, connected, studio));
            row.findViewById(R.id.ss_remove).setOnClickListener(new ActionClickListener(this, studio, 0)); list.addView(row); WidgetUtils.applyViewTheme(this, row);
        }
        // The empty note shows only when no studio is stored.
        findViewById(R.id.set_empty).setVisibility(store.all().isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void saveTheme(String theme, String mode) {
        Context appContext = getApplicationContext();
        // An unknown theme name is stored as "app", the mode goes through normalizeTheme, and the
        // older theme_mode key is removed so only theme_mode_v2 remains.
        appContext.getSharedPreferences("fs_store", MODE_PRIVATE)
            .edit()
            .putString("theme_choice", "app".equals(theme) || WidgetUtils.isKnownTheme(theme) ? theme : "app")
            .putString("theme_mode_v2", WidgetUtils.normalizeTheme(mode))
            .remove("theme_mode")
            .apply();
        WidgetUtils.updateAllWidgets(this);
        // recreate reruns onCreate and then onResume, and so refresh, so the labels show the saved
        // theme.
        recreate();
    }
}
