import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a job of shared/JOBS.md, played through GameMIDlet, GameCanvas and its screens. */
public class JobsTest {

    @Test
    public void startReachesTheMainMenu() {
        GameCanvas canvas = Host.canvas();
        MenuScreen menu = (MenuScreen) Host.screen();
        String[] labels = (String[]) Host.get(menu, "labels");
        assertEquals("New Game", labels[0]);
        assertTrue(Host.get(menu, "background") != null);
        assertTrue(canvas.isShown());
    }
}
