/*
 * Saves a switch's checked state as the lock_details flag in the fs_store preferences each time it
 * changes.
 */
package app.studio.ui;

import android.widget.CompoundButton;

import app.garsalio.filmstudio.SettingsActivity;

public final class LockDetailsListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;

    public LockDetailsListener(SettingsActivity settingsActivity) {
        this.activity = settingsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean z) {
        int i = SettingsActivity.NO_FLAGS;
        // Mode 0 is MODE_PRIVATE; apply() writes asynchronously, so the handler does not wait for
        // disk.
        this.activity.getApplicationContext().getSharedPreferences("fs_store", 0).edit().putBoolean("lock_details", z).apply();
    }
}
