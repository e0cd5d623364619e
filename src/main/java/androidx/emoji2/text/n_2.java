package androidx.emoji2.text;

import android.content.Context;

import java.util.function.Consumer;

/** Kind 1: remembers in "fs_store" the browser the Trusted Web Activity was launched in. */
public final class n_2 implements Consumer<String> {
    public final Context context;
    public final int kind;

    public n_2(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void accept(String browserPackage) {
        context.getApplicationContext().getSharedPreferences("fs_store", 0).edit().putString("twa_browser", browserPackage).apply();
    }
}
