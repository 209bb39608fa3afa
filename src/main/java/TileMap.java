/*
 * Scrolls a tile map through a wrap-around off-screen buffer one tile larger than the screen.
 * loadLevel reads a level's size, start scroll, tileset and tile bytes, then rebuildBuffer paints
 * the whole buffer; initBuffer must run first because that painting uses bufferGraphics. Each
 * frame updateCamera eases scrollX/scrollY toward the player via nudge, and redrawEdges repaints
 * only the buffer column or row that came into view. paint copies the buffer to the screen in four
 * pieces to undo the wrap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public static final int[] exitPositions;
        private static int screenWidth;
        private static int screenHeight;
    // Collision type of each tile, per tileset
	private static byte[][] tileAttributes = {
		{
			0, 1, 3, 3, 3, 3, 0, 0, 9, 1, 
			1, 0, 0, 0, 0, 0, 12, 11, 5, 4, 
			0, 0, 0, 0, 1, 1, 7, 6, 0, 0, 
			0, 0, 3, 3, 0, 0, 0, 0, 1, 1, 
			0, 0, 0, 1, 1, 0, 8, 8, 0, 0, 
			0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 
			0, 0, 13, 13
		}, {
			0, 0, 0, 4, 0, 5, 0, 0, 0, 0, 
			0, 8, 2, 8, 0, 0, 1, 1, 1, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
			0, 0, 3, 3, 3, 0, 0, 8, 0, 0, 
			0, 0, 0, 8, 0, 8, 0, 0, 3, 3, 
			3, 0, 0, 3, 3, 3, 6, 0, 7, 0, 
			0, 0, 0, 0
		}, {
			0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 
			0, 0, 2, 8, 0, 0, 1, 1, 1, 4, 
			5, 0, 0, 0, 0, 0, 0, 6, 7, 0, 
			0, 0, 3, 3, 3, 0, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 
			3, 0, 0, 3, 3, 3, 8, 8, 8, 0, 
			0, 0, 0, 0
		}
	};
	/**
	 * With a 132x176 screen, viewCols is 131/16 + 2 = 10 and viewRows is 175/16 + 2 = 12, so the
	 * buffer is 160x192 pixels.
	 */
	private static final int viewCols;
        private static final int viewRows;
	private static final int bufferWidth;
        private static final int bufferHeight;

	public static final int[] mapWidths;
	public static final int[] mapHeights;
	private static final int[] startScrollX;
	private static final int[] startScrollY;
	private static int mapCols;
	private static int mapRows;
	public static int maxScrollX;
	public static int maxScrollY;
    // Always array in form of [x][y]
	private static byte[][] tiles;
	public static Image tileset;
	public static byte[] tilesetIndex;
	public static int[] binSizes;
	public static int scrollX = 0;
	public static int scrollY = 0;
	private static int lastTileX;
	private static int lastTileY;
	private static int bufferOffsetX;
	private static int bufferOffsetY;
	/**
	 * Map column and row held by each buffer slot; the ring starts at bufferOffsetX/bufferOffsetY,
	 * so slot i is not screen column i.
	 */
	private static int[] bufferColumns;
	private static int[] bufferRows;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static boolean moved;

    // Camera steering parameters
	private static final int DISTANCE_TO_CAM_UP = 126;
	private static final int CAM_SMOOTH_DIV = 7;
	private static final int MAXCAMERASTEPS = 16;
	private static final int NO_CAM_MOVE_FRAME_X = 66;
	private static final int CAM_SMOOTH_DIV_X = 3;
	private static final int MAXCAMERASTEPSX = 16;
    // Scroll directions
	private static final byte CAM_MOVE_UP = 0;
	private static final byte CAM_MOVE_DOWN = 1;
	private static final byte CAM_MOVE_LEFT = 2;
	private static final byte CAM_MOVE_RIGHT = 3;
	
        static
	{
                screenWidth = 132; 
                screenHeight = 176;
            exitPositions = new int[]
            { 
                    789, 
                    207, 
                    789, 
                    127, 
                    789, 
                    62, 
                    1590, 
                    223, 
                    1590, 
                    240, 
                    1590, 
                    255, 
                    1590, 
                    240, 

                    630, 
                    128, 
                    5, 
                    640, 
                    1720, 
                    80, 
                    303,
                    56,
                    0,
                    0,
                    248,
                    447,
                    5,
                    64
            };
            viewCols = (screenWidth - 1) / 16 + 2;
            viewRows = (screenHeight - 1) / 16 + 2;
            bufferWidth = viewCols * 16;
            bufferHeight = viewRows * 16;

            mapWidths = new int[] 		{50, 50, 50, 100, 100, 100, 100, 40, 20, 108, 32, 15, 16, 20};
            mapHeights = new int[] 	{16, 16, 16, 16, 16, 17, 16, 21, 41, 24, 17, 16, 29, 17};
            startScrollX = new int[] 		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 192, 0, 0, 224};
            startScrollY = new int[] 		{128, 128, 128, 128, 128, 0, 128, 0, 0, 256, 128, 0, 0, 128};
            tileset = null;
            tilesetIndex = new byte[] 		{0, 2, 1, 0, 2, 1, 2, 1, 2, 1, 1, 1, 2, 1};
            // Expected world file length, equal to width times height, e.g. level 9: 108 * 24 =
            // 2592.
            binSizes = new int[]             {800, 800, 800, 1600, 1600, 1700, 1600, 840, 820, 2592, 544, 240, 464, 340};
		
            bufferColumns = new int[viewCols];
            bufferRows = new int[viewRows];
            bufferImage = null;
            bufferGraphics = null;
	}
	
	public static final void initBuffer()
	{
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
	}

	public static final void loadLevel(int level)
	{
		mapCols = mapWidths[level];
		mapRows = mapHeights[level];
		scrollX = startScrollX[level];
		scrollY = startScrollY[level];
		// For a 50x16 map, maxScrollX = 800 - 132 = 668 and maxScrollY = 256 - 176 = 80.
		maxScrollX = (mapCols * 16 - screenWidth);
		maxScrollY = (mapRows * 16 - screenHeight);
		scrollX = scrollX > maxScrollX ? maxScrollX : scrollX;
		scrollY = scrollY > maxScrollY ? maxScrollY : scrollY;
		tiles = null;
		// One extra column and row are needed: at scrollX 668 the leftmost tile is 41 and the
		// buffer reaches 41 + 9 = 50, one past the last map column.
		tiles = new byte[mapCols + 1][mapRows + 1];

		try
                {
                    tileset = null;
                    tileset = GameUtil.loadImage("/tiles" + tilesetIndex[level] + ".png");
		}
		catch (Exception ignored)
		{
		}
		try
		{
			// The file is row by row while the array is [x][y]; if reading fails, unread tiles
			// stay 0.
			DataReader dataReader = new DataReader("/world" + level + ".bin", binSizes[level]);
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
				{
					tiles[x][y] = dataReader.readByte();
				}
			}
		}
		catch (Exception ignored)
		{
		}
		rebuildBuffer();
	}

	public static final boolean updateCamera(int viewX, int viewY, boolean facingRight)
	{
		moved = false;
		steerCamera(viewX, viewY, facingRight);
		return redrawEdges();
	}

	public static final void steerCamera(int viewX, int viewY, boolean facingRight)
	{
            //vertical
            int steps = Math.abs((DISTANCE_TO_CAM_UP - (viewY - scrollY)) / CAM_SMOOTH_DIV);
            // The player is kept 126 px below the view top; dividing the gap by 7 leaves gaps
            // under 7 px unmoved. E.g. viewY - scrollY = 200 gives |(126 - 200) / 7| = 10 px down.
            if(steps>MAXCAMERASTEPS)
                steps = MAXCAMERASTEPS;
            if(viewY - scrollY <DISTANCE_TO_CAM_UP)
            {
                if(steps > 0)
                    nudge(CAM_MOVE_UP, (byte)(steps));
            }
            else if(viewY - scrollY > DISTANCE_TO_CAM_UP)
            {
                if(steps > 0)
                    nudge(CAM_MOVE_DOWN, (byte)(steps));
            }
                
            //horizontal
            
            int noSteerFrameX = NO_CAM_MOVE_FRAME_X;
            // The horizontal target is 46 px from the left when facing right and 86 when facing
            // left.
            if(facingRight)
            {
                noSteerFrameX -= 20;
            }
            else
            {
                noSteerFrameX += 20;
            }
            // E.g. facing right with viewX - scrollX = 100: |(46 - 100) / 3| = 18, capped to 16.
            steps = Math.abs((noSteerFrameX  - (viewX - scrollX)) / CAM_SMOOTH_DIV_X);
            if(steps>MAXCAMERASTEPSX)
                steps = MAXCAMERASTEPSX;
            
            if(viewX - scrollX <noSteerFrameX)
            {
                if(steps > 0)
                    nudge(CAM_MOVE_LEFT, (byte)(steps));
            }
            else if(viewX - scrollX > noSteerFrameX)
            {
                if(steps > 0)
                    nudge(CAM_MOVE_RIGHT, (byte)(steps));
            }
	}

	public static final boolean redrawEdges()
	{
		// Only one column and one row are repainted per call, so each scroll value may move at
		// most 16 px between calls, which the step caps keep; clampCamera repaints everything for
		// larger jumps.
		int bufferTileX = (scrollX / 16);
		int bufferTileY = (scrollY / 16);
		if (bufferTileX != lastTileX)
		{
			int tileColumn;
			int bufferColumn;
			if (bufferTileX < lastTileX)
			{
				// Scrolling left: the slot before the ring start, wrapping to the end, receives
				// the new leftmost map column.
				bufferColumn = --bufferOffsetX;
				if (bufferColumn < 0)
				{
					bufferColumn = bufferOffsetX = viewCols - 1;
				}
				tileColumn = bufferTileX;
			}
			else
			{
				// Scrolling right: the old leftmost slot, now off screen, takes the column
				// entering on the right and the ring start advances, wrapping from 9 to 0.
				bufferColumn = bufferOffsetX++;
				if (bufferOffsetX >= viewCols)
				{
					bufferOffsetX = 0;
				}
				tileColumn = bufferTileX + viewCols - 1;
			}
			bufferColumns[bufferColumn] = tileColumn;
			int drawX = bufferColumn * 16;
			for (int row = 0; row < viewRows; row++)
			{
				int drawY = row * 16;
				// The tileset is 8 tiles wide: value 19 gives cell row 2, column 3, so the image
				// is shifted by (-48, -32) under a 16x16 clip.
				int cellRow = tiles[tileColumn][bufferRows[row]] / 8;
				int cellColumn = tiles[tileColumn][bufferRows[row]] - cellRow * 8;
				bufferGraphics.setClip(drawX, drawY, 16, 16);
				bufferGraphics.drawImage(tileset, drawX - cellColumn * 16, drawY - cellRow * 16, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Rows come after columns so bufferColumns already lists a new column when both change in
		// one call.
		if (bufferTileY != lastTileY)
		{
			int tileRow;
			int bufferRow;
			if (bufferTileY < lastTileY)
			{
				bufferRow = --bufferOffsetY;
				if (bufferRow < 0)
				{
					bufferRow = bufferOffsetY = viewRows - 1;
				}
				tileRow = bufferTileY;
			}
			else
			{
				bufferRow = bufferOffsetY++;
				if (bufferOffsetY >= viewRows)
				{
					bufferOffsetY = 0;
				}
				tileRow = bufferTileY + viewRows - 1;
			}
			bufferRows[bufferRow] = tileRow;
			int drawY = bufferRow * 16;
			for (int col = 0; col < viewCols; col++)
			{
				int drawX = col * 16;
				int cellRow = tiles[bufferColumns[col]][tileRow] / 8;
				int cellColumn = tiles[bufferColumns[col]][tileRow] - cellRow * 8;
				bufferGraphics.setClip(drawX, drawY, 16, 16);
				bufferGraphics.drawImage(tileset, drawX - cellColumn * 16, drawY - cellRow * 16, Graphics.LEFT | Graphics.TOP);
			}
		}
		lastTileX = bufferTileX;
		lastTileY = bufferTileY;
		// True when no nudge in this call moved either axis more than 2 px.
		return !moved ;
	}

	public static final void nudge(byte direction, byte amount)
	{
            // Each direction clamps to 0..maxScroll; only shifts above 2 px set moved.
            int prevY = scrollY;
            int prevX = scrollX;
            switch (direction) {
			case CAM_MOVE_UP:
					scrollY-=amount;
					if (scrollY < 0) {
						scrollY = 0;
					}
					break;
			case CAM_MOVE_DOWN:
					scrollY+=amount;
					if (scrollY > maxScrollY) {
						scrollY = maxScrollY;
					}
					break;
			case CAM_MOVE_LEFT:
					scrollX-=amount;
					if (scrollX < 0) {
						scrollX = 0;
					}
					break;
			case CAM_MOVE_RIGHT:
					scrollX+=amount;
					if (scrollX > maxScrollX) {
						scrollX = maxScrollX;
					}
					break;
			}
            if (Math.abs(prevY - scrollY)>2 ||  Math.abs(prevX - scrollX)>2)
                moved = true;
	}

	public static final byte getTileType(int pixelX, int pixelY)
	{
            int tileCellX;
            // Negative pixels clamp to tile 0; truncating division already maps -1..-15 to 0.
            if ((tileCellX = pixelX / 16) < 0)
            {
                tileCellX = 0;
            }
            int tileCellY;
            if ((tileCellY = pixelY / 16) < 0)
            {
                tileCellY = 0;
            }
            // The current level's tileset picks which tileAttributes row gives the collision type.
            return tileAttributes[tilesetIndex[GameScreen.levelIndex]][tiles[tileCellX][tileCellY]];
	}
	
	public static final byte getTileValue(int pixelX, int pixelY)
	{
            int tileCellX;
            if ((tileCellX = pixelX / 16) < 0)
            {
                tileCellX = 0;
            }
            int tileCellY;
            if ((tileCellY = pixelY / 16) < 0)
            {
                tileCellY = 0;
            }
            return tiles[tileCellX][tileCellY];
	}

	public static final void paint(Graphics graphics)
	{
		// Buffer pixel shown at the screen's top-left. E.g. bufferOffsetX 7 and scrollX % 16 = 5
		// give 117: buffer x 117..159 fills screen x 0..42, and the copy at 160 - 117 = 43 fills
		// the rest.
		int drawX = (scrollX % 16 + bufferOffsetX * 16);
		int drawY = (scrollY % 16 + bufferOffsetY * 16);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(bufferImage, -drawX, -drawY, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(bufferImage, bufferWidth - drawX, -drawY, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(bufferImage, -drawX, bufferHeight - drawY, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(bufferImage, bufferWidth - drawX, bufferHeight - drawY, Graphics.LEFT | Graphics.TOP);
	}

	private static final void rebuildBuffer()
	{
		// Resets the ring so slot 0 holds the top-left visible tile, then paints every slot.
		lastTileX = scrollX / 16;
		lastTileY = scrollY / 16;
		bufferOffsetY = 0;
		bufferOffsetX = 0;
		for (int column = 0; column < viewCols; column++)
		{
			bufferColumns[column] = lastTileX + column;
		}
		for (int row = 0; row < viewRows; row++)
		{
			bufferRows[row] = lastTileY + row;
		}
		for (int column = 0; column < viewCols; column++)
		{
			int drawX = column * 16;
			for (int row = 0; row < viewRows; row++)
			{
				int drawY = row * 16;
				int cellRow = tiles[bufferColumns[column]][bufferRows[row]] / 8;
				int cellColumn = tiles[bufferColumns[column]][bufferRows[row]] - cellRow * 8;
				bufferGraphics.setClip(drawX, drawY, 16, 16);
				bufferGraphics.drawImage(tileset, drawX - cellColumn * 16, drawY - cellRow * 16, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
        
    /**
     * For scroll values set elsewhere: clamps to the map, then fully repaints since the jump may
     * exceed one tile.
     */
    public static final void clampCamera()
    {
        if(scrollY < 0)
            scrollY = 0;
        if(scrollY > maxScrollY)
            scrollY = maxScrollY;
        
        if(scrollX < 0)
            scrollX = 0;
        if(scrollX > maxScrollX)
            scrollX = maxScrollX;
        rebuildBuffer();
    }
}
