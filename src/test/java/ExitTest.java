/*
 * Selects Exit by wrapping left from the main menu's first entry, presses fire straight into
 * keyPressed on the game thread, and waits until the emulator drops the MIDlet's context.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMIDlet() {
        GameCanvas canvas = Host.canvas();
        MenuScreen menu = (MenuScreen) Host.screen();
        MIDlet midlet = (MIDlet) Host.get(canvas, "midlet");
        Host.pressUntil(Host.LEFT, () -> (Byte) Host.get(menu, "selected") == 5);
        Host.onGameThread(() -> Host.call(canvas, "keyPressed", Host.FIRE));
        Host.waitUntil(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
