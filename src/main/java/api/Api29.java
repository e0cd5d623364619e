package api;

import android.webkit.WebSettings;

/** Calls that exist from API 29 on: the viewer's dark-mode setting below API 33. */
public final class Api29 {
    @SuppressWarnings("deprecation")
    public static void applySettings(WebSettings settings) {
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
}
