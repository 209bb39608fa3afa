/*
 * The constructor publishes the instance and its Display in static fields for other code. startApp
 * shows whatever GameConfig.getDisplayable returns and ignores any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
  public static Midlet currentMidlet = null;
  public static Display display = null;

  public Midlet()
  {
    currentMidlet = this;
    display = Display.getDisplay( this );
    
  }

  public final void startApp() throws MIDletStateChangeException
  {
    try
    {
      display.setCurrent( GameConfig.getDisplayable() );
    }
    catch( Exception ex )
    {
    }
  }

  //Pauzowanie aplikacji
  public final void pauseApp()
  {
    notifyPaused();
  }

  //Niszczenie aplikacji
  public final void destroyApp( boolean unconditional ) throws MIDletStateChangeException
  {
    // Only signals destruction; nothing is saved here.
    notifyDestroyed();
  }

}
