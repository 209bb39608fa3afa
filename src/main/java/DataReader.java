import java.io.InputStream;

///////////////////////////////////////////////////////////
// DataReader - Datafile (.dat) Reader                    //
///////////////////////////////////////////////////////////
public final class DataReader
{
	// Variables
	private int position; // Cursor position
	private byte[] data; // Byte data
	private int size; // File size

	// Data file loading
	public DataReader(String fileName, int fileSize)
	{
		position = 0;
		size = fileSize;

		// Load the requested file
		data = new byte[size];
		// On any failure the error is printed and the buffer keeps what was read, zeros elsewhere.
		try
		{
			InputStream input = Midlet.currentMidlet.getClass().getResourceAsStream(fileName);
			// A read may return fewer bytes than asked; read on until the buffer is full or the end.
			for(int n=0, r; n<size && (r=input.read(data,n,size-n))>0; n+=r);
			input.close();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	public final int readUnsignedByte()
	{
		// Read unsigned byte
		int v = data[position++];
		// Bytes are signed in Java; for example, -1 becomes 255.
		if(v<0) v+=256;
		return v;
	}

	// Read signed 16bit 	integer
	public final short readShort()
	{
		// Big-endian. For example, bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2.
		return (short) ( (readUnsignedByte()<<8) + readUnsignedByte() );
	}

	// Read signed byte
	public final byte readByte()
	{
		return (byte)readUnsignedByte();
	}

	// Skip as many bytes as requested
	public final void skip(int k)
	{
		// Each skipped byte still advances position, so skipping past size throws as a read would.
		for(int i=0;i<k;i++) readByte();
	}
}
