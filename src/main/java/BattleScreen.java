/*
 * Runs a tile battle between side 0 (player) and side 1 (enemy). loadBattle and initBattle read
 * map layers, events and rosters from g.dat and sprites from the canvas data reader, and
 * setNextMode and commitMode step a mode machine through mission start, turn intros, upkeep, unit
 * control, defeat, victory and the next level. In control modes, computeReachable floods the
 * active unit's range, findPath plans an A* walk, stepPath moves along it and handlePendingAction
 * runs the action classifyTarget picked. Fights set dialogActive, so updateMoveAnim and paintMap
 * show a close-up instead of the map. An open message overlay receives every update and input tick
 * in place of the battle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Screen, whose isActive/setActive flag acts as a repaint request here. State changes call
 * setActive(true), and paint draws only while the flag is set and clears it afterwards, so an
 * unchanged frame is not redrawn.
 */
public final class BattleScreen extends Screen {
    /**
     * For each layer and tile group, holds the layer-wide tile ids that readTiles assigned in file
     * order. The group lengths also size the sprite arrays; for example,
     * terrainLayers[1][2].length is the number of dwelling images.
     */
    public byte[][][] terrainLayers; //The first dimension of the array represents different layer types, like base terrain and structure.
    /**
     * Indexed as tileKinds[layer][tileId]. pathCost adds one entry per non-empty layer of a cell
     * and turns -1 into 9999, while isPassable looks only at layer 1.
     */
    public byte[][] tileKinds; // Movement cost per tile id of each layer; -1 means impassable.

    // Per unit type: [0] attack, [1] defence, [2] health per creature, [4] movement, [5] 1 for ranged units
    public static short[][] unitStats;

    //0: tile code of the structure
    //1: gold income per turn
    //3: price
    //4: radius that must be free of enemies to claim it
    public static short[][] structureStats;

    // Per dwelling: [0] unit type, [1] creatures available, [4] price per creature
    public static short[][] dwellingStats;

    /**
     * Number of tile layers given in the g.dat header. It sizes layerOffsets and every per-layer
     * table, and readUnits reads this many rows*cols grids for each level.
     */
    private byte layerCount;
    /**
     * Number of level entries. advanceLevel treats a next level index equal to or above this as
     * the end of the campaign.
     */
    private byte entryCount;
    /**
     * Inclusive tile-id ranges set by readTiles. Terrain is layer 0 group 0; road, structure,
     * dwelling and shrine are groups 0 to 3 of layer 1. A group with zero tiles gets end = start -
     * 1, so its is* test matches nothing.
     */
    private byte terrainStart;
    private byte terrainEnd;
    private byte roadStart;
    private byte roadEnd;
    private byte structureStart;
    private byte structureEnd;
    private byte dwellingStart;
    private byte dwellingEnd;
    private byte shrineStart;
    private byte shrineEnd;
    /**
     * File offsets read by readHeader. readTiles skips to layerOffsets[0], and readUnits and
     * loadSavedBattle skip to entryOffsets[level], each on a freshly opened stream, so the values
     * count from the start of g.dat.
     */
    private int[] layerOffsets;
    private int[] entryOffsets;

    /**
     * tileUsed[layer][tileId] is 1 when markTiles saw that id anywhere on the current map. The
     * image loaders decode only those tiles and leave the other slots null to save memory.
     */
    private byte[][] tileUsed;

    /**
     * MapView owns the cursor, camera, highlight and path overlays and draws the map. This class
     * feeds it layers, units, images and cell lists.
     */
    private MapView map;

    private Vector enemyUnits; // Units owned by side 1
    private Vector playerUnits; // Units owned by side 0

    // Map events triggered by stepping on their tiles.
    private Vector events;

    /**
     * Sprite arrays filled by loadAllImages from numbered frames of the canvas data reader.
     * clearImages drops them all before the next level is built.
     */
    private Image[] terrainImages;
    private Image[] roadImages;
    private Image[] flagImages;
    private Image[] castleImages;
    private Image[] shrineImages;
    /**
     * unitImages[unitType][frame] holds three frames for each of the eight unit types; the map
     * view receives the same array.
     */
    private Image[][] unitImages;
    /**
     * bannerImages[set][frame] follows the shape of bannerFrames and is also handed to the map as
     * its cursor images.
     */
    private Image[][] bannerImages;
    private Image[] iconImages;
    private Image[] panelArrowImages;
    private Image[] panelImages;
    private Image[] coinImages;
    private Image[] badgeImages;
    private Image[] markerImages;
    public Image arrowImage;

    // Mirrored frames of the defending unit, loaded for each fight.
    private Image[] flippedUnitImages;

    /**
     * Sprites for layer 2, indexed directly by its tile code 0 to 12 through toStructureCodeIndex.
     */
    private Image[] structureImages;


    /**
     * The current level's grid as [layer][row][col] tile ids, with -1 for an empty cell, which
     * markTiles skips. MapView holds the same array through setLayers, so edits made here show on
     * the map.
     */
    private byte[][][] mapLayers;

    /**
     * tileNames[layer][tileId] as read by readTiles; getTileName serves only layer 1.
     */
    private String[][] tileNames;
    private String[] menuStrings;
    private String[] optionStrings;
    private String[] unitNames;

    /**
     * Frame-index lists for the fight view: set 0 is the two-frame approach loop and set 1 the
     * three-frame strike. advanceUnitFrame and advanceCursorFrame step through them and report
     * when a sequence wraps.
     */
    private byte[][] frameSequences = {{0, 1},
    {0, 1, 2}};

    /**
     * One entry per banner frame for four banner sets. loadBannerImages loads one image per entry,
     * seven in all, and updateMoveAnim plays set 0 on a hit and set 1 on a defeat.
     */
    private byte[][] bannerFrames = {{0, 1},
    {0, 1},
    {0},
    {0, 1}};

    /**
     * Shared dialog used for announcements, confirmations and menus. While overlayShown is true,
     * updateState and updateInput forward to it and the battle logic does not run.
     */
    private MenuPanel messageBox;
    private boolean overlayShown = false;
    /**
     * Side whose turn it is: enterMode sets 0 in mode 2 and 1 in mode 4. Many messages are shown
     * only when it is 0.
     */
    private byte currentPlayer;
    private byte savedLevel;
    /**
     * Up to 255 {row, col} cells the active unit can reach, padded with -1. computeReachable fills
     * the first reachableCount entries, and MapView highlights them.
     */
    private byte[][] reachableCells = new byte[255][2];
    /**
     * Walk produced by findPath; in each entry, [0] and [1] are the row and column. Null means no
     * walk, which issueOrder treats as the end of the unit's action.
     */
    private short[][] pathCells;
    private byte pathIndex;
    private boolean pathDone;
    /**
     * Scratch slots for the four orthogonal neighbours in the order west, east, north, south. A
     * slot stays -1 when that side is off the map.
     */
    private byte[][] neighbours = new byte[4][2];
    private byte reachableCount;
    /**
     * Movement cost accumulated per cell during computeReachable; 0 means not reached yet.
     * readUnits reallocates it at the map's size for each level.
     */
    private short[][] distances;
    /**
     * Fixed 255-slot queues for the flood fill. Removal shifts every entry down one slot, so the
     * head index stays at 0 and the tail equals the entry count.
     */
    private byte[][] openQueue = new byte[255][2];
    private byte[][] closedQueue = new byte[255][2];
    private byte openHead;
    private byte openTail;
    private byte closedHead;
    private byte closedTail;
    /**
     * Unit currently being moved. activeIndex is its position in the moving side's vector;
     * rollInitiative sets it and getNextUnit advances it.
     */
    private Unit activeUnit;
    private byte activeIndex;
    /**
     * Cleared to -1 by rollInitiative at the start of each side's turn.
     */
    private byte[] pathBuffer = new byte[12];
    /**
     * Open and closed node lists of findPath, reallocated at rows*cols entries on every search and
     * released with the level.
     */
    private short[][] openNodes;
    private short[][] closedNodes;
    /**
     * Milliseconds accumulated toward the next step of a walk; advanceStep moves the unit one cell
     * once this exceeds 50.
     */
    private short moveTimer;
    /**
     * Set when the cursor moves. handleControl calls planPath while it is set in modes 6 and 7,
     * and a successful plan clears it.
     */
    private boolean pathDirty = false;
    /**
     * Turn flags read by updatePlayerTurn and updateEnemyTurn: endTurnRequested leaves the control
     * mode, nextUnitRequested selects the next unit, unitDone marks the current unit finished, and
     * actionActive means it is walking or acting.
     */
    private boolean endTurnRequested;
    private boolean nextUnitRequested;
    private boolean unitDone;
    private boolean actionActive;
    /**
     * Structure index that evaluateTile approved for a claim; buildStructure reads it back after
     * the player confirms.
     */
    private byte unitIndex;
    /**
     * Per-kind tile counts from readUnits, which size the index arrays built by buildUnitIndex.
     * Entry k of those arrays describes the k-th tile of that kind in row-major order.
     */
    private byte structureTileCount;
    private byte[][] structureTiles;
    private byte[] structureTypes;
    /**
     * Owner side of each structure tile, -1 while unowned.
     */
    private byte[] structureOwners;
    /**
     * Dwelling index under the cursor, set by recruitUnits and used by the hire code and by
     * assignTarget.
     */
    private byte creatureIndex;
    private byte dwellingTileCount;
    private byte[][] dwellingTiles;
    /**
     * Dwelling type (a row of dwellingStats) per dwelling tile; creatureCounts holds the creatures
     * still for hire there.
     */
    private byte[] creatureTypes;
    private byte[] creatureOwners;
    private byte[] creatureCounts;
    /**
     * Creature count offered by recruitUnits and consumed by hireCreatures after confirmation.
     */
    private byte hireCount;
    private byte recruitCount;
    private byte shrineTileCount;
    private byte[][] shrineTiles;
    private byte[] shrineTypes;
    /**
     * 0 while a shrine tile is unused, 1 after markVisited.
     */
    private byte[] shrineStates;
    /**
     * Action queued by issueOrder and run by handlePendingAction after the walk. actionType is -1
     * for a plain move, 0 claim, 1 recruit, 2 fight, 3 shrine.
     */
    private boolean pendingAction;
    private byte actionType;
    /**
     * Defender in the current fight, located by startFight.
     */
    private Unit targetUnit;
    /**
     * Set once queueFight starts a fight and cleared when the fight view ends, so a fight cannot
     * be queued twice.
     */
    private boolean menuOpening = false;
    /**
     * True while the fight close-up runs. It switches updateState to updateMoveAnim and paint to
     * paintMap.
     */
    private boolean dialogActive = false;
    /**
     * Horizontal steps in the fight view, in pixels per update: moveStep for the active unit on
     * the left, cursorStep for the target on the right.
     */
    private byte moveStep;
    private byte cursorStep;
    /**
     * Fight-view animation state. Names starting with unit describe the active unit on the left;
     * names starting with cursor describe the target on the right, whose frames come from
     * flippedUnitImages.
     */
    private byte unitFrameSet;
    private byte unitFrame;
    private byte unitBannerSet;
    private byte unitBannerFrame;
    private byte cursorFrameSet;
    private byte flippedFrame;
    private byte cursorBannerSet;
    private byte cursorBannerFrame;
    private short unitMoveTimer;
    private short unitBannerTimer;
    private short cursorMoveTimer;
    private short cursorBannerTimer;
    /**
     * Fight-view positions stored as {y, x}; paintMap draws index 1 as x and index 0 as y.
     */
    private short[] unitScreenPos = new short[2];
    private short[] cursorScreenPos = new short[2];
    /**
     * Milliseconds of fight time before each side leaves state 0: startDelay is random and
     * cursorDelay is 0.
     */
    private short startDelay;
    private short cursorDelay;
    /**
     * Set when that side's unit is defeated, so paintMap stops drawing it and its badge.
     */
    private boolean unitHidden = false;
    private boolean cursorHidden = false;
    private long elapsedTime;
    /**
     * True when the target strikes back in the current fight. startFight sets it, and
     * resolveAttack, paintStatus and updateMoveAnim read it.
     */
    private boolean canCounter;
    /**
     * Damage display stage after both animations finish: 8 waits 200 ms, 9 shows the numbers
     * rising, and 10 holds for 1000 ms before the fight ends.
     */
    private byte damageStage = 8;
    /**
     * Per-side fight state: 0 waits, 1 approaches, 2 (active unit) or 3 (target) plays a strike, 5
     * plays the hit banner, 6 the defeat banner, and 7 means finished.
     */
    private byte unitAnimState;
    private byte cursorAnimState;
    /**
     * Losses rolled by resolveAttack for the target and for the active unit, shown as "-N" by
     * paintStatus.
     */
    private short damageToTarget;
    private short damageToActive;
    /**
     * Accumulators for updateDamageText and elapsed. elapsed shares its timer between the 200 ms
     * and 1000 ms waits and zeroes it when each wait ends.
     */
    private short spinnerTimer;
    private short elapsedTimer;
    /**
     * Y of the damage text. resetDamageDisplay sets 48, and updateDamageText lowers the value by
     * one each update.
     */
    private short damageTextY = 80;
    /**
     * Mode ids used across the class: 0 start, 2 and 4 turn intros, 3 and 5 upkeep after a turn, 6
     * player control, 7 enemy control, 8 defeat, 9 level complete, 10 campaign complete, 11
     * loading the next level.
     */
    private int currentMode = 0;
    private int nextMode = 0;
    /**
     * Two-phase mode switch: setNextMode sets both flags, and commitMode applies the change and
     * clears them on a later handleControl.
     */
    private boolean modeReady = false;
    private boolean busy = false;
    /**
     * Chooses the enemy's target cell and action; it is given both unit vectors.
     */
    private EncounterPicker picker;
    /**
     * Gold per side, kept at or below 1000 by addGold.
     */
    private short[] gold = new short[2];
    /**
     * Per-side bonuses recomputed by applyTurnBonuses: [0] adds to attack and [1] to defence in
     * calculateDamage, [2] adds to movement in computeCost.
     */
    public short[][] creatureBonuses = new short[2][4];

    /**
     * Loading is deferred to enter(), so nothing is built here.
     */
    public BattleScreen(int id) {
        super(id);
    }
    /**
     * Updates before painting, so paint sees this tick's changes.
     */
    public final void updateAndRender(long timeSinceLastTick, Graphics g) throws Exception {
        updateState(timeSinceLastTick);
        paint(g);
    }

    /**
     * Handles input only; game state advances through updateState.
     */
    public final void update(long timeSinceLastTick) {
        updateInput(timeSinceLastTick);
    }

    /**
     * Exactly one of three paths runs per tick: the overlay, normal map control, or the fight
     * animation.
     */
    public final void updateState(long elapsed) {
        if (overlayShown) {
            messageBox.update(elapsed);
            return;
        }

        if (!this.dialogActive) {
            handleControl((int)elapsed);
            return;
        }

        updateMoveAnim(elapsed);
        // Every fight tick requests a repaint, since the close-up moves continuously.
        setActive(true);
    }

    /**
     * Runs once the walk ends. A queued action is dispatched by actionType and then cleared so it
     * runs only once; with nothing queued, the move simply finishes. Both callers call endAction
     * afterwards in either case.
     */
    private final void handlePendingAction() {
        if (this.pendingAction) {
            switch (this.actionType) {
                case 0:
                    claimStructure();
                    break;
                case 1:
                    recruitUnits();
                    break;
                case 2:
                    queueFight();
                    break;
                case 3:
                    useHiddenCache();
                    break;
                default:
                    break;
            }
            
            this.pendingAction = false;
        } else {
            endAction();
        }
    }

    /**
     * Draws only when a repaint was requested. Mode 11 shows a blank screen while the next level
     * loads, a fight shows the close-up, and otherwise the map and any overlay are drawn.
     */
    public final void paint(Graphics g) {
        if (!isActive()) {
            return;
        }

        if (this.currentMode == 11) {
            paintBackground(g);
        } else {
            if (!this.dialogActive) {
                if (this.map != null) {
                    this.map.render(g);
                }

                if (this.overlayShown) {
                    this.messageBox.paint(g);
                }
            } else {
                paintMap(g);
            }

        }
        // Clears the request, so the next frame is skipped unless something changes.
        setActive(false);
    }

    /**
     * Draws the fight close-up: a black screen, then a 128-by-128 field of sixteen-pixel cells
     * shifted 16 pixels down, then the target, the active unit, the banners and the damage
     * numbers.
     */
    private final void paintMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        
        //translate from HUD area to game area
        g.translate(0, 16);
        g.setColor(4290841);
        g.fillRect(0, 0, 128, 128);
        
        // The backdrop repeats the layer-0 tile under the target across all 8-by-8 cells. Only the
        // top and bottom rows also get the road sprite chosen by indexFor.
        byte nBottomLeftTileCode = this.map.getCell((byte) 0, this.targetUnit.getRow(), this.targetUnit.getColumn());
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                byte tileIndex = this.toTerrainIndex(nBottomLeftTileCode);
                g.drawImage(this.terrainImages[tileIndex], col * 16, row * 16, Graphics.TOP | Graphics.LEFT);
                if (row == 0 || row == 7) {
                    int i = this.indexFor(tileIndex);
                    Image tileImg;
                    if ((tileImg = this.roadImages[i]) != null) {
                        g.drawImage(tileImg, col * 16, row * 16, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Target on the right, with the opposing side's badge one pixel left of it and 13 pixels
        // below its top.
        if (!this.cursorHidden) {
            g.drawImage(this.badgeImages[this.getOpposingPlayer()], this.cursorScreenPos[1] - 1, this.cursorScreenPos[0] + 13, Graphics.TOP | Graphics.LEFT);
            if (flippedUnitImages != null){
            	g.drawImage(flippedUnitImages[this.flippedFrame], this.cursorScreenPos[1], this.cursorScreenPos[0] , Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.cursorAnimState == 5 || this.cursorAnimState == 6) {
            g.drawImage(this.bannerImages[this.cursorBannerSet][this.cursorBannerFrame], this.cursorScreenPos[1], this.cursorScreenPos[0], Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < 6; ++i) {
            if (!this.unitHidden) {
                // Active unit on the left with the current side's badge; unitFrame indexes this
                // unit type's three frames.
                g.drawImage(this.badgeImages[this.getCurrentPlayer()], this.unitScreenPos[1] - 1, this.unitScreenPos[0] + 13, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.unitImages[this.activeUnit.getUnitType()][this.unitFrame], this.unitScreenPos[1], this.unitScreenPos[0], Graphics.TOP | Graphics.LEFT);
            }
        }

        // Banner drawn over the unit only while it plays a hit or defeat banner.
        if (this.unitAnimState == 5 || this.unitAnimState == 6) {
            g.drawImage(this.bannerImages[this.unitBannerSet][this.unitBannerFrame], this.unitScreenPos[1], this.unitScreenPos[0], Graphics.TOP | Graphics.LEFT);
        }
        this.paintStatus(g);

        g.translate(0, -16);
    }

    /**
     * Shows losses only in damageStage 9. Both strings are placed using the width of the target's
     * text. With the active unit at x 84 and "-37" 15 pixels wide, the left text starts at 84 - 5
     * - 15 = 64, and the target's text sits 8 pixels right of the target.
     */
    private final void paintStatus(Graphics g) {
        if (this.damageStage == 9) {
            String dmgTarget = new StringBuffer().append("-").append(this.damageToTarget).toString();
            String dmgActive = new StringBuffer().append("-").append(this.damageToActive).toString();
            int targetWidth = GameCanvas.smallFont.stringWidth(dmgTarget);
            int leftX = this.unitScreenPos[1] - 5 - targetWidth;
            int rightX = this.cursorScreenPos[1] + 8;

            g.setColor(16777215);

            // The active unit's loss is shown only when a counter-attack happened.
            if (this.canCounter) {
                g.drawString(dmgActive, leftX, this.damageTextY, Graphics.TOP | Graphics.LEFT);
            }

            g.drawString(dmgTarget, rightX, this.damageTextY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Blank frame drawn during mode 11.
     */
    private final void paintBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        g.setColor(268435455);
    }

    /**
     * Nothing is handled until loading finishes. Keys reach the map only in mode 6 while no walk
     * or action runs; in mode 8 (defeat), input goes to the retry dialog.
     */
    private void updateInput(long elapsed) {
    	if(!this.isLoaded()) return;
        if (this.overlayShown) {
            this.updateMessageBox(elapsed);
            return;
        }

        if (this.currentMode == 6) {
            if (!this.actionActive) {
                this.handleKeys(elapsed);
                return;
            }
        } else if (this.currentMode == 8) {
            this.updateDialog(elapsed);
        }
    }

    /**
     * Reads GameCanvas key bits and honours only the first matching bit per call. A direction
     * moves the cursor one sixteen-pixel tile and leaves pressedKeys set. Select, menu and info
     * clear pressedKeys so that one press acts once.
     */
    private void handleKeys(long elapsed) {
        if (!this.dialogActive && this.isLoaded()) {
            if (this.currentMode != 6) {
                return;
            }
            int deltaX = 0;
            int deltaY = 0;
            if ((GameCanvas.instance.pressedKeys & 0x1000) > 0) {
                deltaX = -16;
                deltaY = 0;
            } else if ((GameCanvas.instance.pressedKeys & 0x2000) > 0) {
                deltaX = 16;
                deltaY = 0;
            } else if ((GameCanvas.instance.pressedKeys & 0x4000) > 0) {
                deltaX = 0;
                deltaY = -16;
            } else if ((GameCanvas.instance.pressedKeys & 0x8000) > 0) {
                deltaX = 0;
                deltaY = 16;
            } else if ((GameCanvas.instance.pressedKeys & 0x10000) > 0 || (GameCanvas.instance.pressedKeys & 0x20000) > 0) {
                selectTileUnderCursor();
                GameCanvas.instance.pressedKeys = 0;
            } else if ((GameCanvas.instance.pressedKeys & 0x200) > 0) {
                openMenu();
                GameCanvas.instance.pressedKeys = 0;
            } else if ((GameCanvas.instance.pressedKeys & 0x40000) > 0) {
                showMessage(5, null, false, 0L, -1);
                GameCanvas.instance.pressedKeys = 0;
            }

            if (deltaX != 0 || deltaY != 0) {
                this.map.moveCursor(deltaX, deltaY);
                // The cursor moved, so handleControl rebuilds the path preview on the next tick.
                this.pathDirty = true;
                this.setActive(true);
            }
            return;
        }
    }

    /**
     * Selecting the unit's own cell ends its move; selecting a highlighted cell issues an order.
     * The cursor hides only when an action, not a plain move, was chosen.
     */
    private final void selectTileUnderCursor() {
        if (this.isUnitDone() || this.activeUnit == null) {
        	return;
        }

        byte nRow = this.map.getCursorRow();
        byte nCol = this.map.getCursorColumn();
        if (nRow == this.activeUnit.getRow() && nCol == this.activeUnit.getColumn()) {
            this.requestNextUnit();
            return;
        }
        if (this.isHighlighted(nRow, nCol)) {
            this.issueOrder(nRow, nCol);
            if (this.actionType != -1) {
                this.map.setCursorVisible(false);
            }
        }
    }

    /**
     * For side 1, planPath reads the picker's cell itself, while issueOrder uses the row and
     * column given here.
     */
    private final void planAt(int status, byte row, byte col) {
        this.planPath();
        this.issueOrder(row, col);
    }

    /**
     * Opens the unit menu only when the cursor is over a living unit, and only on the player's
     * turn.
     */
    private final void openMenu() {
        Unit unitAt;
        if ((unitAt = this.getUnitAtCursorOwner()) != null && unitAt.getState() != 1) {
            GameCanvas.instance.pressedKeys = 0;
            if (this.getCurrentPlayer() == 0) {
                this.showMessage(4, null, false, 0L, -1);
            }
        }
    }

    /**
     * Used in mode 8. Confirming the defeat dialog reloads the current level from g.dat; any other
     * result returns to the menu scene.
     */
    private final void updateDialog(long elapsed) {
        if (this.messageBox.isConfirmed()) {
            try {
                this.loadSavedBattle();
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        this.returnToMenu();
    }

    /**
     * Passes 0 elapsed time; the box's own timing runs through update in updateState.
     */
    private final void updateMessageBox(long elapsed) {
        this.messageBox.updateState(0L);
    }



    /**
     * Turns a selected highlighted cell into a walk and an optional action. Ranged units fire at
     * non-adjacent enemies without moving and refuse adjacent ones. Other actions at an adjacent
     * cell run at once, and farther ones run after walking the path planPath already built. A cell
     * with no action is a plain move, and having no path ends the unit's action.
     */
    private final void issueOrder(byte tileRow, byte tileCol) {
        // Ignores new orders while one is queued.
        if (this.pendingAction) {
            return;
        }
        this.actionType = this.classifyTarget(tileRow, tileCol);
        byte srcRow = this.activeUnit.getRow();
        byte srcCol = this.activeUnit.getColumn();

        // A visited shrine has nothing left to give, so the order becomes a plain move onto it.
        if (this.actionType == 3 && !this.isShrineFree(tileRow, tileCol)) {
            this.actionType = -1;
        }
        byte unitType = this.activeUnit.getUnitType();
        // unitStats column 5 is 1 for ranged units.
        byte unitRange = (byte) unitStats[unitType][5];
        byte unitRow = this.activeUnit.getRow();
        byte unitCol = this.activeUnit.getColumn();
        if (this.actionType == 2 && unitRange == 1) {
            if (this.isAdjacent(unitRow, unitCol, tileRow, tileCol)) {
                GameCanvas.instance.pressedKeys = 0;
                this.actionType = -1;
                if (this.getCurrentPlayer() == 0) {
                    this.showMessage(0, "Ranged units cannot attack adjacent enemies", false, 0L, -1);
                }
                return;
            }
            // pathDone is set with no walk, so the next control tick goes straight to
            // handlePendingAction.
            this.actionActive = true;
            this.pathDone = true;
            this.pendingAction = true;
            return;
        }

        if (this.actionType != -1) {
            this.pendingAction = true;
            // Adjacent or same-cell targets need no walk.
            if (this.isAdjacent(srcRow, srcCol, tileRow, tileCol)) {
                this.actionActive = true;
                this.pathDone = true;
                return;
            }
            // Only rewinds the existing pathCells. The path itself comes from planPath, which
            // handleControl reruns while pathDirty is set.
            this.prepareStep(tileRow, tileCol);
            if (this.pathCells == null) {
                this.actionActive = false;
                this.pathDone = false;
                this.endAction();
            }
        } else {
            this.prepareStep(tileRow, tileCol);
            if (this.pathCells != null) {
                this.actionActive = true;
                this.pathDone = false;
            } else {
                this.actionActive = false;
                this.pathDone = false;
                this.endAction();
            }
        }
    }

    /**
     * Checks run in priority order. An enemy unit on the cell means a fight even when it stands on
     * a structure, dwelling or shrine; otherwise the layer-1 tile class decides, and -1 means no
     * action.
     */
    private final byte classifyTarget(byte tileRow, byte tileCol) {
        byte tileCode = this.getLayerValue((byte) 1, tileRow, tileCol);
        int action = -1;

        if (this.isOccupied(this.getCurrentPlayer(), tileRow, tileCol)) {
            action = 2;
        } else if (this.isStructure(tileCode)) {
            action = 0;
        } else if (this.isDwelling(tileCode)) {
            action = 1;
        } else if (this.isShrine(tileCode)) {
            action = 3;
        }

        return (byte) action;
    }

    /**
     * Ignored while a switch is pending or when the mode is unchanged. Otherwise it only records
     * the target, and commitMode performs the switch on the next handleControl.
     */
    private final void setNextMode(int nextMode) {
        if (!this.isBusy()) {
            if (nextMode == this.currentMode) {
                return;
            }
            this.nextMode = nextMode;
            this.setBusy(true);
            this.setModeReady(true);
        }
    }

    private final void showOverlay() {
        this.overlayShown = true;
    }

    /**
     * Order matters: leaveMode cleans up according to the old currentMode and enterMode sets up
     * the new one. busy is cleared before enterMode, so setNextMode calls made while entering the
     * mode are accepted.
     */
    private final void commitMode() {
        if (this.isModeReady()) {
            this.leaveMode();
            this.currentMode = this.nextMode;
            this.setBusy(false);
            this.setModeReady(false);
            this.enterMode();
        }
    }

    /**
     * Does not search. It rewinds pathIndex over the path planPath already built and marks the
     * unit as walking when such a path exists.
     */
    private final void prepareStep(byte targetRow, byte targetCol) {
        if (this.pathCells != null) {
            this.actionActive = true;
            this.pathDone = false;
            this.pathIndex = 0;
        }
    }

    /**
     * Advances one cell each time advanceStep's timer completes and returns true on the call that
     * reaches the last cell. At about 16 ms per tick, a step takes four ticks (16, 32, 48, 64 >
     * 50), so a three-cell walk takes about twelve.
     */
    private final boolean stepPath(long elapsed) {
        if (!this.actionActive) {
            return true;
        }

        boolean finished = false;
        if (!this.pathDone && this.pathIndex < this.pathCells.length) {
            short targetRow = this.pathCells[this.pathIndex][0];
            short targetCol = this.pathCells[this.pathIndex][1];
            if (this.advanceStep(elapsed, (byte) targetRow, (byte) targetCol, (byte) targetRow, (byte) targetCol)) {
                ++this.pathIndex;
            }

            if (this.pathIndex == this.pathCells.length) {
                this.pathDone = true;
                finished = true;
            }
        }

        return finished;
    }

    /**
     * Moves the unit straight onto the target cell once more than 50 ms have built up, resets the
     * timer, and checks for event text at the new cell.
     */
    private final boolean advanceStep(long elapsed, byte fromRow, byte fromCol, byte toRow, byte toCol) {
        boolean finished = false;
        this.moveTimer = (short) (this.moveTimer + elapsed);
        if (this.moveTimer > 50) {
            this.activeUnit.setRow(toRow);
            this.activeUnit.setColumn(toCol);
            this.moveTimer = 0;
            finished = true;
            this.tryCollectEvent(toRow, toCol);
            this.setActive(true);
        }
        return finished;
    }

    /**
     * Leaving either upkeep mode clears the turn flags and the map overlays; leaving mode 10 asks
     * the canvas to change scene.
     */
    private final void leaveMode() {
        switch (this.currentMode) {
            case 3:
                this.setEndTurnRequested(false);
                this.setUnitDone(false);
                this.setNextUnitRequested(false);
                this.map.setShowHighlights(false);
                this.map.setShowPaths(false);
                break;
            case 5:
                this.setEndTurnRequested(false);
                this.setUnitDone(false);
                this.setNextUnitRequested(false);
                this.map.setShowHighlights(false);
                this.map.setShowPaths(false);
                break;
            case 10:
                GameCanvas.instance.requestScene(0, 1);
                break;
            default:
                break;
        }
        this.setActive(false);
    }


    /**
     * Sets up the mode just entered. Messages carry a follow-up mode id as their last argument,
     * for example 2 after the start message and 6 after the player's turn intro; -1 means none.
     */
    private final void enterMode() {
        switch (this.currentMode) {
            case 0:
                this.showMessage(0, "Mission Start!", true, 500L, 2);
                break;
            case 2:
                // Player turn: initiative picks the first unit, owned structures pay income and
                // bonuses, and the intro message follows.
                this.setCurrentPlayer((byte) 0);
                this.rollInitiative();
                this.applyTurnBonuses((byte) 0);
                this.messageBox.open(0, "Player's Turn", true, 500L, 6);
                this.showOverlay();
                break;
            // Upkeep after the player's turn: heals side 0, checks defeat and then victory, and
            // refills dwellings. handleControl then moves on to mode 4.
            case 3:
                this.map.setCursorVisible(false);
                this.healUnits((byte) 0);
                this.refreshUnitsForTurn(0);
                this.restockDwellings();
                break;
            case 4:
                this.setCurrentPlayer((byte) 1);
                this.rollInitiative();
                this.applyTurnBonuses((byte) 1);
                this.messageBox.open(0, "Enemy's Turn", true, 500L, 7);
                this.showOverlay();
                break;
            // The same upkeep after the enemy's turn, healing side 1; handleControl then moves on
            // to mode 2.
            case 5:
                this.healUnits((byte) 1);
                this.refreshUnitsForTurn(0);
                this.restockDwellings();
                break;
            // Player control: shows the cursor, centres on the unit, floods its range, and checks
            // whether its start cell holds event text.
            case 6:
                this.map.setCursorVisible(true);
                this.map.panToUnit(this.getActiveUnit());
                this.computeReachable(this.getActiveUnit());
                this.map.setHighlightCells(this.reachableCells);
                this.map.setShowHighlights(true);
                this.tryCollectEvent(this.getActiveUnit().getRow(), this.getActiveUnit().getColumn());
                break;
            // Enemy control: the same setup without the cursor or the event check.
            case 7:
                this.map.panToUnit(this.getActiveUnit());
                this.computeReachable(this.getActiveUnit());
                this.map.setHighlightCells(this.reachableCells);
                this.map.setShowHighlights(true);
                break;
            case 8:
                GameCanvas.instance.playTrack(2);
                GameCanvas.instance.startPlayback(false);
                this.showMessage(1, "Your forces have perished under the dark army! Press 'fire' to retry.", false, 0L, -1);
                break;
            case 9:
                this.showMessage(0, "Mission complete!", false, 0L, 11);
                GameCanvas.instance.playTrack(3);
                GameCanvas.instance.startPlayback(false);
                break;
            case 10:
                GameCanvas.instance.playTrack(5);
                GameCanvas.instance.startPlayback(false);
                this.showMessage(0, "Congratulations! You have completed Castle Siege! You are truly a hero!", false, 0L, 8);
                break;
            // The loaded flag is lowered around advanceLevel so that updateInput ignores keys
            // during the rebuild.
            case 11:
                this.setLoaded(false);
                this.advanceLevel();
                this.setLoaded(true);
                break;
            default:
                break;
        }

        this.setActive(true);
    }

    /**
     * Called back with a result. 0 closes the overlay and switches to returnCode unless it is -1,
     * 1 confirms a structure purchase, and 2 confirms hiring. Map animation paused by showMessage
     * resumes in every case.
     */
    public final void onMenuResult(int resultCode, int returnCode) {
        if (resultCode == 0) {
            this.overlayShown = false;
            if (returnCode != -1) {
                this.setNextMode(returnCode);
            }
        } else if (resultCode == 1) {
            this.showMessage(0, "Structure Acquired!", false, 0L, -1);
            this.buildStructure();
        } else if (resultCode == 2) {
            this.hireCreatures();
            this.showMessage(0, "Units Hired!", false, 0L, -1);
        }

        this.map.setAnimating(true);
        this.setActive(true);
    }

    /**
     * An OutOfMemoryError during loading is printed, and the screen is activated anyway.
     */
    public final void enter() {
        this.setActive(false);
        try {
            this.loadBattle();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        this.setActive(true);
    }

    /**
     * Releases only the static stat tables.
     */
    public final void exit() {
        this.setActive(false);
        this.clearStatics();
    }

    /**
     * State 0 starts at level 0; state 1 first reads the saved level from the record store. Both
     * point the canvas data stream at /cs.i, from which loadImage decodes frames. The loaded flag
     * is set again even for other states.
     */
    public final void loadBattle() throws OutOfMemoryError {
        this.setLoaded(false);
        switch (this.getState()) {
            case 0:
                GameCanvas.updateDataStream(new DataInputStream(this.getClass().getResourceAsStream("/cs.i")));
                this.initBattle((byte) 0);
                break;
            case 1:
                GameCanvas.updateDataStream(new DataInputStream(this.getClass().getResourceAsStream("/cs.i")));
                this.readSave();
                this.initBattle((byte) this.getSavedLevel());
                break;
            default:
                break;
        }
        this.setLoaded(true);
    }

    /**
     * Only the static tables are dropped; instance fields stay until releaseState.
     */
    public final void clearStatics() {
        unitStats = null;
        structureStats = null;
        unitStats = null;
        dwellingStats = null;
    }

    /**
     * Builds a level, and the order is required. Stat tables come before anything uses them.
     * readHeader gives the offsets that readTiles and readUnits skip to, and readTiles sets the
     * tile ranges readUnits counts with. buildUnitIndex needs those counts and mapLayers,
     * markTiles fills tileUsed before images load, and the message box needs the panel images. An
     * IOException stops the build silently.
     */
    private final void initBattle(byte level) throws OutOfMemoryError {
        this.setSavedLevel(level);
        try {
            this.map = new MapView(this);
            this.enemyUnits = new Vector();
            this.playerUnits = new Vector();
            this.events = new Vector();
            this.picker = new EncounterPicker(this, this.enemyUnits, this.playerUnits);
            this.initUnitStats();
            this.initStructureStats();
            this.initDwellingStats();
            this.readHeader();
            this.readTiles();
            this.readUnits(level);
            this.buildUnitIndex();
            this.markTiles();
            this.loadAllImages();
            this.pushImagesToMap();
            this.map.setUnitLists(this.enemyUnits, this.playerUnits);
            this.map.setAnimationFrames(this.bannerFrames);
            this.messageBox = new MenuPanel(this.panelImages, this.panelArrowImages, this);
            this.messageBox.setTextParts(this.menuStrings);
            this.messageBox.setMenuItems(this.optionStrings);
            this.resetGold();
            this.clearStructureOwners();
            this.restartBattle();
        } catch (IOException ex) {
        }
    }

    /**
     * Sets mode 0 directly rather than through setNextMode, so it works even while a switch is
     * pending.
     */
    private final void restartBattle() {
        this.currentMode = 0;
        this.enterMode();
    }

    /**
     * Header layout: a byte layer count, a byte entry count, then one 16-bit offset per layer and
     * one per entry.
     */
    private final void readHeader() throws IOException {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/g.dat"));
        this.layerCount = dis.readByte();
        this.entryCount = dis.readByte();
        this.layerOffsets = new int[this.layerCount];
        this.entryOffsets = new int[this.entryCount];
        int index = 0;

        while (index < this.layerCount) {
            this.layerOffsets[index] = dis.readShort();
            ++index;
        }

        index = 0;

        while (index < this.entryCount) {
            this.entryOffsets[index] = dis.readShort();
            ++index;
        }

        dis.close();
    }

    /**
     * Per layer: a skipped name and a group count. Per group: two skipped bytes, a skipped name
     * and a tile count, then per tile a parameter byte and a name. Ids run on across the groups of
     * one layer: groups of 10, 6, 6 and 3 tiles in layer 1 give roads 0-9, structures 10-15,
     * dwellings 16-21 and shrines 22-24, which are the codes the fixed to*Index and to*Code tables
     * use.
     */
    private final void readTiles() throws IOException {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/g.dat"));
        dis.skip(this.layerOffsets[0]);
        this.terrainLayers = new byte[this.layerCount][][];
        this.tileKinds = new byte[this.layerCount][];
        this.tileUsed = new byte[this.layerCount][];
        this.tileNames = new String[this.layerCount][];
        byte[][][] paramMap = new byte[this.layerCount][][];
        String[][][] mapNames = new String[this.layerCount][][];

        for (int layerIndex = 0; layerIndex < this.layerCount; layerIndex++) {
            dis.readUTF();
            byte groupCount = dis.readByte();
            this.terrainLayers[layerIndex] = new byte[groupCount][];
            paramMap[layerIndex] = new byte[groupCount][];
            mapNames[layerIndex] = new String[groupCount][];
            byte tileMaxID = 0;

            for (byte j = 0; j < groupCount; j++) {
                dis.readByte();
                dis.readByte();
                dis.readUTF();
                byte tileCount = dis.readByte();
                this.terrainLayers[layerIndex][j] = new byte[tileCount];
                paramMap[layerIndex][j] = new byte[tileCount];
                mapNames[layerIndex][j] = new String[tileCount];
                byte groupStartIndex = tileMaxID;
                for (byte groupIndex = 0; groupIndex < tileCount; groupIndex++) {
                    byte terrainParam = dis.readByte();
                    String mapName = dis.readUTF();
                    this.terrainLayers[layerIndex][j][groupIndex] = tileMaxID;
                    paramMap[layerIndex][j][groupIndex] = terrainParam;
                    mapNames[layerIndex][j][groupIndex] = mapName;
                    tileMaxID++;
                }

                // Only the first group of layer 0 and the first four groups of layer 1 get named
                // ranges.
                if (layerIndex == 0) {
                    if (j == 0) {
                        this.terrainStart = (byte) groupStartIndex;
                        this.terrainEnd = (byte) (groupStartIndex + (tileCount - 1));
                    }
                } else if (layerIndex == 1) {
                    if (j == 0) {
                        this.roadStart = (byte) groupStartIndex;
                        this.roadEnd = (byte) (groupStartIndex + (tileCount - 1));
                    } else if (j == 1) {
                        this.structureStart = (byte) groupStartIndex;
                        this.structureEnd = (byte) (groupStartIndex + (tileCount - 1));
                    } else if (j == 2) {
                        this.dwellingStart = (byte) groupStartIndex;
                        this.dwellingEnd = (byte) (groupStartIndex + (tileCount - 1));
                    } else if (j == 3) {
                        this.shrineStart = (byte) groupStartIndex;
                        this.shrineEnd = (byte) (groupStartIndex + (tileCount - 1));
                    }
                }
            }

            // Per-layer tables are sized by that layer's total tile count.
            this.tileKinds[layerIndex] = new byte[tileMaxID];
            this.tileNames[layerIndex] = new String[tileMaxID];
            this.tileUsed[layerIndex] = new byte[tileMaxID];
        }

        // The second pass flattens parameters and names into id-indexed tables. uniqueID restarts
        // at 0 for each layer and walks the groups in the same order, so it reproduces the ids
        // assigned above.
        for (byte layerIndex = 0; layerIndex < this.terrainLayers.length; ++layerIndex) {
            byte uniqueID = 0;

            for (byte tileGroupCnt = 0; tileGroupCnt < this.terrainLayers[layerIndex].length; ++tileGroupCnt) {
                for (byte tileID = 0; tileID < this.terrainLayers[layerIndex][tileGroupCnt].length; ++tileID) {
                    this.tileKinds[layerIndex][uniqueID] = paramMap[layerIndex][tileGroupCnt][tileID];
                    this.tileNames[layerIndex][uniqueID] = mapNames[layerIndex][tileGroupCnt][tileID];
                    ++uniqueID;
                }
            }
        }

        dis.close();
    }

    /**
     * Level entry layout: two skipped strings, row and column counts, layerCount grids of
     * rows*cols tile bytes, the events, then the enemy and player rosters. Each roster record is a
     * unit type, a skipped byte, a start row and a start column.
     */
    private final void readUnits(byte level) throws IOException {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/g.dat"));
        dis.skip(this.entryOffsets[level]);
        dis.readUTF();
        dis.readUTF();
        byte rows = dis.readByte();
        byte cols = dis.readByte();
        int nEnemyTiles = 0;
        // distances must match the map's size because computeReachable indexes it by cell.
        byte[][][] layers = new byte[this.layerCount][rows][cols];
        this.distances = new short[rows][cols];

        // Counts are rebuilt from the level data each time a level is read.
        this.structureTileCount = 0;
        this.dwellingTileCount = 0;
        this.shrineTileCount = 0;

        for (int layerIndex = 0; layerIndex < this.layerCount; ++layerIndex) {
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    byte tileCode = dis.readByte(); //tile data
                    layers[layerIndex][y][x] = tileCode;
                    // Only layer 1 is classified. buildUnitIndex scans the same layer with the
                    // same tests, so its cursors end exactly at these counts.
                    if (layerIndex == 1) {
                        if (this.isStructure(tileCode)) {
                            ++this.structureTileCount;
                        } else if (this.isDwelling(tileCode)) {
                            ++this.dwellingTileCount;
                        } else if (this.isShrine(tileCode)) {
                            ++this.shrineTileCount;
                        }
                    }
                }
            }
        }

        this.mapLayers = layers;
        // The map shares this array rather than a copy.
        this.map.setLayers(layers);

        byte pairsCount = dis.readByte(); //Event count
        // Each event lists the cells that trigger it and the text tryCollectEvent shows.
        for (int eventIndex = 0; eventIndex < pairsCount; ++eventIndex) {
            byte pairCount = dis.readByte();
            byte[] row = new byte[pairCount];
            byte[] col = new byte[pairCount];

            for (int row_col = 0; row_col < pairCount; ++row_col) {
                row[row_col] = dis.readByte();
                col[row_col] = dis.readByte();
            }
            String name = dis.readUTF(); //The text to display after stepping on one of the tiles.
            PairTable pairTable = new PairTable(row, col, name);
            this.events.addElement(pairTable);
        }

        byte creatureStashCount = dis.readByte();

        for (byte i = 0; i < creatureStashCount; ++i) {
            byte unitType = dis.readByte();
            // Every roster unit starts with 6 creatures and animation set 0; enemies also start
            // with moves, attack range and speed set to 0.
            Unit unitMoved = new Unit(unitType, this.frameSequences[0], (byte) 6);
            dis.readByte();
            unitMoved.setSide((byte) 1);
            unitMoved.setRow(dis.readByte()); //unit start row
            unitMoved.setColumn(dis.readByte()); //unit start column
            unitMoved.setFrame((byte) 0);
            unitMoved.setMovesLeft(0);
            unitMoved.setAttackRange(0);
            unitMoved.setSpeed(0);
            this.enemyUnits.addElement(unitMoved);
        }

        byte creatureCount = dis.readByte();
        for (byte i = 0; i < creatureCount; ++i) {
            byte type = dis.readByte();
            Unit unitData = new Unit(type, this.frameSequences[0], (byte) 6);
            dis.readByte();
            unitData.setSide((byte) 0);
            unitData.setRow(dis.readByte());
            unitData.setColumn(dis.readByte());
            unitData.setFrame((byte) 0);
            this.playerUnits.addElement(unitData);
        }

        dis.close();
    }

    /**
     * Also loads menu strings (resource 1) and option strings (resource 2), keeping earlier values
     * if loading fails. Names come from resource 3 out of order, and type 7's name joins names[8]
     * and names[7] with a space. As an example row, the hero (type 6) gets attack 40, defence 32,
     * 100 health per creature and movement 4.
     */
    private final void initUnitStats() {
        String[] names = this.loadStrings(3, null);
        this.menuStrings = this.loadStrings(1, this.menuStrings);
        this.optionStrings = this.loadStrings(2, this.optionStrings);
        unitStats = new short[8][7];
        this.unitNames = new String[8];
        this.unitNames[0] = names[0];
        unitStats[0][0] = 22;
        unitStats[0][1] = 12;
        unitStats[0][2] = 20;
        unitStats[0][3] = 1;
        unitStats[0][4] = 5;
        unitStats[0][5] = 0;
        unitStats[0][6] = 0;
        this.unitNames[1] = names[3];
        unitStats[1][0] = 25;
        unitStats[1][1] = 20;
        unitStats[1][2] = 40;
        unitStats[1][3] = 1;
        unitStats[1][4] = 3;
        unitStats[1][5] = 0;
        unitStats[1][6] = 0;
        this.unitNames[2] = names[2];
        unitStats[2][0] = 20;
        unitStats[2][1] = 10;
        unitStats[2][2] = 20;
        unitStats[2][3] = 4;
        unitStats[2][4] = 4;
        unitStats[2][5] = 1;
        unitStats[2][6] = 0;
        this.unitNames[3] = names[4];
        unitStats[3][0] = 35;
        unitStats[3][1] = 28;
        unitStats[3][2] = 50;
        unitStats[3][3] = 1;
        unitStats[3][4] = 3;
        unitStats[3][5] = 0;
        unitStats[3][6] = 0;
        this.unitNames[4] = names[5];
        unitStats[4][0] = 30;
        unitStats[4][1] = 12;
        unitStats[4][2] = 35;
        unitStats[4][3] = 3;
        unitStats[4][4] = 3;
        unitStats[4][5] = 1;
        unitStats[4][6] = 0;
        this.unitNames[5] = names[6];
        unitStats[5][0] = 50;
        unitStats[5][1] = 32;
        unitStats[5][2] = 100;
        unitStats[5][3] = 1;
        unitStats[5][4] = 4;
        unitStats[5][5] = 0;
        unitStats[5][6] = 1;
        this.unitNames[6] = names[7];
        unitStats[6][0] = 40;
        unitStats[6][1] = 32;
        unitStats[6][2] = 100;
        unitStats[6][3] = 1;
        unitStats[6][4] = 4;
        unitStats[6][5] = 0;
        unitStats[6][6] = 0;
        this.unitNames[7] = new StringBuffer().append(names[8]).append(' ').append(names[7]).toString();
        unitStats[7][0] = 44;
        unitStats[7][1] = 36;
        unitStats[7][2] = 120;
        unitStats[7][3] = 1;
        unitStats[7][4] = 4;
        unitStats[7][5] = 0;
        unitStats[7][6] = 0;
    }

    /**
     * Rows are structure types 0 to 5. Type 0, for example, pays 100 gold per turn, costs 500 and
     * uses radius 2. Types 2 to 5 pay no income; applyTurnBonuses grants bonuses for types 2, 3
     * and 4 instead.
     */
    private final void initStructureStats() {
        structureStats = new short[6][5];
        structureStats[0][0] = 10;
        structureStats[0][3] = 500;
        structureStats[0][1] = 100;
        structureStats[0][2] = 1000;
        structureStats[0][4] = 2;
        structureStats[1][0] = 11;
        structureStats[1][3] = 200;
        structureStats[1][1] = 50;
        structureStats[1][2] = 1000;
        structureStats[1][4] = 1;
        structureStats[2][0] = 12;
        structureStats[2][3] = 200;
        structureStats[2][1] = 0;
        structureStats[2][2] = 0;
        structureStats[2][4] = 1;
        structureStats[3][0] = 13;
        structureStats[3][3] = 200;
        structureStats[3][1] = 0;
        structureStats[3][2] = 0;
        structureStats[3][4] = 1;
        structureStats[4][0] = 14;
        structureStats[4][3] = 250;
        structureStats[4][1] = 0;
        structureStats[4][2] = 0;
        structureStats[4][4] = 1;
        structureStats[5][0] = 12;
        structureStats[5][3] = 350;
        structureStats[5][1] = 0;
        structureStats[5][2] = 0;
        structureStats[5][4] = 1;
    }

    /**
     * Rows are dwelling types 0 to 5. Dwelling 3, for example, offers unit type 3 at 110 gold each
     * with 2 creatures per restock; dwelling 5 offers one creature of type 5 at 550.
     */
    private final void initDwellingStats() {
        dwellingStats = new short[6][5];
        dwellingStats[0][0] = 0;
        dwellingStats[0][3] = 1;
        dwellingStats[0][4] = 40;
        dwellingStats[0][1] = 3;
        dwellingStats[0][2] = 5;
        dwellingStats[1][0] = 1;
        dwellingStats[1][3] = 1;
        dwellingStats[1][4] = 50;
        dwellingStats[1][1] = 3;
        dwellingStats[1][2] = 5;
        dwellingStats[2][0] = 2;
        dwellingStats[2][3] = 1;
        dwellingStats[2][4] = 50;
        dwellingStats[2][1] = 3;
        dwellingStats[2][2] = 5;
        dwellingStats[3][0] = 3;
        dwellingStats[3][3] = 2;
        dwellingStats[3][4] = 110;
        dwellingStats[3][1] = 2;
        dwellingStats[3][2] = 5;
        dwellingStats[4][0] = 4;
        dwellingStats[4][3] = 2;
        dwellingStats[4][4] = 120;
        dwellingStats[4][1] = 2;
        dwellingStats[4][2] = 5;
        dwellingStats[5][0] = 5;
        dwellingStats[5][3] = 3;
        dwellingStats[5][4] = 550;
        dwellingStats[5][1] = 1;
        dwellingStats[5][2] = 5;
    }

    /**
     * Rebuilds the per-kind index arrays from mapLayers[1]. Old arrays are dropped and gc runs
     * first to lower peak memory. Tiles get consecutive indices in row-major order: structures
     * start unowned, dwellings start full at their stat [1] count, and shrines start unused. A
     * kind with count 0 keeps null arrays, which the lookup loops never touch because they stop at
     * the count.
     */
    private final void buildUnitIndex() {
        this.structureTiles = null;
        this.structureTypes = null;
        this.structureOwners = null;
        this.creatureTypes = null;
        this.creatureOwners = null;
        this.dwellingTiles = null;
        this.creatureCounts = null;
        this.shrineTypes = null;
        this.shrineStates = null;
        this.shrineTiles = null;
        System.gc();
        
        if (this.structureTileCount > 0) {
            this.structureTypes = new byte[this.structureTileCount];
            this.structureOwners = new byte[this.structureTileCount];
            this.structureTiles = new byte[this.structureTileCount][2];
        }

        if (this.dwellingTileCount > 0) {
            this.creatureTypes = new byte[this.dwellingTileCount];
            this.creatureOwners = new byte[this.dwellingTileCount];
            this.dwellingTiles = new byte[this.dwellingTileCount][2];
            this.creatureCounts = new byte[this.dwellingTileCount];
        }

        if (this.shrineTileCount > 0) {
            this.shrineTypes = new byte[this.shrineTileCount];
            this.shrineStates = new byte[this.shrineTileCount];
            this.shrineTiles = new byte[this.shrineTileCount][2];
        }

        byte structureCursor = 0;
        byte dwellingCursor = 0;
        byte shrineCursor = 0;
        for (int row = 0; row < this.mapLayers[1].length; ++row) {
            for (int col = 0; col < this.mapLayers[1][row].length; ++col) {
                byte tileCode = this.mapLayers[1][row][col];
                if (this.isStructure(tileCode)) {
                    this.structureTypes[structureCursor] = this.toStructureIndex(tileCode);
                    this.structureTiles[structureCursor][0] = (byte) row;
                    this.structureTiles[structureCursor][1] = (byte) col;
                    this.structureOwners[structureCursor] = -1;
                    ++structureCursor;
                } else if (this.isDwelling(tileCode)) {
                    this.creatureTypes[dwellingCursor] = this.toDwellingIndex(tileCode);
                    this.dwellingTiles[dwellingCursor][0] = (byte) row;
                    this.dwellingTiles[dwellingCursor][1] = (byte) col;
                    this.creatureOwners[dwellingCursor] = -1;
                    this.creatureCounts[dwellingCursor] = (byte) dwellingStats[this.creatureTypes[dwellingCursor]][1];
                    ++dwellingCursor;
                } else if (this.isShrine(tileCode)) {
                    this.shrineTypes[shrineCursor] = this.toShrineIndex(tileCode);
                    this.shrineTiles[shrineCursor][0] = (byte) row;
                    this.shrineTiles[shrineCursor][1] = (byte) col;
                    this.shrineStates[shrineCursor] = 0;
                    ++shrineCursor;
                }
            }
        }
    }

    /**
     * Flags every tile id used on any layer of the level, so the loaders skip sprites the map
     * never shows.
     */
    private final void markTiles() {
        for (int layerIndex = 0; layerIndex < this.layerCount; ++layerIndex) {
            for (int row = 0; row < this.mapLayers[layerIndex].length; ++row) {
                for (int col = 0; col < this.mapLayers[layerIndex][row].length; ++col) {
                    byte tileCode;
                    if ((tileCode = this.mapLayers[layerIndex][row][col]) != -1) {
                        this.tileUsed[layerIndex][tileCode] = 1;
                    }
                }
            }
        }
    }

    /**
     * All data-reader frames must be decoded before release() frees the reader. The arrow comes
     * from a separate PNG and loads afterwards.
     */
    private final void loadAllImages() {
        this.loadTerrainSprites();
        this.loadUnitImages();
        this.loadBannerImages();
        this.loadIconImages();
        this.loadPanelArrowImages();
        this.loadPanelImages();
        this.loadCoinImages();
        this.loadBadgeImages();
        this.loadMarkerImages();
        GameCanvas.getDataReader().release();
        System.gc();
        this.loadArrowImage();
    }

    private final void loadTerrainSprites() {
        this.loadTerrainImages();
        this.loadRoadImages();
        this.loadStructureImages();
        this.loadFlagImages();
        this.loadCastleImages();
        this.loadShrineImages();
    }

    /**
     * Terrain frames are numbered from 0. Only ids 0 and 1 map through toTerrainIndexAlt, so later
     * slots are never filled, and unused terrain stays null.
     */
    private final void loadTerrainImages() {
        int nTerrainCnt = this.terrainLayers[0][0].length;
        if (this.terrainImages == null) {
            this.terrainImages = new Image[nTerrainCnt];
        }

        for (int idx = 0; idx < nTerrainCnt; ++idx) {
            byte nTerrainImageIndex;
            if ((nTerrainImageIndex = this.toTerrainIndexAlt((byte) idx)) != -1) {
                if (this.tileUsed[0][nTerrainImageIndex] == 1) {
                    Image txrTerrain = this.loadImage(idx);
                    this.terrainImages[idx] = txrTerrain;
                } else {
                    this.terrainImages[idx] = null;
                }
            }
        }

    }

    /**
     * Road sprite i is frame i + 2, loaded only if road tile i appears on the map.
     */
    private final void loadRoadImages() {
        int tileCnt = this.terrainLayers[1][0].length;
        if (this.roadImages == null) {
            this.roadImages = new Image[tileCnt];
        }

        for (int idx = 0; idx < tileCnt; ++idx) {
            byte nRoadImageIndex;
            if ((nRoadImageIndex = this.toRoadTileIndex((byte) idx)) != -1) {
                if (this.tileUsed[1][nRoadImageIndex] == 1) {
                    Image txrRoad = this.loadImage(idx + 2);
                    this.roadImages[idx] = txrRoad;
                } else {
                    this.roadImages[idx] = null;
                }
            }
        }

    }

    private final void loadStructureImages() {
        if (this.structureImages == null) {
            this.structureImages = new Image[13];
        }

        // Frame layout after the terrain block T returned by getTerrainCount: icons at T+31, panel
        // arrows at T+35, badges at T+38, coins at T+40 and layer-2 sprites at T+42. Each offset
        // adds the previous block's size.
        int nStructureOffset = this.getTerrainCount() + this.getRoadOffset() + this.getFlagOffset() + 4 + 3 + 2 + 2;

        for (int idx = 0; idx < 13; ++idx) {
            byte nStructureIndex;
            if ((nStructureIndex = this.toStructureImageIndex((byte) idx)) != -1) {
                // Layer-2 ids are checked against tileUsed[2] directly, since
                // toStructureImageIndex is the identity for 0 to 12.
                if (this.tileUsed[2][nStructureIndex] == 1) {
                    Image txrStructure = this.loadImage(idx + nStructureOffset);
                    this.structureImages[idx] = txrStructure;
                } else {
                    this.structureImages[idx] = null;
                }
            }
        }

    }

    /**
     * Flags for structure tiles: slot i checks tile code 10 + i and loads frame 22 + i.
     */
    private final void loadFlagImages() {
        int flagCount = this.terrainLayers[1][1].length;
        if (this.flagImages == null) {
            this.flagImages = new Image[flagCount];
        }

        for (int idx = 0; idx < flagCount; ++idx) {
            byte flagCode;
            if ((flagCode = this.toStructureCode((byte) idx)) != -1) {
                if (this.tileUsed[1][flagCode] == 1) {
                    Image flagImage = this.loadImage(idx + 22);
                    this.flagImages[idx] = flagImage;
                } else {
                    this.flagImages[idx] = null;
                }
            }
        }

    }

    /**
     * Dwelling sprites: slot i checks tile code 16 + i and loads frame 28 + i.
     */
    private final void loadCastleImages() {
        int castleCount = this.terrainLayers[1][2].length;
        if (this.castleImages == null) {
            this.castleImages = new Image[castleCount];
        }

        for (int idx = 0; idx < castleCount; ++idx) {
            byte dwellingCode;
            if ((dwellingCode = this.toDwellingCode((byte) idx)) != -1){
                if (this.tileUsed[1][dwellingCode] == 1) {
                    Image castleImage = this.loadImage(idx + 28);
                    this.castleImages[idx] = castleImage;
                } else {
                    this.castleImages[idx] = null;
                }
            }
        }

    }

    /**
     * Shrine sprites: slot i checks tile code 22 + i and loads frame 12 + i.
     */
    private final void loadShrineImages() {
        int nShrineTileCnt = this.terrainLayers[1][3].length;
        if (this.shrineImages == null) {
            this.shrineImages = new Image[nShrineTileCnt];
        }

        for (int idx = 0; idx < nShrineTileCnt; ++idx) {
            byte nShrineIndex = this.toShrineCode((byte) idx);
            if (this.tileUsed[1][nShrineIndex] == 1) {
                Image txrShrine = this.loadImage(idx + 12);
                this.shrineImages[idx] = txrShrine;
            } else {
                this.shrineImages[idx] = null;
            }
        }
    }

    /**
     * The frame for type t, frame f is T + 7 + 3t + f. With T = 27, type 2 frame 1 is frame 41.
     */
    private final void loadUnitImages() {
        int firstImage = this.getTerrainCount() + 7;
        this.unitImages = new Image[8][3];

        for (int nRow = 0; nRow < 8; ++nRow) {
            for (int nCol = 0; nCol < 3; ++nCol) {
                Image unitImage = this.loadImage(nRow * 3 + nCol + firstImage);
                this.unitImages[nRow][nCol] = unitImage;
            }
        }

    }

    /**
     * Banner frames are consecutive from 15: set 0 uses 15 and 16, set 1 uses 17 and 18, set 2
     * uses 19, and set 3 uses 20 and 21.
     */
    private final void loadBannerImages() {
        if (this.bannerImages == null) {
            this.bannerImages = new Image[4][];
        }

        int imageIndex = 0;
        for (int nBanner = 0; nBanner < 4; ++nBanner) {
            int nBannerFrameCnt = this.bannerFrames[nBanner].length;
            this.bannerImages[nBanner] = new Image[nBannerFrameCnt];

            for (int nBannerFrame = 0; nBannerFrame < nBannerFrameCnt; ++nBannerFrame) {
                Image banner = this.loadImage(imageIndex + 15);
                this.bannerImages[nBanner][nBannerFrame] = banner;
                ++imageIndex;
            }
        }

    }

    private final void loadIconImages() {
        int offset = this.getTerrainCount() + this.getRoadOffset() + this.getFlagOffset();
        if (this.iconImages == null) {
            this.iconImages = new Image[4];
        }

        for (int idx = 0; idx < 4; ++idx) {
            Image icon = this.loadImage(idx + offset);
            this.iconImages[idx] = icon;
        }

    }

    private final void loadPanelArrowImages() {
        int offset = this.getTerrainCount() + this.getRoadOffset() + this.getFlagOffset() + 4;
        if (this.panelArrowImages == null) {
            this.panelArrowImages = new Image[3];
        }

        for (int idx = 0; idx < 3; ++idx) {
            Image arrow = this.loadImage(idx + offset);
            this.panelArrowImages[idx] = arrow;
        }

    }

    /**
     * Fixed frames 84 and 85, independent of the terrain count.
     */
    private final void loadPanelImages() {
        this.panelImages = new Image[2];
        this.panelImages[0] = this.loadImage(84);
        this.panelImages[1] = this.loadImage(85);
    }

    private final void loadCoinImages() {
        int offset = this.getTerrainCount() + this.getRoadOffset() + this.getFlagOffset() + 4 + 3 + 2;
        if (this.coinImages == null) {
            this.coinImages = new Image[2];
        }

        for (int idx = 0; idx < 2; ++idx) {
            Image coin = this.loadImage(idx + offset);
            this.coinImages[idx] = coin;
        }

    }

    private final void loadBadgeImages() {
        int offset = this.getTerrainCount() + this.getRoadOffset() + this.getFlagOffset() + 4 + 3;
        if (this.badgeImages == null) {
            this.badgeImages = new Image[2];
        }

        for (int idx = 0; idx < 2; ++idx) {
            Image badge = this.loadImage(idx + offset);
            this.badgeImages[idx] = badge;
        }

    }

    /**
     * Fixed frames 82 and 83, independent of the terrain count.
     */
    private final void loadMarkerImages() {
        if (this.markerImages == null) {
            this.markerImages = new Image[2];
        }

        this.markerImages[0] = this.loadImage(82);
        this.markerImages[1] = this.loadImage(83);
    }

    /**
     * Decodes the bytes buildFrame returns as one image. It needs the data reader still open, so
     * calls belong before the release() in loadAllImages.
     */
    private final Image loadImage(int imageIndex) {
        byte[] imageData;
        return Image.createImage(imageData = GameCanvas.getDataReader().buildFrame(imageIndex), 0, imageData.length);
    }

    /**
     * Returns the loaded strings, or the given fallback unchanged when loading throws.
     */
    private final String[] loadStrings(int resourceId, String[] fallbackStrings) {
        try {
        	fallbackStrings = GameCanvas.instance.loadStrings(resourceId);
        } catch (IOException ignored) {
        }
        return fallbackStrings;
    }

    /**
     * MapView draws units, the cursor and markers with the same arrays this class loaded.
     */
    private final void pushImagesToMap() {
        this.map.setUnitImages(this.unitImages);
        this.map.setCursorImages(this.bannerImages);
        this.map.setMarkerImages(this.markerImages);
    }

    public final void setBusy(boolean value) {
        this.busy = value;
    }

    public final void setModeReady(boolean value) {
        this.modeReady = value;
    }

    public final void setSavedLevel(byte value) {
        this.savedLevel = value;
    }

    public final void setActiveUnit(Unit value) {
        this.activeUnit = value;
    }

    public final void setCurrentPlayer(byte value) {
        this.currentPlayer = value;
    }

    public final void setUnitIndex(byte value) {
        this.unitIndex = value;
    }

    public final void setCreatureIndex(byte value) {
        this.creatureIndex = value;
    }

    public final void setEndTurnRequested(boolean value) {
        this.endTurnRequested = value;
    }

    public final void setNextUnitRequested(boolean value) {
        this.nextUnitRequested = value;
    }

    public final void setUnitDone(boolean value) {
        this.unitDone = value;
    }

    public final void setRecruitCount(byte value) {
        this.recruitCount = value;
    }

    public final void setHireCount(byte value) {
        this.hireCount = value;
    }

    public final byte getHireCount() {
        return this.hireCount;
    }

    /**
     * Defeated units (state 1) do not count, and a null list gives false.
     */
    public final boolean hasUnitAt(Vector units, byte row, byte col) {
        boolean found = false;
        if (units == null) {
            return false;
        }
        for (int i = 0; i < units.size(); ++i) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(i)).getState() != 1 && unit.getRow() == row && unit.getColumn() == col) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Each range test is inclusive at both ends and uses the bounds readTiles recorded.
     */
    public final boolean isTerrain(byte tileCode) {
        boolean isTerrain = false;
        if (tileCode >= this.terrainStart && tileCode <= this.terrainEnd) {
            isTerrain = true;
        }
        return isTerrain;
    }

    public final boolean isRoad(byte tileCode) {
        boolean isRoad = false;
        if (tileCode >= this.roadStart && tileCode <= this.roadEnd) {
            isRoad = true;
        }
        return isRoad;
    }

    public final boolean isStructure(byte tileCode) {
        boolean isStructure = false;
        if (tileCode >= this.structureStart && tileCode <= this.structureEnd) {
            isStructure = true;
        }
        return isStructure;
    }

    public final boolean isDwelling(byte tileCode) {
        boolean isDwelling = false;
        if (tileCode >= this.dwellingStart && tileCode <= this.dwellingEnd) {
            isDwelling = true;
        }
        return isDwelling;
    }

    public final boolean isShrine(byte tileCode) {
        boolean isShrine = false;
        if (tileCode >= this.shrineStart && tileCode <= this.shrineEnd) {
            isShrine = true;
        }
        return isShrine;
    }

    /**
     * enemyIdx is the side asking. The search runs over the other side's living units, so
     * isOccupied(0, r, c) looks for an enemy unit at (r, c).
     */
    public final boolean isOccupied(byte enemyIdx, byte row, byte col) {
        boolean occupied = false;
        int otherPlayer;
        if (enemyIdx == 0) {
            otherPlayer = 1;
        } else {
            otherPlayer = 0;
        }
        Vector enemyList;
        int size = (enemyList = getUnitList((byte) otherPlayer)).size();
        for (int idx = 0; idx < size; ++idx) {
            Unit enemy;
            if ((enemy = (Unit) enemyList.elementAt(idx)).getState() != 1 && enemy.getRow() == row && enemy.getColumn() == col) {
                occupied = true;
                break;
            }
        }
        return occupied;
    }

    /**
     * Accepts codes 0 to 12, the layer-2 codes that have sprites.
     */
    public final boolean isValidTileCode(byte tileCode) {
        boolean isValidTileCode = false;
        if (tileCode >= 0 && tileCode <= 12) {
            isValidTileCode = true;
        }
        return isValidTileCode;
    }

    /**
     * Row and column may range from 0 up to and including the map's row and column counts.
     */
    public final boolean isInsideMap(byte row, byte col) {
        boolean inside = false;
        if (row >= 0 && row <= this.map.getRowCount() && col >= 0 && col <= this.map.getColumnCount()) {
            inside = true;
        }
        return inside;
    }

    /**
     * Used by findTargetTile to place newly hired units. The cell must hold no living unit, carry
     * a road on layer 1 or a layer-2 code from 0 to 12, and have a total cost below 9999.
     */
    public final boolean isReachableTile(byte row, byte col) {
        boolean reachable = false;
        byte terrain = this.getLayerValue((byte) 1, row, col);
        if (!this.hasUnitAt(this.enemyUnits, row, col) && !this.hasUnitAt(this.playerUnits, row, col)) {
        	byte objectCode = this.getLayerValue((byte) 2, row, col);
            if ((this.isRoad(terrain) || this.isValidTileCode(objectCode)) && this.pathCost(row, col) < 9999) {
                reachable = true;
            }
        }
        return reachable;
    }

    /**
     * Orthogonal neighbours and the cell itself count; diagonals do not. From (3,4), both (3,5)
     * and (3,4) are adjacent, while (4,5) is not.
     */
    public final boolean isAdjacent(byte srcRow, byte srcCol, byte destRow, byte destCol) {
        boolean adjacent = false;
        for (int dr = -1; dr <= 1; ++dr) {
            for (int dc = -1; dc <= 1; ++dc) {
                if ((Math.abs(dr) != 1 || Math.abs(dc) != 1) && (byte) (srcRow + dr) == destRow && (byte) (srcCol + dc) == destCol) {
                    adjacent = true;
                    break;
                }
            }
        }
        return adjacent;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final boolean isModeReady() {
        return this.modeReady;
    }

    public final short getGold(byte player) {
        return this.gold[player];
    }

    /**
     * Caps the total at 1000, so 950 plus 100 stores 1000. Negative amounts are added without a
     * floor.
     */
    public final void addGold(byte player, short amount) {
        int total;
        if ((total = this.getGold(player) + amount) <= 1000) {
            this.gold[player] = (short) total;
            return;
        }
        this.gold[player] = 1000;
    }

    public final void resetGold() {
        for (int idx = 0; idx < 2; ++idx) {
            this.gold[idx] = 0;
        }

    }

    /**
     * Marks every structure unowned; called while building each level.
     */
    public final void clearStructureOwners() {
        for (int idx = 0; idx < this.structureTileCount; ++idx) {
            this.structureOwners[idx] = -1;
        }

    }

    public final Unit getActiveUnit() {
        return this.activeUnit;
    }

    public final byte getCurrentPlayer() {
        return this.currentPlayer;
    }

    public final byte getOpposingPlayer() {
        if (this.currentPlayer == 0) {
            return 1;
        }
        return 0;
    }

    public final boolean isEndTurnRequested() {
        return this.endTurnRequested;
    }

    /**
     * Delegates to MapView, which decides which unit lies under the cursor.
     */
    public final Unit getUnitAtCursorOwner() {
        return this.map.getUnitAtCursor();
    }

    /**
     * Returns the first living unit on the cell, or null; units must not be null.
     */
    public final Unit findUnitAt(Vector units, byte row, byte col) {
        Unit found = null;
        for (int i = 0; i < units.size(); ++i) {
            Unit unit;
            byte unitRow = (unit = (Unit) units.elementAt(i)).getRow();
            byte unitCol = unit.getColumn();
            if (unitRow == row && unitCol == col && unit.getState() != 1) {
                found = unit;
                break;
            }
        }
        return found;
    }

    public final boolean isNextUnitRequested() {
        return this.nextUnitRequested;
    }

    public final boolean isUnitDone() {
        return this.unitDone;
    }

    /**
     * Returns -1 before a map is loaded and for cells outside isInsideMap.
     */
    public final byte getLayerValue(byte layerIndex, byte row, byte col) {
        if (this.mapLayers == null) {
            return -1;
        }
        if (!this.isInsideMap(row, col)) {
            return -1;
        }
        return this.mapLayers[layerIndex][row][col];
    }

    /**
     * Frame 0 of the type's animation, or null before images load.
     */
    public final Image getUnitImage(byte index) {
        Image image = null;
        if (this.unitImages != null) {
            image = this.unitImages[index][0];
        }
        return image;
    }

    public final Image getIconImage(byte index) {
        return this.iconImages[index];
    }

    public final String getMenuString(int index) {
        return this.menuStrings[index];
    }

    public final String getTileName(byte index) {
        return this.tileNames[1][index];
    }

    /**
     * Picks the sprite for a tile id on a layer. Layer 0 goes by terrain range, layer 1 by road,
     * structure, dwelling or shrine range, and layer 2 by raw code. An id in no range gives null.
     */
    public final Image getTileImage(byte mapLayerType, byte name) {
        Image img = null;
        if (mapLayerType == 0) {
            if (this.isTerrain(name)) {
                byte idx = this.toTerrainIndex(name);
                if (this.terrainImages != null) {
                    img = this.terrainImages[idx];
                }
            }
        } else if (mapLayerType == 1) {
            if (this.isRoad(name)) {
                byte idx = this.toRoadIndex(name);
                if (this.roadImages != null) {
                    img = this.roadImages[idx];
                }
            } else if (this.isStructure(name)) {
                byte idx = this.toStructureIndex(name);
                if (this.flagImages != null) {
                    img = this.flagImages[idx];
                }
            } else if (this.isDwelling(name)) {
                byte idx = this.toDwellingIndex(name);
                if (this.castleImages != null) {
                    img = this.castleImages[idx];
                }
            } else if (this.isShrine(name)) {
                byte idx = this.toShrineIndex(name);
                if (this.shrineImages != null) {
                    img = this.shrineImages[idx];
                }
            }
        } else if (mapLayerType == 2) {
            byte idx = this.toStructureCodeIndex(name);
            img = this.structureImages[idx];
        }
        return img;
    }

    public final Image getBadgeImage(byte index) {
        return this.badgeImages[index];
    }

    public final Image getCoinImage(byte index) {
        return this.coinImages[index];
    }

    /**
     * Returns the last dwelling index matching the cell, and 0 when none matches, the same result
     * as a match at index 0.
     */
    public final byte findDwellingTile(byte row, byte col) {
        byte idx = 0;
        for (int i = 0; i < this.dwellingTileCount; ++i) {
            byte tileRow = this.dwellingTiles[i][0];
            byte tileCol = this.dwellingTiles[i][1];
            if (row == tileRow && col == tileCol) {
                idx = (byte) i;
            }
        }
        return idx;
    }

    public final byte getDwellingUnitType(byte dwellingIndex) {
        return (byte) dwellingStats[dwellingIndex][0];
    }

    /**
     * The same search over structure tiles, with the same 0 result when none matches.
     */
    public final byte findStructureTile(byte row, byte col) {
        byte i = 0;
        for (int idx = 0; idx < this.structureTileCount; ++idx) {
            byte eRow = this.structureTiles[idx][0];
            byte eCol = this.structureTiles[idx][1];
            if (row == eRow && col == eCol) {
                i = (byte) idx;
            }
        }
        return i;
    }

    /**
     * Maps flag slots 0-5 to structure tile codes 10-15; anything else gives -1.
     */
    public final byte toStructureCode(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 10;
                break;
            case 1:
                code = 11;
                break;
            case 2:
                code = 12;
                break;
            case 3:
                code = 13;
                break;
            case 4:
                code = 14;
                break;
            case 5:
                code = 15;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * Maps dwelling slots 0-5 to tile codes 16-21; anything else gives -1.
     */
    public final byte toDwellingCode(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 16;
                break;
            case 1:
                code = 17;
                break;
            case 2:
                code = 18;
                break;
            case 3:
                code = 19;
                break;
            case 4:
                code = 20;
                break;
            case 5:
                code = 21;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * Maps shrine slots 0-2 to tile codes 22-24; anything else gives -1.
     */
    public final byte toShrineCode(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 22;
                break;
            case 1:
                code = 23;
                break;
            case 2:
                code = 24;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * Identity for 0 and 1, -1 otherwise; paintMap uses the result as a terrainImages index.
     */
    public final byte toTerrainIndex(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * The same mapping as toTerrainIndex, used when loading terrain sprites.
     */
    public final byte toTerrainIndexAlt(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * Identity for road slots 0 to 9, -1 otherwise.
     */
    public final byte toRoadTileIndex(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            case 2:
                code = 2;
                break;
            case 3:
                code = 3;
                break;
            case 4:
                code = 4;
                break;
            case 5:
                code = 5;
                break;
            case 6:
                code = 6;
                break;
            case 7:
                code = 7;
                break;
            case 8:
                code = 8;
                break;
            case 9:
                code = 9;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * Identity for layer-2 codes 0 to 12, -1 otherwise.
     */
    public final byte toStructureImageIndex(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            case 2:
                code = 2;
                break;
            case 3:
                code = 3;
                break;
            case 4:
                code = 4;
                break;
            case 5:
                code = 5;
                break;
            case 6:
                code = 6;
                break;
            case 7:
                code = 7;
                break;
            case 8:
                code = 8;
                break;
            case 9:
                code = 9;
                break;
            case 10:
                code = 10;
                break;
            case 11:
                code = 11;
                break;
            case 12:
                code = 12;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * The same identity mapping, used when drawing layer-2 tiles.
     */
    public final byte toStructureCodeIndex(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            case 2:
                code = 2;
                break;
            case 3:
                code = 3;
                break;
            case 4:
                code = 4;
                break;
            case 5:
                code = 5;
                break;
            case 6:
                code = 6;
                break;
            case 7:
                code = 7;
                break;
            case 8:
                code = 8;
                break;
            case 9:
                code = 9;
                break;
            case 10:
                code = 10;
                break;
            case 11:
                code = 11;
                break;
            case 12:
                code = 12;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * Identity for road tile ids 0 to 9, used as the roadImages index.
     */
    public final byte toRoadIndex(byte index) {
        int code = -1;
        switch (index) {
            case 0:
                code = 0;
                break;
            case 1:
                code = 1;
                break;
            case 2:
                code = 2;
                break;
            case 3:
                code = 3;
                break;
            case 4:
                code = 4;
                break;
            case 5:
                code = 5;
                break;
            case 6:
                code = 6;
                break;
            case 7:
                code = 7;
                break;
            case 8:
                code = 8;
                break;
            case 9:
                code = 9;
                break;
            default:
                break;
        }
        return (byte) code;
    }

    /**
     * Inverse of toStructureCode: tile codes 10-15 map to structure types 0-5, and anything
     * outside the structure range gives -1.
     */
    public final byte toStructureIndex(byte index) {
        int code = -1;
        if (this.isStructure(index)) {
            if (index == 10) {
                code = 0;
            } else if (index == 11) {
                code = 1;
            } else if (index == 12) {
                code = 2;
            } else if (index == 13) {
                code = 3;
            } else if (index == 14) {
                code = 4;
            } else if (index == 15) {
                code = 5;
            }
        }
        return (byte) code;
    }

    /**
     * Maps tile codes 16-21 to dwelling types 0-5; anything else gives -1.
     */
    public final byte toDwellingIndex(byte index) {
        int code = -1;
        if (this.isDwelling(index)) {
            if (index == 16) {
                code = 0;
            } else if (index == 17) {
                code = 1;
            } else if (index == 18) {
                code = 2;
            } else if (index == 19) {
                code = 3;
            } else if (index == 20) {
                code = 4;
            } else if (index == 21) {
                code = 5;
            }
        }
        return (byte) code;
    }

    /**
     * Maps tile codes 22-24 to shrine types 0-2; anything else gives -1.
     */
    public final byte toShrineIndex(byte index) {
        int code = -1;
        if (this.isShrine(index)) {
            if (index == 22) {
                code = 0;
            } else if (index == 23) {
                code = 1;
            } else if (index == 24) {
                code = 2;
            }
        }
        return (byte) code;
    }

    public final byte getStructureIndexAt(byte row, byte col) {
        return this.toStructureIndex(this.getLayerValue((byte) 1, row, col));
    }

    /**
     * Owner of the structure on the cell, or -1 if unowned. A cell with no structure reads
     * structure 0's owner.
     */
    public final byte getStructureOwner(byte row, byte col) {
        byte tileIndex = this.findStructureTile(row, col);
        return this.structureOwners[tileIndex];
    }

    public final byte findShrineTile(byte row, byte col) {
        byte found = 0;

        for (int idx = 0; idx < this.shrineTileCount; ++idx) {
            byte tileRow = this.shrineTiles[idx][0];
            byte tileCol = this.shrineTiles[idx][1];
            if (row == tileRow && col == tileCol) {
                found = (byte) idx;
            }
        }

        return found;
    }

    /**
     * True while the shrine on the cell is unused.
     */
    public final boolean isShrineFree(byte row, byte col) {
        boolean free = false;
        byte tileIndex = this.findShrineTile(row, col);
        if (this.shrineStates[tileIndex] == 0) {
            free = true;
        }

        return free;
    }

    /**
     * Type of the structure evaluateTile last approved.
     */
    public final byte getTargetStructureType() {
        return this.structureTypes[this.unitIndex];
    }

    public final byte getUnitIndex() {
        return this.unitIndex;
    }

    /**
     * Only layer 1 decides: an empty cell is passable, and a tile whose tileKinds entry is -1 is
     * not.
     */
    public final boolean isPassable(byte row, byte col) {
        boolean passable = true;
        byte tileCode;
        if ((tileCode = this.map.getCell((byte) 1, row, col)) != -1 && this.tileKinds[1][tileCode] == -1) {
            passable = false;
        }

        return passable;
    }

    /**
     * Walks the player vector in mode 6 and the enemy vector otherwise. The index is incremented
     * first because rollInitiative already chose the first unit; past the end it resets to 0 and
     * returns false. With three units and index 0, successive calls move to 1, then 2, then return
     * false.
     */
    public final boolean getNextUnit() {
        boolean found = true;
        Vector units;
        if (this.currentMode == 6) {
            units = this.playerUnits;
        } else {
            units = this.enemyUnits;
        }
        if (units == null) {
            return false;
        }
        this.activeIndex++;
        if (this.activeIndex < units.size()) {
            this.activeUnit = (Unit) units.elementAt(this.activeIndex);
        } else {
            this.activeIndex = 0;
            this.activeUnit = null;
            found = false;
        }
        return found;
    }

    public final byte[][] getReachableCells() {
        return this.reachableCells;
    }

    public final byte getReachableCount() {
        return this.reachableCount;
    }

    /**
     * Scans all 255 entries including the -1 padding, unlike isReachableCell, which stops at
     * reachableCount.
     */
    public final boolean isHighlighted(byte row, byte col) {
        if (this.reachableCells == null) {
            return false;
        }
        boolean found = false;

        for (int idx = 0; idx < this.reachableCells.length; ++idx) {
            byte cellRow = this.reachableCells[idx][0];
            byte cellCol = this.reachableCells[idx][1];
            if (row == cellRow && col == cellCol) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * First type-6 unit in the player list, defeated or not; null if there is none.
     */
    public final Unit findHero() {
        Unit hero = null;

        for (int idx = 0; idx < this.playerUnits.size(); ++idx) {
            Unit unit;
            if ((unit = (Unit) this.playerUnits.elementAt(idx)).getUnitType() == 6) {
                hero = unit;
                break;
            }
        }

        return hero;
    }

    public final byte getCreatureUnitType() {
        return this.creatureTypes[this.creatureIndex];
    }

    public final byte getCreatureIndex() {
        return this.creatureIndex;
    }

    public final byte getCreatureCount() {
        return this.creatureCounts[this.creatureIndex];
    }

    public final String getUnitName(byte unitType) {
        return this.unitNames[unitType];
    }

    public final byte getSavedLevel() {
        return this.savedLevel;
    }

    public final Vector getUnitList(byte listIndex) {
        Vector unitList = null;
        if (listIndex == 0) {
            unitList = this.playerUnits;
        } else if (listIndex == 1) {
            unitList = this.enemyUnits;
        }
        return unitList;
    }

    /**
     * Counts every tile id in every layer except layer 2; the loaders use the result as the first
     * frame after terrain and layer-1 sprites. With three layers of 2, 25 and 13 tiles, it returns
     * 27.
     */
    public final int getTerrainCount() {
        int count = 0;

        for (int layer = 0; layer < this.layerCount; ++layer) {
            for (int group = 0; group < this.terrainLayers[layer].length; ++group) {
                for (int tile = 0; tile < this.terrainLayers[layer][group].length; ++tile) {
                    ++count;
                }
            }
        }

        return count - this.getStructureTileCount();
    }

    /**
     * Counts the tile ids defined for layer 2, not cells on the map.
     */
    public final int getStructureTileCount() {
        int count = 0;

        for (int group = 0; group < this.terrainLayers[2].length; ++group) {
            for (int tile = 0; tile < this.terrainLayers[2][group].length; ++tile) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Fixed frame-block sizes that the loaders add to getTerrainCount.
     */
    public final int getRoadOffset() {
        return 24;
    }

    public final int getFlagOffset() {
        return 7;
    }

    public final byte getRecruitCount() {
        return this.recruitCount;
    }

    /**
     * Counts defeated non-hero units up to 5, and returns 0 when the list has no hero at all. With
     * a hero and seven defeated units, the result is 5.
     */
    public final byte countRecruitable(byte player) {
        Vector units = this.getUnitList(player);
        byte result = 0;
        Unit hero = null;
        byte deadCount = 0;
        for (int idx = 0; idx < units.size(); ++idx) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(idx)).getState() == 1 && unit.getUnitType() != 6) {
                ++deadCount;
            }

            if (unit.getUnitType() == 6) {
                hero = unit;
            }
        }

        if (hero != null) {
            if (deadCount <= 5) {
                result = deadCount;
            } else {
                result = 5;
            }
        }

        return result;
    }

    /**
     * First defeated unit of the side; hireCreatures revives it instead of growing the vector.
     */
    public final Unit findFreeUnit(byte player) {
        Vector units = this.getUnitList(player);
        Unit free = null;

        for (int idx = 0; idx < units.size(); ++idx) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(idx)).getState() == 1) {
                free = unit;
                break;
            }
        }

        return free;
    }

    /**
     * Returns how many creatures the current side can buy at the selected dwelling. Gold divided
     * by price gives a cap, which is lowered to the creatures on offer, or otherwise to 6.
     * Whatever remains after topping same-type stacks up to 6 needs new stacks, and the roster
     * cannot exceed 12 units. Example: 500 gold at 50 gives 10, cut to the 3 on offer; a living
     * stack of 4 takes 2, leaving 1 for one new stack, so the result is 3.
     */
    public final byte computeRecruitable() {
        byte player = this.getCurrentPlayer();
        short playerGold = this.getGold(player);
        byte creatureType = this.getCreatureUnitType();
        byte dwellingIndex = this.getCreatureIndex();
        byte available = this.creatureCounts[dwellingIndex];
        byte unitType = (byte) dwellingStats[creatureType][0];
        short price = dwellingStats[creatureType][4];
        Vector units;
        int unitCount = (units = this.getUnitList(player)).size();
        int activeUnits = 0;
        // Integer division, so having less gold than one price returns 0 at once.
        byte purchasable = (byte) (playerGold / price);
        System.out.println(new StringBuffer().append("numberOfCreaturesAvailable is ").append(available).toString());
        System.out.println(new StringBuffer().append("number of creatures purchasable : ").append(purchasable).toString());
        if (purchasable == 0) {
            return purchasable;
        }
        if (purchasable > available) {
            purchasable = available;
        } else if (purchasable > 6) {
            purchasable = 6;
        }

        System.out.println(new StringBuffer().append("number of creatures purchasable after 1st filtering: ").append(purchasable).toString());
        int remaining = purchasable;

        // Counts living units while filling same-type stacks that hold fewer than 6.
        for (int idx = 0; idx < unitCount; ++idx) {
            Unit unit;
            byte type = (unit = (Unit) units.elementAt(idx)).getUnitType();
            byte count = unit.getCount();
            if (unit.getState() != 1) {
                ++activeUnits;
                if (unitType == type && count < 6) {
                    int freeSlots;
                    if ((freeSlots = 6 - count) <= remaining) {
                        remaining -= freeSlots;
                    } else {
                        remaining = 0;
                    }
                }
            }
        }

        if (remaining == 0) {
            return purchasable;
        }
        // With 12 living units no new stack fits, so only the top-ups count.
        if (activeUnits == 12) {
            return (byte) (purchasable - remaining);
        }
        this.countRecruitable(player);
        // Leftover creatures still need a whole stack: 7 remaining means one full stack plus one
        // partial, so newUnits is 2.
        int leftover = remaining % 6;
        int newUnits = remaining / 6;
        if (leftover > 0) {
            ++newUnits;
        }
        int totalUnits;
        if ((totalUnits = newUnits + unitCount) <= 12) {
            return (byte) (purchasable - (remaining - (newUnits * 6 - (6 - leftover))));
        }
        return (byte) (purchasable - (remaining - ((12 - totalUnits) * 6 - (6 - leftover))));
    }

    /**
     * Only side 0 can use a shrine. The first visit flips its state to 1 and returns true; later
     * visits return false.
     */
    private final boolean markVisited(byte row, byte col) {
        boolean didMark = false;
        if (this.currentPlayer != 1) {
            byte index = this.findShrineTile(row, col);
            if (this.shrineStates[index] == 0) {
                didMark = true;
                this.shrineStates[index] = 1;
            }
        }
        return didMark;
    }

    /**
     * Result codes for claimStructure: 1 claimable (the structure index is stored), 2 enemies
     * within the radius, 4 too little gold, 5 already owned by side 0, and 0 for a cell outside
     * the map. Ownership is tested for side 0, while gold and enemies are tested for the current
     * side.
     */
    private final byte evaluateTile(byte row, byte col) {
        int rc = 0;
        if (this.isInsideMap(row, col)) {
            if (this.isOwnedByOther((byte) 0, this.findStructureTile(row, col))) {
                if (this.hasEnoughGold(row, col)) {
                    if (this.isClearAround(row, col)) {
                        rc = 1;
                        this.setUnitIndex(this.findStructureTile(row, col));
                    } else {
                        rc = 2;
                    }
                } else {
                    rc = 4;
                }
            } else {
                rc = 5;
            }
        }
        return (byte) rc;
    }

    /**
     * True when the structure's owner differs from the given side, including when it is unowned
     * (-1). A side other than 0 or 1 is compared against -1.
     */
    public final boolean isOwnedByOther(byte player, byte tileIndex) {
        boolean other = false;
        int owner = -1;
        if (player == 0) {
            owner = 0;
        } else if (player == 1) {
            owner = 1;
        }

        if (this.structureOwners[tileIndex] != owner) {
            other = true;
        }

        return other;
    }

    /**
     * Compares the current side's gold with the price in column 3, for example 500 for structure
     * type 0.
     */
    public final boolean hasEnoughGold(byte row, byte col) {
        boolean enough = false;
        byte structureIndex = this.getStructureIndexAt(row, col);
        short price = structureStats[structureIndex][3];
        if (this.getGold(this.getCurrentPlayer()) >= price) {
            enough = true;
        }

        return enough;
    }

    /**
     * Checks the square of side 2*radius+1 centred on the cell for opposing living units; radius 2
     * at (5,5) covers rows and columns 3 to 7, 25 cells. The break leaves only the inner loop, but
     * clear stays false once set.
     */
    public final boolean isClearAround(byte row, byte col) {
        boolean clear = true;
        byte structureIndex = this.getStructureIndexAt(row, col);
        short radius = structureStats[structureIndex][4];
        byte player = this.getCurrentPlayer();

        for (int r = row - radius; r <= row + radius; r++) {
            for (int c = col - radius; c <= col + radius; c++) {
                if (this.isInsideMap((byte) r, (byte) c) && this.isOccupied(player, (byte) r, (byte) c)) {
                    clear = false;
                    break;
                }
            }
        }

        return clear;
    }

    /**
     * Runs only in modes 2 and 4. Each unit of that side rolls 1-5 plus its movement stat, the
     * vector is sorted highest first, and the first living unit becomes active. A hero with
     * movement 4 rolling 3 gets 8.
     */
    private final void rollInitiative() {
        Vector unitVector = null;
        if (this.currentMode == 2) {
            unitVector = this.playerUnits;
        } else if (this.currentMode == 4) {
            unitVector = this.enemyUnits;
        }

        if (unitVector == null) {
            return;
        }
        for (int idx = 0; idx < this.pathBuffer.length; ++idx) {
            this.pathBuffer[idx] = -1;
        }

        int count = unitVector.size();
        for (int idx = 0; idx < count; ++idx) {
            Unit unit = (Unit) unitVector.elementAt(idx);
            unit.setBonus((short) (Math.abs(GameCanvas.instance.random.nextInt()) % 5 + 1 + unitStats[unit.getUnitType()][4]));
        }

        this.sortUnitsByInitiative(unitVector);
        boolean orderGiven = false;
        this.activeIndex = 0;
        while (!orderGiven) {
            Unit unit;
            if ((unit = (Unit) unitVector.elementAt(this.activeIndex)).getState() != 1) {
                this.setActiveUnit(unit);
                orderGiven = true;
            } else {
                ++this.activeIndex;
            }
            // Reaching the end of the vector requests defeat mode 8.
            if (this.activeIndex == count) {
                this.setNextMode(8);
            }
        }
    }

    /**
     * Resets the side's bonuses, then adds the effect of each structure it owns. Types 0 and 1 pay
     * their income (100 and 50), type 2 gives +6 attack, type 3 gives +6 defence, and type 4 gives
     * +1 movement. Two type-2 structures give +12.
     */
    private final void applyTurnBonuses(byte player) {
        if (this.structureTileCount > 0) {
            this.resetBonuses(player);

            for (int idx = 0; idx < this.structureTileCount; ++idx) {
                byte structureType = this.structureTypes[idx];
                byte owner;
                if ((owner = this.structureOwners[idx]) == player) {
                    if (structureType == 0) {
                        this.addGold(owner, structureStats[structureType][1]);
                    } else if (structureType == 1) {
                        this.addGold(owner, structureStats[structureType][1]);
                    } else if (structureType == 2) {
                        this.creatureBonuses[owner][0] += 6;
                    } else if (structureType == 3) {
                        this.creatureBonuses[owner][1] += 6;
                    } else if (structureType == 4) {
                        this.creatureBonuses[owner][2]++;
                    }
                }
            }
        }
    }

    private final void resetBonuses(byte player) {
        for (int bonus = 0; bonus < 4; ++bonus) {
            this.creatureBonuses[player][bonus] = 0;
        }
    }

    /**
     * Attack is the type's base plus the unit's slot-0 value plus the side's attack bonus; defence
     * is built the same way from slot 1 and the defence bonus. The roll is |rand % attack +
     * attack/2 - defence/4|, so attack 22, defence 20 and a remainder of 7 give 7 + 11 - 5 = 13.
     */
    private final int calculateDamage(Unit attackUnit, Unit defendUnit) {
        int attack = unitStats[attackUnit.getUnitType()][0] + attackUnit.getCountAt((byte) 0) + this.creatureBonuses[attackUnit.getSide()][0];
        int defence = unitStats[defendUnit.getUnitType()][1] + defendUnit.getCountAt((byte) 1) + this.creatureBonuses[defendUnit.getSide()][1];
        return Math.abs(GameCanvas.instance.random.nextInt() % attack + attack / 2 - defence / 4);
    }

    /**
     * One roll per creature in the striking unit, so a stack of 6 rolls six times and a stack of 0
     * deals no damage.
     */
    private int calculateTotalDamage(Unit attackUnit, Unit defendUnit) {
        int total = 0;
        byte count = attackUnit.getCount();

        for (int idx = 0; idx < count; ++idx) {
            total += this.calculateDamage(attackUnit, defendUnit);
        }

        return total;
    }

    /**
     * Both losses are rolled up front, so the animation only replays the result, and the counter
     * loss applies only with canCounter. Stacks are then recounted as health divided by
     * per-creature health, rounding down, so 75 health at 20 each leaves 3. A defeated unit is set
     * to 0.
     */
    private final void resolveAttack() {
        this.damageToTarget = (short) this.calculateTotalDamage(this.activeUnit, this.targetUnit);
        this.damageToActive = (short) this.calculateTotalDamage(this.targetUnit, this.activeUnit);
        this.targetUnit.takeDamage(this.damageToTarget);
        if (this.canCounter) {
            this.activeUnit.takeDamage(this.damageToActive);
        }

        int activeCount;
        if (this.activeUnit.getState() == 1) {
            activeCount = 0;
        } else {
            activeCount = this.activeUnit.getHealth() / unitStats[this.activeUnit.getUnitType()][2];
        }

        int targetCount;
        if (this.targetUnit.getState() == 1) {
            targetCount = 0;
        } else {
            targetCount = this.targetUnit.getHealth() / unitStats[this.targetUnit.getUnitType()][2];
        }

        this.activeUnit.setCount((byte) activeCount);
        this.targetUnit.setCount((byte) targetCount);
    }

    /**
     * Puts the damage display back at stage 8 and its starting height.
     */
    private final void resetDamageDisplay() {
        this.damageStage = 8;
        this.damageTextY = 48;
    }

    /**
     * isSelected marks a unit that has already struck back. startFight grants one counter per unit
     * until these flags are cleared for its side.
     */
    private final void clearActedFlags(byte side) {
        if (side == 0) {
            for (int idx = 0; idx < this.playerUnits.size(); ++idx) {
                ((Unit) this.playerUnits.elementAt(idx)).setSelected(false);
            }
        } else if (side == 1) {
            for (int idx = 0; idx < this.enemyUnits.size(); ++idx) {
                ((Unit) this.enemyUnits.elementAt(idx)).setSelected(false);
            }
        }

    }

    // Breadth-first flood fill of the cells the unit can reach with its movement points.
    private final boolean computeReachable(Unit actUnit) {
        // Queues and distances are cleared on each call because they are reused buffers.
        this.clearPairs(this.openQueue, 0, this.openQueue.length);
        this.clearPairs(this.closedQueue, 0, this.closedQueue.length);
        this.clearPairs(this.reachableCells, 0, this.reachableCells.length);
        this.resetDistances();
        this.resetNeighbours();
        byte startRow = actUnit.getRow();
        byte startCol = actUnit.getColumn();
        // Budget in cost units: (movement stat + the unit's slot-2 value + the side's movement
        // bonus) * 100. A hero with movement 4 and no bonus gets 400.
        int budget = this.computeCost(actUnit);
        this.enqueueOpen(startRow, startCol);

        while (!this.isQueueEmpty()) {
            byte[] expandRC;
            byte row = (expandRC = this.popFront())[0];
            byte col = expandRC[1];
            // Each cell is recorded once in the closed queue, which the second pass turns into the
            // result.
            if (!this.containsPair(this.closedQueue, row, col)) {
                this.enqueueClosed(row, col);
            }

            // A cell at or above the budget is not expanded further, and the second pass drops it.
            if (this.distances[row][col] < budget) {
                this.resetNeighbours();
                this.addNeighbours(row, col);

                for (int i = 0; i < this.neighbours.length; ++i) {
                    if (this.neighbours[i][0] != -1 && this.neighbours[i][1] != -1) {
                        byte r = this.neighbours[i][0];
                        byte c = this.neighbours[i][1];
                        int cost = this.pathCost(r, c);
                        int dis = this.distances[row][col] + cost;
                        // Distance 0 counts as unreached, so a cell is updated on first reach or
                        // when a cheaper route appears, and it is requeued unless it is already
                        // waiting.
                        if (this.distances[r][c] == 0 || dis < this.distances[r][c]) {
                            this.distances[r][c] = (short) dis;
                            if (!this.containsPair(this.openQueue, r, c)) {
                                this.enqueueOpen(r, c);
                            }
                        }
                    }
                }
            }
        }

        int count = 0;
        // Emits closed cells in first-visit order, keeping those under budget whose layer-1 tile
        // is passable.
        while (!isQueueEmptyBack()) {
        	byte[] v;
            byte row = (v = this.popBack())[0];
            byte col = v[1];
            if (this.distances[row][col] < budget && this.isPassable(row, col)) {
                this.reachableCells[count][0] = v[0];
                this.reachableCells[count][1] = v[1];
                ++count;
            }
        }

        this.reachableCount = (byte) count;
        return true;
    }

    /**
     * Movement budget for a unit. The bonus comes from currentPlayer's row, which is the unit's
     * side while that side is moving.
     */
    private final int computeCost(Unit attackUnit) {
        byte unitType = attackUnit.getUnitType();
        return (unitStats[unitType][4] + attackUnit.getCountAt((byte) 2) + this.creatureBonuses[this.currentPlayer][2]) * 100;
    }

    /**
     * Fills entries offset through end-1 with -1 pairs.
     */
    private final void clearPairs(byte[][] buffer, int offset, int end) {
        for (int idx = offset; idx < end; ++idx) {
            buffer[idx][0] = -1;
            buffer[idx][1] = -1;
        }

    }

    private final void resetNeighbours() {
        for (int idx = 0; idx < this.neighbours.length; ++idx) {
            for (int part = 0; part < this.neighbours[idx].length; ++part) {
                this.neighbours[idx][part] = -1;
            }
        }

    }

    /**
     * Maps 0 and 1 to themselves and any other code to 0.
     */
    private final int indexFor(int tileCode) {
        int index = 0;
        if (tileCode == 0) {
            index = 0;
        }else if (tileCode == 1) {
            index = 1;
        }
        return index;
    }
    /**
     * Fills only the slots whose neighbour is on the map; callers reset the array first so stale
     * slots read -1.
     */
    private final void addNeighbours(int row, int col) {
        if (col > 0) {
            this.neighbours[0][0] = (byte) row;
            // West
            this.neighbours[0][1] = (byte) (col - 1);
        }

        if (col < this.map.getColumnCount() - 1) {
            this.neighbours[1][0] = (byte) row;
            // east
            this.neighbours[1][1] = (byte) (col + 1);
        }

        if (row > 0) {
            this.neighbours[2][0] = (byte) (row - 1);
            // north
            this.neighbours[2][1] = (byte) col;
        }

        if (row < this.map.getRowCount() - 1) {
            this.neighbours[3][0] = (byte) (row + 1);
            // south
            this.neighbours[3][1] = (byte) col;
        }

    }

    /**
     * Sums tileKinds costs over every non-empty layer of the cell. An impassable tile adds 9999,
     * so any total of 9999 or more means blocked.
     */
    private final int pathCost(byte row, byte col) {
        short total = 0;
        int layers = this.map.getLayerCount();

        for (int layer = 0; layer < layers; ++layer) {
            byte tileCode;
            if ((tileCode = this.map.getCell((byte) layer, row, col)) != -1) {
                int cost;
                if ((cost = this.tileKinds[layer][tileCode]) == -1) {
                    cost = 9999;
                }

                total += cost;
            }
        }

        return total;
    }

    private final void resetDistances() {
        for (int row = 0; row < this.distances.length; ++row) {
            for (int col = 0; col < this.distances[row].length; ++col) {
                this.distances[row][col] = 0;
            }
        }

    }

    /**
     * With the head fixed at 0, empty means the tail is 0.
     */
    private final boolean isQueueEmpty() {
        boolean isEmpty = false;
        if (this.openHead == this.openTail) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Linear search over the whole buffer, padding included.
     */
    private final boolean containsPair(byte[][] buffer, byte row, byte col) {
        boolean found = false;

        for (int idx = 0; idx < buffer.length; ++idx) {
            if (row == buffer[idx][0] && col == buffer[idx][1]) {
                found = true;
                break;
            }
        }

        return found;
    }

    private final boolean isQueueEmptyBack() {
        boolean isEmpty = false;
        if (this.closedHead == this.closedTail) {
            isEmpty = true;
        }

        return isEmpty;
    }

    /**
     * Appends at the tail; the shifting removal keeps live entries in slots head to tail-1.
     */
    private final void enqueueOpen(int row, int col) {
        this.openQueue[this.openTail][0] = (byte) row;
        this.openQueue[this.openTail][1] = (byte) col;
        ++this.openTail;
    }

    private final void enqueueClosed(int row, int col) {
        this.closedQueue[this.closedTail][0] = (byte) row;
        this.closedQueue[this.closedTail][1] = (byte) col;
        ++this.closedTail;
    }

    /**
     * Takes the oldest open entry and shifts the rest down one slot through removeBack.
     */
    private final byte[] popFront() {
        byte[] pair;
        (pair = new byte[2])[0] = this.openQueue[this.openHead][0];
        pair[1] = this.openQueue[this.openHead][1];
        this.removeBack();
        return pair;
    }

    /**
     * Takes the oldest closed entry and shifts the rest down one slot through removeFront.
     */
    private final byte[] popBack() {
        byte[] pair;
        (pair = new byte[2])[0] = this.closedQueue[this.closedHead][0];
        pair[1] = this.closedQueue[this.closedHead][1];
        this.removeFront();
        return pair;
    }

    /**
     * Shifts closed entries down over the removed head and clears the old last slot; nothing
     * happens when the queue is empty.
     */
    private final void removeFront() {
        if (this.isQueueEmptyBack()) {
            return;
        }
        for (int idx = this.closedHead; idx < this.closedTail; ++idx) {
            this.closedQueue[idx][0] = this.closedQueue[idx + 1][0];
            this.closedQueue[idx][1] = this.closedQueue[idx + 1][1];
        }
        this.closedQueue[this.closedTail][0] = -1;
        this.closedQueue[this.closedTail][1] = -1;
        --this.closedTail;
    }

    /**
     * The same shift, for the open queue.
     */
    private final void removeBack() {
        if (this.isQueueEmpty()) {
            return;
        }

        for (int idx = this.openHead; idx < this.openTail; ++idx) {
            this.openQueue[idx][0] = this.openQueue[idx + 1][0];
            this.openQueue[idx][1] = this.openQueue[idx + 1][1];
        }

        this.openQueue[this.openTail][0] = -1;
        this.openQueue[this.openTail][1] = -1;
        --this.openTail;
    }

    /**
     * Player side only. The first event that is not yet found and whose cells include (row, col)
     * plays a track and shows its text; returns true when one matched.
     */
    private final boolean tryCollectEvent(int row, int col) {
        if (this.getCurrentPlayer() != 0) {
            return false;
        }

        for (int i = 0; i < this.events.size(); ++i) {
            PairTable pairTable;
            if ((pairTable = (PairTable) this.events.elementAt(i)) != null && !pairTable.isFound() && pairTable.matchPair((byte) row, (byte) col)) {
                if (this.getCurrentPlayer() == 0) {
                    GameCanvas.instance.playTrack(4);
                    GameCanvas.instance.startPlayback(false);
                    this.showMessage(0, pairTable.getName(), false, 0L, -1);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Check type 0 tests defeat before victory, so if both sides are wiped out, defeat wins. Type
     * 1 tests only defeat.
     */
    private final void refreshUnitsForTurn(int checkType) {
        if (checkType == 0) {
            if (this.allUnitsDone(this.playerUnits)) {
                this.showUnitsDoneMessage();
                return;
            }

            if (this.allUnitsDone(this.enemyUnits)) {
                this.showNoUnitsMessage();
                return;
            }
        } else if (checkType == 1 && this.allUnitsDone(this.playerUnits)) {
            this.showUnitsDoneMessage();
        }
    }

    /**
     * True when every unit is defeated, and also for an empty vector.
     */
    private final boolean allUnitsDone(Vector units) {
        boolean done = true;

        for (int idx = 0; idx < units.size(); ++idx) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(idx)).getState() != 1) {
                done = false;
                break;
            }
        }

        return done;
    }

    private final void showNoUnitsMessage() {
        this.setNextMode(9);
    }

    private final void showUnitsDoneMessage() {
        this.setNextMode(8);
    }

    /**
     * Sets up the close-up on its first call for a fight. The target is found at the cursor on the
     * player's turn and at the picker's cell on the enemy's. Both units start at y 64, the active
     * unit at x 32 and the target at x 96, with a random start delay. Damage is then resolved
     * straight away.
     */
    private void startFight() {
        if (!this.dialogActive) {
            byte player = this.getCurrentPlayer();
            int otherPlayer;
            if (player == 0) {
                otherPlayer = 1;
            } else {
                otherPlayer = 0;
            }
            Vector units = this.getUnitList((byte) otherPlayer);
            byte row;
            byte col;
            if (otherPlayer == 1) {
                row = this.map.getCursorRow();
                col = this.map.getCursorColumn();
            } else {
                row = this.picker.getRow();
                col = this.picker.getColumn();
            }

            this.targetUnit = this.findUnitAt(units, row, col);
            this.loadFlippedUnitImages(this.targetUnit.getUnitType());
            this.unitScreenPos[0] = 64;
            this.unitScreenPos[1] = 32;
            this.moveStep = 6;
            this.startDelay = (short) ((byte) Math.abs(GameCanvas.instance.random.nextInt() % 1000 + 1));
            this.unitFrameSet = 0;
            this.unitBannerSet = 0;
            this.unitFrame = 0;
            this.unitBannerFrame = 0;
            this.unitMoveTimer = 0;
            this.unitBannerTimer = 0;
            this.unitAnimState = 0;
            this.cursorScreenPos[0] = 64;
            this.cursorScreenPos[1] = 96;
            this.cursorStep = 0;
            this.cursorDelay = 0;
            this.cursorBannerSet = 0;
            this.cursorFrameSet = 0;
            this.flippedFrame = 0;
            this.cursorBannerFrame = 0;
            this.cursorMoveTimer = 0;
            this.cursorBannerTimer = 0;
            this.cursorAnimState = 0;
            this.unitHidden = false;
            this.cursorHidden = false;
            this.dialogActive = true;
        }

        byte activeType = this.activeUnit.getUnitType();
        byte activeRanged = (byte) unitStats[activeType][5];
        byte targetType = this.targetUnit.getUnitType();
        byte targetRanged = (byte) unitStats[targetType][5];
        // A counter needs a target that has not struck back yet, and neither unit may be ranged;
        // granting one marks the target.
        if (!this.targetUnit.isSelected() && activeRanged != 1 && targetRanged != 1) {
            this.canCounter = true;
            this.targetUnit.setSelected(true);
        } else {
            this.canCounter = false;
        }

        this.resolveAttack();
        this.resetDamageDisplay();
        GameCanvas.instance.playTrack(6);
    }




    /**
     * Pauses map animation and shows the overlay; onMenuResult resumes the animation.
     */
    private final void showMessage(int type, String text, boolean opaque, long delay, int nextState) {
        this.map.setAnimating(false);
        this.messageBox.open(type, text, opaque, delay, nextState);
        this.showOverlay();
        this.setActive(true);
    }

    /**
     * Starts at most one fight, ignoring the call while the close-up runs or a fight is already
     * queued.
     */
    private final void queueFight() {
        if (this.dialogActive) {
            return;
        }
        if (this.menuOpening) {
            return;
        }
        this.startFight();
        this.menuOpening = true;
    }

    /**
     * Steps the two fight state machines and then the damage display. When both sides reach state
     * 7, the numbers appear after 200 ms, rise for 500 ms and stay for 1000 ms; the close-up then
     * closes and the unit's action ends.
     */
    private final void updateMoveAnim(long elapsed) {
        if (!this.dialogActive) {
            return;
        }

        byte nRangeType = this.activeUnit.getUnitType();
        byte nRange = (byte) unitStats[nRangeType][5];
        boolean isActionFinished = false;
        this.elapsedTime += elapsed;


        switch (this.unitAnimState) {
            case 0:
                if (this.elapsedTime >= this.startDelay) {
                    this.unitAnimState = 1;
                }
                break;
            case 1:
                // Ranged units strike from where they stand.
                if (nRange == 1) {
                    this.unitAnimState = 2;
                    break;
                }

                this.advanceUnitFrame(elapsed);
                // Moves moveStep pixels per update until it stops 12 pixels short of the target.
                // From x 32 with step 6, it reaches the clamp at 84 after nine updates.
                int nUnitScreenPosX = this.unitScreenPos[1] + this.moveStep;
                int nCusScrPosX = this.cursorScreenPos[1] - 12;
                if (nUnitScreenPosX >= nCusScrPosX) {
                    this.unitScreenPos[1] = (short) nCusScrPosX;
                    this.unitMoveTimer = 0;
                    this.unitFrame = 0;
                    this.unitFrameSet = 1;
                    this.unitAnimState = 2;
                    GameCanvas.instance.startPlayback(false);
                } else {
                    this.unitScreenPos[1] = (short) nUnitScreenPosX;
                }

                break;


            case 2:

                // Plays the strike once through set 1; when it ends, the target starts its hit
                // banner.
                if (this.advanceUnitFrame(elapsed)) {
                    this.unitAnimState = 3;
                    this.cursorAnimState = 5;
                    this.unitMoveTimer = 0;
                    this.unitFrame = 0;
                    this.unitFrameSet = 0;
                }
                break;


            case 5:

                if (this.advanceBanner((byte) 0, elapsed)) {

                    // After the hit banner, a defeated unit is hidden and plays the defeat banner
                    // (set 1); otherwise it is finished.
                    if (this.activeUnit.getState() == 1) {
                        this.unitHidden = true;
                        this.unitAnimState = 6;
                        this.unitBannerSet = 1;
                    } else {
                        this.unitHidden = false;
                        this.unitAnimState = 7;
                        this.unitBannerSet = -1;

                    }

                    this.unitBannerTimer = 0;
                    this.unitBannerFrame = 0;
                }
                break;
            case 6:

                if (this.advanceBanner((byte) 1, elapsed)) {

                    this.unitAnimState = 7;
                    this.unitBannerSet = -1;
                    this.unitBannerTimer = 0;
                    this.unitBannerFrame = 0;
                }
                break;

            default:
                break;
        }


        switch (this.cursorAnimState) {
            case 0:
                if (this.elapsedTime >= this.cursorDelay) {
                    this.cursorAnimState = 1;
                }
                break;


            // With cursorStep 0 the target stays at x 96, and this test succeeds once the active
            // unit has closed to 84. Against a ranged unit, which stays at 32, the target waits
            // here until a banner state replaces this one.
            case 1: {

                this.advanceCursorFrame(elapsed);
                int targetX = this.cursorScreenPos[1] - this.cursorStep;
                int unitX = this.unitScreenPos[1] + 12;
                if (targetX <= unitX) {
                    this.cursorScreenPos[1] = (short) unitX;
                    this.cursorMoveTimer = 0;
                    this.flippedFrame = 0;
                    this.cursorFrameSet = 1;
                    this.cursorAnimState = 2;

                } else {
                    this.cursorScreenPos[1] = (short) targetX;
                }
                break;
            }


            // Counter strike on set 1. When it ends, the active unit plays its hit banner and the
            // target either plays its defeat banner or finishes.
            case 3:

                if (this.advanceCursorFrame(elapsed)) {
                    this.unitAnimState = 5;


                    if (this.targetUnit.getState() == 1) {
                        this.cursorHidden = true;
                        this.cursorBannerSet = 1;
                        this.cursorAnimState = 6;
                    } else {
                        this.cursorHidden = false;
                        this.cursorBannerSet = -1;
                        this.cursorAnimState = 7;
                    }

                    this.cursorBannerFrame = 0;
                    this.cursorBannerTimer = 0;
                }
                break;
            case 5:

                // After the target's hit banner, a target owed a counter against a melee active
                // unit strikes back. Otherwise both sides finish, with the defeat banner if the
                // target fell.
                if (this.advanceCursorBanner((byte) 0, elapsed)) {

                    if (this.canCounter && unitStats[this.activeUnit.getUnitType()][5] != 1) {
                        this.cursorAnimState = 3;
                        GameCanvas.instance.startPlayback(false);
                        break;
                    }
                    if (this.targetUnit.getState() == 1) {
                        this.cursorHidden = true;
                        this.cursorAnimState = 6;
                        this.cursorBannerSet = 1;
                        this.unitAnimState = 7;
                    } else {
                        this.cursorHidden = false;
                        this.cursorBannerSet = -1;
                        this.cursorAnimState = 7;
                        this.unitAnimState = 7;
                    }

                    this.cursorBannerFrame = 0;
                }
                break;
            case 6:

                if (this.advanceCursorBanner((byte) 1, elapsed)) {
                    this.cursorAnimState = 7;
                    this.cursorBannerSet = -1;
                    this.cursorBannerFrame = 0;
                    this.cursorBannerTimer = 0;
                }
                break;
            default:
                break;
        }

        // The damage display starts only once both sides are finished.
        boolean unitFinished = this.unitAnimState == 7;
        boolean cursorFinished = this.cursorAnimState == 7;

        if (unitFinished && cursorFinished) {
            if (this.damageStage == 8) {
                if (this.elapsed(elapsed, 200L)) {
                    this.damageStage = 9;
                }
            } else if (this.damageStage == 9) {
                if (this.updateDamageText(elapsed)) {
                    this.damageStage = 10;
                }
            } else if (this.damageStage == 10 && this.elapsed(elapsed, 1000L)) {
                isActionFinished = true;
            }
        }

        // Clears the fight flags so input and map updates resume, then ends the unit's action.
        if (isActionFinished) {
            this.dialogActive = false;
            this.menuOpening = false;
            this.endAction();
        }
    }

    /**
     * Only type 6 units can claim. The tile under the cursor is evaluated, and a claimable one
     * opens the purchase dialog (type 2), whose confirmation arrives as onMenuResult result 1.
     * Failure messages show only on the player's turn, and a hero's claim ends the action in every
     * branch.
     */
    private final void claimStructure() {
        byte tileRow = this.map.getCursorRow();
        byte tileCol = this.map.getCursorColumn();
        boolean canClaimStructure = false;
        if (this.activeUnit.getUnitType() == 6) {
            canClaimStructure = true;
        }

        if (!canClaimStructure) {
            if (this.getCurrentPlayer() == 0) {
                this.showMessage(0, "Only the Hero can claim structures!", false, 0L, -1);
            }

            return;
        } else {
            byte evalCode;
            if ((evalCode = this.evaluateTile(tileRow, tileCol)) == 1) {
                if (this.getCurrentPlayer() == 0) {
                    this.showMessage(2, null, false, 0L, -1);
                }
            } else if (evalCode == 2) {
                if (this.getCurrentPlayer() == 0) {
                    this.showMessage(0, "Enemies are nearby!", false, 0L, -1);
                }
            } else if (evalCode == 4) {
                if (this.getCurrentPlayer() == 0) {
                    this.showMessage(0, "Not enough gold!", false, 0L, -1);
                }
            } else if (evalCode == 5) {
                if (this.getCurrentPlayer() == 0) {
                    this.showMessage(0, "Structure is already owned by you!", false, 0L, -1);
                }
            }

            this.endAction();
        }
    }

    /**
     * Relies on the unitIndex set by evaluateTile. Sets the owner and charges the column-3 price,
     * so 600 gold buying type 1 at 200 leaves 400.
     */
    private final void buildStructure() {
        byte player = this.getCurrentPlayer();
        byte unitIndex = this.getUnitIndex();
        this.structureOwners[unitIndex] = player;
        byte structureType = this.getTargetStructureType();
        short cost = structureStats[structureType][3];
        this.gold[player] -= cost;
    }

    /**
     * Selects the dwelling under the cursor and offers computeRecruitable's count in dialog type
     * 3, whose confirmation arrives as onMenuResult result 2. With nothing to buy, it only reports
     * that on the player's turn.
     */
    private final void recruitUnits() {
        this.setCreatureIndex(this.findDwellingTile(this.map.getCursorRow(), this.map.getCursorColumn()));
        byte recruitable = this.computeRecruitable();
        System.out.println(new StringBuffer().append("verify number of creatures purchasable = ").append(recruitable).toString());
        if (recruitable == 0) {
            if (this.currentPlayer != 1) {
                this.showMessage(0, "Cannot recruit anymore creatures!", false, 0L, -1);
            }

            return;
        }

        this.setHireCount(recruitable);
        this.setRecruitCount(recruitable);
        this.showMessage(3, null, false, 0L, -1);
        this.endAction();
    }

    /**
     * Spends the hire count. It first tops up living same-type stacks below 6, then forms new
     * stacks of up to 6, reviving defeated units where possible and appending otherwise, and
     * places each near the dwelling. Hiring 8 with one stack of 5 adds 1 to that stack and makes
     * new stacks of 6 and 1. Gold and dwelling stock drop by the full hire count.
     */
    private final void hireCreatures() {
        System.out.println("calling recruit creatures");
        byte cPlayer = this.getCurrentPlayer();
        Vector units = this.getUnitList(cPlayer);
        int unitsCnt = units.size();
        byte playerCreatureType = this.getCreatureUnitType();
        // The unit type the dwelling offers.
        byte dwellingType = (byte) dwellingStats[playerCreatureType][0];
        byte hired;
        int remaining = hired = this.getHireCount();

        for (int idx = 0; idx < unitsCnt; ++idx) {
            Unit unit;
            byte unitType = (unit = (Unit) units.elementAt(idx)).getUnitType();
            byte unitCount = unit.getCount();
            if (dwellingType == unitType && unit.getState() != 1 && unitCount < 6) {
                int fillCnt;
                // A stack takes what it has room for, or the whole remainder if that is smaller.
                if ((fillCnt = 6 - unitCount) < remaining) {
                    remaining -= fillCnt;
                } else {
                    fillCnt = remaining;
                    remaining = 0;
                }
                unit.addCreatures((byte) fillCnt);
                if (remaining == 0) {
                    break;
                }
            }
        }

        System.out.println(new StringBuffer().append("number of creatures left after filling in the existing units is ").append(remaining).toString());
        if (remaining > 0) {
            while (remaining != 0) {
                int creCntToBeHired;
                if (remaining >= 6) {
                    creCntToBeHired = 6;
                    remaining -= 6;
                } else {
                    creCntToBeHired = remaining;
                    remaining = 0;
                }

                Unit freeUnit;
                if ((freeUnit = this.findFreeUnit(cPlayer)) == null) {
                    // New units begin with the hired count as their stack size.
                    freeUnit = new Unit(dwellingType, this.frameSequences[0], (byte) creCntToBeHired);
                    units.addElement(freeUnit);
                } else {
                    freeUnit.setSide(this.getCurrentPlayer());
                    freeUnit.setState((byte) 0);
                    freeUnit.setUnitType(dwellingType);
                    freeUnit.setFrames(this.frameSequences[0]);
                    freeUnit.setCount((byte) creCntToBeHired);
                    // Health restarts at count times per-creature health, so six soldiers (type 1,
                    // 40 each) get 240.
                    int total = creCntToBeHired * unitStats[dwellingType][2];
                    freeUnit.setHealth((short) total);
                    freeUnit.setMaxHealth((short) total);
                }

                freeUnit.setSide(cPlayer);
                freeUnit.setFrame((byte) 0);
                // Placed on the nearest free reachable tile to the dwelling.
                this.assignTarget(freeUnit);
            }
        }

        System.out.println("updating gold and creatures in dwellings");
        byte creatureType = this.getCreatureIndex();
        short price = dwellingStats[this.getCreatureUnitType()][4];
        byte qty = this.getHireCount();
        int cost = qty * price;
        // Uses the column-4 price, so hiring 3 at 50 costs 150.
        this.gold[cPlayer] = (short) (this.gold[cPlayer] - cost);
        this.creatureCounts[creatureType] = (byte) (this.creatureCounts[creatureType] - qty);
    }


    /**
     * Runs once per shrine, for side 0. Type 0 grants 50 to 300 gold in steps of 50 (a roll of 4
     * gives 200). Type 1 adds 2 at slot 2 to every unit of the side, and type 2 adds 10 at slots
     * 0, 1 and 3 to the active unit.
     */
    private final boolean useHiddenCache() {
        byte row = this.map.getCursorRow();
        byte col = this.map.getCursorColumn();
        if (!this.markVisited(row, col)) {
            return false;
        }
        byte shrineType = this.toShrineIndex(this.getLayerValue((byte) 1, row, col));
        if (shrineType == 0) {
            int roll;
            int found = (roll = Math.abs(GameCanvas.instance.random.nextInt() % 6) + 1) * 50;
            this.addGold(this.getCurrentPlayer(), (short) found);
            if (this.getCurrentPlayer() == 0) {
                this.showMessage(0, new StringBuffer().append("You found ").append(found).append("gp in a hidden cache.").toString(), false, 0L, -1);
            }
        } else if (shrineType == 1) {
            if (this.getCurrentPlayer() == 0) {
                this.showMessage(0, "The road sign gives +2 MOV to the kingdom!", false, 0L, -1);
            }

            this.adjustUnits(2, 2);
        } else if (shrineType == 2) {
            if (this.getCurrentPlayer() == 0) {
                this.showMessage(0, "The sage's stone raises your unit's attack, defence and health!", false, 0L, -1);
            }
            this.activeUnit.adjustCount((byte) 0, (short) 10);
            this.activeUnit.adjustCount((byte) 1, (short) 10);
            this.activeUnit.adjustCount((byte) 3, (short) 10);
        }

        this.endAction();
        return true;
    }

    /**
     * Clears the queued action and the walk flags together.
     */
    private final boolean clearFlags() {
        this.pendingAction = false;
        this.actionActive = false;
        this.pathDone = false;
        return true;
    }

    /**
     * Marks the unit finished and drops the highlights, the path preview and the path; the control
     * update asks for the next unit on its next tick.
     */
    private final boolean endAction() {
        this.setUnitDone(true);
        this.clearFlags();
        this.pathDirty = false;
        this.map.setShowHighlights(false);
        this.map.setShowPaths(false);
        this.map.setHighlightCells(null);
        this.map.setPathCells(null);
        this.pathCells = null;
        this.setActive(true);
        return true;
    }

    /**
     * Sets the request once; getNextUnit runs on the next control tick.
     */
    private final boolean requestNextUnit() {
        if (!this.isNextUnitRequested()) {
            this.setNextUnitRequested(true);
        }
        return true;
    }

    /**
     * Ends the side's turn; the control update switches to the upkeep mode on its next tick.
     */
    private final boolean cancelAction() {
        this.setEndTurnRequested(true);
        this.map.setCursorVisible(false);
        return true;
    }

    /**
     * Readies the newly selected unit for orders.
     */
    private final boolean confirmAction() {
        this.setNextUnitRequested(false);
        this.setUnitDone(false);
        this.map.setCursorVisible(true);
        return true;
    }

    /**
     * Steps the active unit's frame every 50 ms and returns true when the sequence wraps to its
     * first frame. Set 1 goes 0, 1, 2 and then wraps, so a strike lasts about 150 ms.
     */
    private final boolean advanceUnitFrame(long elapsed) {
        this.unitMoveTimer = (short) (this.unitMoveTimer + elapsed);
        if (this.unitMoveTimer >= 50) {
            byte frameSet = this.unitFrameSet;
            byte next;
            if ((next = (byte) (this.unitFrame + 1)) >= frameSequences[frameSet].length) {
                this.unitFrame = frameSequences[frameSet][0];
                this.unitMoveTimer = 0;
                return true;
            }
            this.unitFrame = frameSequences[frameSet][next];
            this.unitMoveTimer = 0;
        }

        return false;
    }

    /**
     * The same stepping, for the target's frame.
     */
    private final boolean advanceCursorFrame(long elapsed) {
        this.cursorMoveTimer = (short) (this.cursorMoveTimer + elapsed);
        if (this.cursorMoveTimer >= 50) {
            byte frameSet = this.cursorFrameSet;
            byte next;
            if ((next = (byte) (this.flippedFrame + 1)) >= frameSequences[frameSet].length) {
                this.flippedFrame = frameSequences[frameSet][0];
                this.cursorMoveTimer = 0;
                return true;
            }
            this.flippedFrame = frameSequences[frameSet][next];
            this.cursorMoveTimer = 0;
        }

        return false;
    }


    /**
     * Steps the active unit's banner every 50 ms and finishes when the current frame value plus
     * one reaches the set's length. A two-frame set shows frames 0 and 1 and finishes on the
     * second step, about 100 ms in all.
     */
    private final boolean advanceBanner(byte frame, long elapsed) {
        this.unitBannerTimer = (short) (this.unitBannerTimer + elapsed);
        byte[] frames = this.bannerFrames[frame];
        if (this.unitBannerTimer >= 50) {
            this.unitBannerTimer = 0;
            if (frames[this.unitBannerFrame] + 1 >= frames.length) {
                this.unitBannerFrame = 0;
                return true;
            }
            ++this.unitBannerFrame;
        }

        return false;
    }


    /**
     * The same stepping, for the target's banner.
     */
    private final boolean advanceCursorBanner(byte frame, long elapsed) {
        this.cursorBannerTimer = (short) (this.cursorBannerTimer + elapsed);
        byte[] frames = this.bannerFrames[frame];
        if (this.cursorBannerTimer >= 50) {
            this.cursorBannerTimer = 0;
            if (frames[this.cursorBannerFrame] + 1 >= frames.length) {
                this.cursorBannerFrame = 0;
                return true;
            }
            ++this.cursorBannerFrame;
        }

        return false;
    }

    /**
     * Moves the text up one pixel per update until 500 ms have built up, then reports done.
     */
    private final boolean updateDamageText(long elapsed) {
        boolean done = false;
        this.spinnerTimer = (short) (this.spinnerTimer + elapsed);
        if (this.spinnerTimer >= 500) {
            this.spinnerTimer = 0;
            done = true;
        } else {
            --this.damageTextY;
        }

        return done;
    }


    /**
     * Shared timer that returns true once the deltas sum to the duration and then restarts from 0,
     * so the 200 ms and 1000 ms waits run one after the other.
     */
    private final boolean elapsed(long delta, long duration) {
        boolean done = false;

        this.elapsedTimer = (short) (this.elapsedTimer + delta);

        if (this.elapsedTimer >= duration) {
            this.elapsedTimer = 0;
            done = true;
        }

        return done;
    }

    /**
     * Bubble sort, highest bonus first. Equal neighbours are swapped too, so ties do not keep
     * their order: bonuses 5, 8a, 8b end as 8b, 8a, 5.
     */
    public final void sortUnitsByInitiative(Vector unitVector) {
        if (unitVector == null) {
            return;
        }

        for (int pass = 0; pass < unitVector.size() - 1; ++pass) {
            for (int i = 0; i < unitVector.size() - 1 - pass; ++i) {
                Unit unitB = (Unit) unitVector.elementAt(i + 1);
                Unit unitA = (Unit) unitVector.elementAt(i);
                if (unitB.getBonus() >= unitA.getBonus()) {
                    Unit swapped = (Unit) unitVector.elementAt(i);
                    unitVector.setElementAt(unitB, i);
                    unitVector.setElementAt(swapped, i + 1);
                }
            }
        }
    }

    /**
     * Restarts the current level after defeat. It re-reads only the level's events and rosters
     * from g.dat and keeps the in-memory tile layers. Events are marked unfound and units are
     * rebuilt; the index arrays are then rebuilt too, so structures lose their owners and
     * dwellings refill.
     */
    private final void loadSavedBattle() throws IOException {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/g.dat"));
        byte activeLevel = this.getSavedLevel();
        dis.skip(this.entryOffsets[activeLevel]);
        dis.readUTF();
        dis.readUTF();
        byte rows = dis.readByte();
        byte cols = dis.readByte();
        // Skips the tile grids: one byte per cell per layer.
        dis.skip(this.layerCount * rows * cols);
        byte pairCount = dis.readByte();

        // Event records are read only to move past them, and the existing PairTable at the same
        // index is reset.
        for (int eIdx = 0; eIdx < pairCount; ++eIdx) {
            byte cnt = dis.readByte();
            byte[] expected = new byte[cnt];
            byte[] actual = new byte[cnt];

            for (int idx = 0; idx < cnt; ++idx) {
                expected[idx] = dis.readByte();
                actual[idx] = dis.readByte();
            }
            dis.readUTF();

            ((PairTable) this.events.elementAt(eIdx)).setFound(false);
        }

        this.enemyUnits.removeAllElements();
        this.playerUnits.removeAllElements();
        System.gc();
        byte unitsCnt = dis.readByte();

        for (byte idx = 0; idx < unitsCnt; ++idx) {
            byte unitType = dis.readByte();
            Unit unit = new Unit(unitType, this.frameSequences[0], (byte) 6);
            dis.readByte();
            unit.setSide((byte) 1);
            unit.setRow(dis.readByte());
            unit.setColumn(dis.readByte());
            unit.setFrame((byte) 0);
            this.enemyUnits.addElement(unit);
        }

        byte playerUnitsCnt = dis.readByte();

        for (byte idx = 0; idx < playerUnitsCnt; ++idx) {
            byte unitType = dis.readByte();
            Unit unit = new Unit(unitType, this.frameSequences[0], (byte) 6);
            dis.readByte();
            unit.setSide((byte) 0);
            unit.setRow(dis.readByte());
            unit.setColumn(dis.readByte());
            unit.setFrame((byte) 0);
            this.playerUnits.addElement(unit);
        }

        dis.close();
        this.buildUnitIndex();
        this.restartBattle();
    }

    private final void returnToMenu() {
    	GameCanvas.instance.requestScene(0, 0);
    }

    /**
     * Past the last entry, the campaign ends (mode 10). Otherwise it saves the new level, releases
     * all level data and images, reopens /cs.i and builds the next level.
     */
    private final void advanceLevel() {
        byte nextLevel;
        if ((nextLevel = (byte) (this.getSavedLevel() + 1)) >= this.entryCount) {
            this.setNextMode(10);
            return;
        }
        this.setSavedLevel(nextLevel);
        this.writeSave();
        this.releaseAll();
        GameCanvas.updateDataStream(new DataInputStream(this.getClass().getResourceAsStream("/cs.i")));
        this.initBattle(nextLevel);
        this.setNextMode(0);
    }

    /**
     * The loop runs once: the unit moves to the nearest suitable tile, or keeps its position when
     * none is found.
     */
    public final void assignTarget(Unit unit) {
        byte dwellingIndex = this.getCreatureIndex();
        byte dwellingRow = this.dwellingTiles[dwellingIndex][0];
        byte dwellingCol = this.dwellingTiles[dwellingIndex][1];
        boolean placed = false;

        while (!placed) {
            byte[] tile;
            if ((tile = this.findTargetTile(dwellingRow, dwellingCol)) != null) {
                placed = true;
                unit.setRow(tile[0]);
                unit.setColumn(tile[1]);
                continue;
            }
            placed = true;
        }

    }

    /**
     * Collects every tile isReachableTile accepts and returns the one with the smallest Manhattan
     * distance. Because the test is <=, a later tile in row-major order wins a tie. Returns null
     * when there are no candidates.
     */
    private final byte[] findTargetTile(byte row, byte col) {
        int rowCount = this.map.getRowCount();
        int colCount = this.map.getColumnCount();
        byte[][] candidates = new byte[rowCount * colCount][2];
        byte[] best = null;
        int candidateCount = 0;

        for (int r = 0; r < rowCount; ++r) {
            for (int c = 0; c < colCount; ++c) {
                if (this.isReachableTile((byte) r, (byte) c)) {
                    byte[] tile;
                    (tile = new byte[2])[0] = (byte) r;
                    tile[1] = (byte) c;
                    candidates[candidateCount] = tile;
                    ++candidateCount;
                }
            }
        }

        byte bestDistance = 0;

        for (int idx = 0; idx < candidateCount; ++idx) {
            byte[] tile;
            byte distance = this.manhattanDistance(row, col, (tile = candidates[idx])[0], tile[1]);
            if (idx == 0) {
                bestDistance = distance;
            }

            if (distance <= bestDistance) {
                bestDistance = distance;
                best = tile;
            }
        }

        System.gc();
        return best;
    }

    /**
     * Writes four ints with the level third; nothing is saved when side 0 has no hero.
     */
    public final void writeSave() {
        byte level = this.getSavedLevel();
        Unit hero = this.findHero();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dop = new DataOutputStream(baos);
        if (hero == null) {
            return;
        }

        try {
            dop.writeInt(0);
            dop.writeInt(0);
            dop.writeInt(level);
            dop.writeInt(0);
            byte[] data2save = baos.toByteArray();
            GameCanvas.instance.saveRecord(data2save);
            return;
        } catch (IOException ex) {
            return;
        }
    }






    /**
     * Takes the level from the third int; a missing record leaves savedLevel unchanged.
     */
    public final void readSave() {
        byte[] saveData;
        if ((saveData = GameCanvas.instance.loadRecord()) == null) {
            return;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
            DataInputStream dis = new DataInputStream(bais);
            dis.readInt();
            dis.readInt();
            this.setSavedLevel((byte) dis.readInt());
            dis.readInt();
            bais.close();
            dis.close();
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    // A* search from the source cell to the destination cell; nodes are {row, col, cost, estimate, parentRow, parentCol}.
    private final short[][] findPath(byte srcRow, byte srcCol, byte destRow, byte destCol) {
        byte player = this.currentPlayer;
        Vector units = this.getUnitList(this.currentPlayer);
        short[][] path = null;
        // The target type decides whether the walk ends on the destination cell or stops beside
        // it.
        byte targetType = this.classifyTarget(destRow, destCol);
        byte rows = (byte) this.map.getRowCount();
        byte cols = (byte) this.map.getColumnCount();
        this.openNodes = null;
        this.closedNodes = null;
        System.gc();
        // Fresh lists sized to hold every cell once.
        this.openNodes = new short[rows * cols][6];
        this.closedNodes = new short[rows * cols][6];
        int closedCount = 0;
        // The start node has cost 0 and the Manhattan estimate to the destination.
        short[] startNode = this.newNode(srcRow, srcCol, (short) 0, (short) this.manhattanDistance(srcRow, srcCol, destRow, destCol));
        int openCount = this.addNode(this.openNodes, 0, startNode);
        boolean searchDone = false;
        short[] current = null;

        while (!searchDone) {
            current = this.findBestNode(this.openNodes, openCount);
            openCount = this.removeNode(this.openNodes, openCount, current);
            // The open list is exhausted, so there is no route.
            if (current == null) {
                searchDone = true;
                continue;
            }
            if (current[1] == destCol && current[0] == destRow) {
                searchDone = true;
                continue;
            }
            for (int dr = -1; dr <= 1; ++dr) {
                for (int dc = -1; dc <= 1; ++dc) {
                    // Orthogonal steps only; the dr == dc == 0 case is excluded below.
                    if (dr == 0 || dc == 0) {
                        int r = current[0] + dr;
                        int c = current[1] + dc;
                        if (r >= 0 && c >= 0 && c < cols && r < rows && (c != current[1] || r != current[0])) {
                            // Only cells in the current reachable set may be entered, plus the
                            // destination itself.
                            boolean reachable = this.isReachableCell((byte) r, (byte) c);
                            boolean isTarget = r == destRow && c == destCol;
                            if (isTarget || reachable) {
                                short cost = (short) this.pathCost((byte) r, (byte) c);
                                byte tileCode = this.getLayerValue((byte) 1, (byte) r, (byte) c);
                                // Cells with an enemy unit, a structure, a dwelling or a shrine
                                // cost 9999; cells with the side's own units cost 9999 only when
                                // the walk ends in an action. Such cells can still be the
                                // destination.
                                if (!this.isOccupied(player, (byte) r, (byte) c) && !this.isStructure(tileCode) && !this.isDwelling(tileCode) && !this.isShrine(tileCode)) {
                                    if (targetType != -1 && this.hasUnitAt(units, (byte) r, (byte) c)) {
                                        cost = 9999;
                                    }
                                } else {
                                    cost = 9999;
                                }

                                short[] node;
                                (node = this.newNode((byte) r, (byte) c, (short) (current[2] + cost), (short) this.manhattanDistance((byte) r, (byte) c, destRow, destCol)))[4] = current[0];
                                node[5] = current[1];
                                short[] openNode = this.findNode(this.openNodes, openCount, node[0], node[1]);
                                short[] closedNode = this.findNode(this.closedNodes, closedCount, node[0], node[1]);
                                // A node already listed is replaced when the new route gives a
                                // lower cost plus estimate; otherwise the new node joins the open
                                // list.
                                if (openNode != null) {
                                    if (openNode[2] + openNode[3] > node[2] + node[3]) {
                                        int count = this.removeNode(this.openNodes, openCount, openNode);
                                        openCount = this.addNode(this.openNodes, count, node);
                                    }
                                } else if (closedNode != null) {
                                    if (closedNode[2] + closedNode[3] > node[2] + node[3]) {
                                        int count = this.removeNode(this.closedNodes, closedCount, closedNode);
                                        closedCount = this.addNode(this.closedNodes, count, node);
                                    }
                                } else {
                                    openCount = this.addNode(this.openNodes, openCount, node);
                                }
                            }
                        }
                    }
                }
            }
            // Every expanded node moves to the closed list, which the trace-back searches for
            // parents.
            closedCount = this.addNode(this.closedNodes, closedCount, current);
        }

        if (current != null) {
            boolean traceDone = false;
            short[] node = current;
            Vector steps = new Vector();
            // A walk ending on a cell held by the side's own unit is refused.
            if (this.hasUnitAt(units, (byte) node[0], (byte) node[1])) {
                return null;
            }
            // The destination belongs to the walk for a plain move and for a used shrine; for
            // other actions the walk stops next to the target.
            if (targetType == -1) {
                steps.addElement(node);
            } else if (targetType == 3) {
                byte structureIndex = this.findShrineTile(destRow, destCol);
                if (this.shrineStates[structureIndex] == 1) {
                    steps.addElement(node);
                }
            }

            // Follows parents through the closed list until reaching the source, which is left out
            // because the unit already stands there.
            while (!traceDone) {
                short parentRow = node[4];
                short parentCol = node[5];
                if (parentRow != -1 && parentCol != -1) {
                    node = this.findNode(this.closedNodes, closedCount, parentRow, parentCol);
                    if (parentRow == srcRow && parentCol == srcCol) {
                        traceDone = true;
                        continue;
                    }
                    steps.addElement(node);
                    continue;
                }
                traceDone = true;
            }

            int size;
            path = new short[size = steps.size()][];
            int outIndex = 0;
            // Steps were collected from the end, so they are reversed to run from the first step
            // to the last.
            for (int idx = size - 1; idx >= 0; idx--) {
                path[outIndex] = (short[]) steps.elementAt(idx);
                outIndex++;
            }
        }

        return path;
    }

    /**
     * A parent of -1 marks a node with no parent, which ends the trace-back.
     */
    private final short[] newNode(byte row, byte col, short p, short dis) {
        short[] newNode = new short[6];
        newNode[0] = row;
        newNode[1] = col;
        newNode[2] = p;
        newNode[3] = dis;
        newNode[4] = -1;
        newNode[5] = -1;
        return newNode;
    }


    /**
     * The lowest cost plus estimate wins, and the earliest node wins ties; returns null for an
     * empty list.
     */
    private final short[] findBestNode(short[][] nodes, int nodeCount) {
        short[] best = null;

        for (int idx = 0; idx < nodeCount; ++idx) {
            if (idx == 0) {
                best = nodes[idx];
            } else if (nodes[idx][2] + nodes[idx][3] < best[2] + best[3]) {
                best = nodes[idx];
            }
        }

        return best;
    }

    /**
     * Appends the node and returns the new count.
     */
    private final int addNode(short[][] nodes, int count, short[] node) {
        nodes[count] = node;
        ++count;
        return count;
    }

    /**
     * Removes by identity, shifting later entries down; the returned count is one less than the
     * count given.
     */
    private final int removeNode(short[][] nodes, int count, short[] node) {
        for (int idx = 0; idx < count; ++idx) {
            if (nodes[idx] == node) {
                for (int shift = idx; shift < count - 1; ++shift) {
                    nodes[shift] = nodes[shift + 1];
                }
            }
        }

        --count;
        return count;
    }

    /**
     * First node on the cell, or null.
     */
    private final short[] findNode(short[][] nodes, int count, int row, int col) {
        for (int idx = 0; idx < count; ++idx) {
            if (nodes[idx][0] == row && nodes[idx][1] == col) {
                return nodes[idx];
            }
        }
        return null;
    }

    /**
     * Sum of the row and column differences: (2,3) to (5,1) is 3 + 2 = 5.
     */
    public final byte manhattanDistance(byte fromRow, byte fromCol, byte row, byte col) {
        return (byte) (Math.abs(row - fromRow) + Math.abs(col - fromCol));
    }

    /**
     * Searches only the first reachableCount entries.
     */
    private final boolean isReachableCell(byte row, byte col) {
        boolean found = false;
        byte count = this.getReachableCount();

        for (int idx = 0; idx < count; ++idx) {
            byte cellRow = this.reachableCells[idx][0];
            byte cellCol = this.reachableCells[idx][1];
            if (cellRow == row && cellCol == col) {
                found = true;
            }
        }

        return found;
    }


    /**
     * Drops every image reference so the next level's sprites can be loaded.
     */
    private final void clearImages() {
        this.terrainImages = null;
        this.roadImages = null;
        this.flagImages = null;
        this.castleImages = null;
        this.shrineImages = null;
        this.unitImages = null;
        this.bannerImages = null;
        this.iconImages = null;
        this.panelArrowImages = null;
        this.panelImages = null;
        this.coinImages = null;
        this.badgeImages = null;
        this.markerImages = null;
        this.structureImages = null;
        this.flippedUnitImages = null;
        this.arrowImage = null;
    }

    /**
     * Drops all level data, including the static tables, the map, the message box, the unit and
     * event vectors and the picker; initBattle creates them again.
     */
    private final void releaseState() {
        dwellingStats = null;
        structureStats = null;
        unitStats = null;
        layerOffsets = null;
        tileKinds = null;
        tileUsed = null;
        entryOffsets = null;
        terrainLayers = null;
        mapLayers = null;
        this.map.release();
        this.messageBox.releaseResources();
        this.map = null;
        this.messageBox = null;
        this.enemyUnits.removeAllElements();
        this.playerUnits.removeAllElements();
        this.events.removeAllElements();
        this.enemyUnits = null;
        this.playerUnits = null;
        this.events = null;
        this.tileNames = null;
        this.unitNames = null;
        this.menuStrings = null;
        this.distances = null;
        this.activeUnit = null;
        this.targetUnit = null;
        this.openNodes = null;
        this.closedNodes = null;
        this.structureTiles = null;
        this.structureTypes = null;
        this.structureOwners = null;
        this.dwellingTiles = null;
        this.creatureTypes = null;
        this.creatureOwners = null;
        this.creatureCounts = null;
        this.shrineTiles = null;
        this.shrineTypes = null;
        this.shrineStates = null;
        this.picker.release();
        this.picker = null;
    }

    private final void releaseAll() {
        this.clearImages();
        this.releaseState();
        System.gc();
    }

    /**
     * Each unit's heal runs at the upkeep after its side's turn.
     */
    private final void healUnits(byte side) {
        Vector units = this.getUnitList(side);

        for (int idx = 0; idx < units.size(); ++idx) {
            ((Unit) units.elementAt(idx)).heal();
        }

    }

    /**
     * Tops each dwelling back up to its stat [1] count without lowering a higher count, so a
     * dwelling with 1 of 3 left returns to 3.
     */
    private final void restockDwellings() {
        for (int idx = 0; idx < this.dwellingTileCount; ++idx) {
            byte creatureType = this.creatureTypes[idx];
            byte available = (byte) dwellingStats[creatureType][1];
            if (this.creatureCounts[idx] < available) {
                this.creatureCounts[idx] = available;
            }
        }
    }

    /**
     * Skipped while a walk runs. The target is the cursor on side 0's turn and the picker's cell
     * otherwise. A target outside the reachable set just clears the preview and leaves pathDirty
     * set.
     */
    private final void planPath() {
        if (this.actionActive) {
            return;
        }
        byte curPlayer = this.getCurrentPlayer();
        byte srcRow = this.activeUnit.getRow();
        byte srcCol = this.activeUnit.getColumn();
        byte row;
        byte col;
        if (curPlayer == 0) {
            row = this.map.getCursorRow();
            col = this.map.getCursorColumn();
        } else {
            row = this.picker.getRow();
            col = this.picker.getColumn();
        }

        if (!this.isReachableCell(row, col)) {
            this.map.setPathCells(null);
            return;
        }
        this.pathCells = null;
        this.map.setPathCells(null);
        System.gc();
        this.pathCells = this.findPath(srcRow, srcCol, row, col);
        this.map.setPathCells(this.pathCells);
        this.map.setShowPaths(true);
        this.pathDirty = false;
    }

    /**
     * Adds qty at statIndex to every unit of the current side, defeated ones included.
     */
    private final void adjustUnits(int statIndex, int qty) {
        Vector unitList = this.getUnitList(this.currentPlayer);
        int unitCnt = unitList.size();

        for (int idx = 0; idx < unitCnt; ++idx) {
            ((Unit) unitList.elementAt(idx)).adjustCount((byte) statIndex, (short) qty);
        }

    }

    /**
     * Per-tick driver outside fights and overlays. Upkeep modes 3 and 5 move straight on, and
     * control modes run their update; a pending switch is committed instead of running the mode.
     * The map then updates, and the path preview is rebuilt if needed.
     */
    private final void handleControl(int elapsed) {
        if (!this.isBusy() && !this.isModeReady()) {

            switch (this.currentMode) {
                case 3:
                    this.setNextMode(4);
                    break;
                case 5:
                    this.setNextMode(2);
                    break;
                case 6:
                    this.updatePlayerTurn(elapsed);
                    break;
                case 7:
                    this.updateEnemyTurn(elapsed);
                    break;
                default:
                    break;
            }
        } else if (this.isModeReady()) {
            this.commitMode();
        }

        if (this.map.isPanning()) {
            this.setActive(true);
        }

        this.map.update(elapsed);
        if ((this.currentMode == 6 || this.currentMode == 7) && this.pathDirty) {
            this.planPath();
        }

    }

    /**
     * Checks run in priority order: end of turn, selecting the next unit, finishing the current
     * one, walking or acting, and on level 0 the idle hint.
     */
    private final void updatePlayerTurn(int elapsed) {
        if (this.isEndTurnRequested()) {
            this.setNextMode(3);
            return;
        }
        if (this.isNextUnitRequested()) {
            if (this.getNextUnit()) {
                Unit unit;
                if ((unit = this.getActiveUnit()).getState() != 1) {
                    this.map.panToUnit(unit);
                    this.computeReachable(unit);
                    this.map.setHighlightCells(this.reachableCells);
                    this.map.setShowHighlights(true);
                    this.map.setShowPaths(true);
                    this.confirmAction();
                    return;
                }
                // A defeated unit is skipped by asking for the next one again on the following
                // tick.
                this.requestNextUnit();
                this.resetHintTimer();
                return;
            }
            // No units are left, so the turn ends and this side's counter flags are cleared.
            this.cancelAction();
            this.clearActedFlags((byte) 0);
            return;
        }

        if (this.isUnitDone()) {
            this.requestNextUnit();
            return;
        }
        if (this.actionActive) {
            if (!this.pathDone) {
                this.stepPath(elapsed);
                return;
            }
            this.handlePendingAction();
            this.endAction();
            return;
        }
        if (this.getSavedLevel() == 0) {
            this.advanceHintTimer(elapsed);
        }
    }

    /**
     * Follows the same priorities as the player's update, except that the picker chooses each
     * unit's target once, after which the planned walk and action run.
     */
    private final void updateEnemyTurn(int elapsed) {
        if (this.isEndTurnRequested()) {
            this.setNextMode(5);
            return;
        }
        if (this.isNextUnitRequested()) {
            if (this.getNextUnit()) {
                Unit unit;
                if ((unit = this.getActiveUnit()).getState() != 1) {
                    this.map.panToUnit(unit);
                    this.computeReachable(unit);
                    this.map.setHighlightCells(this.reachableCells);
                    this.map.setShowHighlights(true);
                    this.map.setShowPaths(true);
                    this.confirmAction();
                    return;
                }
                this.requestNextUnit();
                return;
            }
            this.cancelAction();
            this.clearActedFlags((byte) 1);
            return;
        }

        if (this.isUnitDone()) {
            // Clearing ready lets the picker run again for the next unit.
            this.picker.clearReady();
            this.requestNextUnit();
            return;
        }

        // Runs the picker's steps in order, then plans and issues the order at its chosen cell.
        if (!this.picker.isReady()) {
            this.picker.clearReady();
            this.picker.markReady();
            this.picker.loadTable();
            this.picker.update();
            this.picker.pick();
            this.planAt(this.picker.getStatus(), this.picker.getRow(), this.picker.getColumn());
        }

        if (this.actionActive) {
            if (!this.pathDone) {
                this.stepPath(elapsed);
                return;
            }
            this.handlePendingAction();
            this.endAction();
        }
    }
    /**
     * Idle time in milliseconds since the last hint or reset.
     */
    private long hintElapsed = 0L;
    private static final long HINT_DELAY = 10000L;

    /**
     * Shows the key hint after 10 s of accumulated time and starts counting again.
     */
    private final void advanceHintTimer(long deltaTime) {
    	hintElapsed += deltaTime;
        if (hintElapsed >= HINT_DELAY) {
            hintElapsed = 0L;
            showMessage(0, "Hint: Press '#' to access the game menu, '*' or '5' to confirm.", false, 0L, -1);
        }
    }

    /**
     * Restarts the hint count.
     */
    private final void resetHintTimer() {
        hintElapsed = 0L;
    }
    
	// Loads the mirrored frames of the given unit type for the fight view.
	private final void loadFlippedUnitImages(int unitType)
			throws OutOfMemoryError {
		// The previous fight's images are dropped and collected before new ones are created, which
		// lowers peak memory.
		this.flippedUnitImages = null;
		System.gc();

		String[] unitImageNames = new String[3];
		this.flippedUnitImages = new Image[3];
		// One set of three PNG frames per unit type 0 to 7.
		switch (unitType) {
		case 0:
			unitImageNames[0] = "/unit_rogue_flipped_0.png";
			unitImageNames[1] = "/unit_rogue_flipped_1.png";
			unitImageNames[2] = "/unit_rogue_flipped_2.png";
			break;
		case 1:
			unitImageNames[0] = "/unit_soldier_flipped_0.png";
			unitImageNames[1] = "/unit_soldier_flipped_1.png";
			unitImageNames[2] = "/unit_soldier_flipped_2.png";
			break;
		case 2:
			unitImageNames[0] = "/unit_elf_flipped_0.png";
			unitImageNames[1] = "/unit_elf_flipped_1.png";
			unitImageNames[2] = "/unit_elf_flipped_2.png";
			break;
		case 3:
			unitImageNames[0] = "/unit_knight_flipped_0.png";
			unitImageNames[1] = "/unit_knight_flipped_1.png";
			unitImageNames[2] = "/unit_knight_flipped_2.png";
			break;
		case 4:
			unitImageNames[0] = "/unit_mage_flipped_0.png";
			unitImageNames[1] = "/unit_mage_flipped_1.png";
			unitImageNames[2] = "/unit_mage_flipped_2.png";
			break;
		case 5:
			unitImageNames[0] = "/unit_beholder_flipped_0.png";
			unitImageNames[1] = "/unit_beholder_flipped_1.png";
			unitImageNames[2] = "/unit_beholder_flipped_2.png";
			break;
		case 6:
			unitImageNames[0] = "/unit_hero_flipped_0.png";
			unitImageNames[1] = "/unit_hero_flipped_1.png";
			unitImageNames[2] = "/unit_hero_flipped_2.png";
			break;
		case 7:
			unitImageNames[0] = "/unit_darkhero_flipped_0.png";
			unitImageNames[1] = "/unit_darkhero_flipped_1.png";
			unitImageNames[2] = "/unit_darkhero_flipped_2.png";
			break;
		default:
			break;
		}

		// A failed load is swallowed, leaving the remaining slots null.
		try {
			this.flippedUnitImages[0] = Image.createImage(unitImageNames[0]);
			this.flippedUnitImages[1] = Image.createImage(unitImageNames[1]);
			this.flippedUnitImages[2] = Image.createImage(unitImageNames[2]);

		} catch (IOException ex) {

		}
	}
	/**
	 * Loaded straight from a PNG after the data reader is released; a failure leaves arrowImage
	 * null.
	 */
	private final void loadArrowImage(){
		try {
			this.arrowImage = Image.createImage("/arrow_green_up.png");

		} catch (IOException ex) {


		}
	}
}
