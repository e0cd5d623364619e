/*
 * Handles a tap on a linked studio in settings. With flag set it unlinks the studio on a
 * background thread; otherwise it opens FilmActivity for that studio at the link target.
 */
package app.studio.ui;

import android.view.View;

import app.garsalio.filmstudio.FilmActivity;
import app.garsalio.filmstudio.SettingsActivity;

public final class StudioOpenListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final boolean flag;
    public final Studio studio;

    public StudioOpenListener(SettingsActivity settingsActivity, boolean z, Studio studio) {
        this.activity = settingsActivity;
        this.flag = z;
        this.studio = studio;
    }

    @Override
    public final void onClick(View view) {
        int i = SettingsActivity.NO_FLAGS;
        SettingsActivity settingsActivity = this.activity;
        boolean z = this.flag;
        Studio studio = this.studio;
        // Unlinking runs off the main thread because it may make a network request. Passing false
        // sends the follow-up down the unlink(slug) branch.
        if (z) {
            StudioStore studioStore = new StudioStore(settingsActivity);
            // The stored token goes in UnlinkTask's slug argument. UnlinkTask calls the server
            // only when that token is non-null, but the local follow-up runs either way.
            String tokenFor = studioStore.token(studio.slug);
            new Thread(new UnlinkTask(settingsActivity, tokenFor, studio, false, studioStore), "filmstudio-ui").start();
            return;
        }
        // "link" is one of the open targets that StudioHosts.isValidOpenTarget accepts.
        settingsActivity.startActivity(FilmActivity.createIntent(settingsActivity).putExtra("app.example.filmstudio.SLUG", studio.slug).putExtra("app.example.filmstudio.OPEN", "link"));
    }
}
