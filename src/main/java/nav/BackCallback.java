package nav;

import android.window.OnBackInvokedCallback;

import app.garsalio.filmstudio.WebActivity;

/** Kind 1, the viewer's back from API 33 on: back in the page history, else close the viewer. */
public final class BackCallback implements OnBackInvokedCallback {
    public final int kind;
    public final WebActivity activity;

    public BackCallback(int kind, WebActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        if (activity.webView != null && activity.webView.canGoBack()) activity.webView.goBack();
        else activity.finish();
    }
}
