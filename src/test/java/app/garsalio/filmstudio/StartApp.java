/*
 * Runs the app once under Robolectric as Android's launcher would. It first installs the keystore,
 * adds a demo studio to the host server and starts WorkManager. It then builds FilmActivity from a
 * launcher intent and prints whether it is finishing, followed by each activity it started.
 */
package app.garsalio.filmstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): does the host's part, then launches FilmActivity as Android's
 * launcher does and prints what the app did. Not one of the jobs' tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Host.installKeystore();
        Host.server().addStudio("demo", "Demo Films");
        Host.startWorkManagerAsAndroid();
        // The keystore is removed in finally, so it is gone again whether or not the launch
        // throws.
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, FilmActivity.class.getName());
            ActivityController<FilmActivity> film = Robolectric.buildActivity(FilmActivity.class, launcher).setup();
            System.out.println("FilmStudio: launched FilmActivity (finishing: " + film.get().isFinishing() + ")");
            // Drains the started-activity queue one intent at a time until getNextStartedActivity
            // returns null; an intent without extras prints as {}.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("FilmStudio: started " + started.getComponent().getShortClassName()
                        + " " + (started.getExtras() == null ? "{}" : started.getExtras()));
            }
        } finally {
            Host.removeKeystore();
        }
    }
}
