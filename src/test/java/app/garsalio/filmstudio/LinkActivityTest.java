package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.studio.ui.HttpResponse;
import app.studio.ui.Studio;
import app.studio.ui.StudioStore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LinkActivityTest extends AppTestBase {
    /**
     * A code the server never issued; its shape passes the activity's own check, because the
     * refused case below reaches the server while the same string shortened by one character is
     * rejected locally.
     */
    private static final String UNKNOWN_CODE = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    /**
     * Null slug or key simply leaves that extra out, which is how the invalid cases drop fields;
     * setup() runs the activity through resume, so an immediate finish can be checked on the
     * returned instance.
     */
    private Activity start(String action, String slug, String key, String value) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("filmstudio://" + action)).setClass(context, LinkActivity.class);
        if (slug != null) intent.putExtra("slug", slug);
        if (key != null) intent.putExtra(key, value);
        return Robolectric.buildActivity(LinkActivity.class, intent).setup().get();
    }

    @Test
    public void linksDemoWithAnIssuedCode() throws Exception {
        server.addStudio("demo", "Demo Films");
        String code = server.issueCode("demo", "Ana López", "Dirección", "admin", "noche");
        Activity activity = start("link", "demo", "code", code);
        // The host line is derived from the slug: "demo" is shown as demo.estudios.example.
        assertEquals("demo.estudios.example", text(activity, R.id.link_where));

        Button go = activity.findViewById(R.id.link_go);
        go.performClick();
        // Checked straight after the click and before any wait, so this is the state while the
        // request is still running.
        assertFalse(go.isEnabled());
        assertEquals(context.getString(R.string.linking), go.getText().toString());
        // Step two becoming visible marks the end of the asynchronous link.
        waitFor(() -> activity.findViewById(R.id.link_step2).getVisibility() == View.VISIBLE);

        assertEquals("Listo, Ana.", text(activity, R.id.link_done_title));
        assertTrue(text(activity, R.id.link_done_text).startsWith("Este móvil ya muestra los widgets y avisos de Demo Films."));
        StudioStore store = new StudioStore(context);
        String token = store.token("demo");
        assertTrue(server.tokenActive(token));
        // The raw preference value under token:demo must not contain the token, while
        // StudioStore.token returns it in plain form, so it is stored encrypted.
        assertFalse(((SharedPreferences) store.b).getString("token:demo", "").contains(token));
        Studio studio = store.find("demo");
        assertEquals("Demo Films|Ana López|Dirección|admin|noche|" + server.deviceId(token),
                String.join("|", studio.name, studio.userName, studio.role, studio.level, studio.theme, studio.deviceId));
        WorkManager work = WorkManager.getInstance(context);
        // A successful link schedules both the periodic "fs-sync" work and a one-off
        // "fs-sync-now".
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("fs-sync").get().get(0).getState());
        assertEquals(1, work.getWorkInfosForUniqueWork("fs-sync-now").get().size());

        // A reply made from its text is judged as one read from the server.
        assertTrue(new HttpResponse(200, "{\"ok\":true}").isSuccess());
        // A status of 200 alone is not enough: the plain body "ok" is judged a failure.
        assertFalse(new HttpResponse(200, "ok").isSuccess());
    }

    @Test
    public void refusedCodeAndNoServerLetTheUserRetry() throws Exception {
        server.addStudio("demo", "Demo Films");
        // "demo" exists but never issued this code, so the server refuses it; "lejos" was never
        // added to the server, and the activity reports that as no connection.
        String[][] cases = {
            {"demo", "Este código ya no vale. Pide uno nuevo en FilmStudio."},
            {"lejos", "Sin conexión con FilmStudio. Comprueba tu red e inténtalo otra vez."},
        };
        for (String[] c : cases) {
            Activity activity = start("link", c[0], "code", UNKNOWN_CODE);
            Button go = activity.findViewById(R.id.link_go);
            go.performClick();
            waitFor(go::isEnabled);
            assertEquals(context.getString(R.string.link_retry), go.getText().toString());
            assertEquals(c[1], text(activity, R.id.link_error));
            // Neither failure leaves a studio stored.
            assertNull(new StudioStore(context).find(c[0]));
        }
    }

    @Test
    public void openStoresTheStudioAndOpensItOnlyWhenKnown() throws Exception {
        server.addStudio("demo", "Demo Films");
        // A handoff of the same shape, made of 'h', is passed on unchanged; "short" is dropped, so
        // FilmActivity receives a null handoff extra.
        String handoff = UNKNOWN_CODE.replace('A', 'h');
        String[][] cases = {{"demo", handoff, handoff}, {"demo", "short", null}};
        for (String[] c : cases) {
            Activity activity = start("open", c[0], "handoff", c[1]);
            waitFor(activity::isFinishing);
            Intent film = shadowOf(context).getNextStartedActivity();
            assertEquals(FilmActivity.class.getName(), film.getComponent().getClassName());
            assertEquals("demo", film.getStringExtra("app.example.filmstudio.SLUG"));
            assertEquals(c[2], film.getStringExtra("app.example.filmstudio.HANDOFF"));
        }
        StudioStore store = new StudioStore(context);
        assertEquals("Demo Films", store.find("demo").name);
        // Opening a known studio also makes it the current one.
        assertEquals("demo", ((SharedPreferences) store.b).getString("current", ""));

        // Not confirmed by the server and not stored: nothing opens and nothing is stored.
        Activity activity = start("open", "nada", null, null);
        waitFor(activity::isFinishing);
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(store.find("nada"));
        // Only "demo" remains stored after all the open attempts.
        assertEquals(1, store.all().size());
    }

    @Test
    public void invalidLinksFinishWithoutARequest() {
        server.addStudio("demo", "Demo Films");
        // Cases rejected locally: a code one character short, one of full length ending in '+', no
        // slug, no code, and an open with no slug.
        String[][] cases = {
            {"link", "demo", UNKNOWN_CODE.substring(1)},
            {"link", "demo", UNKNOWN_CODE.substring(1) + "+"},
            {"link", null, UNKNOWN_CODE},
            {"link", "demo", null},
            {"open", null, null},
        };
        for (String[] c : cases) {
            // Each of these is already finishing when setup() returns.
            assertTrue(start(c[0], c[1], "code", c[2]).isFinishing());
        }
        assertTrue(server.requests().isEmpty());

        // The settings action needs no slug and hands over to SettingsActivity.
        start("settings", null, null, null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
