import java.util.Vector;

/**
 * Picks the target tile for the active unit.
 */
public final class EncounterPicker {
    
    /** the handle to the screen */
    private Screen screen;
        
    /** the tile table, entry count, status and the picked row and column */
    private byte[][] table;
    private byte count, status, row, column;

    /** the handles to the active unit and the found target */
    private Unit activeUnit, found;
    
    /** the handle to the units it may target */
    private Vector targets;
    
    /** the ready flag */
    private boolean ready = false;

    /**
     * Constructor.
     * @param screen the screen
     * @param units the units it picks for
     * @param targets the units they may target
     */
    public EncounterPicker(Screen screen, Vector units, Vector targets) {
        this.screen = screen; 
        this.targets = targets;
    }
    
    /** 
     * Loads the encounter table.
     */
    public final void loadTable() {
        final BattleScreen screen = (BattleScreen)this.screen;
        table = screen.getReachableCells();
        count = screen.getReachableCount();
    }
    
    /**
     * Evaluates the active unit.
     * @return always true
     */
    public final boolean update() {
            
        // assign the active unit
        activeUnit = ((BattleScreen)screen).getActiveUnit();
        
        // Both branches end in evaluate, so unit type 6 gets the same result.
        if (activeUnit.getUnitType() != 6) {
            evaluate();
        }
        else {
            reevaluate();
        }
        
        return true;
    }
    
    /**
     * Status 0 means a target was found and 8 means none. For moves-left values other than 0 and
     * 1, status keeps its previous value, though found is still refreshed.
     */
    private final void evaluate() {
        
        int active = activeUnit.getMovesLeft(); 
        
        found = findCandidate(); 

        if (active == 0) {
            
            if (found != null) {
                status = 0;
                return ;
            }

            status = 8;
            return ;
        }
        else if (active == 1) { 
            if (found != null) {
                status = 0; 
                return ;
            }
            
            status = 8; 
            return ;
        }
    }
    
    private final void reevaluate() {
        evaluate();
    }
    
    /** 
     * Picks the next tile: the found target or a random table entry.
     */
    public final void pick() {

        // Status 0 is only set while found is non-null, so found can be read here. Any other
        // status keeps the previous row and column but still marks ready.
        byte status;
        
        if ((status = getStatus()) == 0) {
            // target
            row = found.getRow();
            column = found.getColumn();
        }
        else if (status == 8) {
            // random
            pickRandom();
        }

        markReady();
    }
    
    /**
     * Returns the indexed row.
     * @return the row
     */
    public final byte getRow() {
        return row;
    }
    
    /**
     * Returns the indexed column.
     * @return the column
     */
    public final byte getColumn() {
        return column;
    }
    
    /**
     * Returns the status.
     * @return the status
     */
    public final byte getStatus() {
        return status;
    }
    
    /**
     * Returns the ready flag.
     * @return true if ready
     */
    public final boolean isReady() {
        return ready;
    }
    
    /** Resets the ready flag. */
    public final void clearReady() {
        ready = false;
    }
    
    /** Sets the ready flag. */
    public final void markReady() {
        ready = true;
    }
    
    /**
     * Release the encounter table.
     */
    public final void release() {
        // After this, loadTable must run again before update or pick.
        targets = null;
        table = null;
        activeUnit = null;
    }

    private void pickRandom() {
        // count must be nonzero here, or the modulo throws ArithmeticException.
        byte index = (byte)(Math.abs(GameCanvas.instance.random.nextInt()) % count);
        row = table[index][0];
        column = table[index][1];
    }

    /**
     * Only table tiles for which isOccupied((byte)1, ...) holds are considered. A ranged value of
     * 0 accepts any distance up to range, 1 skips adjacent tiles, and any other value yields null.
     * Example: with range 3 and ranged 1, tiles at distances 1 and 3 leave only the distance-3
     * tile as a candidate.
     */
    private final Unit findCandidate() {
        
        // read the unit stats of the active unit's type
        final byte type = activeUnit.getUnitType();
        final short ranged = BattleScreen.unitStats[type][5];
        final short range = BattleScreen.unitStats[type][3];
        
        byte distance = 0;
        
        // get the current center coordinates
        final byte centerRow = activeUnit.getRow(); 
        final byte centerColumn = activeUnit.getColumn();
        byte row_, col_;
        
        // cache the screen reference
        BattleScreen reference = (BattleScreen)screen;
        
        // iterate through the entry count and search for target tiles 
        // within the attack range of the active unit; the last match wins
        Unit target = null;
        for (short index = 0; index < count; ++index) {
            
            // get the actual row and the actual column
            row_ = table[index][0]; 
            col_ = table[index][1];
            
            if (reference.isOccupied((byte)1, row_, col_)) {
                distance = reference.manhattanDistance(centerRow, centerColumn, row_, col_);
                
                if (distance <= range) {
    
                    if  (ranged == 0) {
                        target = reference.findUnitAt(targets, row_, col_);
                    }
                    else if (ranged == 1) {
                        // only tiles farther than one step away
                        if (distance > 1) {
                            target = reference.findUnitAt(targets, row_, col_);
                        }
                    }
                } 
            }
        }
        return target;
    }
}
