/*
 * Receives the pick from a single-choice settings dialog, closes the dialog and stores the result
 * through SettingsActivity.saveTheme, which takes the theme choice first and the mode second. The
 * constructor used decides which of the two the pick replaces.
 */
package app.studio.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.garsalio.filmstudio.SettingsActivity;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;
    public final StudioStore store;
    public final String[] choices;

    /**
     * Kind 0, built by the mode dialog: choices holds mode keys, and the stored theme_choice is
     * passed through unchanged.
     */
    public ChoiceClickListener(SettingsActivity activity, StudioStore store, String[] choices) {
        this.kind = 0;
        this.activity = activity;
        this.store = store;
        this.choices = choices;
    }

    /**
     * Kind 1, built by the theme dialog with choices and store swapped: choices holds theme keys,
     * and the current themeMode() is kept.
     */
    public ChoiceClickListener(SettingsActivity activity, String[] choices, StudioStore store) {
        this.kind = 1;
        this.activity = activity;
        this.choices = choices;
        this.store = store;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                int i3 = SettingsActivity.NO_FLAGS;
                dialog.dismiss();
                this.activity.saveTheme(((SharedPreferences) this.store.b).getString("theme_choice", "app"), this.choices[which]);
                break;
            default:
                int i = SettingsActivity.NO_FLAGS;
                this.activity.getClass();
                dialog.dismiss();
                this.activity.saveTheme(this.choices[which], this.store.themeMode());
        }
    }
}
