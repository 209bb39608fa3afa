/*
 * Drives the menu with key presses and checks the result by painting into an image and sampling
 * pixels. It covers the item marker and the sound toggle, which is saved to the "Sound" record
 * store and read back by a new GameScreen. It also covers the difficulty cycle, help scrolling, a
 * glyph taken from past x 127 in a sheet, and exit.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class MenuTest extends GameHarness
{
  @Before
  public void backToMenu()
  {
    synchronized( screen )
    {
      GameScreen.state = 0;
      screen.menuItem = 0;
    }
  }

  @Test
  public void startShowsTheMenuWithTheFirstItemMarked() throws Exception
  {
    assertEquals( 0, GameScreen.state );
    // The marker is a 5x5 black square at x 20, y 42 + 20 * menuItem. (22, 44) lies in item 0's
    // marker, and (22, 64) shows the background until KEY_8 moves to item 1.
    assertEquals( 0x000000, pixel( 22, 44 ) );
    assertEquals( 0xe0e0e0, pixel( 22, 64 ) );
    press( KEY_8 );
    assertEquals( 0x000000, pixel( 22, 64 ) );
  }

  @Test
  public void soundToggleIsSavedAndReadBackAtTheNextStart() throws Exception
  {
    boolean before = SoundClip.isEnabled();
    press( KEY_8 );
    // KEY_8 moves to item 1, sound, and KEY_5 (key index 11) chooses it.
    press( KEY_5 );
    assertEquals( !before, SoundClip.isEnabled() );
    RecordStore store = RecordStore.openRecordStore( "Sound", false );
    assertEquals( !before, new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) ).readBoolean() );
    store.closeRecordStore();

    SoundClip.setEnabled( before );
    // The constructor calls loadSoundSettings, which must restore the saved value over the one
    // just set.
    new GameScreen();
    assertEquals( !before, SoundClip.isEnabled() );
  }

  @Test
  public void difficultyCyclesFromOneToFour()
  {
    press( KEY_8 );
    // Two presses down reach item 2; each choice runs difficulty % 4 + 1, so 4 wraps to 1.
    press( KEY_8 );
    int[] seen = new int[ 5 ];
    seen[ 0 ] = GameScreen.difficulty;
    for( int i = 1; i < 5; i++ )
    {
      press( KEY_5 );
      seen[ i ] = GameScreen.difficulty;
    }
    assertEquals( 1, seen[ 0 ] );
    assertArrayEquals( new int[] { 1, 2, 3, 4, 1 }, seen );
  }

  @Test
  public void helpScrollsAndAnyOtherKeyGoesBack() throws Exception
  {
    // Going up from item 0 wraps to 4, then 3 is help: (0 + 5 - 1) % 5 = 4.
    press( KEY_2 );
    press( KEY_2 );
    press( KEY_5 );
    assertEquals( 1, GameScreen.state );
    pixel( 0, 0 );
    int first = screen.font.firstFrame;
    press( KEY_8 );
    assertEquals( first + 1, screen.font.firstFrame );
    press( KEY_2 );
    assertEquals( first, screen.font.firstFrame );
    // At the top, scrolling up leaves firstFrame where it is.
    press( KEY_2 );
    assertEquals( first, screen.font.firstFrame );
    for( int i = 0; i < 10; i++ )
    {
      press( KEY_8 );
    }
    assertFalse( screen.font.canScrollDown() );
    // In help, any key other than index 16 returns to the menu; KEY_4 is walk index 9.
    press( KEY_4 );
    assertEquals( 0, GameScreen.state );
  }

  @Test
  public void aGlyphPastX127IsDrawnFromItsPlaceInTheSheet()
  {
    // widefont.png: 128 blue columns, then 8 red ones; the one glyph of widefont.dat is at x 128.
    SpriteSheet sheet = new SpriteSheet( "widefont" );
    Image image = Image.createImage( 8, 8 );
    sheet.drawFrame( image.getGraphics(), 0, 0, 0, 0 );
    int[] rgb = new int[ 1 ];
    image.getRGB( rgb, 0, 1, 4, 4, 1, 1 );
    assertEquals( 0xff0000, rgb[ 0 ] & 0xffffff );
  }

  @Test
  public void exitEndsTheMidlet() throws Exception
  {
    // One press up from item 0 wraps to item 4, exit, which calls notifyDestroyed.
    press( KEY_2 );
    press( KEY_5 );
    waitFor( "the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Midlet.currentMidlet );
  }
}
