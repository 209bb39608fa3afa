import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are grouped into columns, and one column is drawn as all frame indices from its first to
 * its last, in file order.
 */
public final class SpriteSheet2
{
    // Number of image files in this sprite set
	public int imageCount = 0;
    // Number of frames
	public int frameCount = 0;
    // Number of frame columns (highest column index + 1)
	public int columnCount = 0;
	/**
	 * Subtracted from the draw X of every frame, so frames are positioned 25 px left of the given
	 * screenX.
	 */
	public int originX = 25;
    // Atlas images (sprite sheet sections)
	public Image[] images = null;
    // Column each frame belongs to
	public short[] frameColumn = null;
    // Index of the atlas image holding each frame
	public byte[] frameImage = null;
    // Frame position within atlas image along X axis
	public short[] frameOffsetX = null;
    // Frame position within atlas image along Y axis
	public short[] frameOffsetY = null;
    // Clip rectangle X offset relative to the draw position
	public byte[] frameClipX = null;
    // Clip rectangle Y offset relative to the draw position
	public byte[] frameClipY = null;
    // Clip rectangle width
	public byte[] frameClipW = null;
    // Clip rectangle height
	public byte[] frameClipH = null;
    // first frame per frameColumn
	public short[] columnFirst = null;
    // last frame per frameColumn
	public short[] columnLast = null;

    /**
     * Loads frame data from a .rtd file together with its atlas images.
     *
     * @param spriteName name of the sprite set to load
     * @param paletteIndex index of the color palette to apply (none if -1)
     * @param isBody true to apply a "body" palette, false for a "head" palette
     * @param expectedLength expected file size in bytes
     */
	public SpriteSheet2(String spriteName, int paletteIndex, boolean isBody, int expectedLength)
	{
		DataReader dataReader = new DataReader("/"+spriteName+".rtd", expectedLength);

		// Any exception ends loading silently, and the fields keep whatever was set so far. For
		// example, images stays null if the .rtd data is short.
		try
		{
            // Read 16-bit frame count
			this.frameCount = (dataReader.readUnsignedByte() << 8) + dataReader.readUnsignedByte();
			// With a frame count of 0 the arrays are empty and columnCount stays 0, so draw never
			// renders anything.
			this.frameImage = new byte[this.frameCount];
			this.frameColumn = new short[this.frameCount];
			this.frameOffsetX = new short[this.frameCount];
			this.frameOffsetY = new short[this.frameCount];
			this.frameClipX = new byte[this.frameCount];
			this.frameClipY = new byte[this.frameCount];
			this.frameClipW = new byte[this.frameCount];
			this.frameClipH = new byte[this.frameCount];
            // Read frame descriptors: column, image, offsetX, offsetY, clipX, clipY, clipW, clipH
			for (int frameIndex = 0; frameIndex < this.frameCount; frameIndex++)
			{
				this.frameColumn[frameIndex] = (short)((dataReader.readUnsignedByte() << 8) + dataReader.readUnsignedByte());
				this.frameImage[frameIndex] = (byte)dataReader.readUnsignedByte();
				this.frameOffsetX[frameIndex] = (short)((dataReader.readUnsignedByte() << 8) + dataReader.readUnsignedByte());
				this.frameOffsetY[frameIndex] = (short)((dataReader.readUnsignedByte() << 8) + dataReader.readUnsignedByte());
				// The four clip values are stored as signed bytes, so file bytes 128-255 read back
				// as -128..-1.
				this.frameClipX[frameIndex] = (byte)dataReader.readUnsignedByte();
				this.frameClipY[frameIndex] = (byte)dataReader.readUnsignedByte();
				this.frameClipW[frameIndex] = (byte)dataReader.readUnsignedByte();
				this.frameClipH[frameIndex] = (byte)dataReader.readUnsignedByte();

                // Track maximum column and image indices
				if (this.columnCount < this.frameColumn[frameIndex] + 1)
				{
					this.columnCount = this.frameColumn[frameIndex] + 1;
				}
				if (this.imageCount < this.frameImage[frameIndex] + 1)
				{
					this.imageCount = this.frameImage[frameIndex] + 1;
				}
			}
            // Allocate column range lookup tables
			this.columnFirst = new short[this.columnCount];
			this.columnLast = new short[this.columnCount];
			for (int column = 0; column < this.columnCount; column++)
			{
				// The 10000 and -1 sentinels make first greater than last for a column with no
				// frames, so draw's loop does not run for it.
				this.columnFirst[column] = 10000;
				this.columnLast[column] = -1;
			}
            // Populate column first/last frame indices
			for (int frameIndex = 0; frameIndex < this.frameCount; frameIndex++)
			{
				// Frames are visited in increasing order, so the first match sets first and the
				// final match sets last. draw renders every index in between, whatever its column.
				if (this.columnFirst[this.frameColumn[frameIndex]] > frameIndex)
				{
					this.columnFirst[this.frameColumn[frameIndex]] = (short)frameIndex;
				}
				if (this.columnLast[this.frameColumn[frameIndex]] < frameIndex)
				{
					this.columnLast[this.frameColumn[frameIndex]] = (short)frameIndex;
				}
			}
            // Load all atlas images with optional palette application
			this.images = new Image[this.imageCount];
			for (int imageIndex = 0; imageIndex < this.imageCount; imageIndex++)
			{
				if (paletteIndex == -1)
				{
					this.images[imageIndex] = GameUtil.loadImage("/" + spriteName + "_" + imageIndex + ".png");
				}
				else
				{
					// These three ImageLoader calls run in this order for every image, so the
					// palette file is reloaded for each one.
					ImageLoader.loadData("/" + spriteName + "_" + imageIndex + ".png");
					ImageLoader.loadPalette("/" + (isBody ? "body" : "head") + paletteIndex + ".pal");
					this.images[imageIndex] = ImageLoader.buildImage();
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

    /**
     * Draws all frames of a column at the specified screen coordinates.
     *
     * @param graphics target graphics context
     * @param column column of frames to render
     * @param screenX X coordinate on screen
     * @param screenY Y coordinate on screen
     */
	public final void draw(Graphics graphics, int column, int screenX, int screenY)
	{
		// Values of column outside 0..columnCount-1 draw nothing.
		if (column >= 0 && column <= this.columnCount - 1)
		{
			for (int frameId = this.columnFirst[column]; frameId <= this.columnLast[column]; frameId++)
			{
				// clipRect intersects with the current clip, so the clip is reset to the full
				// 132x176 screen before each frame. On return, the clip is left at the last
				// frame's rectangle.
				graphics.setClip(0, 0, 132, 176);
				graphics.clipRect(screenX - this.originX + this.frameClipX[frameId], screenY +
                    this.frameClipY[frameId], this.frameClipW[frameId], this.frameClipH[frameId]);
				// The atlas point (offsetX, offsetY) lands at the clip's top-left corner. Example:
				// screenX 60, clipX 5 and offsetX 100 put the clip at x 40 and the image at x -60.
				graphics.drawImage(this.images[this.frameImage[frameId]], screenX - this.originX
                                + this.frameClipX[frameId]
					- this.frameOffsetX[frameId], screenY + this.frameClipY[frameId] -
						this.frameOffsetY[frameId], Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
