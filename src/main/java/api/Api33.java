package api;

import android.webkit.WebSettings;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Calls that exist from API 33 on. */
public final class Api33 {
    /** Pages keep their own colours: no algorithmic darkening. */
    public static void applySettings(WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
