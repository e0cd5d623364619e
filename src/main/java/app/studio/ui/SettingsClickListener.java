/*
 * Dispatches taps on the settings screen by kind. Two kinds open single-choice dialogs for theme
 * and mode, whose picks go through ChoiceClickListener to SettingsActivity.saveTheme. The others
 * open system pages for notifications or exact alarms, request the notification permission, queue
 * an immediate sync and refresh the screen later, or open StudioActivity. The theme and mode
 * dialogs build a fresh StudioStore on each tap.
 */
package app.studio.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.garsalio.filmstudio.R;
import app.garsalio.filmstudio.SettingsActivity;
import app.garsalio.filmstudio.StudioActivity;
import app.garsalio.filmstudio.SyncWorker;

import java.util.Arrays;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        SettingsActivity settingsActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = SettingsActivity.NO_FLAGS;
                StudioStore studioStore = new StudioStore(settingsActivity);
                Studio currentWorkspace = WidgetUtils.currentWorkspace(studioStore);
                // The first row's label names the theme that "app" resolves to for the current
                // workspace; with no workspace an empty theme is passed.
                String pickTheme = WidgetUtils.pickTheme("app", currentWorkspace == null ? "" : currentWorkspace.theme);
                String[] strArr = new String[9];
                String[] strArr2 = new String[9];
                strArr[0] = "app";
                strArr2[0] = "Igual que la app (" + WidgetUtils.themeName(pickTheme) + ")";
                // Row 0 is "app" and rows 1 to 8 copy the first eight THEME_KEYS and THEME_LABELS,
                // so both arrays need at least eight entries.
                for (int i3 = 0; i3 < 8; i3++) {
                    strArr[i3 + 1] = WidgetUtils.THEME_KEYS[i3];
                    strArr2[i3 + 1] = WidgetUtils.THEME_LABELS[i3];
                }
                // indexOf gives -1 when the stored theme_choice is not one of the nine keys, and
                // Math.max(0, …) then preselects the "app" row.
                int indexOf = Arrays.asList(strArr).indexOf(((SharedPreferences) studioStore.b).getString("theme_choice", "app"));
                new AlertDialog.Builder(settingsActivity).setTitle(R.string.settings_theme).setSingleChoiceItems(strArr2, Math.max(0, indexOf), new ChoiceClickListener(settingsActivity, strArr, studioStore)).setNegativeButton(R.string.cancel, null).show();
                return;
            case 1:
                int i4 = SettingsActivity.NO_FLAGS;
                StudioStore studioStore2 = new StudioStore(settingsActivity);
                String[] strArr3 = {"theme", "system", "light", "dark"};
                String[] strArr4 = {WidgetUtils.themeLabel("theme"), WidgetUtils.themeLabel("system"), WidgetUtils.themeLabel("light"), WidgetUtils.themeLabel("dark")};
                // An unknown stored mode likewise preselects row 0, "theme".
                int indexOf2 = Arrays.asList(strArr3).indexOf(studioStore2.themeMode());
                new AlertDialog.Builder(settingsActivity).setTitle("Modo").setSingleChoiceItems(strArr4, Math.max(0, indexOf2), new ChoiceClickListener(settingsActivity, studioStore2, strArr3)).setNegativeButton(R.string.cancel, null).show();
                return;
            case 2:
                int i5 = SettingsActivity.NO_FLAGS;
                settingsActivity.getClass();
                settingsActivity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", settingsActivity.getPackageName()));
                return;
            case 3:
                int i6 = SettingsActivity.NO_FLAGS;
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that the
                // tap does nothing. The outcome arrives in the activity's permission result
                // callback with request code 42.
                if (Build.VERSION.SDK_INT >= 33) {
                    settingsActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 42);
                    return;
                } else {
                    settingsActivity.getClass();
                    return;
                }
            case 4:
                int i7 = SettingsActivity.NO_FLAGS;
                settingsActivity.getClass();
                // The exact-alarm settings screen exists from API 31; on older versions the tap
                // does nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    settingsActivity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + settingsActivity.getPackageName())));
                    return;
                }
                return;
            case 5:
                int i8 = SettingsActivity.NO_FLAGS;
                SyncWorker.enqueueNow(settingsActivity);
                Toast.makeText(settingsActivity, "Actualizando…", 0).show();
                // Posts RefreshSettingsTask kind 4 to run on the view's thread 2500 ms later;
                // nothing here waits for the queued sync to finish. Toast duration 0 is
                // LENGTH_SHORT.
                view.postDelayed(new RefreshSettingsTask(4, settingsActivity), 2500L);
                return;
            default:
                int i9 = SettingsActivity.NO_FLAGS;
                settingsActivity.getClass();
                settingsActivity.startActivity(new Intent(settingsActivity, StudioActivity.class));
                return;
        }
    }
}
