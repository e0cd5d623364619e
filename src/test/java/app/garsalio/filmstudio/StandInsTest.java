/*
 * Checks that a studio added to the test server answers a workspace fetch with 200, that an
 * unknown slug gets 404, and that encrypt then decrypt returns the input.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;

import app.studio.ui.StudioHosts;
import app.studio.ui.WidgetUtils;

import org.junit.Test;

public class StandInsTest extends AppTestBase {
    @Test
    public void appReachesStudioServerAndEncryptsWithTheKeystore() {
        server.addStudio("demo", "Demo Films");
        assertEquals(200, WidgetUtils.fetchWorkspace(new StudioHosts(), "demo").code);
        assertEquals(404, WidgetUtils.fetchWorkspace(new StudioHosts(), "nada").code);
        assertEquals("x", WidgetUtils.decrypt(WidgetUtils.encrypt("x")));
    }
}
