package app.studio.ui;

import app.garsalio.filmstudio.SettingsActivity;

/** Kind 4: rebuilds the settings screen once a sync asked for there had time to run. */
public final class RefreshSettingsTask implements Runnable {
    public final int kind;
    public final SettingsActivity activity;

    public RefreshSettingsTask(int kind, SettingsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.refresh();
    }
}
