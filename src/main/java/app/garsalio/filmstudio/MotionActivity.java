package app.garsalio.filmstudio;

import android.app.Activity;
import android.os.Bundle;

/** The studio screen's "motion" entry: opens FilmActivity on the sign-in page, then finishes. */
public final class MotionActivity extends Activity {
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(FilmActivity.createIntent(this).putExtra("app.example.filmstudio.MOTION_ENTRY", true));
        finish();
    }
}
