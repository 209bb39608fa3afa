import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the phone would, and drives the game
 * through the canvas's own key handlers while its thread runs.
 */
public abstract class GameHarness
{
  static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, KEY_STAR = 42;

  static GameScreen screen;

  @BeforeClass
  public static void startGame() throws Exception
  {
    System.setProperty( "java.awt.headless", "true" );
    Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" } );
    waitFor( "the game screen", () -> Midlet.display.getCurrent() instanceof GameScreen );
    screen = (GameScreen)Midlet.display.getCurrent();
  }

  static void press( int keyCode )
  {
    screen.keyPressed( keyCode );
    screen.keyReleased( keyCode );
  }

  /** Waits, holding the game's lock while it looks, until the condition holds. */
  static void waitFor( String what, Callable<Boolean> condition ) throws Exception
  {
    long end = System.currentTimeMillis() + 15000;
    while( true )
    {
      synchronized( screen == null ? GameHarness.class : screen )
      {
        if( condition.call() )
        {
          return;
        }
      }
      if( System.currentTimeMillis() > end )
      {
        fail( "timed out waiting for " + what );
      }
      Thread.sleep( 20 );
    }
  }

  /** Paints the screen into an image and returns the colour at (x, y). */
  static int pixel( int x, int y )
  {
    Image image = Image.createImage( 132, 176 );
    screen.paint( image.getGraphics() );
    int[] rgb = new int[ 1 ];
    image.getRGB( rgb, 0, 1, x, y, 1, 1 );
    return rgb[ 0 ] & 0xffffff;
  }
}
