package app.studio.ui;

import app.garsalio.filmstudio.WebActivity;

/** Kind 5: samples the page's edge colours for the viewer's background and bars. */
public final class SampleEdgesTask implements Runnable {
    public final int kind;
    public final WebActivity activity;

    public SampleEdgesTask(int kind, WebActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebActivity.sampleEdges(activity);
    }
}
