package androidx.lifecycle;

import app.garsalio.filmstudio.WebActivity;

/** Kind 5: samples the page's edge colours for the viewer's background and bars. */
public final class u_2 implements Runnable {
    public final int kind;
    public final WebActivity activity;

    public u_2(int kind, WebActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebActivity.sampleEdges(activity);
    }
}
