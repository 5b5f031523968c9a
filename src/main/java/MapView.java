import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* View and manager of map layers.
* @see Screen
*/
public final class MapView {

   /** Images of units. */
   private Image[][] unitImages;
   
   /** Map cursor images. */
   private Image[][] cursorImages;
   
   /** Map marker images. */
   private Image[] markerImages;
   
   /** Animation frame lookup table. */
   private byte[][] animationFrames;
   
   /** Flag to force a map screen refresh. */
   public boolean redraw = false;

   /** Layers of map tiles. */
   private byte[][][] layers;

   /** Background fill color. */
   private int backgroundColor = 0x59A323;

   /** Current x-axis scroll position. */
   private int scrollX;

   /** Current y-axis scroll position. */
   private int scrollY;

   /** Mobile units. */
   private Vector units;
   
   /** Structures. */
   private Vector structures;

   /** Flag to control animation state. */
   private boolean animating = false;
   
   /** Flag to control map cursor visibility. */
   private boolean cursorVisible = false;
   
   /** Cursor animation timer in milliseconds. */
   private short animTimer = 0;
   
   /** Current cursor animation frame. */
   private byte animFrame = 0;
   
   /** Current x-axis position of the cursor in pixels. */
   private short cursorPixelX;
   
   /** Current y-axis position of the cursor in pixels. */
   private short cursorPixelY;
   
   /** Width of the cursor in pixels. */
   private short cursorWidth = 16;
   
   /** Height of the cursor in pixels. */
   private short cursorHeight = 16;
   
   /** Flag to control panning state. */
   private boolean panning = false;
   
   /** Flag to control cursor auto-scrolling. */
   private boolean autoScroll = false;
   
   /** Target for panning operations. */
   private Unit target;
   
   /** Flag to control highlight visibility. */
   private boolean showHighlights;

   /** Flag to control path visibility. */
   private boolean showPaths;

   /** Current highlight cell data. */
   private byte[][] highlightCells;

   /** Current path cell data. */
   private short[][] pathCells;
   
   /** The screen associated with this view. */
   private Screen state;
   
   /** View row count. */
   public byte viewRows; 

   /** View column count. */
   public byte viewCols;

   /** The x-axis offset to view origin in pixels. */
   public int offsetX;

   /** The y-axis offset to view origin in pixels. */
   public int offsetY;

   /** Index of top tile row in view. */
   public short tileTop;

   /** Index of left tile column in view. */
   public short tileLeft;

   /** Index of bottom tile row in view. */
   public short tileBottom;

   /** Index of right tile column in view. */
   public short tileRight;
   
   /**
    * Construct a map view.
    * @param state  the screen to associate with the view
    */
   public MapView(Screen state) {
      this.state = state;
   }

   /**
    * Draw the current view state.
    * @param g  the graphics buffer
    */
   public final void render(Graphics g) {
      // Nothing is drawn until setLayers has been called, and nothing after release.
      if(layers == null) return;
      g.setColor(0x000000);
      g.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
      // Shift the origin so the view is centred on screen; undone below so later drawing is
      // unaffected.
      g.translate(offsetX, offsetY);
      drawMap(g);
      drawStatus(g);
      g.translate(-offsetX, -offsetY);
      redraw = false;
   }
   
   /**
    * Draw the map status display.
    * @param g  the graphics context
    */
   public final void drawStatus(Graphics g) {
      BattleScreen s = (BattleScreen)state;
      // Gold is shown only while player 0 has the turn.
      if(s.getCurrentPlayer() != 0) return;
      byte human = s.getCurrentPlayer();
      String gold = s.getGold(human)+s.getMenuString(3);
      // Right-aligned to the screen edge, one and a quarter lines up from the bottom.
      int xpos = GameCanvas.screenWidth - GameCanvas.smallFont.stringWidth(gold);
      int ypos = 
         GameCanvas.screenHeight - GameCanvas.smallFont.getHeight()*5/4;
      g.setColor(0xFFFF00);
      g.drawString(gold, xpos, ypos, Graphics.TOP|Graphics.LEFT);
      g.setColor(0xFFFFFF);
   }

   /**
    * Draw the map from layer data.
    * @param g  the graphics context
    */
   private final void drawMap(Graphics g) {
      if(layers[0] == null) return;

      BattleScreen s = (BattleScreen)state;
      g.setColor(backgroundColor);
      int width = viewCols*16;
      int height = viewRows*16;
      g.fillRect(0, 0, width, height);
      byte layer;
      byte index;
      Image image;
      // From here on everything is drawn in map pixel coordinates; the matching translate at the
      // end restores the origin.
      g.translate(-scrollX, -scrollY);
      int x;
      int y;
      byte unit;
      for(layer=0; layer<layers.length; layer++) {
         // tileBottom and tileRight are exclusive and must stay within the layer size, or the
         // array index fails.
         for(int row=tileTop; row<tileBottom; row++) {
            for(int col=tileLeft; col<tileRight; col++) {
               // A cell value of -1 marks an empty cell on that layer.
               if((index = layers[layer][row][col]) == -1) continue;
               x = col*16;
               y = row*16;
               if((image = s.getTileImage((byte)layer,index)) != null) {
                  // Shrines are drawn only while free. Structures are skipped here and drawn in
                  // the layer 1 pass below, so they are not drawn twice.
                  if(s.isShrine(index)) {
                     if(s.isShrineFree((byte)row,(byte)col)) {
                        g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
                     }
                  }else if(!s.isStructure(index)){
                     g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
                  }
               }
               // An owned structure gets the owner's icon at (col*16-1, row*16+13), the structure
               // at its own cell, and the badge at (col*16+4, row*16+1). They are drawn in that
               // order, so the badge lies on top.
               if(layer == 1 && s.isStructure(index)) {
                  if((unit = s.getStructureOwner((byte)row, (byte)col)) != -1) { 
                     Image b = s.getBadgeImage(unit);
                     Image t = s.getIconImage(unit);
                     x+=4;
                     y+=1;
                     //render to display buffer
                     g.drawImage(t, x-5, y+12, Graphics.TOP|Graphics.LEFT);
                     g.drawImage(image, x-4, y-1, Graphics.TOP|Graphics.LEFT);
                     g.drawImage(b, x, y, Graphics.TOP|Graphics.LEFT);
                  }else {
                     g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
                  }
               }
            }
         }
      }
      // Overlay order matters: highlights, then path, then units, then cursor on top.
      drawHighlights(g);
      drawPaths(g);
      drawUnitLayers(g);
      drawCursor(g);
      g.translate(scrollX, scrollY);
   }
   
   /**
    * Draw the map cursor.
    * @param g  the graphics context
    */
   private final void drawCursor(Graphics g) {
      if(!isAnimating()) return;
      BattleScreen s = (BattleScreen)state;
      byte row = getCursorRow();
      byte col = getCursorColumn();
      // The animated cursor shows on cells the current player does not occupy; over one of that
      // player's cells a single static frame is shown.
      if(!s.isOccupied(s.getCurrentPlayer(),row,col)) {
         g.drawImage(
            cursorImages[3][animFrame],
            cursorPixelX, cursorPixelY, Graphics.TOP|Graphics.LEFT);
      }else {
         g.drawImage(
            cursorImages[2][0],
            cursorPixelX, cursorPixelY, Graphics.TOP|Graphics.LEFT);
      }
   }
   
   /**
    * Draw unit drawing layers.
    * @param g  the graphics context
    */
   private final void drawUnitLayers(Graphics g) {
      // Structures are drawn first so mobile units appear over them.
      if(structures != null) drawUnits(g,structures);
      if(units != null) drawUnits(g,units);
   }

   /**
    * Draw units.
    * @param g      the graphics context
    * @param units  a list of units to draw
    */
   public final void drawUnits(Graphics g, Vector units) {
      if(units == null) return;
      for(var n=0; n<units.size(); n++) {
        var e = (Unit)units.elementAt(n);
         if(!isUnitVisible(e)) continue;
         // State 1 is set by Unit.takeDamage when health reaches zero; such units are not drawn.
         if(e.getState() != 1) {
            var x = e.getColumn()*16;
            var y = e.getRow()*16;
            drawUnitIcon(g,e,x,y);
            if(unitImages != null) {
               g.drawImage(unitImages[e.getUnitType()][e.getFrame()], x,y,
                  Graphics.TOP|Graphics.LEFT);
            }
            // Unit types 6 and 7 never show a count; other units show it only under the cursor.
            if(e.getUnitType() != 6
               && e.getUnitType() != 7
               && isUnitAtCursor(e)) {
               drawUnitCount(g,e,x,y);
            }
         }
      }
   }
   
   /**
    * Draw unit count.
    * @param g     the graphics context
    * @param unit  the unit to draw
    * @param x     the x-axis pixel position
    * @param y     the y-axis pixel position
    */
   private final void drawUnitCount(Graphics g, Unit unit, int x, int y) {
      var nc = unit.getCount();
      var s = ""+nc;
      var cx = GameCanvas.smallFont.stringWidth(s);
      var ch = GameCanvas.smallFont.getHeight();
      // Bottom-right aligned in the 16x16 cell. Example: a text 5 pixels wide starts at x+11.
      var xp = x+(16-cx);
      var yp = y+(16-ch);
      g.setColor(0xFFFFFF);
      g.drawString(s, xp, yp, Graphics.TOP|Graphics.LEFT);
   }

   /**
    * Draw unit type icon.
    * @param g     the graphics context
    * @param unit  the unit to draw
    * @param x     the x-axis pixel position
    * @param y     the y-axis pixel position
    */
   private final void drawUnitIcon(Graphics g, Unit unit, int x, int y) {
      byte side = unit.getSide();
      BattleScreen s = (BattleScreen)state;
      Image image = s.getIconImage(side);
      if(image != null) {
         g.drawImage(image, x-1, y+12, Graphics.TOP|Graphics.LEFT);
      }
   }

   /**
    * Draw highlights over map.
    * @param g  the graphics context
    */
   public final void drawHighlights(Graphics g) {
      if(!showHighlights || highlightCells == null) return;
      int x;
      int y;
      for(var n=0; n<highlightCells.length; n++) {
         // Each entry is {row, column} in tiles. A -1 in either field ends the list, so arrays may
         // be longer than the used cells.
         y = highlightCells[n][0];
         x = highlightCells[n][1];
         if(y == -1) break;
         if(x == -1) return;
         g.drawImage(markerImages[0], x*16, y*16, Graphics.TOP|Graphics.LEFT);   
      }
   }

   /**
    * Draw unit path.
    * @param g  the graphics context
    */
   private final void drawPaths(Graphics g) {
      // Paths show only when highlights are shown too.
      if(!showPaths || !showHighlights) return;
      if(pathCells == null) return;
      int len = pathCells.length;
      int x;
      int y;
      for(var n=0; n<len; n++) {
         x = pathCells[n][1]*16;
         y = pathCells[n][0]*16;    
         g.drawImage(markerImages[1], x, y, Graphics.TOP|Graphics.LEFT);      
      }
   }

   /**
    * Update all animation sequences.
    * @param msec  the number of milliseconds since last update
    */
   public final void update(long msec) {
      // Panning takes priority; auto-scroll waits until the pan has arrived.
      if(panning) {
         stepPan(msec);
      }else if(isAutoScrolling()) {
         centerOnCursor(msec);
      }
      // Unlike drawUnitLayers, this requires both lists to be set; a null list throws here.
      for(var x=0; x<units.size(); x++) {
         var u = (Unit)units.elementAt(x);
         u.update(msec);
      }
      for(var x=0; x<structures.size(); x++) {
         var u = (Unit)structures.elementAt(x);
         u.update(msec);
      }
      advanceAnimation(msec);
      state.setActive(true);
   }

   /**
    * Animate the map cursor.
    * @param msec  the number of milliseconds since last update
    */
   private final void advanceAnimation(long msec) {
      if(!animating) return;
      animTimer += msec;
      // Subtracting 50 keeps the remainder. Example: timer 40 plus 30 msec gives 70, one frame
      // advances and the timer becomes 20. At most one frame advances per call.
      if(animTimer >= 50) {
         animTimer -= 50;
         byte n;
         // Wraps using the length of set 3, so cursorImages[3] needs at least that many images.
         if((n = (byte)(animFrame+1)) >= animationFrames[3].length) {
            animFrame = 0;
         }else {
            animFrame = n;
         }
      }
   }
   
   /**
    * Set drawing layers to display.
    * @param layers    the drawing layer data
    */
   public final void setLayers(byte[][][] layers) {
      this.layers = layers;
      recalculateViewport();
   }
   
   /**
    * Bind rows and columns to appropriate view size on load.
    */
   private final void recalculateViewport() {
      int map_h = getMapPixelHeight();
      int map_w = getMapPixelWidth();
      // The view is capped at 10 rows by 8 columns (160 by 128 pixels) when the map fills the game
      // area; a smaller map is shown whole.
      if(map_h >= GameCanvas.gameHeight) {
         viewRows = 10;
      }else {
         viewRows = (byte)getRowCount();
      }
      if(map_w >= GameCanvas.gameWidth) {
         viewCols = 8;
      }else {
         viewCols = (byte)getColumnCount();
      }
      var w = viewCols*16;
      var h = viewRows*16;
      // Centre the view. Example: a game width of 176 with 8 columns gives (176-128)/2 = 24.
      offsetX = (GameCanvas.gameWidth-w)>>1;
      offsetY = (GameCanvas.gameHeight-h)>>1;
      // Keeps the current tileTop and tileLeft; only the exclusive far edges are recomputed.
      tileBottom = (short)(tileTop+viewRows);
      tileRight = (short)(tileLeft+viewCols);
   }
   
   /**
    * Set image data to render as units.
    * @param unitImages    the image data
    */
   public final void setUnitImages(Image[][] unitImages) {
      this.unitImages = unitImages;
   }
   
   /**
    * Set image data to render as cursors.
    * @param cursorImages    the image data
    */
   public final void setCursorImages(Image[][] cursorImages) {
      this.cursorImages = cursorImages;
   }
   
   /**
    * Set image data to render as markers.
    * @param markerImages    the image data
    */
   public final void setMarkerImages(Image[] markerImages) {
      this.markerImages = markerImages;
   }

   /**
    * Set animation activation mode.
    * @param animating    true to activate, false to disable
    */
   public final void setAnimating(boolean animating) {
      this.animating = animating;
   }
   
   /**
    * Set cursor visibility mode.
    * @param visibility    true to make visible, false to disable
    */
   public final void setCursorVisible(boolean visibility) {
      cursorVisible = visibility;
      // Showing the cursor also starts its animation, and hiding it stops the animation.
      setAnimating(visibility);
   }

   /**
    * Set cursor coordinates in pixels.
    * @param x  the x-axis pixel position
    * @param y  the y-axis pixel position
    */
   public final void setCursorPixels(int x, int y) {
      // Input is stored relative to scrollX and scrollY. stepPan adds the scroll first, so the
      // cursor ends up at the target's map pixel position.
      cursorPixelX = (short)Math.abs(x-scrollX);
      cursorPixelY = (short)Math.abs(y-scrollY);
   }

   /**
    * Set auto-scrolling mode.
    * @param mode  the auto-scrolling mode
    */
   public final void setAutoScroll(boolean mode) {
      autoScroll = mode;
   }
   
   /**
    * Set the unit lists to draw and update.
    * @param units       the mobile units
    * @param structures  the structures
    */
   public final void setUnitLists(Vector units, Vector structures) {
      this.units = units;
      this.structures = structures;
   }

   /**
    * Set flag to show highlights.
    * @param mode  the mode for highlight rendering
    */
   public final void setShowHighlights(boolean mode) {
      showHighlights = mode;
   }

   /**
    * Set flag to show path.
    * @param mode  the mode for path rendering
    */
   public final void setShowPaths(boolean mode) {
      showPaths = mode;
   }

   /**
    * Set up highlight information to show on screen.
    * @param cells   the cells to highlight
    */
   public final void setHighlightCells(byte[][] cells) {
      highlightCells = cells;
   }

   /**
    * Set up path information to show on screen.
    * @param cells   the path cells
    */
   public final void setPathCells(short[][] cells) {
      pathCells = cells;
   }
   
   /**
    * Set animation frames.
    * @param frames  the animation frame set
    */
   public final void setAnimationFrames(byte[][] frames) {
      animationFrames = frames;
   }
   
   // ~~~~~~~~~~~~~~~~~~~ Accessor Methods ~~~~~~~~~~~~~~~~~~~
   
   /**
    * Get number of layers in the map.
    * @return  the number of layers
    */
   public final int getLayerCount() {
      return layers.length;
   }

   /**
    * Get layer width in pixels.
    * @return  the pixel width
    */
   public final int getLayerPixelWidth() {
     // All layers are taken to be the same size as layer 0.
     return (layers[0][0].length*16);
   }

   /**
    * Get layer height in pixels.
    * @return  the pixel height
    */
   public final int getLayerPixelHeight() {
     return (layers[0].length*16);
   }

   /**
    * Get layer row count in tiles.
    * @return  the row count
    */
   public final int getRowCount() {
     return layers[0].length;
   }
   
   /**
    * Get layer column count in tiles.
    * @return  the column count
    */
   public final int getColumnCount() {
     return layers[0][0].length;
   }
   
   /**
    * Get map width in pixels.
    * @return  the pixel width
    */
   public final int getMapPixelWidth() {
      return getColumnCount()*16;
   }
   
   /**
    * Get map height in pixels.
    * @return  the pixel height
    */
   public final int getMapPixelHeight() {
      return getRowCount()*16;
   }

   /**
    * Get map tile cell data.
    * @param layer  the layer index
    * @param row    the row index
    * @param col    the column index
    * @return       the map cell data value
    */
   public final byte getCell(byte layer, byte row, byte col) {
      return layers[layer][row][col];
   }
   
   /**
    * Query cursor animation state.
    * @return  true if the cursor is animating, false otherwise
    */
   public final boolean isAnimating() {
      return animating;
   }
   
   /**
    * Query cursor visibility.
    * @return  true if the cursor is visible, false otherwise
    */
   public final boolean isCursorVisible() {
      return cursorVisible;
   }
   
   /**
    * Query auto-scrolling status.
    * @return  true if auto-scrolling is active, false otherwise
    */
   public final boolean isAutoScrolling() {
      return autoScroll;
   }
   
   /**
    * Query map panning state.
    * @return  true if the map is currently panning, false otherwise
    */
   public final boolean isPanning() {
      return panning;
   }
   
   /**
    * Get cursor row index.
    * @return  the row index value
    */
   public final byte getCursorRow() {
      // The cursor is kept in map pixel coordinates, so this is a map row, not a view row.
      return (byte)(cursorPixelY/16);
   }
   
   /**
    * Get cursor column index.
    * @return  the column index value
    */
   public final byte getCursorColumn() {
      return (byte)(cursorPixelX/16);
   }
   
   /**
    * Get unit at cursor location.
    * @return  unit or null if no unit at location
    */
   public final Unit getUnitAtCursor() {
      var nr = getCursorRow();
      var nc = getCursorColumn();
      Unit u = null;
      // A structure on the cell takes priority over a mobile unit.
      if((u = findUnitAt(structures,nr,nc)) == null) {
         u = findUnitAt(units,nr,nc);
      }
      return u;
   }
   
   /**
    * Find unit at given coordinates.
    * @param u  the list to search
    * @param r  the row index position
    * @param c  the column index position
    * @return   the first matching unit if any found, null otherwise
    */
   private Unit findUnitAt(Vector u, byte r, byte c) {
      Unit unit = null;
      // The list must not be null.
      for(int x=0; x<u.size(); x++){
         Unit current = (Unit)u.elementAt(x);
         if(current.getRow() == r && current.getColumn() == c) {
            unit = current;
            break;
         }
      }
      return unit;
   }

   // ~~~~~~~~~~~~~~~~~~~ Drawing Operations ~~~~~~~~~~~~~~~~~~~
   
   /**
    * Move the view and cursor to the defined position.
    * @param x   horizontal movement offset in pixels
    * @param y   vertical movement offset in pixels
    */
   public final void scroll(int x, int y) {
      // Both axes are checked together, so a diagonal move with one blocked axis does nothing.
      if( (x == 0 && y == 0) || !canScroll(x,y)) return;
      redraw = false;
      scrollX += x;
      scrollY += y;
      // Tile bounds must follow every scroll change, or drawing and visibility tests use the old
      // range.
      updateTileBounds();
      redraw = true;
   }
   
   /**
    * Move the screen cursor.
    * @param deltaX   horizontal cursor movement in pixels
    * @param deltaY   vertical cursor movement in pixels
    */
   public final void moveCursor(int deltaX, int deltaY) {
      if(!isCursorVisible()) return;
      if( (deltaX == 0 && deltaY == 0) || !canMoveCursor(deltaX,deltaY) ) {
         return;
      }
      redraw = false;
      cursorPixelX += deltaX;
      cursorPixelY += deltaY;
      // A cursor move turns on auto-scroll, so update then re-centres the view one tile at a time.
      setAutoScroll(true);
      redraw = true;
   }
   
   /**
    * Query map scrolling within bounds.
    * @param deltaX  x-axis scroll position change
    * @param deltaY  y-axis scroll position change
    * @return        true if the scroll position is valid, false otherwise
    */
   private final boolean canScroll(int deltaX, int deltaY) {
      if(!canScrollX(deltaX) || !canScrollY(deltaY)) {
         return false;
      }
      return true;
   }
   
   /**
    * Query horizontal scrolling within bounds.
    * @param deltaX  x-axis scroll distance in pixels
    * @return        true if the x-axis offset is valid, false otherwise
    */
   private final boolean canScrollX(int deltaX) {
      int offsetX = scrollX + deltaX;
      // Valid range is 0 to map width minus view width. Example: 20 columns (320 px) with 8 view
      // columns allows 0 to 192.
      if(offsetX < 0 || offsetX > getLayerPixelWidth() - (viewCols*16)) {
         return false;
      }
      return true;
   }
   
   /**
    * Query vertical scrolling within bounds.
    * @param deltaY  y-axis scroll distance in pixels
    * @return        true if the y-axis offset is valid, false otherwise
    */
   private final boolean canScrollY(int deltaY) {
      int offsetY = scrollY + deltaY;
      if(offsetY < 0 || offsetY > getLayerPixelHeight() - (viewRows*16)) {
         return false;
      }
      return true;
   }
   
   /**
    * Query whether requested movement is valid.
    * Checks that the new position is valid along both axes.
    * @param deltaX   horizontal cursor movement in pixels
    * @param deltaY   vertical cursor movement in pixels
    */
   private final boolean canMoveCursor(int deltaX, int deltaY) {
      if(!cursorXInBounds(deltaX) || !cursorYInBounds(deltaY) ) {
         return false;
      }
      return true;
   }
   
   /**
    * Query whether new horizontal cursor position is valid.
    * @param deltaX   horizontal cursor movement in pixels   
    * @return         true if the new position is valid, false otherwise
    */
   private final boolean cursorXInBounds(int deltaX) {
      int minimum = scrollX;
      // The cursor must stay fully inside the view. Example: scrollX 32, 8 columns and width 16
      // allow 32 to 144.
      int maximum = scrollX+viewCols*16-cursorWidth;
      int possible = cursorPixelX+deltaX;
      if(possible < minimum || possible > maximum) return false;
      return true;
   }
   
   /**
    * Query whether new vertical cursor position is valid.
    * @param deltaY   vertical cursor movement in pixels
    * @return         true if the new position is valid, false otherwise
    */
   private final boolean cursorYInBounds(int deltaY) {
      int minimum = scrollY;
      int maximum = scrollY+viewRows*16-cursorHeight;
      int possible = cursorPixelY + deltaY;
      if(possible < minimum || possible > maximum) return false;
      return true;
   }
   
   /**
    * Pan the view to the given target.
    * @param target  the unit to pan the view to
    * @return        true if successful, false otherwise
    */
   public final boolean panToUnit(Unit target) {
      if(target == null) return false;
      // The cursor is hidden and its animation stopped for the whole pan; stepPan restores both on
      // arrival.
      setAnimating(false);
      setCursorVisible(false);
      this.target = target;
      panning = true;
      return true;
   }
   
   /**
    * Move the map towards a pan location defined by the panning target.
    * @param msec  the number of milliseconds since last update
    */
   private final void stepPan(long msec) {
      if(!panning) return;
      redraw = false;
      var arrived = false;
      var canX = false;
      var canY = false;
      var targetX = 0;
      var targetY = 0;
      var halfWidth = 0;
      var halfHeight = 0;
      var width = viewCols*16;
      var height = viewRows*16;
      var vWidth = width/2;
      var vHeight = height/2;
      // Half the view size is rounded up to a whole tile. Example: 7 columns gives 112 px, half
      // 56, rounded to 64; 8 columns gives exactly 64.
      var tmpX = vWidth%16;
      var tmpY = vHeight%16;
      if(tmpX != 0) {
         vWidth += (16-tmpX);
      }
      if(tmpY != 0) {
         vHeight += (16-tmpY);
      }
      halfWidth += vWidth;
      halfHeight += vHeight;
      // The view centre point in map pixels, compared against the target's cell.
      targetX = scrollX+halfWidth;
      targetY = scrollY+halfHeight;
      var x = target.getColumn()*16;
      var y = target.getRow()*16;
      // The view moves at most one tile per axis per call, however much time has passed.
      if(x < targetX) {
         tmpX = -16;
      }else if(x > targetX){
         tmpX = 16;
      }else {
         tmpX = 0;
      }
      if(y < targetY) {
         tmpY = -16;
      }else if(y > targetY) {
         tmpY = 16;
      }else {
         tmpY = 0;
      }
     if(tmpX == 0 && tmpY == 0) {
         arrived = true;
      }
      targetX += tmpX;
      targetY += tmpY;
      // A step is taken only if the moved view stays within the map on that axis.
      if(targetX - halfWidth >= 0 &&
         targetX + halfWidth <= getColumnCount()*16 && tmpX != 0) {
         canX = true;
         scrollX += tmpX;
      }
      if(targetY - halfHeight >= 0 &&
         targetY + halfHeight <= getRowCount()*16 && tmpY != 0) {
         canY = true;
         scrollY += tmpY;
      }
      if(canX || canY){
         updateTileBounds();
      }
      // The pan also ends when neither axis could move, so an unreachable target near a map edge
      // still ends the pan.
      if( (targetX == x && targetY == y)
         || ((!canX && !canY) || (targetX == scrollX && targetY == scrollY))) {
         arrived = true;
      }
      if(arrived) {
         panning = false;
         // Puts the cursor on the target's cell, then shows and animates it again.
         setCursorPixels(Math.abs(scrollX+x),Math.abs(scrollY+y));
         setAnimating(true);
         setCursorVisible(true);
      }
      redraw = true;
   }
   
   /**
    * Center the map on the current cursor cell position.
    * @param msec    the number of milliseconds since the last update
    */
   private final void centerOnCursor(long msec) {
      // View-relative cell under the cursor; the goal cell is the middle one, e.g. row 5 of 10.
      int cellRow = (cursorPixelY-scrollY)/16;
      int cellCol = (cursorPixelX-scrollX)/16;
      int dx = 0;
      int dy = 0;
      if(cellRow < (viewRows>>1)) {
         dy = -16;
      }else if(cellRow > (viewRows>>1)) {
         dy = 16;
      }
      if(cellCol < (viewCols>>1)) {
         dx = -16;
      }else if(cellCol > (viewCols>>1)) {
         dx = 16;
      }
      if(dy == 0 && dx == 0) {
         setAutoScroll(false);
         return;
      }
      boolean canX = false;
      boolean canY = false;
      // Each axis scrolls separately so one blocked axis does not stop the other.
      if(dx != 0) {
         if(canScrollX(dx)) {
            scroll(dx,0);
         }else {
            canX = true;
         }
      }
      if(dy != 0) {
         if(canScrollY(dy)) {
            scroll(0,dy);
         }else {
            canY = true;
         }
      }
      // Auto-scroll ends only when centred, or when both axes need to move and neither can.
      if(canX && canY) {
         setAutoScroll(false);
      }
   }

   // ~~~~~~~~~~~~~~~~~~~ Utility Methods ~~~~~~~~~~~~~~~~~~~

   /**
    * Calculate and set top and left tile visibility bounds.
    */
   private final void updateTileBounds() {
      tileTop = (short)(scrollY/16);
      tileLeft = (short)(scrollX/16);
      // Bottom and right bounds are exclusive, matching isTileVisible and the drawMap loops.
      tileBottom = (short)(tileTop + viewRows);
      tileRight = (short)(tileLeft + viewCols);
   }

   /**
    * Get visibility at a given map location.
    * @param row   the row to check
    * @param col   the column to check
    * @return      true if visible, false otherwise
    */
   public final boolean isTileVisible(byte row, byte col) {
      return(row >= tileTop && row < tileBottom &&
         col >= tileLeft && col < tileRight);
   }
   
   /**
    * Get whether or not a given unit is at the current cursor.
    * @param u  the unit to be checked
    * @return   true if  the unit is at the cursor, false otherwise
    */
   public final boolean isUnitAtCursor(Unit u) {
      byte ur = u.getRow();
      byte uc = u.getColumn();
      return (ur == getCursorRow() && uc == getCursorColumn());
   }
   
   /**
    * Get current visibility for given unit.
    * @param u  the unit to be checked
    * @return   true if  the unit is visible, false otherwise
    */
   public final boolean isUnitVisible(Unit u) {
      return isTileVisible(u.getRow(), u.getColumn());
   }

   /**
    * Attempt to release resources.
    */
   public final void release() {
      // These are the same lists given to setUnitLists, so the caller's lists are emptied too.
      units.removeAllElements();
      structures.removeAllElements();
      cursorImages = null;
      unitImages = null;
      markerImages = null;
      layers = null;
      System.gc();
   }
}
