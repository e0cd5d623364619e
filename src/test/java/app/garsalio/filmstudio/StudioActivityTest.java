/*
 * Drives StudioActivity through its input, buttons and list. Typed text becomes a studio slug that
 * is checked against the test server, then stored and opened in FilmActivity, or rejected with an
 * error on screen. Text that is no address never reaches the server, and not-found or offline
 * answers keep the screen open. openedSlug pops the next started intent, so each call consumes one
 * launch.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.studio.ui.Studio;
import app.studio.ui.StudioStore;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StudioActivityTest extends AppTestBase {
    /**
     * setup runs create, start and resume, so each case works on a new screen.
     */
    private static StudioActivity screen() {
        return Robolectric.buildActivity(StudioActivity.class).setup().get();
    }

    /**
     * Asserts that the next started activity is FilmActivity and returns its slug extra; it throws
     * if nothing was started, because the intent is then null.
     */
    private String openedSlug() {
        Intent film = shadowOf(context).getNextStartedActivity();
        assertEquals(FilmActivity.class.getName(), film.getComponent().getClassName());
        return film.getStringExtra("app.example.filmstudio.SLUG");
    }

    @Test
    public void typingAHeldStudioStoresItAndOpensIt() throws Exception {
        server.addStudio("demo", "Demo Films");
        StudioActivity screen = screen();
        assertEquals(".estudios.example", ((TextView) screen.findViewById(R.id.studio_suffix)).getText().toString());
        screen.input.setText("Demo.estudios.example");
        screen.openButton.performClick();
        // Right after the click the button is disabled and relabelled while the check runs;
        // waitFor then blocks until the activity finishes.
        assertFalse(screen.openButton.isEnabled());
        assertEquals(screen.getString(R.string.checking), screen.openButton.getText().toString());
        waitFor(screen::isFinishing);
        assertEquals("demo", openedSlug());
        StudioStore store = new StudioStore(context);
        assertEquals("Demo Films", store.find("demo").name);
        // store.b is read as SharedPreferences to check that the opened studio became the current
        // one.
        assertEquals("demo", ((SharedPreferences) store.b).getString("current", ""));
        assertEquals(List.of("GET /api/workspace"), server.requests());
    }

    @Test
    public void addressFormsAndTextThatIsNoAddress() throws Exception {
        server.addStudio("demo", "Demo Films");
        // A bare slug and a full URL with spaces, a path and a query both resolve to demo, and the
        // IME GO action opens just as the button does.
        for (String text : new String[] {"demo", " https://demo.estudios.example/x?y=1 "}) {
            StudioActivity screen = screen();
            screen.input.setText(text);
            screen.input.onEditorAction(EditorInfo.IME_ACTION_GO);
            waitFor(screen::isFinishing);
            assertEquals(text, "demo", openedSlug());
        }
        // The reset keeps the request log below limited to the rejected inputs.
        server.reset();
        // Empty text, a space, too many labels, a foreign domain and a leading hyphen are each
        // rejected on the device: the hint is shown and the button stays enabled.
        for (String text : new String[] {"", "mi estudio", "a.b.c", "demo.otro.example", "-demo"}) {
            StudioActivity screen = screen();
            screen.input.setText(text);
            screen.openButton.performClick();
            assertTrue(text, screen.error.getText().toString().endsWith("si entras en miestudio.estudios.example."));
            assertEquals(View.VISIBLE, screen.error.getVisibility());
            assertTrue(screen.openButton.isEnabled());
        }
        // The pause leaves a background check time to reach the server before the test asserts
        // that none did.
        Thread.sleep(200);
        assertEquals(List.of(), server.requests());
    }

    @Test
    public void notFoundAndOfflineShowTheirMessage() throws Exception {
        // Each pair is an input and the start of its expected error.
        String[][] cases = {
                {"nada", "No encontramos «nada». "}, // the server holds no such studio
                {"desconocido", "Sin conexión con FilmStudio. "}, // no host answers
        };
        for (String[] c : cases) {
            StudioActivity screen = screen();
            screen.input.setText(c[0]);
            screen.openButton.performClick();
            // The button is enabled again once the check ends, so it marks the point where the
            // result is shown.
            waitFor(screen.openButton::isEnabled);
            assertTrue(screen.error.getText().toString(), screen.error.getText().toString().startsWith(c[1]));
            assertEquals(screen.getString(R.string.open_studio), screen.openButton.getText().toString());
            assertFalse(screen.isFinishing());
        }
        assertTrue(new StudioStore(context).all().isEmpty());
        assertEquals(null, shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void savedStudiosAreListedOnceAndOpen() throws Exception {
        Studio otro = new Studio();
        otro.slug = "otro";
        new StudioStore(context).save(otro);
        // linkStudio makes demo the current studio, which gives its row the actual suffix and the
        // extra subline.
        Host.linkStudio(context, "demo", "Demo Films"); // current
        ActivityController<StudioActivity> controller = Robolectric.buildActivity(StudioActivity.class).setup();
        // Pause and resume rebuild the list, and two rows afterwards show that each saved studio
        // appears once; a studio without a name shows its slug.
        controller.pause().resume();
        LinearLayout list = controller.get().findViewById(R.id.studio_list);
        assertEquals(2, list.getChildCount());
        String[][] rows = {{"otro", "otro.estudios.example"},
                {"Demo Films · actual", "demo.estudios.example · widgets y avisos activados"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) list.getChildAt(i).findViewById(R.id.item_sub)).getText().toString());
        }
        // The open control in the first row opens otro and makes it the current studio.
        list.getChildAt(0).findViewById(R.id.item_open).performClick();
        assertEquals("otro", openedSlug());
        assertEquals("otro", ((SharedPreferences) new StudioStore(context).b).getString("current", ""));
        StudioActivity screen = screen();
        ((LinearLayout) screen.findViewById(R.id.studio_list)).getChildAt(1).performClick();
        assertEquals("demo", openedSlug());
        screen = screen();
        screen.findViewById(R.id.studio_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.studio_motion).performClick();
        assertEquals(MotionActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
