/*
 * Stand-in for the Trusted Web Activity launcher library's base activity, which no package
 * registry serves: only what FilmActivity uses. onCreate launches getLaunchUri() through
 * buildTwaConfig() when isLaunchable(); once the browser was launched, coming back finishes.
 */
package launcher;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public abstract class BaseWebActivity extends Activity {
    private boolean launched;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLaunchable()) {
            buildTwaConfig().launch(getLaunchUri());
            launched = true;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (launched) finish();
    }

    public boolean isLaunchable() {
        return true;
    }

    public abstract Uri getLaunchUri();

    public TwaConfig buildTwaConfig() {
        return new TwaConfig(this);
    }
}
