package app.studio.ui;

import android.content.Context;

import java.util.function.Consumer;

/** Kind 1: remembers in "fs_store" the browser the Trusted Web Activity was launched in. */
public final class TwaBrowserStore implements Consumer<String> {
    public final Context context;
    public final int kind;

    public TwaBrowserStore(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void accept(String browserPackage) {
        context.getApplicationContext().getSharedPreferences("fs_store", Context.MODE_PRIVATE).edit().putString("twa_browser", browserPackage).apply();
    }
}
