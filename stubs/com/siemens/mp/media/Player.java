// Stand-in for the Siemens handset's media player (com.siemens.mp.media): passes each call on to
// a MIDP player of the resource as MIDI. MIDP's player closes itself at the end of a clip, where
// the handset's goes back to prefetched, so start opens the resource again once it finds it closed.
package com.siemens.mp.media;

public final class Player
{
  private final String locator;
  private javax.microedition.media.Player player;

  Player( String locator ) throws Exception
  {
    this.locator = locator;
    player = open();
  }

  private javax.microedition.media.Player open() throws Exception
  {
    return javax.microedition.media.Manager.createPlayer( Player.class.getResourceAsStream( locator ), "audio/midi" );
  }

  public void realize() throws Exception
  {
    player.realize();
  }

  public void prefetch() throws Exception
  {
    player.prefetch();
  }

  public void start() throws Exception
  {
    if( player.getState() == javax.microedition.media.Player.CLOSED )
    {
      player = open();
      player.realize();
      player.prefetch();
    }
    player.start();
  }

  public void stop() throws Exception
  {
    player.stop();
  }

  public int getState()
  {
    return player.getState();
  }

  public long setMediaTime( long time ) throws Exception
  {
    return player.setMediaTime( time );
  }
}
