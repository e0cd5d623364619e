package tint;

import android.widget.RemoteViews;

import app.garsalio.filmstudio.R;

/** The widget's accent mark in the studio's colours, by day and by night (API 31 on). */
public final class ColorHelper {
    public static void applyTint(RemoteViews views, int light, int dark) {
        views.setColorInt(R.id.w_accent, "setColorFilter", light, dark);
    }
}
