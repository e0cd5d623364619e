package androidx.lifecycle;

import android.webkit.WebSettings;

/** The viewer's dark-mode setting below API 33: pages keep their own colours. */
public final class d0_2 {
    @SuppressWarnings("deprecation")
    public static void p(WebSettings settings) {
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
}
