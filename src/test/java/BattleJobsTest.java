/*
 * Each test starts a new level-1 battle through Host with a seeded random source, then plays it
 * with key presses while reading the game's private fields through Host.get. The helpers build on
 * one another: unit finds a unit by side and type, activate skips units until that one is active,
 * place moves a unit and then activates it, fireAt moves the cursor and presses fire until the
 * game reacts, and endTurn skips every remaining unit. Direct changes to positions, damage or gold
 * go through Host.onGameThread, so they land between frames of the game loop. Waits poll the
 * game's state rather than sleeping for fixed times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The jobs of a battle, played with the keys from level 1 of g.dat. */
public class BattleJobsTest {

    private BattleScreen battle;

    @Before
    public void newGame() {
        // Host.canvas starts the emulator on its first call, and the fixed seed makes the game's
        // random draws, such as damage and cache gold, repeat from run to run.
        Host.canvas().random = new Random(7);
        battle = Host.startBattle(0);
    }

    private MapView map() {
        return (MapView) Host.get(battle, "map");
    }

    private MenuPanel panel() {
        return (MenuPanel) Host.get(battle, "messageBox");
    }

    private String message() {
        return (String) Host.get(panel(), "text");
    }

    private boolean overlay() {
        return (Boolean) Host.get(battle, "overlayShown");
    }

    /** A message other than the hint, which comes on its own on level 1. */
    private boolean shown() {
        return overlay() && !Host.hintShown();
    }

    /**
     * Returns the first unit in the side's list with that type, or null when there is none; side 0
     * plays while getCurrentPlayer is 0.
     */
    private Unit unit(int side, int type) {
        for (Object unit : battle.getUnitList((byte) side)) {
            if (((Unit) unit).getUnitType() == type) {
                return (Unit) unit;
            }
        }
        return null;
    }

    /** Makes the unit the active one by skipping the others with fire on themselves. */
    private void activate(Unit unit) {
        // Each pass puts the cursor on the active unit and presses fire on its own cell, which
        // skips it, then answers messages until mode 6 is back.
        while (battle.getActiveUnit() != unit) {
            Unit active = battle.getActiveUnit();
            Host.moveCursorTo(active.getRow(), active.getColumn());
            Host.pressUntil(Host.FIRE, () -> battle.getActiveUnit() != active);
            Host.skipToMode(6);
        }
        // Keys are only taken once the cursor shows and the map has stopped panning, so later
        // moveCursorTo calls start from a settled cursor.
        Host.waitUntil(() -> map().isCursorVisible() && !map().isPanning());
    }

    /** Places the unit, as the map would have it, and makes it the active one. */
    private void place(Unit unit, int row, int col) {
        // Written on the game thread, so a frame never sees the row changed but not the column.
        Host.onGameThread(() -> Host.at(unit, row, col));
        activate(unit);
        // Reachable cells are recomputed from the new cell, since the ones the game holds may
        // still start from where the level put the unit.
        Host.onGameThread(() -> Host.call(battle, "computeReachable", battle.getActiveUnit()));
    }

    private void fireAt(int row, int col) {
        Host.moveCursorTo(row, col);
        // The press counts as taken once the game reacts: a message other than the hint, an action
        // in progress, or a fight dialog.
        Host.pressUntil(Host.FIRE, () -> shown() || (Boolean) Host.get(battle, "actionActive")
                || (Boolean) Host.get(battle, "dialogActive"));
    }

    @Test
    public void playerMovesAUnitAlongThePathThenSkipsTheRest() {
        // Type 6 is the unit findHero returns on level 1, as JobsTest checks.
        Unit hero = unit(0, 6);
        activate(hero);
        assertTrue(battle.getReachableCount() > 1);
        assertTrue(battle.isHighlighted((byte) 6, (byte) 3));
        Host.moveCursorTo(6, 3);
        Host.waitUntil(() -> Host.get(battle, "pathCells") != null);
        assertEquals(2, ((short[][]) Host.get(battle, "pathCells")).length);
        // Fire on a highlighted cell walks the hero along the two path cells, and the row reaching
        // 6 shows that it has moved.
        Host.pressUntil(Host.FIRE, () -> hero.getRow() == 6);
        assertEquals(3, hero.getColumn());
        endTurn();
        assertEquals(1, battle.getCurrentPlayer());
    }

    /** Ends the player's turn by skipping every unit that is left. */
    private void endTurn() {
        // Messages are answered first, because fire then closes the message instead of acting on a
        // unit.
        while (Host.mode() == 6) {
            Unit active = battle.getActiveUnit();
            if (overlay()) {
                Host.press(Host.FIRE);
                continue;
            }
            // Between units there may be no active unit; fire is then pressed wherever the cursor
            // is.
            if (active != null) {
                Host.moveCursorTo(active.getRow(), active.getColumn());
            }
            // The press ends on a message, another active unit, or the mode leaving 6 when the
            // enemy's turn starts.
            Host.pressUntil(Host.FIRE, () -> overlay() || battle.getActiveUnit() != active || Host.mode() != 6);
        }
    }

    /**
     * 10000 damage is far above any health these tests read, 720 being the largest, so every unit
     * of the side ends in state 1.
     */
    private void kill(int side) {
        Host.onGameThread(() -> {
            for (Object unit : battle.getUnitList((byte) side)) {
                ((Unit) unit).takeDamage(10000);
            }
        });
    }

    @Test
    public void enemyAttacksAPlayerUnitWithinReachThenThePlayersTurnComesBack() {
        Unit knight = unit(0, 3);
        Unit rogue = unit(1, 0);
        // One row above the knight, the rogue has a target in reach when its turn comes.
        Host.onGameThread(() -> Host.at(rogue, knight.getRow() - 1, knight.getColumn()));
        endTurn();
        // Mode 7 or a knight below its full 300 health shows that the enemy has acted.
        Host.waitUntil(() -> Host.mode() == 7 || knight.getHealth() < 300);
        Host.skipToMode(6);
        assertEquals(0, battle.getCurrentPlayer());
        assertTrue(knight.getHealth() < 300);
    }

    @Test
    public void attackShowsTheFightAndTheDefeatedUnitLeavesTheMap() {
        Unit hero = unit(0, 6);
        Unit rogue = unit(1, 0);
        Host.onGameThread(() -> {
            Host.at(rogue, 7, 4);
            // With 1 health left, the rogue falls to any hit that does damage.
            rogue.takeDamage(rogue.getHealth() - 1);
        });
        // The hero stands right below the rogue, so fire at (7,4) is an attack and not a move.
        place(hero, 8, 4);
        fireAt(7, 4);
        Host.waitUntil(() -> (Boolean) Host.get(battle, "dialogActive"));
        assertEquals(rogue, Host.get(battle, "targetUnit"));
        Host.waitUntil(() -> !(Boolean) Host.get(battle, "dialogActive"));
        // State 1 with count 0 is a killed unit, as in PartsTest, and findUnitAt no longer finds
        // it on its cell.
        assertEquals(1, rogue.getState());
        assertEquals(0, rogue.getCount());
        assertEquals(null, battle.findUnitAt(battle.getUnitList((byte) 1), (byte) 7, (byte) 4));
    }

    @Test
    public void rangedUnitMayNotShootAnAdjacentEnemy() {
        Unit elf = unit(0, 2);
        Unit rogue = unit(1, 0);
        Host.onGameThread(() -> Host.at(rogue, 8, 4));
        place(elf, 9, 4);
        fireAt(8, 4);
        Host.waitUntil(this::shown);
        assertEquals("Ranged units cannot attack adjacent enemies", message());
        // Health is still six creatures times unitStats[0][2], so the refused shot did no damage.
        assertEquals(rogue.getHealth(), 6 * BattleScreen.unitStats[0][2]);
    }

    @Test
    public void heroClaimsAStructureThatGivesItsBonusEachTurn() {
        Unit hero = unit(0, 6);
        // 300 gold covers the claim; the 100 left below shows that it cost 200.
        Host.onGameThread(() -> battle.addGold((byte) 0, (short) 300));
        place(hero, 5, 0);
        fireAt(4, 0);
        Host.waitUntil(() -> overlay() && panel().isVisible());
        // The panel opens in state 2, and fire presses lead on to the acquired message.
        assertEquals(2, Host.get(panel(), "state"));
        Host.pressUntil(Host.FIRE, () -> "Structure Acquired!".equals(message()));
        assertEquals(100, battle.getGold((byte) 0));
        assertEquals(0, battle.getStructureOwner((byte) 4, (byte) 0));
        Host.press(Host.FIRE);
        endTurn();
        Host.skipToMode(6);
        // After a full round, the owned structure has set side 0's bonus 0 to 6, the value
        // RulesTest expects from applyTurnBonuses.
        assertEquals(6, battle.creatureBonuses[0][0]);
    }

    @Test
    public void recruitPanelHiresTheChosenNumberOfCreatures() {
        Unit knight = unit(0, 3);
        Host.onGameThread(() -> battle.addGold((byte) 0, (short) 200));
        // The knight stands next to the dwelling at (8,5), so fire on it opens the recruit panel
        // in state 3.
        place(knight, 8, 4);
        fireAt(8, 5);
        Host.waitUntil(() -> overlay() && (Integer) Host.get(panel(), "state") == 3);
        // The count starts at 3 although 200 gold would pay for five at 40 each; 3 is the
        // dwelling's stock, since 1 is left after 2 are hired.
        assertEquals(3, battle.getHireCount());
        Host.pressUntil(Host.DOWN, () -> battle.getHireCount() == 2);
        Host.pressUntil(Host.FIRE, () -> "Units Hired!".equals(message()));
        // Two hires at 40 each take 200 gold down to 120.
        assertEquals(120, battle.getGold((byte) 0));
        assertEquals(1, battle.getCreatureCount());
        Unit rogues = unit(0, 0);
        assertEquals(2, rogues.getCount());
        // The new unit of two rogues lands within three row-and-column steps of the dwelling.
        assertTrue(Math.abs(rogues.getRow() - 8) + Math.abs(rogues.getColumn() - 5) <= 3);
    }

    @Test
    public void eventTextShowsOnceAndShrinesGiveTheirGifts() {
        Unit hero = unit(0, 6);
        Unit knight = unit(0, 3);
        Unit elf = unit(0, 2);
        activate(hero);
        fireAt(7, 3);
        Host.waitUntil(this::shown);
        assertTrue(message().startsWith("Scouts report"));
        Host.pressUntil(Host.FIRE, () -> battle.getActiveUnit() != hero);
        place(knight, 8, 2);
        fireAt(8, 1);
        Host.waitUntil(this::shown);
        assertTrue(message().startsWith("You found"));
        // The cache pays 50 times a draw from one to six, so an empty purse holds at least 50.
        assertTrue(battle.getGold((byte) 0) >= 50);
        Host.pressUntil(Host.FIRE, () -> battle.getActiveUnit() != knight);
        place(elf, 5, 5);
        fireAt(5, 6);
        Host.waitUntil(this::shown);
        // The hero is away from the sign but its index 2 still reads 2, and the shrine is used up.
        assertEquals("The road sign gives +2 MOV to the kingdom!", message());
        assertEquals(2, hero.getCountAt((byte) 2));
        assertFalse(battle.isShrineFree((byte) 5, (byte) 6));
    }

    @Test
    public void unitCardOpensOnZeroAndFireClosesIt() {
        Unit hero = unit(0, 6);
        activate(hero);
        // Zero opens the card of the unit under the cursor, in panel state 4.
        Host.pressUntil(Host.ZERO, this::shown);
        assertEquals(4, Host.get(panel(), "state"));
        assertEquals(hero, battle.getUnitAtCursorOwner());
        String info = (String) Host.call(panel(), "buildInfoText");
        // The text width is capped at 80 percent of the 128-pixel screen: 80 * 128 / 100 = 102 in
        // integer division.
        assertEquals(Math.min(GameCanvas.smallFont.stringWidth(info), 80 * 128 / 100), (short) Host.get(panel(), "textWidth"));
        Host.pressUntil(Host.FIRE, () -> !overlay());
    }

    @Test
    public void gameMenuTogglesSoundAndReturnsToTheMainMenu() {
        activate(unit(0, 6));
        // Pound opens the game menu in panel state 5; entry 1 switches sound and entry 2 goes back
        // to the main menu.
        Host.pressUntil(Host.POUND, this::shown);
        assertEquals(5, Host.get(panel(), "state"));
        boolean sound = GameCanvas.instance.soundOn;
        Host.pressUntil(Host.DOWN, () -> (Integer) Host.get(panel(), "selectedIndex") == 1);
        Host.pressUntil(Host.FIRE, () -> GameCanvas.instance.soundOn != sound);
        Host.pressUntil(Host.DOWN, () -> (Integer) Host.get(panel(), "selectedIndex") == 2);
        Host.pressUntil(Host.FIRE, () -> Host.screen() instanceof MenuScreen);
    }

    @Test
    public void goldShowsOnTheMapDuringThePlayersTurn() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 160);
        Host.onGameThread(() -> map().drawStatus(image.getGraphics()));
        int[] pixels = new int[128 * 160];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        boolean yellow = false;
        for (int pixel : pixels) {
            // The mask drops the alpha byte, so only the colour must be pure yellow.
            yellow |= (pixel & 0xFFFFFF) == 0xFFFF00;
        }
        assertTrue(yellow);
        // Gold starts at 0, and string 3 supplies the sign after it.
        assertEquals("0gp", battle.getGold((byte) 0) + battle.getMenuString(3));
    }

    @Test
    public void winningBothLevelsSavesTheLevelReachedThenEndsTheGame() {
        kill(1);
        endTurn();
        Host.waitUntil(() -> overlay() && "Mission complete!".equals(message()));
        // Fire leads from the win message to mode 0 with level 1 saved, and the next level then
        // loads.
        Host.pressUntil(Host.FIRE, () -> battle.getSavedLevel() == 1 && Host.mode() == 0);
        Host.skipToMode(6);
        assertEquals(4, battle.getLayerValue((byte) 1, (byte) 0, (byte) 4) + 3);
        kill(1);
        endTurn();
        Host.waitUntil(() -> overlay() && "Mission complete!".equals(message()));
        // After the last level, the game goes to mode 10 and its Congratulations text instead of
        // loading a level.
        Host.pressUntil(Host.FIRE, () -> Host.mode() == 10);
        assertTrue(message().startsWith("Congratulations!"));
        Host.pressUntil(Host.FIRE, () -> Host.screen() instanceof MenuScreen);
    }

    @Test
    public void defeatReplaysTheLevelOnFire() {
        Unit hero = unit(0, 6);
        kill(0);
        endTurn();
        Host.waitUntil(() -> Host.mode() == 8 && overlay());
        assertTrue(message().endsWith("Press 'fire' to retry."));
        Host.pressUntil(Host.FIRE, () -> Host.mode() != 8);
        Host.skipToMode(6);
        assertTrue(Host.screen() == battle);
        assertEquals(0, unit(0, 6).getState());
        // The retry builds new units: the hero is a new object and is alive again in state 0.
        assertNotEquals(hero, unit(0, 6));
    }

    @Test
    public void defeatReturnsToTheMainMenuOnPound() {
        kill(0);
        endTurn();
        Host.waitUntil(() -> Host.mode() == 8 && overlay());
        Host.pressUntil(Host.POUND, () -> Host.screen() instanceof MenuScreen);
    }

    @Test
    public void hintShowsOnLevelOneAfterAWhileWithoutAMove() {
        activate(unit(0, 6));
        // The hint comes by itself after a while without a move; waitUntil allows up to 20
        // seconds.
        Host.waitUntil(() -> overlay() && message().startsWith("Hint: Press '#'"));
    }

    @Test
    public void continueGameLoadsTheSavedLevelAfterARestart() {
        Host.onGameThread(() -> {
            // The store is closed and reopened after writing, as a restart of the game would do.
            battle.setSavedLevel((byte) 1);
            battle.writeSave();
            GameCanvas.instance.closeStore();
            GameCanvas.instance.openStore();
        });
        MenuScreen menu = (MenuScreen) Host.openScene(0, 1);
        Host.waitUntil(() -> Host.get(menu, "labels") != null);
        // Entry 1 of the main menu is Continue Game, in the order JobsTest checks.
        Host.pressUntil(Host.RIGHT, () -> (Byte) Host.get(menu, "selected") == 1);
        Host.pressUntil(Host.FIRE, () -> Host.screen() instanceof BattleScreen);
        Host.waitUntil(() -> Host.battle().isLoaded());
        assertEquals(1, Host.battle().getSavedLevel());
    }
}
