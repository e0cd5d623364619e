/*
 * Runs on the background thread started by StudioOpenListener. When a token is present it POSTs an
 * empty JSON body to /api/device/unlink, then hands a kind-2 StudioTask to WidgetUtils.runIfAlive
 * for the local cleanup.
 */
package app.studio.ui;

import app.garsalio.filmstudio.SettingsActivity;

import org.json.JSONObject;

public final class UnlinkTask implements Runnable {
    public final SettingsActivity activity;
    /**
     * Holds the token passed in by StudioOpenListener; the request itself takes the studio's own
     * slug.
     */
    public final String slug;
    public final Studio studio;
    public final boolean flag;
    public final StudioStore store;

    public UnlinkTask(SettingsActivity activity, String slug, Studio studio, boolean flag, StudioStore store) {
        this.activity = activity;
        this.slug = slug;
        this.studio = studio;
        this.flag = flag;
        this.store = store;
    }

    @Override
    public final void run() {
        SettingsActivity settingsActivity = this.activity;
        String str = this.slug;
        Studio studio = this.studio;
        if (str != null) {
            WidgetUtils.request(settingsActivity.linkParser, studio.slug, "POST", "/api/device/unlink", str, new JSONObject());
        } else {
            int i = SettingsActivity.NO_FLAGS;
        }
        // The response is not read, so the cleanup is queued whether or not the request succeeded.
        WidgetUtils.runIfAlive(settingsActivity, new StudioTask(settingsActivity, this.flag, this.store, studio, 2));
    }
}
