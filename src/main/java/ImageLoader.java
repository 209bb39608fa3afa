/*
 * Loads a PNG resource into a shared byte buffer, optionally recolors its palette, then turns the
 * buffer into an Image. Calls must go loadData, then loadPalette if wanted, then buildImage.
 * buildImage clears the buffer, so each image needs a fresh loadData. Recoloring edits the PLTE
 * chunk in place and rewrites its CRC so the changed bytes still pass the checksum.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
  private final static int[] crcTable = new int[ 256 ];

  /**
   * Builds the standard CRC-32 lookup table once, for PNG chunk checksums.
   */
  static
  {
    for( int n = 0; n < 256; n++ )
    {
      int c = n;
      for( int bit = 0; bit < 8; bit++ )
      {
        if( ( c & 1 ) != 0 )
        {
          c = 0xedb88320 ^ c >>> 1;
        }
        else
        {
          c = c >>> 1;
        }
      }
      crcTable[ n ] = c;
    }
  }

  private static byte[] imageData = null;

  // 32bit CRC
  private final static int crcStep( int crc, int value )
  {
    // Masking with 0xff drops the sign extension of negative bytes before they index the table.
    return crcTable[ ( crc ^ value ) & 0xff ] ^ crc >>> 8;
  }

  // Compute 32bit CRC
  private final static int crc32( byte data[], int offset, int length )
  {
    int crc = -1;
    try
    {
      for( int i = offset; i < offset + length; i++ )
      {
        crc = crcStep( crc, data[ i ] );
      }
      // The final bit inversion of CRC-32.
      crc = ~crc;
    }
    catch( Exception exceptions )
    {
    }
    return crc;
  }

  /**
   * palette is a run of 6-byte groups: three bytes of a color to find, then three bytes to put in
   * its place. Each PLTE entry takes the first group whose channels each differ by less than 14,
   * compared as signed Java bytes. Entries with no match stay unchanged.
   */
  public final static void applyPalette( byte[] data, byte[] palette )
  {
    ByteArrayInputStream bais = new ByteArrayInputStream( data );

    DataInputStream png = new DataInputStream( bais );

    int plteSize = 0;
    int plteStart = 0;
    int code = 0;

    try
    {

      png.skip( 8 );
      plteSize = png.readInt();
      plteStart = 12;
      // Search for the PLTE chunk type (either byte order)
      while( !( code == 0x45544C50 || code == 0x504C5445 ) )
      {
        // Each pass starts one byte further from the stream start, so the first offset tried is
        // 13. Once the loop ends, plteStart marks the chunk's length field.
        plteStart++;
        png.reset();
        png.skipBytes( plteStart );
        plteSize = png.readInt();
        code = png.readInt();
      }
      int entries = plteSize / 3;
      plteStart += 8;
      for( int i = 0; i < entries; i++ )
      {
        for( int c = 0; c < ( palette.length / 6 ); c++ )
        {
          if( Math.abs( data[ plteStart + i * 3 ] - palette[ c * 6 + 0 ] ) < 14 )
          {
            if( Math.abs( data[ plteStart + i * 3 + 1 ] - palette[ c * 6 + 1 ] ) < 14 )
            {
              if( Math.abs( data[ plteStart + i * 3 + 2 ] - palette[ c * 6 + 2 ] ) < 14 )
              {
                data[ plteStart + i * 3 ] = palette[ c * 6 + 3 ];
                data[ plteStart + i * 3 + 1 ] = palette[ c * 6 + 4 ];
                data[ plteStart + i * 3 + 2 ] = palette[ c * 6 + 5 ];
                break;
              }
            }
          }
        }
      }

      int pos = plteStart;

      // The CRC covers the chunk type and the data, so it starts 4 bytes before the data. It is
      // written big-endian right after the data.
      int crc = crc32( data, pos - 4, plteSize + 4 );
      pos += plteSize;

      data[ pos++ ] = (byte)( ( crc >>> 24 ) & 0xff );
      data[ pos++ ] = (byte)( ( crc >>> 16 ) & 0xff );
      data[ pos++ ] = (byte)( ( crc >>> 8 ) & 0xff );
      data[ pos ] = (byte)( crc & 0xff );

    }
    catch( IOException e )
    {
    }

  }

  public final static void loadData( String name )
  {
    imageData = readResource( name );
  }

  /**
   * Counts the bytes in one read pass, then reopens the resource to read exactly that many.
   * Returns null when the resource is missing.
   */
  private final static byte[] readResource( String name )
  {
    byte bytes[] = null;
    int size = 0;
    byte[] oneByte = new byte[ 1 ];
    InputStream is;
    if( ( is = ImageLoader.class.getResourceAsStream( name ) ) == null )
    {
      return null;
    }

    try
    {
      while( is.read( oneByte ) > 0 )
      {
        size++;
      }
      is.close();
      bytes = new byte[ size ];
      is = ImageLoader.class.getResourceAsStream( name );
      new DataInputStream( is ).readFully( bytes );
      is.close();
    }
    catch( IOException e )
    {
    }
    return bytes;
  }

  public final static void loadPalette( String name )
  {
    byte[] palette = readResource( name );
    if( palette == null )
    {
      return;
    }
    applyPalette( imageData, palette );
  }

  /**
   * Needs a prior loadData, and nulls the buffer once the image is built.
   */
  public final static Image buildImage()
  {
    Image img = Image.createImage( imageData, 0, imageData.length );
    imageData = null;
    return img;
  }

}
