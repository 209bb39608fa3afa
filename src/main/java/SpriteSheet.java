import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////
// SpriteSheet - Accepts Spritesheets with a Datafile     //
///////////////////////////////////////////////////////////
public final class SpriteSheet
{
	// Font
	public Image[] images = new Image[4]; // Loaded sheet images
	private Image fontImage = null;
	private int[] digitX = { 0, 4, 6, 10, 14, 18, 22, 26, 30, 34, 38, 39, 40, 43 }; // x offsets of the digit glyphs in the number image
	/**
	 * Ten slots are enough for the ten decimal digits of any int magnitude.
	 */
	private int[] numberBuffer = new int[10];
	private int digitPosition = 0;
	/**
	 * The images array holds 4 images, so at most 4 loadImage calls succeed.
	 */
	private int loadedImages = 0; // next free slot in images
	private int currentImage = 0; // which sheet image to draw from
	private int clipX = 0;
	private int clipY = 0;
	private int clipWidth = 300;
	private int clipHeight = 300;

	// Glyph Data
	public int glyphCount = 0; // number of glyphs
	private byte[] glyphX = null; // Glyph source x in the sheet
	private byte[] glyphY = null; // Glyph source y in the sheet
	private byte[] glyphWidth = null; // Glyph width
	private byte[] glyphHeight = null; // Glyph height
	private byte[] glyphTop = null; // Glyph draw offset y
	public int fillColor = 0xe0e0e0; // Clear bg with this color upon loading

	private int spacing = 1; // Between-letter spacing
	private short[] frameStart = null; // Start offset of each frame in the glyph table
	public int frameCount = 0; // Total number of frames in the spritesheet
	private byte[] glyphTable = null; // Glyph indices and gap markers of all frames
	public short[] frameWidth = null; // Frame widths
	private int glyphTableLength = 0; // Length of the glyph table
	public int frameHeight = 0;

	// Cached images
	private Image[] glyphCache = null; // Image cache	
	public int firstFrame = 0; // First frame shown in the list
	private int minFrame = 0; // First frame of the list range
	private int maxFrame = 0; // Last frame of the list range
	private int screenFrames = 0; // Amount of frames on the screen
	private int lineSpacing = 0;

	public int maxWidth = 0; // Widest frame in the spritesheet - for Listviews etc.
	public int x = 0; // Position X for drawing text
	public int y = 0; // Position Y for drawing text

	// Load the font
	public SpriteSheet(String strFont)
	{
		int i;
		try
		{
			loadImage(strFont);
			fontImage = Image.createImage("/nomeric.png");
			
			// Load .dat file
			DataReader r = new DataReader("/"+strFont+".dat",4600); // 4600 = read buffer size in bytes

			// Read the header
			glyphCount = r.readUnsignedByte();
			// Header: glyph count and line height, one unsigned byte each.
			frameHeight = r.readUnsignedByte();

			// Prepare the data we want to read
			glyphX = new byte[glyphCount];
			glyphY = new byte[glyphCount];
			glyphWidth = new byte[glyphCount];
			glyphHeight = new byte[glyphCount];
			glyphTop = new byte[glyphCount];

			// Read the data from the .dat file
			for(i=0;i<glyphCount;i++)
			{
				// Each glyph record is 5 bytes: source x, source y, width, height and top offset.
				// Values over 127 are stored as negative bytes.
				glyphX[i] = (byte) r.readUnsignedByte();
				glyphY[i] = (byte) r.readUnsignedByte();
				glyphWidth[i] = (byte) r.readUnsignedByte();
				glyphHeight[i] = (byte) r.readUnsignedByte();
				glyphTop[i] = (byte) r.readUnsignedByte();
			}
			spacing = r.readUnsignedByte();

			// Init image sizes
			frameCount = r.readUnsignedByte(); // low byte of the frame count
			frameCount += r.readUnsignedByte()<<8; // high byte of the frame count

			// one extra entry for the end offset of the last frame
			frameStart = new short[frameCount+1];
			frameWidth = new short[frameCount];
			glyphCache = new Image[frameCount];

			// Init glyph widths
			frameStart[0] = 0;
			// skip zero bytes; the first non-zero one is the end offset of frame 0
			while((frameStart[1] = (short) r.readUnsignedByte()) == 0)
			{
			}
			// This discards the high byte of that first offset.
			r.readUnsignedByte();

			for(i=2;i<=frameCount;i++)
			{
				// Remaining frame offsets are little-endian 16-bit values.
				frameStart[i] = (short) r.readUnsignedByte();
				frameStart[i] += (short) r.readUnsignedByte()<<8;
			}

			// Init frame widths
			for(i=0;i<frameCount;i++)
			{
				frameWidth[i] = (short) r.readUnsignedByte();

				r.readUnsignedByte(); // second byte is skipped

				if(frameWidth[i]>maxWidth) maxWidth = frameWidth[i];
			}

			// Copy the whole glyph table in
			glyphTableLength = frameStart[frameCount];
			// The last offset (end of the final frame) is the table length.
			glyphTable = new byte[glyphTableLength];
			for(i=0;i<glyphTableLength;i++)
			{
				glyphTable[i] = (byte) r.readUnsignedByte();
			}

			clearCache();
		}
		catch(IOException e)
		{
		}
	}

	public final void loadImage(String strName)
	{
		try
		{
			images[loadedImages++] = Image.createImage("/"+strName+".png");
		}
		catch(Exception e)
		{
		}
	}

	private void drawChar(Graphics g, int x, int y, int frame)
	{
		// This leaves the Graphics clip set to the glyph; drawCachedFrame resets it before
		// blitting.
		g.setClip(x,y + glyphTop[frame],glyphWidth[frame],glyphHeight[frame]);
		g.drawImage(images[currentImage],x - (glyphX[frame]&0xFF),y - (glyphY[frame]&0xFF) + glyphTop[frame],0);
	}

	// frame is the FRAME to draw, x/y are to draw the given frame at, 
	// and flags contain parameters about how to draw the given frame.
	// Suppose a rectangle is formed around the desired frame (width=fontframewidth[frame], 
	// height=fontframeheight).  
	// Bits in the mask can be OR'd together, with the following meanings:
	//         bit 0 (mask 1) = draw with x being the center of the rectangle
	//         bit 1 (mask 2) = draw with y being the center of the rectangle
	//         bit 3 (mask 8) = draw with x being the right edge of the rectangle
	//         bit 5 (mask 32) = draw with y being the bottom edge of the rectangle
	// The pen position (this.x / this.y) is advanced while drawing.
	public final void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		this.x = x;
		this.y = y;

		if((frame >= frameCount) || (frame < 0)) return; // bad frame #, invalid
		if(frameWidth[frame] == 0) return; // don't draw 0-width images.

		int p = frameStart[frame];

		if(flags != 0)
		{
			// The pen is moved by the frame's full width and height before any glyph is drawn.
			this.x += horizontalOffset(frameWidth[frame],flags);
			this.y += verticalOffset(frameHeight,flags);

			// Skip a leading gap marker when aligning
			if(glyphTable[p] == -1)
				p += 2;
		}

		// We're given a starting position in our table, so we can start drawing
		// from there.  We know to keep drawing until we've reached the end
		// of that table.
		for(; p < frameStart[frame + 1];)
		{
			int a = glyphTable[p++];
			// Glyph indices 128..254 are stored negative and are restored here. 0xFF stays -1 and
			// marks a gap, so glyph 255 cannot be used.
			if(a < -1) a += 256;

			if(a == -1)
			{
				// a gap marker - the next byte holds the gap plus 16
				a = glyphTable[p++];
				// For example, a stored 20 moves the pen 4 px right, and 14 moves it 2 px left.
				this.x += a - 16;
				continue;
			}

			drawChar(g,this.x,this.y,a);
			this.x += (glyphWidth[a] + spacing);
		}
	}

	// draw at the current location
	public final void drawAtPen(Graphics g, int frame)
	{
		// draw at the x coordinate
		drawFrame(g,frame,x,y,0);
	}

	// scoot one space to the right
	public final void advance()
	{   // move by x to the right
		// One unit is 3 px.
		advanceBy(1);
	}

	public final void advanceBy(int x)
	{
		// move by x to the right
		this.x += 3 * x;
	}

	// Allow rendered letters to be cached as images for improved performance
	public final void drawCachedFrame(Graphics g, int a, int x, int y, int flags)
	{
		if(a >= frameCount || a < 0) return;
		if(frameWidth[a] == 0) return;
		if(glyphCache[a] == null)
		{
			// The image is built once per frame and reused until clearCache or a scroll frees it.
			glyphCache[a] = Image.createImage(frameWidth[a],frameHeight);
			Graphics g2 = glyphCache[a].getGraphics();

			g2.setClip(0,0,frameWidth[a],frameHeight);
			g2.setColor(fillColor); // Clear the cache image with fillColor

			g2.fillRect(0,0,frameWidth[a],frameHeight);
			// Non-zero flags make drawFrame skip a leading gap, so the cached image starts at the
			// first glyph. drawFrame also resets this.x and this.y.
			drawFrame(g2,a,0,0,Graphics.TOP | Graphics.LEFT);
		}
		// Aligned draws ignore a leading gap; a plain draw re-applies it as an x shift.
		if(flags != 0)
		{
			x += horizontalOffset(frameWidth[a],flags);
			y += verticalOffset(frameHeight,flags);
		}
		else if(glyphTable[frameStart[a]] == -1)
			x += glyphTable[frameStart[a] + 1] - 16;

		// The clip is reset to the fixed area first, since drawChar may have left a glyph-sized
		// clip.
		g.setClip(clipX,clipY,clipWidth,clipHeight);
		g.clipRect(x,y,frameWidth[a],frameHeight);
		g.drawImage(glyphCache[a],x,y,Graphics.TOP | Graphics.LEFT);
	}

	public final void clearCache()
	{
		for(int i=0;i<frameCount;i++)
			glyphCache[i] = null;

		// Only a request to the VM; images are freed once unreferenced.
		System.gc();
	}

	// internal helper functions for deciding how to draw a character
	private final int horizontalOffset(int width, int flags)
	{
		if((flags & Graphics.HCENTER) == Graphics.HCENTER)
		{
			// HCENTER wins over RIGHT. For example, width 21 gives -10.
			return -(width >> 1);
		}
		else if((flags & Graphics.RIGHT) == Graphics.RIGHT)
		{
			return -width;
		}
		return 0;
	}

	private final int verticalOffset(int height, int flags)
	{
		if((flags & Graphics.VCENTER) == Graphics.VCENTER)
		{
			return -(height >> 1);
		}
		else if((flags & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			return -height;
		}
		return 0;
	}

	public final void setRange(int first, int last, int lineSpace, int fillBackground)
	{
		// drawList does nothing until a range has been set here.
		fillColor = fillBackground;
		minFrame = first;
		maxFrame = last;
		firstFrame = minFrame;
		lineSpacing = lineSpace;
		ready = true;
	}

	private boolean ready = false; // Are we ready to draw?
	public final void drawList(Graphics g, int x, int y, int width, int height)
	{
		if(!ready) return;

		int i;
		int amount = 0;
		i = firstFrame;
		int nY = y;

		// Draws only rows that fit fully. For example, height 50, frameHeight 10 and lineSpace 2
		// draw rows at 0, 12, 24 and 36.
		while(nY+frameHeight<=y+height && i<=maxFrame)
		{
			drawCachedFrame(g,i,x,nY,0);
			nY+=frameHeight+lineSpacing;
			i++;
			amount++;
		}

		// Kept for canScrollDown and the cache trimming in the scroll methods.
		screenFrames = amount;
	}

	// Scroll with the list of frames
	public final boolean canScrollUp()
	{
		// there are frames above the first shown one
		if(minFrame < firstFrame) return true;
		return false;
	}

	/**
	 * True while firstFrame+screenFrames <= maxFrame, meaning the last frame is not yet shown.
	 */
	public final boolean canScrollDown()
	{
		// there are frames below the last shown one
		if(maxFrame - screenFrames > firstFrame - 1) return true;
		return false;
	}

	public final void scrollUp()
	{
		if(canScrollUp())
		{
			firstFrame--;
			// This frees the image of the row that fell off the bottom.
			if(firstFrame+screenFrames<frameCount)
				glyphCache[firstFrame+screenFrames] = null;
		}
	}

	public final void scrollDown()
	{
		if(canScrollDown())
		{
			firstFrame++; // move forward if we can
			// This frees the row that left the top; frame 0's image is never freed here.
			if(firstFrame-1>0)
				glyphCache[firstFrame-1] = null;
		}
	}

	private void drawDigit(Graphics g, int digit)
	{
		// Glyph d spans digitX[d]..digitX[d+1]; index 12 is the minus sign. For example, digit 0
		// is 4 px wide and digit 1 is 2 px.
		int width = digitX[digit + 1] - digitX[digit];
		g.setClip(x,y + 3,width,10);
		g.drawImage(fontImage,x - digitX[digit],y + 3,Graphics.TOP | Graphics.LEFT);
		x += width+1;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	// Rendering Integers
	public final void drawNumber(Graphics g, int number)
	{
		int n = number;

		if(number < 0)
		{
			drawDigit(g,12);
			n = -n;
		}

		// Draws from the pen position and moves the pen past the last digit.
		numberBuffer[0]	= 0;
		digitPosition = 0;

		// Split into digits, least significant first
		int quotient;
		do
		{
			// The do-while makes 0 draw one digit. For example, 305 is stored as 5, 0, 3.
			quotient = n / 10;
			numberBuffer[digitPosition++] = n - quotient * 10;
			n = quotient;
		}
		while(quotient > 0);

		for(int i=0;i<digitPosition;i++)
			drawDigit(g,numberBuffer[digitPosition - i - 1]);
	}
}
