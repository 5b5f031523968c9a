/*
 * Draws and drives a reusable pop-up panel on top of a battle screen. A caller opens it with
 * open(). That call resets the panel, stores the text and result, builds the layout for the chosen
 * state number, and shows the panel. Each update() passes GameCanvas.instance.pressedKeys to the
 * input handler for that state and counts down an optional timer. paint() then draws the tiled
 * frame and the body for the state, translated to a centred offset. The state number picks a
 * matching layout, handler and draw routine (0 and 1 text, 2 structure info, 3 recruiting, 4 unit
 * card, 5 options). Handlers report through onMenuResult on the controller cast to BattleScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is reused across openings, so each layout must rewrite every field its draw routine
 * reads; fields left from an earlier state stay as they were.
 */
public final class MenuPanel {

    // Game state handling
    private int state = 0;
    /**
     * Wrapped rows of the plain message for states 0 and 1; layoutText fills it and setText
     * empties it and sets it to null.
     */
    private Vector lines;
    /**
     * Highlighted row of the options menu, kept between 0 and 3; it indexes menuIndexMap, not
     * menuItems directly.
     */
    private int selectedIndex = 0;
    /**
     * Maps each of the four drawn option rows to a menuItems entry; slot 1 switches between items
     * 1 and 2 with the sound setting, so menuItems needs at least five entries.
     */
    private int[] menuIndexMap = { 0, 1, 3, 4 };

    // Main Positioning and Rendering attributes
    private short offsetX = 0;
    /**
     * offsetX and offsetY are the panel's top-left corner on screen; layouts centre the panel with
     * them and paint() translates by them, so all drawing uses panel-local coordinates.
     */
    private short offsetY = 0;
    /**
     * Inner size in pixels; every layout rounds both values up to whole border tiles through
     * alignToTiles.
     */
    private short width;
    private short height;

    // Timers for panel
    private long timerRemaining;
    /**
     * Adds up dt between blink flips; it resets to 0 each time it passes 50.
     */
    private short animTimer = 0;

    // Flags for panel states
    private boolean timerActive = false;
    /**
     * Derived from scrollOffset, visibleLines and totalLines by updateScrollFlags; only the text
     * screens read them.
     */
    private boolean showUpArrow = false;
    private boolean showDownArrow = false;
    private boolean visible = true;
    /**
     * Acts as a repaint request: paint() draws only while it is set and clears it afterwards, and
     * handlers set it again when something changes.
     */
    private boolean enabled = true;
    private boolean blink = false;
    /**
     * Outcome of the last accept or decline input; it is set before onMenuResult runs, so the
     * controller can read it through isConfirmed.
     */
    private boolean confirmed = false;

    // Graphical components
    private Image[] borderTiles; // Bottom and sides of menu
    private Image[] arrowImages; // Select arrows
    private short hTileWidth; // borderTiles[0].getWidth();
    private short hTileHeight; // borderTiles[0].getHeight();
    private short vTileWidth; // borderTiles[1].getWidth();
    private short vTileHeight; // borderTiles[1].getHeight();

    // Text manipulation
    private short totalLines; // Wrapped text line count
    private short visibleLines; // Visible text line count
    /**
     * Index of the first drawn row; the handlers keep scrollOffset + visibleLines no greater than
     * totalLines.
     */
    private short scrollOffset; // Scroll by this value of lines
    private short textWidth; // The width the text can span
    /**
     * Row pitch in pixels, set by each layout: the font height, or the font height plus 2 for the
     * options menu.
     */
    private short lineHeight;

    /**
     * Wrapped rows for the unit card (state 4) and the upper block of state 2.
     */
    private Vector infoLines;
    /**
     * Lower wrapped block of state 2, drawn under the unit image.
     */
    private Vector subLines;

    // Scrollable content
    private Vector statLines; // List of stats text
    /**
     * detailLines is rebuilt on every hire-count change by refreshStats; statLines stays fixed
     * while the panel is open.
     */
    private Vector detailLines; // List of detail text

    // Change on runtime
    private int result;
    private int backColor = 0xE7C583;
    private String text;
    private String[] menuItems;
    /**
     * Text fragments read at fixed indices by layoutUnit and buildInfoText; they must be set
     * before states 2 or 4 are opened.
     */
    private String[] textParts;

    /**
     * Most paths cast this to BattleScreen; animate and the repaint requests call only setActive
     * on it.
     */
    private Screen controller;

    /**
     * Caches tile sizes at once, so if the border array is given, entries 0 and 1 must be present.
     * The current sound setting decides whether option slot 1 starts on item 1 or item 2.
     */
    public MenuPanel(Image[] hudBorderTiles, Image[] hudArrowsImages, Screen controller) {
	this.controller = controller;
	lines = new Vector();
	setBorderTiles(hudBorderTiles);
	setArrowImages(hudArrowsImages);

	if (!GameCanvas.instance.soundOn) {
	    menuIndexMap[1] = 2;
	}
    }

    // Main updating function
    public final void update(long dt) {
	// While hidden nothing runs, including the timer countdown.
	if (isVisible()) {
	    // Input is handled before the timer. If a key closes the panel, reset() clears
	    // timerActive, so the timer cannot report a second result in the same frame.
	    updateState(dt);
	    updateTimer(dt);
	    // Only the text states animate; animate also raises enabled on every frame, so these
	    // states repaint continuously.
	    if (state == 0 || state == 1) {
		animate(dt);
	    }
	}
    }

    // Update panel timer
    private final void updateTimer(long dt) {
	// Subtracts dt each frame. On reaching zero or below it clamps to 0, stops, and reports code 0
	// with the stored result without calling reset().
	if (timerActive) {

	    timerRemaining -= dt;
	    if (timerRemaining <= 0L) {

		timerRemaining = 0L;
		timerActive = false;

		((BattleScreen) controller).onMenuResult(0, getResult());

	    }
	}
    }

    /**
     * Flips blink once the summed dt passes 50. For example, with dt 20 the sums are 20, 40 and
     * 60, so the third call flips it. Then it refreshes the arrow flags and requests a repaint
     * from both the panel and the controller.
     */
    private final void animate(long dt) {
	// Handle blinking and arrows
	animTimer += dt;
	if (animTimer > 50) {
	    animTimer = 0;
	    if (blink) {
		blink = false;
	    } else {
		blink = true;
	    }
	}

	// Recomputed every frame, so a scroll made by the handler in this update shows straight away.
	updateScrollFlags();

	setEnabled(true);
	controller.setActive(true);
    }

    // Render according to present state
    public final void paint(Graphics g) {
	// Skips drawing when no repaint is pending or the panel is hidden.
	if (!isEnabled() || !isVisible()) {
	    return;
	}
	// From here on, (0, 0) is the panel's top-left corner.
	g.translate(offsetX, offsetY);
	drawFrame(g);
	// Default text colour for every body; drawMixedScreen and drawUnitCard change it partway
	// through.
	g.setColor(0x715621);

	// State numbers without a case draw only the frame.
	switch (state) {

	case 0:
	    drawTextScreen(g);
	    break;
	case 1:
	    drawInfo(g);
	    break;
	case 3:
	    drawStatsScreen(g);
	    break;

	case 2:
	    drawMixedScreen(g);
	    break;

	case 4:
	    drawUnitCard(g);
	    break;

	case 5:
	    drawOptionsMenu(g);
	    break;
	}

	// Undoes the translation so the caller's Graphics is back at the screen origin.
	g.translate(-offsetX, -offsetY);

	// Reset to inactive after redrawing
	setEnabled(false);
    }

    // Draw the panel background and its border size.
    private final void drawFrame(Graphics g) {

	// The fill covers exactly width by height; drawBorder places its tiles outside this rectangle.
	g.setColor(backColor);
	g.fillRect(0, 0, width, height);

	drawBorder(g);

    }

    // Draws panel border and manages different image sizes
    private final void drawBorder(Graphics g) {
	// With no tiles, only the fill is drawn.
	if (borderTiles == null) {
	    return;
	}

	// Enough horizontal tiles to run from one side-tile width left of the panel past its right
	// edge. For example, width 96, vTileWidth 8 and hTileWidth 16 give 104/16 + 1 = 7 tiles,
	// covering 112 pixels from x -8.
	short horIterations = (short) ((width + vTileWidth) / hTileWidth + 1);
	// After alignToTiles the height is a multiple of vTileHeight, so this count fills the sides
	// exactly.
	short vertIterations = (short) (height / vTileHeight);

	// The top row sits one tile height above the fill, the bottom row starts at y = height, and
	// the side columns start one tile width left of x 0.
	short initY = (short) -hTileHeight; // Start above the top edge
	short initPosX = (short) (0 - vTileWidth); // Start left of the left edge
	int posX = initPosX;
	int posY = 0;
	short initPosY = height; // Bottom edge

	// Draw from left to right the top and bottom of rectangle
	for (int i = 0; i < horIterations; i++) {
	    // Top and bottom tiles share each x, so both rows span the same run.
	    g.drawImage(borderTiles[0], posX, initY, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(borderTiles[0], posX, initPosY, Graphics.TOP | Graphics.LEFT);
	    posX += hTileWidth;
	}

	// Draw from top to bottom the left and right of rectangle
	for (int i = 0; i < vertIterations; i++) {
	    g.drawImage(borderTiles[1], initPosX, posY, Graphics.TOP | Graphics.LEFT);
	    // The right column starts at x = width, because initPosX + width + vTileWidth = width.
	    g.drawImage(borderTiles[1], initPosX + (width + vTileWidth), posY,
		    Graphics.TOP | Graphics.LEFT);
	    posY += vTileHeight;
	}

	int trueColor;
	trueColor = 0x2D0000;

	// Draw outer border
	initPosX--;
	// The outer rectangle starts one pixel up and left of the top-left tile, and spans all
	// horizontal tiles plus both tile rows and the side height.
	initY--;
	int extensionX = horIterations * hTileWidth + 1;
	int extensionY = vertIterations * vTileHeight + 2 * hTileHeight + 1;
	g.setColor(trueColor);
	g.drawRect(initPosX, initY, extensionX, extensionY);

	g.setColor(0x796332); // Draw inner border
	// MIDP drawRect covers width+1 by height+1 pixels, so the inner line also marks the pixel row
	// and column just past the fill.
	g.drawRect(0, 0, width, height);

    }

    // Draw simple text screen
    private final void drawTextScreen(Graphics g) {
	// Draws rows scrollOffset through scrollOffset + visibleLines - 1. Each row is centred with a
	// 2-pixel inset; precedence makes the x 2 + ((width - rowWidth) >> 1).
	int end = scrollOffset + visibleLines;
	int height = arrowImages[2].getHeight();
	int initY = 2;
	// When the text scrolls, rows start below a strip kept for the top arrow, matching the extra
	// height layoutText adds.
	if (totalLines > visibleLines) {
	    initY += height;
	}

	for (int i = scrollOffset; i < end; i++) {
	    String currentRow = (String) lines.elementAt(i);
	    int rowWidth = GameCanvas.smallFont.stringWidth(currentRow);
	    g.drawString(currentRow, 2 + (width - rowWidth >> 1), initY,
		    Graphics.TOP | Graphics.LEFT);
	    initY += lineHeight;
	}

	initY += 2;
	// initY now sits 2 pixels below the last row, which is where the bottom arrow goes; the top
	// arrow stays at y 2.
	int centerX = width >> 1;

	int offsetY = 2;

	drawArrows(g, centerX, offsetY, centerX, initY);
    }

    /**
     * Arrows appear only on blink-on frames, which makes them flash. The top image comes from the
     * controller and is skipped when null. The bottom one is arrowImages[2].
     */
    private final void drawArrows(Graphics g, int initX, int offsetY, int centerX, int initY) {
	// Draw scroll arrows if needed
	if (showUpArrow || showDownArrow) {
	    if (blink) {

		if (showUpArrow) {

		    if (((BattleScreen) controller).arrowImage != null) {
			g.drawImage(((BattleScreen) controller).arrowImage, initX, offsetY,
				Graphics.HCENTER | Graphics.TOP);
		    }

		}

		if (showDownArrow) {
		    g.drawImage(arrowImages[2], centerX, initY,
			    Graphics.HCENTER | Graphics.TOP);
		}
	    }
	}
    }

    /**
     * State 1 draws the same way as state 0; only its input handling differs.
     */
    private final void drawInfo(Graphics g) {
	drawTextScreen(g);
    }

    // Draw a list of text items for the structure
    private final void drawStatsScreen(Graphics g) {
	// offsetY here is a local 2-pixel gap, not the panel offset field.
	int offsetY = 2;
	int initY = 2;
	// statLines rows are centred without the 2-pixel inset used by drawTextScreen.
	for (int i = 0; i < statLines.size(); i++) {
	    String currentRow = (String) statLines.elementAt(i);
	    int rowWidth = GameCanvas.smallFont.stringWidth(currentRow);
	    g.drawString(currentRow, width - rowWidth >> 1, initY, Graphics.TOP | Graphics.LEFT);
	    initY += lineHeight;
	}

	// Draw the recruitable creatures images below lines

	initY += 2;
	// Store base Y coord for the images
	int baseY = initY;

	// Both images below are looked up with the dwelling unit index of the current creature type.
	BattleScreen bc = (BattleScreen) controller;
	byte creatureType = bc.getCreatureUnitType();
	byte index = bc.getDwellingUnitType(creatureType);
	Image creatureImage = bc.getUnitImage(index);
	Image unitImage = bc.getUnitImage(index);

	int gap = 10;

	int smallHalfSize = 16;
	int largeHalfSize = 38;
	// Width of the image, count and arrow group, used to centre it: 38 plus the font's getSize
	// value plus a 10-pixel gap.
	short contentWidth = (short) (largeHalfSize + GameCanvas.smallFont.getSize() + gap);
	int startX = (width - contentWidth) / 2;

	if (creatureImage != null) {
	    g.drawImage(creatureImage, startX, initY, Graphics.TOP | Graphics.LEFT);
	}

	// Draw the unit flag
	startX += smallHalfSize;
	if (unitImage != null) {

	    g.drawImage(unitImage, startX, initY,
		    Graphics.TOP | Graphics.LEFT);
	}

	// Vertically centres the count on a 16-pixel image. Precedence gives (16 - lineHeight) >> 1,
	// so lineHeight 12 adds 2.
	initY += smallHalfSize - lineHeight >> 1;
	int horOffset = 18;

	byte unitCount = bc.getHireCount();
	// Draw the number of creatures next to the image

	int initX = startX + horOffset;
	String text = "" + unitCount;

	g.drawString(text, initX, initY, Graphics.TOP | Graphics.LEFT);

	// Draw arrow images for slider
	initX += GameCanvas.smallFont.stringWidth(text) + offsetY;
	// The two count arrows sit right of the number after a 2-pixel gap. The top one is at baseY
	// and the bottom one is one arrow height plus 2 lower.
	Image down = arrowImages[2];
	int imageHeight = arrowImages[2].getHeight();
	g.drawImage(bc.arrowImage, initX, baseY, Graphics.TOP | Graphics.LEFT);
	g.drawImage(down, initX, baseY + offsetY + imageHeight, Graphics.TOP | Graphics.LEFT);

	// Draw creature stats info
	initY = baseY + 18; // Skip h = 16 images
	// Detail rows start 18 pixels below baseY, clearing the 16-pixel images.
	for (int i = 0; i < detailLines.size(); i++) {
	    String currentRow = (String) detailLines.elementAt(i);
	    int rowWidth = GameCanvas.smallFont.stringWidth(currentRow);
	    g.drawString(currentRow, width - rowWidth >> 1, initY, Graphics.TOP | Graphics.LEFT);
	    initY += lineHeight;
	}

	// Side arrows at the left and right edges, 2 pixels above where the next detail row would
	// start.
	drawScrollArrows(g, initY - 2);
    }

    // Draw unit card
    private final void drawUnitCard(Graphics g) {

	// Get unit info from active player owner
	BattleScreen battle = (BattleScreen) controller;
	// The card needs a unit under the cursor; its type indexes unitStats and selects the flag
	// image.
	Unit creature = battle.getUnitAtCursorOwner();
	byte faction = creature.getUnitType();
	byte side = creature.getSide();

	// Each stat below is the sum of the unit's own getCountAt value, its side's creatureBonuses
	// entry and a unitStats base column. The base columns are 0 attack, 1 defense, 4 speed and 2
	// health, while the other two sources use indexes 0 to 3 in that order.
	String name = battle.getUnitName(faction);

	// Get the creature stats
	int attack = creature.getCountAt((byte) 0) + battle.creatureBonuses[side][0] + BattleScreen.unitStats[faction][0];
	int defense = creature.getCountAt((byte) 1) + battle.creatureBonuses[side][1] + BattleScreen.unitStats[faction][1];
	int speed = creature.getCountAt((byte) 2) + battle.creatureBonuses[side][2] + BattleScreen.unitStats[faction][4];
	int health = creature.getCountAt((byte) 3) + battle.creatureBonuses[side][3] + BattleScreen.unitStats[faction][2];

	byte count = creature.getCount();

	// Draw small icons (16x16)
	int offsetX = 2;
	// Fixed pixel layout: the flag at (2,2), the name baseline at (20,10), then a 2 by 2 icon grid
	// starting at y 20 with rows 13 apart.
	int startX = offsetX;
	int startY = offsetX;

	Image flag = battle.getUnitImage(creature.getUnitType());

	if (flag != null) { // Draw the flag image
	    g.drawImage(flag, startX, startY, Graphics.TOP | Graphics.LEFT);
	}

	startX = 20;
	startY = 10;
	g.drawString(name, startX, startY, Graphics.BASELINE | Graphics.LEFT);

	// Draw attack

	startX = offsetX;
	startY = 20;

	int gapY = 13; // Vertical gap between two icon rows

	// Draw the attack icon
	Image icon = battle.getIconImage((byte) 0);
	g.drawImage(icon, startX, startY, Graphics.TOP | Graphics.LEFT);

	// Draw measure number next to icon
	startX += 13;
	String text = "" + attack;
	g.drawString(text, startX, startY + 2, Graphics.TOP | Graphics.LEFT);

	// Draw defense
	startX = offsetX;
	startY += gapY;

	// Draw the defense icon
	icon = battle.getIconImage((byte) 1);
	g.drawImage(icon, startX, startY, Graphics.TOP | Graphics.LEFT);
	text = "" + defense;
	g.drawString(text, startX + 13, startY + 2, Graphics.TOP | Graphics.LEFT);

	// Draw health
	startX += 31;
	// The second icon column is at x 33 (2 + 31), with values 13 pixels right of each icon.
	startY = 20;

	// Draw the health icon
	icon = battle.getIconImage((byte) 2);
	g.drawImage(icon, startX, startY, Graphics.TOP | Graphics.LEFT);
	text = "" + health;
	g.drawString(text, startX + 13, startY + 2, Graphics.TOP | Graphics.LEFT);

	// Draw speed
	startY += gapY;
	// Draw the speed icon
	icon = battle.getIconImage((byte) 3);
	g.drawImage(icon, startX, startY, Graphics.TOP | Graphics.LEFT);
	text = "" + speed;
	g.drawString(text, startX + 13, startY + 2, Graphics.TOP | Graphics.LEFT);

	startX = 2;

	// Draw the wrapped lines
	int offset = 48;
	// Wrapped info starts at y 48, below the icon grid, and uses the font height as pitch instead
	// of lineHeight.
	startY = offset;
	for (int i = 0; i < infoLines.size(); i++) {
	    g.drawString((String) infoLines.elementAt(i), startX, startY, Graphics.TOP | Graphics.LEFT);
	    startY += GameCanvas.smallFont.getHeight();
	}

	// Draw the unit count number in top left corner

	text = "" + count;
	int numberWidth = GameCanvas.smallFont.stringWidth(text);
	// The white count is right-aligned to x 18 with its baseline at y 18, so it overlays the lower
	// right of the 16-pixel flag.
	g.setColor(0xFFFFFF);

	g.drawString(text, 18 - numberWidth, 18, Graphics.BASELINE | Graphics.LEFT);

    }

    // A panel where info about unit, has image icon etc.
    private final void drawMixedScreen(Graphics g) {

	// Layout: the upper text block, then a gap holding the centred unit image on a divider line,
	// then the lower text block, then the side arrows.
	int offset = 2;

	// Draw the wrapped lines
	int startY = offset;
	for (int i = 0; i < infoLines.size(); i++) {
	    String currentRow = (String) infoLines.elementAt(i);
	    int rowWidth = GameCanvas.smallFont.stringWidth(currentRow);
	    g.drawString(currentRow, width - rowWidth >> 1, startY, Graphics.TOP | Graphics.LEFT);
	    startY += lineHeight;
	}

	// baseY marks where the upper block ends; the lower block starts 20 pixels later to leave room
	// for the 16-pixel image plus 4.
	int baseY = startY;
	startY += 4 + 16;

	// Draw the wrapped lines
	for (int i = 0; i < subLines.size(); i++) {
	    String currentRow = (String) subLines.elementAt(i);
	    int rowWidth = GameCanvas.smallFont.stringWidth(currentRow);
	    g.drawString(currentRow, width - rowWidth >> 1, startY, Graphics.TOP | Graphics.LEFT);
	    startY += lineHeight;
	}

	// Draw target structure enemy unit
	BattleScreen bc = (BattleScreen) controller;
	byte type = bc.getTargetStructureType();
	byte subtype = bc.getDwellingUnitType(type);

	Image unitImage = bc.getUnitImage(subtype);
	// Centres an image assumed to be 16 pixels wide: (width - 16) >> 1.
	int startX = width - 16 >> 1;
	// The image sits hTileHeight below the upper block, and the divider runs through its middle 8
	// pixels lower.
	int imageY = baseY + hTileHeight;
	int lineY = imageY + 8; // Divider line through the middle of the image

	// Draw a divider line
	g.setColor(0xB2944B);
	g.drawLine(0, lineY, 0 + width, lineY);

	// Draw enemy unit
	if (unitImage != null) {

	    g.drawImage(unitImage, startX, imageY, Graphics.TOP | Graphics.LEFT);

	}

	// Side arrows go at the end of the lower block, inside the arrow height that layoutUnit
	// reserves.
	drawScrollArrows(g, startY);
    }

    /**
     * arrowImages[0] goes at x 0 and arrowImages[1] is placed flush right, using the width of
     * entry 0 for both.
     */
    private final void drawScrollArrows(Graphics g, int startY) {
	// Draw the arrows at the left and right sides of the panel
	int offsetX = 0;
	int arrowUpWidth = arrowImages[0].getWidth();
	g.drawImage(arrowImages[0], offsetX, startY,
		Graphics.TOP | Graphics.LEFT);
	g.drawImage(arrowImages[1], width - arrowUpWidth,
		startY, Graphics.TOP | Graphics.LEFT);
    }

    // Draw available menu options list
    private final void drawOptionsMenu(Graphics g) {

	// Always draws four rows; row i shows menuItems[menuIndexMap[i]] centred, in white when
	// selected and brown otherwise.
	int centerX = width >> 1;
	int startY = 2;

	for (int i = 0; i < 4; i++) {
	    int itemIndex = menuIndexMap[i];
	    String text = menuItems[itemIndex];

	    if (selectedIndex == i) {
		g.setColor(0xFFFFFF);
	    } else {
		g.setColor(0x715621);
	    }

	    g.drawString(text, centerX, startY, Graphics.HCENTER | Graphics.TOP);

	    startY += lineHeight;
	}

    }

    // Update states
    public final void updateState(long dt) {

	// State numbers without a handler ignore input.
	switch (state) {

	case 0:
	    handleScrollInput();
	    break;

	case 1:
	    handleInfoInput();
	    break;

	case 2:
	    handleChoiceInput();
	    break;

	case 3:
	    handleSelectInput();
	    break;

	case 4:
	    handleConfirmInput();
	    break;

	case 5:
	    handleOptionsInput();
	    break;
	}
    }

    /**
     * While a timer runs, only the 0x10000 bit does anything: it closes the panel early. Without a
     * timer, 0x4000 and 0x8000 also move scrollOffset by one row and request a repaint.
     */
    private final void handleScrollInput() {

	BattleScreen battle = (BattleScreen) controller;
	if (!timerActive) {
	    if ((GameCanvas.instance.pressedKeys & 0x4000) > 0) {

		// Cannot go back past the first row.
		if (scrollOffset > 0) {
		    scrollOffset--;
		    setEnabled(true);
		    battle.setActive(true);
		}

	    } else if ((GameCanvas.instance.pressedKeys & 0x8000) > 0) {

		int endIndex = scrollOffset + visibleLines;
		// For example, with totalLines 10 and visibleLines 6, moving forward stops at offset 4,
		// because 4 + 6 is not below 10.
		if (endIndex < totalLines) {
		    scrollOffset++;
		    setEnabled(true);
		    battle.setActive(true);
		}

	    } else if ((GameCanvas.instance.pressedKeys & 0x10000) > 0) {

		// Clearing pressedKeys consumes the press so no later check reads it again.
		GameCanvas.instance.pressedKeys = 0;
		reset();
		((BattleScreen) controller).onMenuResult(0, getResult());
	    }
	} else {

	    if ((GameCanvas.instance.pressedKeys & 0x10000) > 0) {
		GameCanvas.instance.pressedKeys = 0;
		reset();

		((BattleScreen) controller).onMenuResult(0, getResult());
	    }
	}
    }

    private final void handleInfoInput() {
	// The 0x4000 and 0x8000 bits are caught and ignored, so they cannot fall through to closing.
	// The 0x10000 bit closes with confirmed true, and 0x800 closes with confirmed false; both
	// report code 0.
	if ((GameCanvas.instance.pressedKeys & 0x4000) > 0) {

	    // Nothing

	} else if ((GameCanvas.instance.pressedKeys & 0x8000) > 0) {

	    // Nothing

	} else if ((GameCanvas.instance.pressedKeys & 0x10000) > 0) {

	    setConfirmed(true);
	    reset();

	    ((BattleScreen) controller).onMenuResult(0, getResult());

	} else if ((GameCanvas.instance.pressedKeys & 0x800) > 0) {

	    setConfirmed(false);
	    reset();

	    ((BattleScreen) controller).onMenuResult(0, getResult());

	}
    }

    private final void handleChoiceInput() {
	// The 0x10000 bit accepts, reporting code 1 with confirmed true. The 0x40000 bit declines,
	// reporting code 0 with confirmed false.
	if ((GameCanvas.instance.pressedKeys & 0x10000) > 0) {
	    GameCanvas.instance.pressedKeys = 0;
	    reset();
	    // reset() does not touch confirmed, so setting it after reset still reaches the
	    // controller.
	    setConfirmed(true);

	    ((BattleScreen) controller).onMenuResult(1, getResult());

	} else if ((GameCanvas.instance.pressedKeys & 0x40000) > 0) {
	    reset();
	    setConfirmed(false);

	    ((BattleScreen) controller).onMenuResult(0, getResult());

	}
    }

    public final void handleConfirmInput() {
	// Either the 0x200 or the 0x10000 bit dismisses the unit card with code 0.
	if ((GameCanvas.instance.pressedKeys & 0x200) > 0
		|| (GameCanvas.instance.pressedKeys & 0x10000) > 0) {
	    reset();

	    ((BattleScreen) controller).onMenuResult(0, getResult());

	}
    }

    private final void handleSelectInput() {
	boolean selected = false;

	BattleScreen battle = (BattleScreen) controller;
	// The 0x4000 and 0x8000 bits move the hire count within 1 to getRecruitCount, rebuilding the
	// detail text each step. The 0x10000 or 0x20000 bit accepts with code 2, and 0x40000 cancels
	// with code 0.
	if ((GameCanvas.instance.pressedKeys & 0x4000) > 0) {

	    byte units = battle.getHireCount();
	    byte maxUnits = battle.getRecruitCount();

	    // For example, with 3 hired and a limit of 3 nothing changes and the key bit is left set.
	    if (units < maxUnits) {
		battle.setHireCount((byte) (units + 1));
		// Must follow setHireCount, because refreshStats reads the new count back from the
		// controller.
		refreshStats();

		setEnabled(true);
		controller.setActive(true);

		GameCanvas.instance.pressedKeys = 0;
	    }

	} else if ((GameCanvas.instance.pressedKeys & 0x8000) > 0) {

	    byte units = battle.getHireCount();
	    if (units > 1) {
		battle.setHireCount((byte) (units - 1));
		refreshStats();

		setEnabled(true);
		controller.setActive(true);

		GameCanvas.instance.pressedKeys = 0;
	    }

	} else if ((GameCanvas.instance.pressedKeys & 0x10000) > 0
		|| (GameCanvas.instance.pressedKeys & 0x20000) > 0) {
	    // Accepting is deferred to the selected check below, so reset() and the report happen in
	    // one place.
	    selected = true;
	    GameCanvas.instance.pressedKeys = 0;
	}

	else if ((GameCanvas.instance.pressedKeys & 0x40000) > 0) {
	    // Exit
	    reset();

	    ((BattleScreen) controller).onMenuResult(0, getResult());

	    // Consume button
	    GameCanvas.instance.pressedKeys = 0;
	    // Returns so the cancelled panel does not also reach the accept step.
	    return;
	}

	if (selected) {
	    reset();

	    ((BattleScreen) controller).onMenuResult(2, getResult());
	}
    }

    /**
     * Moves selectedIndex within 0 to 3 and acts on the highlighted row when the 0x10000 or
     * 0x20000 bit is set. pressedKeys is cleared and a repaint requested on every call, even when
     * no key is set.
     */
    private final void handleOptionsInput() {
	if ((GameCanvas.instance.pressedKeys & 0x4000) > 0) {
	    if (selectedIndex > 0) {
		selectedIndex--;
	    }
	} else if ((GameCanvas.instance.pressedKeys & 0x8000) > 0) {

	    if (selectedIndex < 3) {
		selectedIndex++;
	    }
	} else if ((GameCanvas.instance.pressedKeys & 0x10000) > 0
		|| (GameCanvas.instance.pressedKeys & 0x20000) > 0) {

	    // Cases follow the drawn row number, not the menuItems index it maps to.
	    switch (selectedIndex) {

	    // Close the panel
	    case 0:
		reset();
		((BattleScreen) controller).onMenuResult(0, getResult());
		break;

	    // Toggle sound
	    case 1:
		// After toggling, slot 1 shows item 1 while sound is on and item 2 while it is off,
		// matching the constructor's rule.
		GameCanvas.instance.toggleSound();
		if (GameCanvas.instance.soundOn) {
		    menuIndexMap[1] = 1;
		} else {
		    menuIndexMap[1] = 2;
		}

		break;

	    case 2:
		// Requests scene 0 with argument 1, then saves through the controller; the panel is not
		// reset on this path.
		GameCanvas.instance.requestScene(0, 1);
		((BattleScreen) controller).writeSave();

		break;
	    case 3:
		// Quit
		GameCanvas.instance.quitGame();
		break;
	    }
	}

	// Consume button
	GameCanvas.instance.pressedKeys = 0;

	// Repaint board
	setEnabled(true);
	// Runs after every branch, so a highlight change is redrawn on the next paint.
	controller.setActive(true);
    }

    // Setters
    public final void setBorderTiles(Image[] images) {
	// Sizes are cached at once; drawBorder and alignToTiles read only the cached values.
	this.borderTiles = images;
	cacheTileSizes();
    }

    public final void setArrowImages(Image[] images) {
	this.arrowImages = images;
    }

    public final void setVisible(boolean bit) {
	visible = bit;
    }

    public final void setEnabled(boolean bit) {
	enabled = bit;
    }

    public final void setState(int state) {
	this.state = state;
    }

    private final void setText(String text) {

	// Null keeps the previous text and lines unchanged.
	if (text == null) {
	    return;
	}

	this.text = null;
	this.text = text;

	// Drops the old rows, so lines stays null until layoutText wraps again; states 2 to 5 never
	// rebuild it.
	if (lines != null) {
	    lines.removeAllElements();
	    lines = null;
	    // Only a hint to the VM to collect the old rows.
	    System.gc();
	}
    }

    public final void setResult(int result) {
	this.result = result;
    }

    public final void setConfirmed(boolean set) {
	confirmed = set;
    }

    public final void setTextParts(String[] parts) {
	textParts = parts;
    }

    public final void setMenuItems(String[] items) {
	menuItems = items;
    }

    public final boolean isVisible() {
	return visible;
    }

    public final boolean isEnabled() {
	return enabled;
    }

    public final int getResult() {
	return result;
    }

    public final boolean isConfirmed() {
	return confirmed;
    }

    // Cache first tile sizes
    private final void cacheTileSizes() {

	if (borderTiles == null) {
	    return;
	}

	// Entry 0 is the tile for the top and bottom rows, and entry 1 the tile for the side columns.
	hTileWidth = (short) borderTiles[0].getWidth();
	hTileHeight = (short) borderTiles[0].getHeight();
	vTileWidth = (short) borderTiles[1].getWidth();
	vTileHeight = (short) borderTiles[1].getHeight();

    }

    // Open panel and start layout
    public final void open(int state, String text, boolean hasTimer, long timer, int result) {
	// Clears any timer, arrows and blink left from an earlier opening before the new content is
	// set up.
	reset();
	// The state must be stored before layout(), which chooses the layout from it.
	setState(state);

	setText(text); // Clears the previous lines
	setResult(result);
	// Runs after setText so layoutText wraps the new text, and before show() so the first paint
	// uses the new size.
	layout();

	// Set timer
	if (hasTimer) {
	    // The timer value is ignored unless hasTimer is set.
	    timerActive = true;
	    timerRemaining = timer;
	}

	show();
    }

    // Open panel on screen
    public final void show() {
	setVisible(true);
	setEnabled(true);
    }

    // Reset panel visuals
    public final void reset() {
	// Hides the panel and stops the timer. Text, state, result, confirmed and selectedIndex are
	// kept for the next opening.
	timerRemaining = 0L;
	timerActive = false;
	setVisible(false);
	setEnabled(false);
	showUpArrow = false;
	showDownArrow = false;
	blink = false;
    }

    // Layout drawing for panel according to state
    private final void layout() {

	// State numbers without a layout keep the previous size and offset.
	if (state == 0) {
	    layoutText();
	} else if (state == 1) {
	    layoutInfo();
	} else if (state == 3) {
	    layoutStats();
	} else if (state == 2) {
	    layoutUnit();
	} else if (state == 4) {
	    layoutChoice();
	} else if (state == 5) {
	    layoutOptions();
	}
    }

    // Layout for passing a single message
    private final void layoutText() {

	// Nothing is laid out until some text has been stored.
	if (text == null) {
	    return;
	}

	// The wrap width is the single-row width of the whole text, capped at 80% of the screen; a
	// 240-pixel screen caps it at 192.
	textWidth = (short) GameCanvas.smallFont.stringWidth(text); // Width of text on one
						// row
	int maxStringWidth = 80 * GameCanvas.gameWidth / 100; // Scale the
							      // maximum text
							      // line width
	if (textWidth > maxStringWidth) { // Too long strings won't fit
	    textWidth = (short) maxStringWidth;
	}
	int lineHeight = GameCanvas.smallFont.getHeight(); // Height of a text line

	lines = GameCanvas.instance.wrapText(GameCanvas.smallFont, text, textWidth); // Break
							  // into
							  // list
							  // of
							  // lines
	this.lineHeight = (short) lineHeight;
	// Dividing the pixel height back by the pitch makes totalLines equal to lines.size().
	int fullHeight = lines.size() * this.lineHeight;
	totalLines = (short) (fullHeight / this.lineHeight);

	// The visible area is capped at 60% of screen height. A 320-pixel screen allows 192, so with
	// lineHeight 14 at most 13 rows show.
	int windowHeight = 60 * GameCanvas.gameHeight / 100;
	if (fullHeight > windowHeight) {

	    // Cap off the visible lines ammount
	    fullHeight = windowHeight;
	}

	// Take note of how many lines can be drawn
	visibleLines = (short) (fullHeight / this.lineHeight);
	// Every opening starts at the first row.
	scrollOffset = 0; // Start from first row
	int arrowHeight = arrowImages[2].getHeight();

	// Set panel dimensions
	width = (short) (textWidth + 4);
	// The width adds a 2-pixel margin on each side; the height adds 2.
	height = (short) (fullHeight + 2);

	// When the text scrolls, room is added for two arrows plus 4 pixels.
	if (totalLines > visibleLines) { // Need space for arrows
	    height += arrowHeight * 2 + 4;
	}

	// Rounds up before centring, so the offsets use the final size.
	alignToTiles();

	// Take the offset into account
	offsetX = (short) (GameCanvas.gameWidth - width >> 1);
	// Centred on screen; precedence makes this (gameHeight - height) >> 1.
	offsetY = (short) (GameCanvas.gameHeight - height >> 1);

	blink = false;

	// At offset 0 this shows only the down arrow, and only when the text overflows.
	updateScrollFlags();

    }

    // Layout for current unit and structure info
    private final void layoutInfo() {
	// State 1 lays out exactly like state 0.
	layoutText();
    }

    // Layout for choices and options
    private final void layoutChoice() {

	// The card text comes from buildInfoText, not from the stored text field.
	String line = buildInfoText();

	textWidth = (short) GameCanvas.smallFont.stringWidth(line); // Width of text on
						// one row
	int maxStringWidth = 80 * GameCanvas.gameWidth / 100; // Scale the
							      // maximum text
							      // line width
	if (textWidth > maxStringWidth) { // Too long strings won't fit
	    textWidth = (short) maxStringWidth;
	}

	infoLines = GameCanvas.instance.wrapText(GameCanvas.smallFont, line, textWidth);
	width = (short) (textWidth + 4);
	// The height keeps 54 pixels for the header and icon rows above the wrapped lines. lineHeight
	// is not set here, because drawUnitCard uses the font height directly.
	height = (short) (18 * 3 + infoLines.size() * GameCanvas.smallFont.getHeight());

	// Rounded to tiles before centring, like every layout.
	alignToTiles();

	// Take the offset into account
	offsetX = (short) (GameCanvas.gameWidth - width >> 1);
	offsetY = (short) (GameCanvas.gameHeight - height >> 1);

    }

    // Layout for reviewing creature and battle stats
    private final void layoutUnit() {
	BattleScreen bc = (BattleScreen) controller;

	// Clear previous lines
	clearLists();

	// Fixed width of 85% of the screen, with text wrapped to 90% of that; a 240-pixel screen gives
	// 204 and 183.
	width = (short) (85 * GameCanvas.gameWidth / 100);
	textWidth = (short) ((width * 90) / 100);
	lineHeight = (short) GameCanvas.smallFont.getHeight();

	byte structureType = bc.getTargetStructureType();
	byte subtype = bc.getDwellingUnitType(structureType);

	// structureStats columns 1, 2 and 3 supply the income, damage and price numbers in the texts
	// below.
	short income = BattleScreen.structureStats[structureType][1];
	short structureDamage = BattleScreen.structureStats[structureType][2];
	short price = BattleScreen.structureStats[structureType][3];
	String unitName = bc.getUnitName(subtype);
	String line;

	StringBuffer buffer = new StringBuffer();
	// Types 0 to 5 each build a sentence from fixed textParts indices; any other type leaves the
	// buffer empty.
	if (structureType == 0) {

	    buffer.append(textParts[0]);
	    buffer.append(" ");
	    buffer.append(unitName);
	    buffer.append(" ");
	    buffer.append(textParts[1]);
	    buffer.append(" ");
	    buffer.append(textParts[2]);
	    buffer.append(income);
	    buffer.append(textParts[3]);
	    buffer.append(" ");
	    buffer.append(textParts[4]);
	    buffer.append(" ");
	    buffer.append(textParts[5]);
	    buffer.append(textParts[9]);
	    buffer.append(" ");
	    buffer.append(textParts[6]);
	    buffer.append(" ");
	    buffer.append(textParts[7]);
	    buffer.append(" ");
	    buffer.append(textParts[8]);
	    buffer.append(structureDamage);
	    buffer.append(" ");
	    buffer.append(textParts[3]);
	    buffer.append(textParts[9]);

	} else if (structureType == 1) {

	    buffer.append(textParts[0]);
	    buffer.append(" ");
	    buffer.append(unitName);
	    buffer.append(" ");
	    buffer.append(textParts[1]);
	    buffer.append(" ");
	    buffer.append(textParts[2]);
	    buffer.append(income);
	    buffer.append(textParts[3]);
	    buffer.append(" ");
	    buffer.append(textParts[4]);
	    buffer.append(" ");
	    buffer.append(textParts[5]);
	    buffer.append(textParts[9]);

	} else if (structureType == 2) {

	    buffer.append(textParts[0]);
	    buffer.append(" ");
	    buffer.append(unitName);
	    buffer.append(" ");
	    buffer.append(textParts[13]);
	    buffer.append(" ");
	    buffer.append(textParts[2]);
	    buffer.append(" ");
	    // Types 2 to 4 append literal amounts and short stat labels instead of table values.
	    buffer.append(6);
	    buffer.append(" ");
	    buffer.append("ATK");
	    buffer.append(" ");
	    buffer.append(textParts[14]);
	    buffer.append(" ");
	    buffer.append(textParts[15]);
	    buffer.append(" ");
	    buffer.append(textParts[16]);
	    buffer.append(" ");
	    buffer.append(textParts[9]);

	} else if (structureType == 3) {

	    buffer.append(textParts[0]);
	    buffer.append(" ");
	    buffer.append(unitName);
	    buffer.append(" ");
	    buffer.append(textParts[13]);
	    buffer.append(" ");
	    buffer.append(textParts[2]);
	    buffer.append(" ");
	    buffer.append(6);
	    buffer.append(" ");
	    buffer.append("DEF");
	    buffer.append(" ");
	    buffer.append(textParts[14]);
	    buffer.append(" ");
	    buffer.append(textParts[15]);
	    buffer.append(" ");
	    buffer.append(textParts[16]);
	    buffer.append(" ");
	    buffer.append(textParts[9]);

	} else if (structureType == 4) {

	    buffer.append(textParts[0]);
	    buffer.append(" ");
	    buffer.append(unitName);
	    buffer.append(" ");
	    buffer.append(textParts[13]);
	    buffer.append(" ");
	    buffer.append(textParts[2]);
	    buffer.append(" ");
	    buffer.append(1);
	    buffer.append(" ");
	    buffer.append("MOV");
	    buffer.append(" ");
	    buffer.append(textParts[14]);
	    buffer.append(" ");
	    buffer.append(textParts[15]);
	    buffer.append(" ");
	    buffer.append(textParts[16]);
	    buffer.append(" ");
	    buffer.append(textParts[9]);

	} else if (structureType == 5) {

	    buffer.append(textParts[0]);
	    buffer.append(" ");
	    buffer.append(unitName);
	    buffer.append(" ");
	    buffer.append(textParts[6]);
	    buffer.append(" ");
	    buffer.append(textParts[0]);
	    buffer.append(" ");
	    buffer.append(textParts[17]);
	    buffer.append(" ");
	    buffer.append(textParts[8]);
	    buffer.append(1);
	    buffer.append(" ");
	    buffer.append(textParts[19]);
	    buffer.append(" ");
	    buffer.append(textParts[20]);
	    buffer.append(" ");
	    buffer.append(textParts[9]);

	}

	line = buffer.toString();

	// Stats info
	infoLines = GameCanvas.instance.wrapText(GameCanvas.smallFont, line, this.textWidth);

	// The lower block names the unit and the price from structureStats column 3.
	line = textParts[10] + " " + unitName + " " 
	+ textParts[11] + " " + price + " " + textParts[3]
		+ textParts[12];
	subLines = GameCanvas.instance.wrapText(GameCanvas.smallFont, line, this.textWidth);

	// Calculate total height
	int fullHeight = (infoLines.size() + subLines.size()) * lineHeight;
	int arrowHeight = arrowImages[0].getHeight();
	// Height is 10 pixels of padding, both text blocks, 16 for the unit image and one arrow row.
	height = (short) (10 + fullHeight + 16 + arrowHeight);

	alignToTiles();

	// Take the offset into account
	offsetX = (short) (GameCanvas.gameWidth - width >> 1);
	offsetY = (short) (GameCanvas.gameHeight - height >> 1);
    }

    // Layout for selecting units to recruit
    private final void layoutStats() {

	BattleScreen bc = (BattleScreen) controller;

	// Empties the lists of earlier layouts in place before new ones are built.
	clearLists();

	lineHeight = (short) GameCanvas.smallFont.getHeight();
	byte creatureType = bc.getCreatureUnitType();
	byte index = bc.getDwellingUnitType(creatureType);
	String unitName = bc.getUnitName(index);
	// dwellingStats column 0 is a type passed to getUnitName and column 1 a level number; column 4
	// is later multiplied by the hire count.
	byte dwellingType = (byte) BattleScreen.dwellingStats[creatureType][0];
	byte level = (byte) BattleScreen.dwellingStats[creatureType][1];

	byte available = bc.getCreatureCount();
	String typeTxt = bc.getUnitName(dwellingType);

	String levelTxt = bc.getMenuString(0) + " " + unitName + " " + bc.getMenuString(23) + " " + level + " "
		+ typeTxt;

	// Type 2 leaves out menu string 24.
	if (dwellingType != 2) {
	    levelTxt = levelTxt + bc.getMenuString(24);
	}
	levelTxt = levelTxt + " " + bc.getMenuString(21) + " " + bc.getMenuString(22)
		+ bc.getMenuString(9);

	// Panel width is the single-row width of the text, capped at 85% of the screen; the text then
	// wraps to 90% of that width.
	width = (short) GameCanvas.smallFont.stringWidth(levelTxt);
	int maxWidth = 85 * GameCanvas.gameWidth / 100;
	if (width > maxWidth) {
	    width = (short) maxWidth;
	}

	// Split the text into lines
	textWidth = (short) ((width * 90) / 100);
	statLines = GameCanvas.instance.wrapText(GameCanvas.smallFont, levelTxt, textWidth);

	// Change creature count
	byte recruits = bc.getHireCount();
	int growth = BattleScreen.dwellingStats[creatureType][4];
	growth = recruits * growth;

	// refreshStats builds the same detail string, and the two must stay in step because
	// refreshStats replaces only these rows.
	levelTxt = available + " " + bc.getMenuString(26) + bc.getMenuString(9) + " "
		+ bc.getMenuString(25) + " " + recruits
		+ " " + bc.getMenuString(11) + " " + growth + bc.getMenuString(3) + bc.getMenuString(9);

	detailLines = GameCanvas.instance.wrapText(GameCanvas.smallFont, levelTxt, textWidth);

	// Name and info text are wrapped lines
	int fullHeight = (statLines.size() + detailLines.size()) * lineHeight;
	int arrowHeight = arrowImages[2].getHeight();
	int arrowSpace = arrowHeight * 2 + 2; // Both arrows with a gap between
	// The gap under the text is the larger of 16 for the images and both arrows plus 2; arrow
	// height 10 gives 22.
	height = (short) (8 + fullHeight + (16 >= arrowSpace ? 16 : arrowSpace));

	alignToTiles();

	// Take the offset into account
	offsetX = (short) (GameCanvas.gameWidth - width >> 1);
	offsetY = (short) (GameCanvas.gameHeight - height >> 1);

    }

    // Layout for main menu panel
    private final void layoutOptions() {

	// Three quarters of the screen width.
	width = (short) (3 * GameCanvas.gameWidth / 4);
	lineHeight = (short) (GameCanvas.smallFont.getHeight() + 2);

	// Four rows plus 4 pixels of padding; font height 12 gives 14-pixel rows and a height of 60
	// before rounding.
	height = (short) (lineHeight * 4 + 4);
	alignToTiles();

	// Take the offset into account
	offsetX = (short) (GameCanvas.gameWidth - width >> 1);
	offsetY = (short) (GameCanvas.gameHeight - height >> 1);
    }

    // Recalculate the stats on recruiting
    private final void refreshStats() {
	// Must run after setHireCount. It rewraps the detail text and shifts height by the change in
	// row count; going from 2 to 3 rows at 12 pixels adds 12.
	BattleScreen bc = (BattleScreen) controller;
	int available = bc.getCreatureCount();
	byte recruits = bc.getHireCount();
	byte creatureType = bc.getCreatureUnitType();
	int growth = BattleScreen.dwellingStats[creatureType][4];
	growth = recruits * growth;

	// Remove old line height and add new based on height change
	int linesHeight = detailLines.size() * lineHeight;
	height -= linesHeight;

	detailLines.removeAllElements();
	System.gc();

	String levelTxt = available + " " + bc.getMenuString(26) + bc.getMenuString(9) + " "
		+ bc.getMenuString(25) + " " + recruits
		+ " " + bc.getMenuString(11) + " " + growth + bc.getMenuString(3) + bc.getMenuString(9);

	detailLines = GameCanvas.instance.wrapText(GameCanvas.smallFont, levelTxt, textWidth);
	linesHeight = detailLines.size() * lineHeight;

	height += linesHeight;
    }

    // Align dimensions to tile modulo
    public final void alignToTiles() {
	// Rounds width up to a multiple of hTileWidth and height up to a multiple of vTileHeight;
	// width 100 with 16-pixel tiles becomes 112. Tiles must be set first, since with both sizes 0
	// the % throws ArithmeticException.
	int dW = width % hTileWidth;
	int dH = height % vTileHeight;

	if (dW != 0) {
	    width += hTileWidth - dW;
	}

	if (dH != 0) {
	    height += vTileHeight - dH;
	}
    }

    // Remove data from all lists
    public final void clearLists() {

	// Empties each vector in place instead of dropping it; null fields are skipped.
	clearVector(lines);
	clearVector(infoLines);
	clearVector(subLines);
	clearVector(statLines);
	clearVector(detailLines);

	System.gc();
    }

    // Clear a single vector
    private final void clearVector(Vector v) {
	if (v != null) {
	    v.removeAllElements();
	}
    }

    // Destroy references to resources
    public final void releaseResources() {
	// After this, painting or laying out fails until new images are set, because those paths index
	// arrowImages.
	borderTiles = null;
	arrowImages = null;
	infoLines = null;
	subLines = null;
	lines = null;
	textParts = null;
	menuItems = null;
	System.gc();
    }

    // Decide which arrows are visible
    private final void updateScrollFlags() {
	// No arrows when every row fits.
	if (totalLines <= visibleLines) {
	    showUpArrow = false;
	    showDownArrow = false;
	    return;
	}

	int endIndex = scrollOffset + visibleLines;

	// Both arrows in the middle of the text, only the down arrow at the start and only the up
	// arrow at the end. With totalLines 10 and visibleLines 6, offset 0 shows down only, 2 shows
	// both, and 4 shows up only.
	if (scrollOffset > 0 && endIndex != totalLines) {
	    showUpArrow = true;
	    showDownArrow = true;

	} else {

	    if (scrollOffset == 0) {
		showUpArrow = false;
		showDownArrow = true;
	    } else {
		showDownArrow = false;
		showUpArrow = true;
	    }
	}

    }

    // Build additional info for creature based on battle rules
    private final String buildInfoText() {
	// Builds the unit card description for the cursor unit's type from unitStats columns 5 and 6
	// and fixed textParts indices.
	BattleScreen battle = ((BattleScreen) controller);
	Unit creature = battle.getUnitAtCursorOwner();
	byte faction = creature.getUnitType();

	// Column 5 values 0 and 1 add a text part and others add nothing; for column 6, values outside
	// 0 and 1 leave lifeStyleText null.
	byte society = (byte) BattleScreen.unitStats[faction][5];
	byte lifeStyle = (byte) BattleScreen.unitStats[faction][6];
	String info = null;

	String line = textParts[29] + " ";

	String lifeStyleText = null;
	switch (society) {

	case 0:
	    line += textParts[32];
	    break;
	case 1:
	    line += textParts[33];
	    break;
	}

	switch (lifeStyle) {
	case 0:
	    lifeStyleText = textParts[20];
	    break;
	case 1:
	    lifeStyleText = textParts[35];
	    break;
	}

	// Type 1 gets only the first sentence, and types 5 to 7 share one longer text; types outside 0
	// to 7 leave info null.
	switch (faction) {
	case 0:
	    info = line + " " + lifeStyleText + textParts[9] + " " + textParts[27] + " "
		    + textParts[28] + " " + textParts[33] + textParts[9];

	    break;

	case 1:
	    info = line + " " + lifeStyleText + textParts[9];

	    break;

	case 2:
	    info = line + " " + lifeStyleText + textParts[9] + " " + textParts[27] + " " + textParts[28]
		    + " " + textParts[32] + textParts[9];

	    break;

	case 3:
	    info = line + " " + lifeStyleText + textParts[9] + " " + textParts[27] + " " + textParts[28]
		    + " " + textParts[35] + textParts[24] + textParts[9];

	    break;

	case 4:
	    info = line + " " + lifeStyleText + textParts[9] + " " + textParts[27] + " " + textParts[28]
		    + " " + textParts[32] + textParts[9];

	    break;

	case 5:
	    info = line + " " + lifeStyleText + textParts[9] + " " + textParts[27] + " " + textParts[28]
		    + " " + textParts[32] + " " + textParts[31] + " " + textParts[33] + textParts[9];

	    break;

	case 6:
	    info = line + " " + lifeStyleText + textParts[9] + " " + textParts[27] + " " + textParts[28]
		    + " " + textParts[32] + " " + textParts[31] + " " + textParts[33] + textParts[9];

	    break;

	case 7:
	    info = line + " " + lifeStyleText + textParts[9] + " " + textParts[27] + " " + textParts[28]
		    + " " + textParts[32] + " " + textParts[31] + " " + textParts[33] + textParts[9];
	    break;

	}

	// Returned as is; layoutChoice measures and wraps this string directly.
	return info;
    }

}
