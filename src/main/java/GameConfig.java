import javax.microedition.lcdui.Displayable;

/**
 * Hands the MIDlet its one screen, created on the first call.
 */
public final class GameConfig
{
  private static GameScreen screen = null;

  public final static Displayable getDisplayable()
  {
    if( screen == null )
    {
      screen = new GameScreen();
    }
    return screen;
  }
}
