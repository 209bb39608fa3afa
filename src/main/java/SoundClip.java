/*
 * Wraps a prefetched media player per sound and lets only one clip play at a time through the
 * static current field. The static enabled flag gates play, and setEnabled or toggle stop the
 * playing clip before changing it. A failed load leaves player null, so play and stop then do
 * nothing.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

public final class SoundClip
{
  private static boolean enabled = true;

  private String path = null;
  private Player player = null;

  private static SoundClip current = null;

  public final static boolean isEnabled()
  {
    return enabled;
  }

  public final static void setEnabled( boolean e )
  {
    stopCurrent();
    enabled = e;
  }

  public final static void toggle()
  {
    stopCurrent();
    enabled = !enabled;
  }

  public SoundClip()
  {
  }

  public SoundClip( String url )
  {
    path = url;
    load();
  }

  public final void load()
  {
    try
    {
      player = Manager.createPlayer( path );
      player.realize();
      player.prefetch();
    }
    catch( Exception e )
    {
    }
  }

  public final static void stopCurrent()
  {
    if( current != null )
    {
      current.stop();
      current = null;
    }
  }

  public final void stop()
  {
    if( player != null )
    {
      try
      {
        player.stop();
      }
      catch( Exception e )
      {
      }
    }
  }

  public final void play()
  {
    if( !enabled )
    {
      return;
    }
    if( player == null )
    {
      return;
    }
    // While the current clip's player reports state 400, a new request is dropped rather than
    // interrupting it. Otherwise the old clip stops and this one restarts from time zero.
    if( current != null && current.player != null )
    {
      if( current.player.getState() == 400 )
      {
        return;
      }
    }
    stopCurrent();

    Thread.yield();

    try
    {
      current = this;
      player.setMediaTime( 0L );
      player.start();
    }
    catch( Exception e )
    {
    }

  }

}
