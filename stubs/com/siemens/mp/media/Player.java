// Stand-in for the Siemens handset's media player (com.siemens.mp.media): passes each call on to
// the MIDP player that Manager created.
package com.siemens.mp.media;

public final class Player
{
  private final javax.microedition.media.Player player;

  Player( javax.microedition.media.Player player )
  {
    this.player = player;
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
