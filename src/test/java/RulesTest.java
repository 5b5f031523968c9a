/*
 * Calls the battle's private rule methods through Host, mostly inside onGameThread so that they
 * run between frames, and checks their results on the level-1 map. newGame starts a battle before
 * each test and picks out five units by side and type. cursorAt, run and reachable are shortcuts
 * for choosing a cell, calling a method on the game thread and reading a reachable cell. Random
 * results are made repeatable by seeding GameCanvas's random source and drawing the same first
 * number from a second generator with that seed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules the battle jobs rest on, checked on level 1 of g.dat as the game loaded it. */
public class RulesTest {

    private BattleScreen battle;
    /**
     * Side 0 holds the hero, knight and elf of types 6, 3 and 2, and side 1 holds the dark hero
     * and rogue of types 7 and 0.
     */
    private Unit hero, knight, elf, darkHero, rogue;

    @Before
    public void newGame() {
        battle = Host.startBattle(0);
        hero = unit(0, 6);
        knight = unit(0, 3);
        elf = unit(0, 2);
        darkHero = unit(1, 7);
        rogue = unit(1, 0);
    }

    private Unit unit(int side, int type) {
        for (Object unit : battle.getUnitList((byte) side)) {
            if (((Unit) unit).getUnitType() == type) {
                return (Unit) unit;
            }
        }
        return null;
    }

    /**
     * Sets the cursor in pixels, 16 to a cell, so methods that act on the cell under the cursor
     * can be called without key presses.
     */
    private void cursorAt(int row, int col) {
        ((MapView) Host.get(battle, "map")).setCursorPixels(col * 16, row * 16);
    }

    private Object run(String method, Object... args) {
        return Host.callOnGame(battle, method, args);
    }

    private boolean reachable(int row, int col) {
        // Reads the cells of the last computeReachable; the tests call it inside the same
        // game-thread block.
        return (Boolean) Host.call(battle, "isReachableCell", (byte) row, (byte) col);
    }

    @Test
    public void damageAddsTheSidesBonusesAndCounterAttacksStrikeBack() {
        Host.onGameThread(() -> {
            // Side 0 gets a bonus of 6 at index 0, and side 1 a bonus of 4 at index 1.
            battle.creatureBonuses[0][0] = 6;
            battle.creatureBonuses[1][1] = 4;
            GameCanvas.instance.random = new Random(3);
            int damage = (Integer) Host.call(battle, "calculateDamage", hero, darkHero);
            // The same seed gives the same first nextInt, so the expected value is that draw
            // modulo 46, plus 23, minus 40 / 4 = 10, made positive.
            int expected = Math.abs(new Random(3).nextInt() % 46 + 23 - 40 / 4);
            assertEquals(expected, damage);
        });
        Host.onGameThread(() -> {
            Host.set(battle, "activeUnit", knight);
            Host.set(battle, "targetUnit", darkHero);
            // With canCounter set, the target strikes back and both units lose health.
            Host.set(battle, "canCounter", true);
            Host.call(battle, "resolveAttack");
        });
        short toTarget = (Short) Host.get(battle, "damageToTarget");
        short toActive = (Short) Host.get(battle, "damageToActive");
        // From 720 and 300, each unit loses exactly the recorded damage, and counts follow health
        // at 120 and 50 a creature.
        assertEquals(720 - toTarget, darkHero.getHealth());
        assertEquals(300 - toActive, knight.getHealth());
        assertEquals(knight.getHealth() / 50, knight.getCount());
        assertEquals(darkHero.getHealth() / 120, darkHero.getCount());
        Host.onGameThread(() -> {
            // Without a counter, the hero keeps its full 600.
            Host.set(battle, "canCounter", false);
            Host.set(battle, "activeUnit", hero);
            Host.set(battle, "targetUnit", rogue);
            Host.call(battle, "resolveAttack");
        });
        assertEquals(600, hero.getHealth());
        // The rogue is only sure to die when the hit reaches 120, six creatures of 20.
        if ((Short) Host.get(battle, "damageToTarget") >= 120) {
            assertEquals(1, rogue.getState());
            assertEquals(0, rogue.getCount());
        }
    }

    @Test
    public void aTargetCountersOnceATurnAndNeverAgainstOrByRangedUnits() {
        Host.onGameThread(() -> {
            Host.at(rogue, 6, 2);
            // 10000 health keeps the rogue alive through all three fights.
            rogue.setHealth((short) 10000);
            cursorAt(6, 2);
            battle.setActiveUnit(knight);
            Host.call(battle, "startFight");
            assertTrue((Boolean) Host.get(battle, "canCounter"));
            battle.setActiveUnit(hero);
            Host.call(battle, "startFight");
            // A second fight against the same rogue in the turn gets no counter.
            assertFalse((Boolean) Host.get(battle, "canCounter"));
            // The flag is cleared so that the elf's fight does not start from what the hero's
            // fight left.
            rogue.setSelected(false);
            battle.setActiveUnit(elf);
            short health = elf.getHealth();
            Host.call(battle, "startFight");
            assertFalse((Boolean) Host.get(battle, "canCounter"));
            // The elf gets no counter and keeps its health.
            assertEquals(health, elf.getHealth());
        });
        // startFight opens a dialog, and waiting for it to close leaves a settled battle.
        Host.waitUntil(() -> !(Boolean) Host.get(battle, "dialogActive"));
    }

    @Test
    public void movementCostsAddUpOverTheLayersWithinTheUnitsBudget() {
        assertEquals(100, run("pathCost", (byte) 7, (byte) 3));
        assertEquals(120, run("pathCost", (byte) 2, (byte) 1));
        assertEquals(120, run("pathCost", (byte) 0, (byte) 0));
        // (3,1) costs at least 9999, which is why the hero on (4,1) below cannot reach it though
        // (3,0) is reachable.
        assertTrue((Integer) run("pathCost", (byte) 3, (byte) 1) >= 9999);
        Host.onGameThread(() -> {
            Host.at(hero, 8, 3);
            battle.setActiveUnit(hero);
            Host.call(battle, "computeReachable", hero);
            // From (8,3) the hero reaches three rows up to (5,3) but not (4,3), and three columns
            // left to (8,0).
            assertTrue(reachable(5, 3));
            assertFalse(reachable(4, 3));
            assertTrue(reachable(8, 0));
            Host.at(hero, 4, 1);
            Host.call(battle, "computeReachable", hero);
            assertTrue(reachable(3, 0));
            assertFalse(reachable(3, 1));
            Host.at(hero, 3, 2);
            Host.call(battle, "computeReachable", hero);
            // From (3,2), distances holds 320 + 120 = 440 for cell (0,1).
            assertEquals(320 + 120, ((short[][]) Host.get(battle, "distances"))[0][1]);
        });
        // Only cells that share a side count: diagonal (6,6) and (5,7), two columns away, do not.
        assertTrue(battle.isAdjacent((byte) 5, (byte) 5, (byte) 5, (byte) 6));
        assertTrue(battle.isAdjacent((byte) 5, (byte) 5, (byte) 4, (byte) 5));
        assertFalse(battle.isAdjacent((byte) 5, (byte) 5, (byte) 6, (byte) 6));
        assertFalse(battle.isAdjacent((byte) 5, (byte) 5, (byte) 5, (byte) 7));
    }

    @Test
    public void pathsEndOnAFreeCellNextToAnEnemyAndNeverOnAnOwnUnit() {
        Host.onGameThread(() -> {
            Host.at(hero, 8, 3);
            Host.at(rogue, 5, 3);
            battle.setActiveUnit(hero);
            Host.call(battle, "computeReachable", hero);
            // The path to the free cell (7,4) has two entries, the second being the target.
            short[][] free = (short[][]) Host.call(battle, "findPath", (byte) 8, (byte) 3, (byte) 7, (byte) 4);
            assertEquals(2, free.length);
            assertEquals(7, free[1][0]);
            assertEquals(4, free[1][1]);
            // Aimed at the rogue on (5,3), the path stops one cell short at (6,3).
            short[][] toEnemy = (short[][]) Host.call(battle, "findPath", (byte) 8, (byte) 3, (byte) 5, (byte) 3);
            assertEquals(2, toEnemy.length);
            assertEquals(6, toEnemy[1][0]);
            assertEquals(3, toEnemy[1][1]);
            // (7,2) holds the player unit that the enemy tests attack, so no path ends there.
            assertNull(Host.call(battle, "findPath", (byte) 8, (byte) 3, (byte) 7, (byte) 2));
        });
    }

    @Test
    public void recruitingIsBoundByGoldStockAndUnitSize() {
        Host.onGameThread(() -> {
            battle.setCreatureIndex(battle.findDwellingTile((byte) 8, (byte) 5));
            // With the dwelling at (8,5) chosen and no gold, nothing can be recruited.
            assertEquals((byte) 0, Host.call(battle, "computeRecruitable"));
            battle.addGold((byte) 0, (short) 80);
            // 80 gold pays for two, at 40 each.
            assertEquals((byte) 2, Host.call(battle, "computeRecruitable"));
            battle.addGold((byte) 0, (short) 1000);
            assertEquals(1000, battle.getGold((byte) 0));
            // Gold stops at 1000 instead of reaching 1080, and only three can be recruited even
            // then.
            assertEquals((byte) 3, Host.call(battle, "computeRecruitable"));
        });
    }

    @Test
    public void hiringFillsUnitsOfTheTypeFirstThenRevivesAFallenSlot() {
        Host.onGameThread(() -> {
            battle.addGold((byte) 0, (short) 500);
            battle.setCreatureIndex(battle.findDwellingTile((byte) 8, (byte) 5));
            // A type 0 knight of five has room for one more creature of the dwelling's type.
            knight.setUnitType((byte) 0);
            knight.setCount((byte) 5);
            elf.takeDamage(10000);
            battle.setHireCount((byte) 3);
            Host.call(battle, "hireCreatures");
        });
        // Three hires: one fills the knight to six, and two revive the dead elf as a type 0 unit.
        assertEquals(6, knight.getCount());
        assertEquals(0, elf.getState());
        assertEquals(0, elf.getUnitType());
        assertEquals(2, elf.getCount());
        // Two creatures of 20 health give 40.
        assertEquals(2 * 20, elf.getHealth());
        // 500 - 3 * 40 = 380 gold, the stock is empty, and the side still has three units, so no
        // unit was added.
        assertEquals(380, battle.getGold((byte) 0));
        assertEquals(0, battle.getCreatureCount());
        assertEquals(3, battle.getUnitList((byte) 0).size());
    }

    @Test
    public void claimingNeedsGoldAClearRadiusAndAnotherOwner() {
        Host.onGameThread(() -> {
            battle.setCurrentPlayer((byte) 0);
            // The codes: 4 without gold, 1 with 200 gold and the rogue two rows away, 2 with the
            // rogue on the next cell, and 5 once side 0 owns the structure.
            assertEquals((byte) 4, Host.call(battle, "evaluateTile", (byte) 4, (byte) 0));
            battle.addGold((byte) 0, (short) 200);
            Host.at(rogue, 2, 0);
            assertEquals((byte) 1, Host.call(battle, "evaluateTile", (byte) 4, (byte) 0));
            Host.at(rogue, 3, 0);
            assertEquals((byte) 2, Host.call(battle, "evaluateTile", (byte) 4, (byte) 0));
            ((byte[]) Host.get(battle, "structureOwners"))[battle.findStructureTile((byte) 4, (byte) 0)] = 0;
            assertEquals((byte) 5, Host.call(battle, "evaluateTile", (byte) 4, (byte) 0));
        });
    }

    @Test
    public void ownedStructuresPayIncomeOrBonusesToTheirOwnerEachTurn() {
        Host.onGameThread(() -> {
            byte[] owners = (byte[]) Host.get(battle, "structureOwners");
            // Side 0 gets the structures at (1,6) and (4,0), and side 1 the one at (6,6).
            owners[battle.findStructureTile((byte) 1, (byte) 6)] = 0;
            owners[battle.findStructureTile((byte) 4, (byte) 0)] = 0;
            owners[battle.findStructureTile((byte) 6, (byte) 6)] = 1;
            Host.call(battle, "applyTurnBonuses", (byte) 0);
            // Side 0's turn brings 50 gold and sets its bonus 0 to 6; bonus 1 stays 0.
            assertEquals(50, battle.getGold((byte) 0));
            assertEquals(6, battle.creatureBonuses[0][0]);
            assertEquals(0, battle.creatureBonuses[0][1]);
            // Side 1's turn sets only its own bonus, and a further side 0 turn leaves side 1's
            // gold at 0.
            Host.call(battle, "applyTurnBonuses", (byte) 1);
            assertEquals(6, battle.creatureBonuses[1][1]);
            assertEquals(6, battle.creatureBonuses[0][0]);
            Host.call(battle, "applyTurnBonuses", (byte) 0);
            assertEquals(6, battle.creatureBonuses[1][1]);
            assertEquals(0, battle.getGold((byte) 1));
        });
    }

    @Test
    public void shrinesGiveTheirGiftOnceAndOnlyToThePlayer() {
        Host.onGameThread(() -> {
            battle.setCurrentPlayer((byte) 0);
            battle.setActiveUnit(knight);
            GameCanvas.instance.random = new Random(5);
            // The draw modulo 6, made positive, plus one, times 50 gives 50 to 300 gold.
            int found = (Math.abs(new Random(5).nextInt() % 6) + 1) * 50;
            cursorAt(8, 1);
            assertTrue((Boolean) Host.call(battle, "useHiddenCache"));
            assertEquals(found, battle.getGold((byte) 0));
            // A used cache gives nothing a second time.
            assertFalse((Boolean) Host.call(battle, "useHiddenCache"));
            assertEquals(found, battle.getGold((byte) 0));
            cursorAt(5, 6);
            Host.call(battle, "useHiddenCache");
            assertEquals(2, hero.getCountAt((byte) 2));
            // The road sign at (5,6) raises index 2 to 2 for the hero as well as the active
            // knight.
            assertEquals(2, knight.getCountAt((byte) 2));
            cursorAt(4, 2);
            Host.call(battle, "useHiddenCache");
            assertEquals(10, knight.getCountAt((byte) 0));
            assertEquals(10, knight.getCountAt((byte) 1));
            assertEquals(10, knight.getCountAt((byte) 3));
            // The shrine at (4,2) gives 10 at indexes 0, 1 and 3 to the active knight alone; the
            // hero's index 0 stays 0.
            assertEquals(0, hero.getCountAt((byte) 0));
            battle.setCurrentPlayer((byte) 1);
            cursorAt(6, 1);
            // On side 1's turn, the shrine at (6,1) refuses and stays free.
            assertFalse((Boolean) Host.call(battle, "useHiddenCache"));
            assertTrue(battle.isShrineFree((byte) 6, (byte) 1));
        });
    }

    @Test
    public void eventsShowTheirTextOnceForThePlayerOnly() {
        Host.onGameThread(() -> {
            battle.setCurrentPlayer((byte) 1);
            // Side 1 gets nothing at (6,3); side 0 then gets nothing at (6,4), the event at (6,3),
            // and nothing at (7,3).
            assertFalse((Boolean) Host.call(battle, "tryCollectEvent", 6, 3));
            battle.setCurrentPlayer((byte) 0);
            assertFalse((Boolean) Host.call(battle, "tryCollectEvent", 6, 4));
            assertTrue((Boolean) Host.call(battle, "tryCollectEvent", 6, 3));
            assertFalse((Boolean) Host.call(battle, "tryCollectEvent", 7, 3));
        });
        PairTable table = new PairTable(new byte[] {1, 2}, new byte[] {3, 4}, "text");
        assertFalse(table.matchPair((byte) 1, (byte) 4));
        // (2,4) sits at index 1 of both arrays and matches; (1,4) mixes indexes 0 and 1 and does
        // not.
        assertTrue(table.matchPair((byte) 2, (byte) 4));
        assertTrue(table.isFound());
    }

    /** The enemy's rogue, standing on the cell, makes its pick as updateEnemyTurn has it made. */
    private void enemyPicksFrom(EncounterPicker picker, int row, int col) {
        battle.setCurrentPlayer((byte) 1);
        battle.setActiveUnit(rogue);
        Host.at(rogue, row, col);
        // The picker chooses among the rogue's reachable cells, so these are computed before
        // loadTable, update and pick run in that order.
        Host.call(battle, "computeReachable", rogue);
        picker.loadTable();
        picker.update();
        picker.pick();
    }

    @Test
    public void enemyAttacksATargetInReachElseWalksToARandomReachableCell() {
        EncounterPicker picker = (EncounterPicker) Host.get(battle, "picker");
        Host.onGameThread(() -> {
            enemyPicksFrom(picker, 6, 2);
            // From (6,2) a player unit at (7,2) is in reach, so status 0 names that cell and the
            // picker is ready.
            assertEquals(0, picker.getStatus());
            assertEquals(7, picker.getRow());
            assertEquals(2, picker.getColumn());
            assertTrue(picker.isReady());
            enemyPicksFrom(picker, 2, 4);
            // From (2,4) nothing is in reach, and status 8 comes with a cell the rogue can reach.
            assertEquals(8, picker.getStatus());
            assertTrue(reachable(picker.getRow(), picker.getColumn()));
        });
    }

    @Test
    public void aRangedEnemyShootsOnlyAtTargetsBeyondTheNextCell() {
        EncounterPicker picker = (EncounterPicker) Host.get(battle, "picker");
        Host.onGameThread(() -> {
            rogue.setUnitType((byte) 2);
            Host.at(hero, 8, 3);
            enemyPicksFrom(picker, 6, 2);
            assertEquals(0, picker.getStatus());
            assertEquals(8, picker.getRow());
            // As type 2, the rogue passes over the unit at (7,2), next to it, for the hero two
            // rows away at (8,3).
            assertEquals(3, picker.getColumn());
        });
    }

    @Test
    public void theSaveRecordKeepsTheLevelReached() {
        Host.onGameThread(() -> {
            battle.setSavedLevel((byte) 1);
            battle.writeSave();
            battle.setSavedLevel((byte) 0);
            // The level is cleared before reading, so the 1 can only come from the record.
            battle.readSave();
            assertEquals(1, battle.getSavedLevel());
            byte[] record = GameCanvas.instance.loadRecord();
            assertEquals(16, record.length);
            assertEquals(1, record[11]);
            // The record is 16 bytes long; byte 11 holds level 1, and bytes 7 and 15 are both 0.
            assertEquals(0, record[7] | record[15]);
        });
    }
}
