/*
 * Drives the main menu and a new game through Host key presses. mainMenu reopens the menu scene
 * for each test, label reads the text of the selected entry, and scrollsAndReturns covers the two
 * entries whose text scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** One test a job of shared/JOBS.md, played through GameMIDlet, GameCanvas and its screens. */
public class JobsTest {

    private static MenuScreen mainMenu() {
        MenuScreen menu = (MenuScreen) Host.openScene(0, 1);
        Host.waitUntil(() -> Host.get(menu, "labels") != null);
        return menu;
    }

    private static String label(MenuScreen menu) {
        return ((String[]) Host.get(menu, "labels"))[(Byte) Host.get(menu, "selected")];
    }

    private static String message() {
        return (String) Host.get(Host.get(Host.battle(), "messageBox"), "text");
    }

    @Test
    public void mainMenuCyclesAndWraps() {
        MenuScreen menu = mainMenu();
        // Left from New Game wraps to Exit; six presses right then walk every entry and wrap back
        // round to Exit.
        Host.pressUntil(Host.LEFT, () -> !"New Game".equals(label(menu)));
        assertEquals("Exit", label(menu));
        String[] expected = {"New Game", "Continue Game", "Sound On", "Credits", "Help", "Exit"};
        for (String name : expected) {
            String before = label(menu);
            Host.pressUntil(Host.RIGHT, () -> !before.equals(label(menu)));
            assertEquals(name, label(menu));
        }
    }

    @Test
    public void soundItemFlipsTheLabelAndTheSetting() {
        MenuScreen menu = mainMenu();
        Host.pressUntil(Host.RIGHT, () -> "Continue Game".equals(label(menu)));
        Host.pressUntil(Host.RIGHT, () -> label(menu).startsWith("Sound"));
        // Each fire on the sound entry flips both its label and GameCanvas.soundOn.
        Host.pressUntil(Host.FIRE, () -> "Sound Off".equals(label(menu)));
        assertFalse(GameCanvas.instance.soundOn);
        Host.pressUntil(Host.FIRE, () -> "Sound On".equals(label(menu)));
        assertTrue(GameCanvas.instance.soundOn);
    }

    /** Opens the item and leaves it at once with fire, then opens it again and lets it scroll to its end. */
    private static void scrollsAndReturns(int item, int state, String text) {
        MenuScreen menu = mainMenu();
        for (int n = 0; n < item; n++) {
            byte before = (Byte) Host.get(menu, "selected");
            Host.pressUntil(Host.RIGHT, () -> (Byte) Host.get(menu, "selected") != before);
        }
        // The first fire opens the item's own state, and the second leaves it early, before the
        // scroll can end.
        Host.pressUntil(Host.FIRE, () -> (Integer) Host.call(menu, "getState") == state);
        Host.pressUntil(Host.FIRE, () -> (Integer) Host.call(menu, "getState") == 1);
        // The text has fully passed once the scroll reaches the number of lines times the small
        // font's height.
        int end = ((Vector<?>) Host.get(menu, text)).size() * GameCanvas.smallFont.getHeight();
        assertTrue((Integer) Host.get(menu, "scrollY") < end);
        Host.pressUntil(Host.FIRE, () -> (Integer) Host.call(menu, "getState") == state);
        Host.waitUntil(() -> (Integer) Host.get(menu, "scrollY") > 0);
        Host.waitUntil(() -> (Integer) Host.call(menu, "getState") == 1);
        // Left to run, the scroll stops one past the end as the menu returns to state 1.
        assertEquals(end + 1, Host.get(menu, "scrollY"));
    }

    @Test
    public void creditsScrollUpThenTheMenuReturns() {
        // Credits is entry 3, shown in state 3 from the lines vector.
        scrollsAndReturns(3, 3, "lines");
        assertTrue(((Vector<?>) Host.get(Host.screen(), "lines")).size() > 1);
    }

    @Test
    public void helpScrollsUpThenTheMenuReturns() {
        // Help is entry 4, shown in state 2 from the items vector.
        scrollsAndReturns(4, 2, "items");
        assertTrue(((Vector<?>) Host.get(Host.screen(), "items")).size() > 3);
    }

    @Test
    public void newGameOpensLevelOneWithBothArmies() {
        MenuScreen menu = mainMenu();
        Host.pressUntil(Host.FIRE, () -> Host.screen() != menu);
        Host.waitUntil(() -> Host.screen() instanceof BattleScreen && Host.battle().isLoaded());
        BattleScreen battle = Host.battle();
        Host.skipToMode(6);
        assertEquals(0, battle.getSavedLevel());
        assertEquals(6, battle.findHero().getUnitType());
        // Side 0 starts with three units, the hero among them, and side 1 holds a type 7 unit.
        assertEquals(3, battle.getUnitList((byte) 0).size());
        boolean darkHero = false;
        for (Object unit : battle.getUnitList((byte) 1)) {
            darkHero |= ((Unit) unit).getUnitType() == 7;
        }
        assertTrue(darkHero);
        assertEquals(10, battle.getLayerValue((byte) 1, (byte) 1, (byte) 6) - 1);
        assertEquals(0, battle.getCurrentPlayer());
    }
}
