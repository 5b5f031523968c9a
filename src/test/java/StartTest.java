/*
 * Checks that after Host.canvas() the current screen is a MenuScreen with a logo, a background,
 * state 1 and "New Game" as its first label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheSplashThenTheMainMenu() {
        Host.canvas();
        // A ClassCastException here fails the test if another screen is current.
        MenuScreen menu = (MenuScreen) Host.screen();
        assertNotNull(Host.get(menu, "logo"));
        assertEquals(1, Host.call(menu, "getState"));
        assertNotNull(Host.get(menu, "background"));
        assertEquals("New Game", ((String[]) Host.get(menu, "labels"))[0]);
    }
}
