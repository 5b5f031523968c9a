/*
 * Runs the title screen through four states: a timed splash, a six-entry menu cycled with keys,
 * and two pages of wrapped text that scroll upward by themselves. Each frame updateAndRender
 * handles input, then updates the state, then renders, in that order. Drawing is gated on the
 * active flag inherited from Screen: code that changes something calls setActive(true), and
 * renderState clears the flag after drawing, so frames with no change draw nothing. enter loads
 * images and strings into fields and exit drops them; the scroll fields are shared by both text
 * pages and reset by initItemScroll or initLineScroll before each page opens.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {

    /** the screen states */
    private static final int SPLASH = 0;
    private static final int MENU = 1;
    private static final int LABEL = 2;
    private static final int CREDITS = 3;

    /**
     * Milliseconds of splash left; tickIntro subtracts each frame's delta, so with a delta of 40
     * the menu appears on the 25th frame.
     */
    private long timeLeft = 1000L;

    private Image logo;

    /**
     * Holds one image; null means not loaded, which loadImages checks before loading and
     * renderMenu checks before drawing.
     */
    private Image[] background;
    /**
     * Six menu captions indexed by selected; entry 2 is swapped between labelOn and labelOff to
     * match the sound setting.
     */
    private String[] labels;
    private String itemsKey;
    private String labelOn;
    private String labelOff;
    /**
     * Index of the shown menu entry, kept within 0 to 5 by moveSelection.
     */
    private byte selected;
    private Vector items;
    /**
     * scrollBy does nothing until this is set; both scroll init methods set it.
     */
    private boolean scrolling;
    /**
     * Pixels the text has moved up; renderLines and renderItems translate by its negative.
     */
    private int scrollY = 0;
    /**
     * Milliseconds gathered since the last one-pixel step.
     */
    private int scrollTicks = 0;
    /**
     * Pixels still to scroll before returning to the menu; starts at the total text height.
     */
    private int scrollRemaining;
    private int width;
    private int bottom;
    private int top;
    private int lineHeight;
    private Vector lines;
    /**
     * Reused by renderLabel so building the caption each frame needs no new buffer.
     */
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Constructor.
     * @param state the state
     */
    public MenuScreen(int state) {
        super(state);
    }
    
    /** 
     * Updates the siatuation and renders the new situation to the graphical 
     * context g.
     * @param delta the time delta
     * @param g the graphical context
     */
    public final void updateAndRender(long delta, Graphics g) { 
        // Input runs first so a key press can change the state before the update and the drawing
        // in the same frame.
        handleInput(delta);
        updateState(delta);
        renderState(g);
    }
    
    public final void update(long delta) {}

    /**
     * Updates the state of the screen.
     * @param delta the time delta
     */
    public final void updateState(long delta) { 
        int state;
        
        if ((state = getState()) == SPLASH) {
            tickIntro(delta);
        } 
        else if (state == MENU) {
            // do nothing    
        }
        else if (state == LABEL) {
            scrollTick(delta);
        } 
        else if (state == CREDITS) {
            // LABEL and CREDITS both end in scrollBy with the frame delta as milliseconds.
            advanceScroll((int)delta);
        }
    }

    /** 
     * Counts down the intro and switches to the menu when it runs out.
     * @param delta the time delta
     */
    private final void tickIntro(long delta) {
        // This guard makes the switch to MENU happen once; after timeLeft reaches zero or below,
        // later calls skip it.
        if (timeLeft > 0L) {
            timeLeft -= delta;
            if (timeLeft <= 0L) {
                setState(MENU);
                // Starts track 0 only when sound is on, and sets the active flag so the menu is
                // drawn on this frame's render.
                applyCommand(0);
                setActive(true);
            }
        }
    }
    
    private final void scrollTick(long delta) {
        scrollBy((int)delta);
    }

    /** 
     * Advances the scroll for delta frames.
     * @param delta the time delta
     */
    public final void advanceScroll(int delta) {
        scrollBy(delta);
    }
    
    /** 
     * Renders the newly set screen state to the rendering context g.
     * @param g the rendering context 
     */
    public final void renderState(Graphics g) {
        // Nothing is drawn unless something set the flag since the last render.
        if (!isActive()) {
            return;
        }
        
        int state;
        
        if ((state = getState()) == SPLASH) {
            renderSplash(g);
        }
        else if (state == MENU) {
            renderMenu(g);
        }
        else if (state == LABEL) {
            renderItems(g);
        }
        else if (state == CREDITS) {
            renderLines(g);
        }
        // Cleared after drawing, so the next frame redraws only if input or an update sets it
        // again.
        setActive(false);
    }

    /**
     * Renders the menu.
     * @param g the rendering context
     */
    private final void renderMenu(Graphics g) {
        
        if (background != null) {
            g.drawImage(background[0], 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        else {
            // Blue fill when the background image was not loaded.
            g.setColor(0x0000ff);
            g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        }

        renderLabel(g);
    }
    
    /**
     * Renders the intro.
     * @param g the rendering context
     */
    private final void renderSplash(Graphics g) {
    
        // fetch the dimensions
        int canvasWidth = GameCanvas.gameWidth;
        int canvasHeight = GameCanvas.gameHeight;
        
        // fill the background
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        
        if (logo != null) {
            // Shifting by one halves each dimension, so on a 176 by 208 canvas the logo is
            // centered at 88, 104.
            g.drawImage(logo, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER|Graphics.HCENTER);    
        }
    }
    
    /** 
     * Renders the lines to the rendering context g.
     * @param g the rendering context
     */
    private final void renderLines(Graphics g) {

        // fill the background
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        
        g.setColor(0xffffff);
        
        int length = lines.size();
        
        // The clip keeps text inside the band between top and bottom, and the translation moves
        // everything up by scrollY, so line k lands at top plus k times lineHeight minus scrollY.
        g.setClip(0, top, width, bottom - top);
        g.translate(0, -scrollY);
        
        int y = top;
        for (int index = 0; index < length; ++index) {
            GameCanvas.drawText(g, (String)lines.elementAt(index), 
                    GameCanvas.gameWidth >> 1, y, Graphics.TOP|Graphics.HCENTER, false);
            y += lineHeight;
        }
        
        // Undoes the translation and clip so later drawing uses the whole canvas.
        g.translate(0, scrollY);
        g.setClip(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
    }

    /**
     * Exits the screen.
     */
    public final void exit() {
        setActive(false);
        releaseResources();
    }

    /**
     * Enters the screen.
     */
    public final void enter() {
        // An OutOfMemoryError while loading is swallowed, leaving fields not yet loaded null; the
        // flag is set afterwards so the first render after entering draws.
        setActive(false);
        try {
            loadResources();
        }
        catch (OutOfMemoryError e) {
            // ignore
        }
        setActive(true);
    }
    
    private final void handleInput(long delta) {
        
        int state;
        
        // The splash ignores keys; only its timer leaves it.
        if ((state = getState()) == SPLASH) {
            return ;
        }
        else if (state == MENU)  {
            handleKeys();
        }
        else if (state == LABEL) {
            handleFire();
        }
        else if (state == CREDITS) {
            handleBack();
        }
    }
    
    private final void handleKeys() {
        // Bit 0x1000 steps the selection back and bit 0x2000 forward, both wrapping around the six
        // entries.
        if ((GameCanvas.instance.pressedKeys & 0x1000) > 0) {
            moveSelection(-1);
            setActive(true);
            return ;
        }
        else if ((GameCanvas.instance.pressedKeys & 0x2000) > 0) {
            moveSelection(1);
            setActive(true);
            return ;
        }
        else if ((GameCanvas.instance.keyState & 0x10000) == 0x10000) {
            // The bit is cleared before acting so one press triggers one action; entries 0 and 1
            // request scenes, 2 toggles sound, 3 and 4 open the scrolling pages, 5 quits.
            GameCanvas.instance.keyState &= ~0x10000;
            switch(selected) {
                case 0:
                    GameCanvas.instance.requestScene(1, 0);
                    break;
                case 1:
                    GameCanvas.instance.requestScene(1, 1);
                    break;
                case 2:
                    toggleMode();
                    break;
                case 3:
                    // The scroll fields must be set up before the state changes, since the next
                    // updateState already scrolls with them.
                    initLineScroll();
                    setState(CREDITS);
                    break;
                case 4:
                    initItemScroll();
                    setState(LABEL);
                    break;
                case 5:
                    GameCanvas.instance.quitGame();
                    break;
            }
            setActive(true);
            return ;
        }      
    }
    
    private final void handleFire() {
        advanceIfPressed(MENU);
    }
    
    private final void handleBack() {
        advanceIfPressed(MENU);
    }
    
    private final void advanceIfPressed(int nextState) {
        // Any of the three bits returns to the given state.
        if ( ((GameCanvas.instance.pressedKeys & 0x10000) > 0) ||
                ((GameCanvas.instance.pressedKeys & 0x20000) > 0) ||
                ((GameCanvas.instance.pressedKeys & 0x40000) > 0)  ) 
        {
            // make sure the key pressed is not cached
            // and set the next state
            GameCanvas.instance.keyState = 0;
            // Clearing both key fields keeps this press from being read again by handleKeys on the
            // next cycle, which tests keyState bit 0x10000.
            GameCanvas.instance.pressedKeys = 0; 
            setState(nextState);
            // make sure the displayable solid is initially active
            // so it is renderer in the next engine cycle 
            setActive(true);
        }  
    }
    
    private final void toggleMode() {
        // Flips the sound setting, stops or starts playback to match, and swaps caption 2 so the
        // menu shows the new setting.
        if (GameCanvas.instance.soundOn == true) {
            GameCanvas.instance.soundOn = false;
            GameCanvas.instance.stopPlayer();   
            labels[2] = labelOff;
        }
        else {
            GameCanvas.instance.soundOn = true;
            GameCanvas.instance.startPlayback(false);     
            labels[2] = labelOn;
        }  
    }
    
    private final void renderLabel(Graphics g) {
        // Shown as the caption between arrows, for example "<    " + caption + "    >".
        String label = labels[selected];
        
        // build the label
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append("<    ");
        textBuffer.append(label);
        textBuffer.append("    >");
        
        final String text = textBuffer.toString();
        final int x = GameCanvas.gameWidth >> 1;
        // Places the baseline two thirds of the font's baseline offset above the bottom; with
        // height 208 and baseline 12 that is 208 - 24/3 = 200.
        final int y = (GameCanvas.gameHeight  - ((GameCanvas.smallFont.getBaselinePosition()<<1)/3));
        
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.BASELINE|Graphics.HCENTER);
    }
   
   /** 
     * Renders the items to the rendering context g.
     * @param g the rendering context
     */
    private final void renderItems(Graphics g) {

        // fill the background
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        
        g.setColor(0xffffff);
        
        int length = items.size();
        
        g.setClip(0, top, width, bottom - top);
        g.translate(0, -scrollY);
        
        int y = top;
        for (int index = 0; index < length; ++index) {
            GameCanvas.drawText(g, (String)items.elementAt(index), 
                    GameCanvas.gameWidth >> 1, y, Graphics.TOP|Graphics.HCENTER, false);
            y += lineHeight;
        }
        
        g.translate(0, scrollY);
        g.setClip(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
    }

    private final void moveSelection(int right) {
        int target;
        // Out-of-range targets wrap: from 0 with -1 the target is -1 and selection becomes 5; from
        // 5 with +1 the target is 6 and it becomes 0.
        if (((target = (selected + right)) >= 0) && (target < 6)) {
            selected = (byte)target;
        }
        else {
            if (target < 0) {
                selected = 5;
            }
            else if (target >= 6) {
                selected = 0;
            }
        }
    }
    
    /** 
     * Loads all the resources.
     * @throws OutOfMemoryError whenever there the heap size is insufficient.
     */
    public final void loadResources() throws OutOfMemoryError { 
        
        // assign the stream and load the data reader
        DataInputStream dis = null;
        // Opens the resource stream and passes it to GameCanvas.updateDataStream; loadImages then
        // reads frames through GameCanvas.getDataReader().
        GameCanvas.updateDataStream(dis = new DataInputStream(getClass().getResourceAsStream("/cs.i")));
        
        // load the screen resources
        loadAssets();
        
        // run the garbage collector
        System.gc();
    }
    
    /** 
     * Unloads all resources used by this class at this moment.
     */
    public final void releaseResources() {
        logo = null;
        itemsKey = null;
        background = null;  
        labels = null;
        labelOn = null;
        labelOff = null;
        
        // Releases the shared data reader and stops any playing track.
        GameCanvas.getDataReader().release();
        GameCanvas.instance.stopPlayer();
    }
    
    private final void loadAssets() {
        // An IOException ends loading early; fields not reached stay null.
        try {
            loadImages();
            loadText();
        }
        catch (IOException ioe) {
            // ignore
        }
    }
    
    private final void loadImages() throws IOException {

        // load the logo
        if (getState() == SPLASH) {
            // The logo is only loaded when the screen is entered in the SPLASH state.
            final byte[] data = GameCanvas.getDataReader().buildFrame(86);
            logo = Image.createImage(data, 0, data.length);  
        }
        
        // load the background
        if (background == null) {
            // Loaded only while null; releaseResources nulls it, so each enter after an exit loads
            // it again.
            final byte[] data = GameCanvas.getDataReader().buildFrame(87);
            background = new Image[1];
            background[0] = Image.createImage(data, 0, data.length);
        }
    }
    
    private final void loadText() {
        
        String[] text = null;
        try {
            // If the strings cannot be loaded the method returns before any caption is built.
            text = GameCanvas.instance.loadStrings(0);
        }
        catch (final IOException ioe) {
            return;
        } 
        
        if (text != null) {
            // assign the menu labels
            labelOn = new StringBuffer().append(text[3]).append(" ").append(text[4]).toString();
            labelOff = new StringBuffer().append(text[3]).append(" ").append(text[5]).toString();
            
            labels = new String[6];
            
            labels[0] = new StringBuffer().append(text[0]).append(" ").append(text[2]).toString();
            labels[1] = new StringBuffer().append(text[1]).append(" ").append(text[2]).toString();
            labels[4] = text[9];
            labels[3] = text[7];
            itemsKey = text[8];
            
            // get the item instructions
            items = GameCanvas.instance.wrapText(GameCanvas.smallFont, itemsKey, GameCanvas.gameWidth);
            
            // get the credits; apply the word wrap
            String credits = text[10];
            // Wrapped to the game width, one entry per displayed line, as renderLines expects.
            lines = GameCanvas.instance.wrapText(GameCanvas.smallFont, credits, GameCanvas.gameWidth);

            // Caption 2 starts out matching the current sound setting.
            if (GameCanvas.instance.soundOn) {
                labels[2] = labelOn;
            }
            else {
                labels[2] = labelOff;
            }
            labels[5] = text[6];
        }
    }

    private final void applyCommand(int track) { 
        try {
            // Plays only when sound is on; an IllegalArgumentException from the player calls is
            // ignored.
            if (GameCanvas.instance.soundOn) 
            {
                GameCanvas.instance.playTrack(track);
                GameCanvas.instance.startPlayback(true);
            }
        }
        catch (IllegalArgumentException iae) {
            // ignore
        }
    }

    private final void initItemScroll() {
        scrolling = true;
        scrollTicks = 0;
        width = GameCanvas.gameWidth;
        // The text band runs from a tenth to nine tenths of the height; with height 200, top is 20
        // and bottom 180.
        bottom = ((GameCanvas.gameHeight * 9) / 10);
        top = ((GameCanvas.gameHeight) / 10);
        scrollY = 0;
        scrollRemaining = 0;
        
        lineHeight = GameCanvas.smallFont.getHeight();
        int length = items.size();
        // Sums one lineHeight per item, so 10 items at 12 pixels give scrollRemaining 120.
        for (int index = 0; index < length; ++index) {

            // increment the scroll remaining bounding
            scrollRemaining += lineHeight;
        }
    }
    
    private final void initLineScroll() {
        scrolling = true;
        scrollTicks = 0;
        width = GameCanvas.gameWidth;
        bottom = ((GameCanvas.gameHeight * 9) / 10);
        top = ((GameCanvas.gameHeight) / 10);
        scrollY = 0;
        scrollRemaining = 0;

        lineHeight = GameCanvas.smallFont.getHeight();
    
        int length = lines.size();
        // Same total as for the items: the line count times lineHeight.
        for (int index = 0; index < length; ++index) {

            // increment the scroll remaining bounding
            scrollRemaining += lineHeight;
        }
    }
    
    /**
     * Each call adds the delta to scrollTicks; once 50 ms have gathered the text moves up one
     * pixel and the excess is dropped.
     */
    private final void scrollBy(int bounds) {
        if (! scrolling) {
            return ;
        }
        
        scrollTicks += bounds;
        // With a delta of 20 the ticks go 20, 40, 60, so one pixel every third frame.
        if (scrollTicks >= 50L) {
            scrollTicks = 0;
            ++scrollY;
            --scrollRemaining; 
            
            // if the scroll remaining drops below 0 revert to menu state
            if (scrollRemaining < 0) {
                setState(MENU);
            }
        }
        
        // Set on every call while scrolling, so each frame redraws the page.
        setActive(true);
    }
}
