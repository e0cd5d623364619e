/*
 * Stand-in for the Trusted Web Activity launcher library's launch settings, which no package
 * registry serves: opens the URI in the browser as a Trusted Web Activity and tells the store which
 * browser was used.
 */
package launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.function.Consumer;

public final class TwaConfig {
    private final Context context;
    private final String browserPackage;
    private final Consumer<String> store;

    public TwaConfig(Context context) {
        this(context, null, 0, null);
    }

    public TwaConfig(Context context, String browserPackage, int sessionId, Consumer<String> store) {
        this.context = context;
        this.browserPackage = browserPackage;
        this.store = store;
    }

    public void launch(Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(browserPackage)
                .putExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", true));
        if (store != null && browserPackage != null) store.accept(browserPackage);
    }
}
