import javax.microedition.lcdui.Graphics;

/**
 * This class represents an abstract screen. 
 */
public abstract class Screen {

    /** the application dependent state */
    private int state;
    
    /** the loaded flag */
    private boolean loaded = false;
    
    /** true when alive */
    private boolean active = true;
    
    /** 
     * Constructor.
     * @param state the state
     */
    public Screen(int state) { 
        this.state = state;
    }
    
    /** 
     * Sets the active flag.
     * @param status the status
     */
    protected final void setActive(boolean status) { 
        active = status;
    }

    /** 
     * Sets the loaded flag.
     * @param status the status
     */
    public final void setLoaded(boolean status) { 
        loaded = status;
    }

    /**
     * Sets the current state of the stage.
     * @param state the state code
     */
    protected final void setState(int state) { 
        this.state = state;
    }
    
    /**
     * Checks whether the screen is active.
     * @return true if it is alive
     */
    protected final boolean isActive() { 
        return active;
    }

    /**
     * Returns the loaded flag.
     * @return true if loaded
     */
    protected final boolean isLoaded() { 
        return loaded;
    }
    
    /**
     * Returns the state code.
     * @return the state
     */
    protected final int getState() { 
        return state;
    }
    
    /**
     * Sleeps the thread for the given amount of time.
     * @param duration the duration in milliseconds
     */
    protected final void sleep(long duration) {
        try {
            Thread.sleep(duration);
        }
        catch (final InterruptedException ie) {
            // ignore the exception
        }
    }
    
    /** 
     * Updates the screen and renders it to the graphical context.
     * @throws Exception whenever something goes wrong
     */
    public abstract void updateAndRender(long delta, Graphics g) throws Exception; 
     
    /** 
     * Performs an update frame. The method is marked as pure abstract and should 
     * be overriden by the inheritee.
     * @param delta the time delta
     */
    public abstract void update(long delta);   

    /**
     * Exits the screen.
     */
     public abstract void exit(); 
     
     /**
      * Enters the screen.
      */
     public abstract void enter();
}
