// Stand-in for the Siemens handset's media manager (com.siemens.mp.media), which only the phone
// has: the Player it gives plays the resource through MIDP's javax.microedition.media as MIDI.
package com.siemens.mp.media;

public final class Manager
{
  public static Player createPlayer( String locator ) throws Exception
  {
    return new Player( locator );
  }
}
