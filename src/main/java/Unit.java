/** 
* Enemy and friendly unit data class.
* 
* (id) Unique identifier for unit type.
* (x,y) Unit cell position.
*/
public final class Unit
{
    // General properties
    /** Side that owns the unit: 0 the player, 1 the enemy. */
    private byte side;
    
    /** Unique character identifier. */
    private byte unitType;
    
    /** Character health strength. */
    private short health;
    
    /** Maximum possible health strength. */
    private short maxHealth;
    
    /** Character state. */
    private byte state;
    
    /** Unit count based on counter type.  */
    private short[] counts;
    
    /** Unit grid row position. */
    private byte row;
    
    /** Unit grid column position. */
    private byte column;
    
    /** Unit animation frame index. */
    private byte frame;
    
    /** Unit animation frame lookup table. */
    private byte[] frames;
    
    /** Elapsed time in milliseconds. */
    private long elapsed;
    
    /** Unit bonus. */
    private short bonus;
    
    /** Unit count. */
    private byte count;
    
    /** Flag indicating unit selection state. */
    private boolean selected = false;
    
    /** Moves left this turn. */
    private int movesLeft;
    
    /** Attack range. */
    private int attackRange;

    /** Unit speed. */
    private int speed;
    
    /** 
     * Construct a unit object.
     * @param unitType the unit configuration type index
     * @param frames   the animation frames
     * @param count    the unit count
     */
    public Unit(byte unitType, byte[] frames, byte count) {
        // resetFrame ignores its argument and always sets frame 0.
        setUnitType(unitType);
        resetFrame((byte)0);
        setFrames(frames);
        setCount(count);
        // Health is the count times the per-creature value in unitStats column 2. Example: 3
        // creatures at 10 each give 30, which is also the maximum.
        int h = getCount()*BattleScreen.unitStats[unitType][2];
        setHealth((short)h);
        setMaxHealth((short)h);
        // Four counters; getCountAt and adjustCount need an index from 0 to 3.
        counts = new short[4];
        setMovesLeft(0);
        setAttackRange(0);
        setSpeed(8);
    }
    
    /**
     * Update the object state.
     * @param msec the number of milliseconds since the last update
     */
    public final void update(long msec) {
        advanceFrame(msec);
    }
    
    /**
     * Update animation frame.
     * @param msec  elapsed time in milliseconds
     */
    private final void advanceFrame(long msec) {
        if(frames == null) return;
        byte frame;
        elapsed += msec;
        // At most one frame advances per call, and any time past 50 ms is dropped, unlike the
        // cursor timer in MapView.
        if(elapsed >= 50L) {
            if((frame = (byte)(getFrame()+1)) >= frames.length){
                setFrame((byte)0);
            }else {
                setFrame(frame);
            }
            elapsed = 0;
        }
    }

    /**
     * Set the side that owns the unit.
     * @param side  the side
     */
    public final void setSide(byte side) { this.side = side; }
    
    /**
     * Set the unit character configuration type index.
     * @param type  the character configuration type to set
     */
    public final void setUnitType(byte type) { this.unitType = type; }
    
    /**
     * Set character health.
     * @param health  the health strength to set
     */
    public final void setHealth(short health) { this.health = health; }
    
    /**
     * Set maximum character health.
     * @param health  the health strength to set
     */
    public final void setMaxHealth(short health) { maxHealth = health; }
    
    /**
     * Set character display frame.
     * @param frame the frame to display
     */
    public final void setFrame(byte frame) { this.frame = frame; }
    
    /**
     * Set character state index.
     * @param index the state index to set
     */
    public final void setState(byte index) { this.state = index; }
    
    /**
     * Set unit grid row index.
     * @param row   row index
     */
    public final void setRow(byte row) { this.row = row; }
    
    /**
     * Set unit grid column index.
     * @param col   the column index to set
     */
    public final void setColumn(byte col) { this.column = col; }
    
    /**
     * Set unit bonus.
     * @param n  the unit bonus to set
     */
    public final void setBonus(short n) { this.bonus = n; }
    
    /**
     * Set unit count.
     * @param n  the unit count to set
     */
    public final void setCount(byte n) { this.count = n; }
    
    /**
     * Reset animation frame to the first frame.
     * @param n  ignored
     */
    public final void resetFrame(byte n) {
        frame = 0;
    }
    
    /**
     * Set animation frame data.
     * @param frames   the frame lookup data
     */
    public final void setFrames(byte[] frames) { this.frames = frames; }
    
    /**
     * Set unit selection flag.
     * @param b  true to select unit, false to de-select
     */
    public final void setSelected(boolean b) { selected = b; }
    
    /**
     * Set attack range for unit.
     * @param n   the number of cells the unit can attack
     */
    public final void setAttackRange(int n) { attackRange = n; }
    
    /**
     * Set number of moves the unit can make.
     * @param n   the number of cells the unit can move
     */
    public final void setMovesLeft(int n) { movesLeft = n; }
    
    /**
     * Set unit speed for this turn.
     * @param n   the number of cells the unit can move
     */
    public final void setSpeed(int n) { speed = n; }

    /**
     * Get the side that owns the unit.
     * @return the side
     */
    public final byte getSide() { return side; }
    
    /**
     * Return ID for this unit type.
     * @return unique typeID
     */
    public final byte getUnitType() { return unitType; }
    
    /**
     * Return frame being rendered.
     * @return animation frame
     */
    public final byte getFrame() { return frame; }
    
    /**
     * Return state of this unit.
     * @return unit state
     */
    public final byte getState() { return state; }
    
    /**
     * Return unit row position.
     * @return the row index
     */
    public final byte getRow() { return row; }
    
    /**
     * Return unit column position.
     * @return the column index
     */
    public final byte getColumn() { return column; }
    
    /**
     * Return current health value.
     * @return health
     */
    public final short getHealth() { return health; }
    
    /**
     * Return unit bonus.
     * @return the bonus
     */
    public final short getBonus() { return bonus; }
    
    /**
     * Return unit count.
     * @return the current unit count
     */
    public final byte getCount() { return count; }
    
    /**
     * Return unit count at given counter index.
     * @return the current unit count
     */
    public final short getCountAt(byte index) { return counts[index]; }
    
    /**
     * Query unit selection state.
     * @return  true if the unit is selected, false otherwise
     */
    public final boolean isSelected() { return selected; }
    
    /**
     * Add creatures to this unit.
     * @param n the number of creatures to add
     * @return true if operation succeeds, false otherwise
     */
    public final boolean addCreatures(byte n) {
        boolean flag = false;
        byte sum;
        // A unit holds at most 6 creatures; above that nothing changes and false is returned.
        if((sum = (byte)(getCount()+n)) <= 6) {
            this.setCount(sum);
            // Health and maximum rise by the same amount, so earlier damage is kept. Example:
            // count 4, health 35, 10 per creature, add 2 gives count 6 and health 55 of 55.
            int h = health + (n*BattleScreen.unitStats[unitType][2]);
            setHealth((short)h);
            setMaxHealth((short)h);
            flag = true; 
            System.out.println("new number of creatures/health is "+getCount()
                +"/"+getHealth());
        }
        return flag;
    }
      
    /** Heal unit by 20 health points, up to its maximum health. */
    public final void heal() {
        // Units in state 1 (health reached zero) are never healed.
        if(state != 1) {
            int n;
            if((n = health+20) <= maxHealth) {
                health = (short)n;
            }else {
                health = maxHealth;
            }
            // The count follows health, rounded down. Example: health 55 at 10 per creature gives
            // count 5.
            setCount((byte)(health/BattleScreen.unitStats[unitType][2]));
        }
    }
    
    public final int getMovesLeft() { return movesLeft; }

    /**
     * Decrements current unit strength and handles death state.
     * @param amount  the amount by which to subtract current health
     */
    public final void takeDamage(int amount) {
        // Reaching zero or less sets state 1, which MapView does not draw and heal ignores. The
        // creature count is not changed here.
        if(health-amount <= 0) {
            health = 0;
            state = 1;
        }else {
            health -= amount;
        }
    }
    
    /**
     * Make adjustments or set counter value.
     * @param index   type index of the counter to use
     * @param value   the amount to use in the adjustment
     */
    public final void adjustCount(byte index, short value) {
        // Counter 2 is capped: the change applies only while the new value plus unitStats column 4
        // stays below 7; otherwise it is ignored. Other counters have no limit.
        if(index == 2) {
            if((short)(counts[index]+value + 
                BattleScreen.unitStats[getUnitType()][4]) 
                < 7) {

                counts[index] += value;
            }
        }else {
            counts[index] += value;
        }

    }
}
