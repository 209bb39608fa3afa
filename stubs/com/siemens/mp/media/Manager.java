// Stand-in for the Siemens handset's media manager (com.siemens.mp.media), which only the phone
// has: it opens the resource and hands it to MIDP's javax.microedition.media as a MIDI stream.
package com.siemens.mp.media;

import java.io.InputStream;

public final class Manager
{
  public static Player createPlayer( String locator ) throws Exception
  {
    InputStream stream = Manager.class.getResourceAsStream( locator );
    return new Player( javax.microedition.media.Manager.createPlayer( stream, "audio/midi" ) );
  }
}
