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
    private Unit cursor, found;
    
    /** the handle to the items */
    private Vector items;
    
    /** the ready flag */
    private boolean ready = false;

    /**
     * Constructor.
     * @param screen the screen
     * @param cue the cue
     * @param animator the animator
     */
    public EncounterPicker(Screen screen, Vector cue, Vector animator) {
        this.screen = screen; 
        this.items = animator;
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
            
        // assign the cursor
        cursor = ((BattleScreen)screen).getActiveUnit();
        
        if (cursor.getUnitType() != 6) {
            evaluate();
        }
        else {
            reevaluate();
        }
        
        return true;
    }
    
    private final void evaluate() {
        
        int active = cursor.getMovesLeft(); 
        
        int test = 0, emphasis = 0, layer = 0, mask = 0;
        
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
        items = null;
        table = null;
        cursor = null;
    }

    private void pickRandom() {
        int r;
        byte index = (byte)((r = Math.abs(GameCanvas.instance.random.nextInt())) % count);
        row = table[index][0];
        column = table[index][1];
    }

    private final Unit findCandidate() {
        
        // read the unit stats of the active unit's type
        final byte type = cursor.getUnitType();
        final short test = BattleScreen.unitStats[type][5];
        final short attack = BattleScreen.unitStats[type][3];
        short receive = attack;
        
        byte ranged = 0;
        
        // get the current center coordinates
        final byte centerRow = cursor.getRow(); 
        final byte centerColumn = cursor.getColumn();
        byte row_, col_;
        
        // cache the screen reference
        BattleScreen reference = (BattleScreen)screen;
        
        // iterate through the entry count and search for target tiles 
        // within the attack range of the cursor; the last match wins
        Unit target = null;
        for (short index = 0; index < count; ++index) {
            
            // get the actual row and the actual column
            row_ = table[index][0]; 
            col_ = table[index][1];
            
            if (reference.isOccupied((byte)1, row_, col_)) {
                ranged = reference.manhattanDistance(centerRow, centerColumn, row_, col_);
                
                if (ranged <= attack) {
    
                    if  (test == 0) {
                        target = reference.findUnitAt(items, row_, col_);
                    }
                    else if (test == 1) {
                        // only tiles farther than one step away
                        if (ranged > 1) {
                            target = reference.findUnitAt(items, row_, col_);
                        }
                    }
                } 
            }
        }
        return target;
    }
}
