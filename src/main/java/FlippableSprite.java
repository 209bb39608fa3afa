/*
 * Draws one column of a sprite set from either a normal or a mirrored SpriteSheet2, both loaded at
 * construction; the mirrored sheet's files sit under a "FLIP/" prefix.
 */
import javax.microedition.lcdui.Graphics;

public final class FlippableSprite
{
	private SpriteSheet2 normalSprite;
	private SpriteSheet2 flippedSprite;

	public FlippableSprite(String spriteName, int colorIndex, boolean isBody, int expectedSize)
	{
		// An expectedSize of 0 selects a fixed default byte length, which differs between the two
		// sheets.
		this.normalSprite = new SpriteSheet2(spriteName, colorIndex, isBody, expectedSize == 0 ? 464 : expectedSize);
		this.flippedSprite = new SpriteSheet2("FLIP/" + spriteName, colorIndex, isBody, expectedSize == 0 ? 618 : expectedSize);
	}

	/**
	 * Draws the column from the mirrored sheet when isFlipped is set.
	 */
	public final void draw(Graphics graphics, int column, int dx, int dy, boolean isFlipped)
	{
		if (isFlipped)
		{
			this.flippedSprite.draw(graphics, column, dx, dy);
		}
		else
		{
			this.normalSprite.draw(graphics, column, dx, dy);
		}
	}
}
