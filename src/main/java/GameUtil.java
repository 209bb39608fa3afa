/*
 * Static helpers for the game: a clock-seeded random range, inclusive overlap tests for ranges and
 * rectangles, clip-based image and rectangle drawing, image loading, and storage of the sound
 * on/off flag in a record store named Sound. saveSoundSettings rebuilds that store so its one
 * record is record 1, which loadSoundSettings reads back into SoundClip. The drawing helpers leave
 * the clip they set on the Graphics.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil
{
  private static final Random random = new Random( System.currentTimeMillis() );

  /**
   * The result lies in min..max inclusive, and the mask clears the sign bit so the remainder is
   * never negative. For min 3 and max 5 the modulus is 3, which gives 3, 4 or 5. Needs max >= min.
   */
  public final static int randomInt( int min, int max )
  {
    return min + ( random.nextInt() & 0x7FFFFFFF ) % ( max - min + 1 );
  }

  /**
   * Checks whether an endpoint of the shorter range lies inside the longer one, which also catches
   * containment. For 0..10 and 5..20 the second range is longer and end1 = 10 lies in 5..20, so
   * the result is true. Touching ends such as 0..5 and 5..9 also count.
   */
  public final static boolean rangesOverlap( int start1, int end1, int start2, int end2 )
  {
    if( ( end1 - start1 ) >= ( end2 - start2 ) )
    {
      if( (start1 <= start2) && (start2 <= end1) || (start1 <= end2) && (end2 <= end1) )
      {
        return true;
      }
    }
    else
    {
      if( (start2 <= start1) && (start1 <= end2) || (start2 <= end1) && (end1 <= end2) )
      {
        return true;
      }
    }
    return false;
  }

  public final static boolean rectsOverlap( int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2 )
  {
    int right1, bottom1, right2, bottom2;
    right1 = x1 + width1;
    bottom1 = y1 + height1;
    right2 = x2 + width2;
    bottom2 = y2 + height2;
    // Runs the rangesOverlap test on x and then on y. Right and bottom are x + width and y +
    // height, compared with <=, so shared edges count: (0,0,10,10) and (10,5,4,4) give true.
    if( ( right1 - x1 ) >= ( right2 - x2 ) )
    {
      if( (x1 <= x2) && (x2 <= right1) || (x1 <= right2) && (right2 <= right1) )
      {
        if( ( bottom1 - y1 ) >= ( bottom2 - y2 ) )
        {
          if( (y1 <= y2) && (y2 <= bottom1) || (y1 <= bottom2) && (bottom2 <= bottom1) )
          {
            return true;
          }
        }
        else
        {
          if( (y2 <= y1) && (y1 <= bottom2) || (y2 <= bottom1) && (bottom1 <= bottom2) )
          {
            return true;
          }
        }
      }

    }
    else
    {
      if( (x2 <= x1) && (x1 <= right2) || (x2 <= right1) && (right1 <= right2) )
      {
        if( ( bottom1 - y1 ) >= ( bottom2 - y2 ) )
        {
          if( (y1 <= y2) && (y2 <= bottom1) || (y1 <= bottom2) && (bottom2 <= bottom1) )
          {
            return true;
          }
        }
        else
        {
          if( (y2 <= y1) && (y1 <= bottom2) || (y2 <= bottom1) && (bottom1 <= bottom2) )
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Keeps scanning after a hit, so duplicates yield the last matching index. Returns -1 when c is
   * absent or tab is empty.
   */
  public static final int indexOf( int c, int[] tab )
  {
    int n = -1;
    for( int i = 0; i < tab.length; i++ )
    {
      if( c == tab[ i ] )
      {
        n = i;
      }
    }
    return n;
  }

  /**
   * Clips to the fixed region 0, 0, 132, 176; drawImageInRegion takes any region.
   */
  public final static void drawImage( Graphics g, Image image, int[] source, int x, int y )
  {
    drawImageClipped( g, image, source, x, y, new int[]
    {
       0, 0, 132, 176
    } );
  }

  public final static void drawImageInRegion( Graphics g, Image image, int[] source, int x, int y, int[] region )
  {
    drawImageClipped( g, image, source, x, y, region );
  }

  /**
   * source is {x, y, width, height} within the image. The clip is the region intersected with the
   * destination box. The image is then shifted so that box shows the source area: source
   * {16,0,8,8} at (40,30) draws the image at (24,30). A null image leaves the clip unchanged.
   */
  private final static void drawImageClipped( Graphics g, Image image, int[] source, int x, int y, int[] region )
  {
    if( image == null )
    {
      return;
    }
    g.setClip( region[ 0 ], region[ 1 ], region[ 2 ], region[ 3 ] );
    g.clipRect( x, y, source[ 2 ], source[ 3 ] );
    g.drawImage(  image,  x - source[0], y - source[1],  Graphics.TOP | Graphics.LEFT );
  }

  /**
   * Sets the clip to exactly this rectangle and leaves it set for later drawing on g.
   */
  public final static void fillRectClipped( Graphics g, int color, int x, int y, int width, int height )
  {
    g.setClip( x, y, width, height );
    g.setColor( color );
    g.fillRect( x, y, width, height );
  }

  /**
   * Unlike fillRectClipped, this keeps the clip g already has.
   */
  public final static void fillRect( Graphics g, int color, int x, int y, int width, int height )
  {
    g.setColor( color );
    g.fillRect( x, y, width, height );
  }

  /**
   * Returns null when the resource cannot be read.
   */
  public final static Image loadImage( String name )
  {

    Image img = null;

    try
    {
      img = Image.createImage( name );
      System.gc(); // Próba wyczyszczenia pamięci
    }
    catch( IOException ex )
    {
    }

    return img;
  }

  /**
   * Reads the boolean that saveSoundSettings wrote to record 1 and applies it through
   * SoundClip.setEnabled. With no store the setting stays as it is. Failures are swallowed after
   * an attempt to close the store.
   */
  public final static void loadSoundSettings()
  {
    RecordStore rs = null;

    try
    {
      if( recordStoreExists( "Sound" ) )
      {

        rs = RecordStore.openRecordStore( "Sound", false );
        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
        SoundClip.setEnabled( dis.readBoolean() );

        rs.closeRecordStore();
      }
    }
    catch( Exception ex )
    {
      try
      {
        if( rs != null )
        {
          rs.closeRecordStore();
        }
      }
      catch( RecordStoreException ex2 )
      {
      }
    }

  }

  /**
   * Deleting first means the new store holds one record, which a fresh store numbers 1, the record
   * loadSoundSettings reads. All errors are ignored, so a failed save is silent.
   */
  public final static void saveSoundSettings()
  {
    try
    {

      try
      {
        if( recordStoreExists( "Sound" ) )
        {
          RecordStore.deleteRecordStore( "Sound" );
        }
      }
      catch( RecordStoreException ex )
      {
      }

      DataOutputStream dos;
      RecordStore rs;
      ByteArrayOutputStream bos;

      rs = RecordStore.openRecordStore( "Sound", true );

      bos = new ByteArrayOutputStream( 20 );
      dos = new DataOutputStream( bos );

      dos.writeBoolean( SoundClip.isEnabled() );

      rs.addRecord( bos.toByteArray(), 0, bos.size() );
      rs.closeRecordStore();

    }
    catch( Exception ex )
    {
    }
  }
  /**
   * Opens without create, so any exception, not only a missing store, gives false.
   */
  public final static boolean recordStoreExists( String name )
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore( name, false );
      rs.closeRecordStore();
      return true;
    }
    catch( Exception ex )
    {
      return false;
    }
  }

  public final static void deleteRecordStore( String name )
  {
    try
    {
      if( recordStoreExists( name ) )
      {
        RecordStore.deleteRecordStore( name );
      }
    }
    catch( RecordStoreException ex )
    {
    }
  }
}
