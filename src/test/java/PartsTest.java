/*
 * Checks game parts without playing: Unit health and creature counts, the image pack that
 * FrameAssembler turns into PNG frames, and the string series and text wrapping of GameCanvas. A
 * battle started once before all tests loads the canvas, its fonts and the unit stats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Units, the image pack, the strings and the text wrap, with the unit stats of a loaded battle. */
public class PartsTest {

    @BeforeClass
    public static void loadBattle() {
        Host.startBattle(0);
    }

    private static Unit knight() {
        // A type 3 unit of six creatures, read below as 300 health at 50 each.
        return new Unit((byte) 3, new byte[] {0, 1}, (byte) 6);
    }

    @Test
    public void damageKillsAtZeroAndHealingStopsAtTheMaximum() {
        Unit unit = knight();
        assertEquals(300, unit.getHealth());
        unit.takeDamage(75);
        assertEquals(225, unit.getHealth());
        assertEquals(0, unit.getState());
        unit.heal();
        // Healing adds 20, so 225 becomes 245, and the count follows health: 245 / 50 = 4.
        assertEquals(245, unit.getHealth());
        assertEquals(4, unit.getCount());
        unit.heal();
        unit.heal();
        unit.heal();
        // Three more heals would reach 305; health stops at 300 and the count is back to 6.
        assertEquals(300, unit.getHealth());
        assertEquals(6, unit.getCount());
        unit.takeDamage(300);
        assertEquals(0, unit.getHealth());
        assertEquals(1, unit.getState());
        // A unit in state 1 is not healed.
        unit.heal();
        assertEquals(0, unit.getHealth());
    }

    @Test
    public void aUnitHoldsAtMostSixCreaturesAndSixMoves() {
        Unit unit = new Unit((byte) 3, new byte[] {0, 1}, (byte) 4);
        assertTrue(unit.addCreatures((byte) 2));
        // Two creatures bring four up to six and health up to 300; a seventh is refused with
        // false.
        assertEquals(6, unit.getCount());
        assertEquals(300, unit.getHealth());
        assertFalse(unit.addCreatures((byte) 1));
        assertEquals(6, unit.getCount());
        unit.adjustCount((byte) 2, (short) 2);
        assertEquals(2, unit.getCountAt((byte) 2));
        unit.adjustCount((byte) 2, (short) 2);
        // Index 2 stays at 2 after a second +2, while index 0 adds up to 20.
        assertEquals(2, unit.getCountAt((byte) 2));
        unit.adjustCount((byte) 0, (short) 10);
        unit.adjustCount((byte) 0, (short) 10);
        assertEquals(20, unit.getCountAt((byte) 0));
    }

    @Test
    public void theImagePackBuildsPngFramesThatTheHostReads() throws IOException {
        FrameAssembler pack = new FrameAssembler(new DataInputStream(getClass().getResourceAsStream("/cs.i")));
        assertEquals(88, pack.count);
        byte[] frame = pack.buildFrame(87);
        // The PNG signature at the start lets Image.createImage decode the frame.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(frame, 4));
        Image background = Image.createImage(frame, 0, frame.length);
        assertEquals(128, background.getWidth());
        assertEquals(160, background.getHeight());
        byte[] unit = pack.buildFrame(34);
        assertEquals(16, Image.createImage(unit, 0, unit.length).getWidth());
        byte[] marker = pack.buildFrame(82);
        Image highlight = Image.createImage(marker, 0, marker.length);
        int[] pixel = new int[1];
        highlight.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The marker's top-left pixel has alpha below 255, so it is partly see-through.
        assertTrue((pixel[0] >>> 24) < 255);
    }

    @Test
    public void eachStringSeriesHoldsItsOwnTexts() throws IOException {
        String[] menu = GameCanvas.instance.loadStrings(0);
        assertEquals(11, menu.length);
        assertEquals("Credits", menu[7]);
        String[] options = GameCanvas.instance.loadStrings(2);
        assertArrayEquals(new String[] {"Close", "Sound On", "Sound Off", "Main menu", "Quit"}, options);
        String[] names = GameCanvas.instance.loadStrings(3);
        assertEquals("Hero", names[7]);
        assertEquals("Dark", names[8]);
        assertEquals("gp", GameCanvas.instance.loadStrings(1)[3]);
    }

    @Test
    public void wrappedLinesFitTheWidthAndBreakAtNewLines() {
        String text = "Defeat every enemy unit to win the level and claim the castle";
        Vector<?> lines = GameCanvas.instance.wrapText(GameCanvas.smallFont, text, 80);
        assertTrue(lines.size() > 2);
        StringBuilder joined = new StringBuilder();
        for (Object line : lines) {
            // Lines are trimmed before measuring, and joining them gives back the whole text, so
            // no word is lost.
            assertTrue(GameCanvas.smallFont.stringWidth(((String) line).trim()) <= 80);
            joined.append((String) line);
        }
        assertEquals(text, joined.toString().trim());
        Vector<?> split = GameCanvas.instance.wrapText(GameCanvas.smallFont, "One\nTwo", 120);
        // The newline forces a break even though both words fit in 120 pixels.
        assertEquals(2, split.size());
        assertEquals("One", split.elementAt(0));
        assertEquals("Two", split.elementAt(1));
    }
}
