/*
 * One registry entry: an interface name plus the raw bytes of its compiled client and server
 * wrapper classes. Entries are written as a UTF name followed by two blobs, each an int length and
 * then that many bytes, and are read back in the same order.
 */
package obvetor.dsap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class IonItem
{
	String interfaceName;
	byte[] clientClassData;
	byte[] serverClassData;

	public IonItem()
	{
	}

	public IonItem( String interfaceName, File clientClassFile, File serverClassFile )
		throws IOException
	{
		this.interfaceName = interfaceName;
		clientClassData = readFile( clientClassFile );
		serverClassData = readFile( serverClassFile );
	}

	byte[] readFile( java.io.File f )
		throws IOException
	{
		// The length is cast to int, and the loop reads until every byte is in. For a 5000 byte
		// file, reads of 4096 and then 904 bytes fill it, while an early end of file throws.
		int sz = (int) f.length();
		byte[] b = new byte[sz];

		FileInputStream in = new FileInputStream( f );
		try
		{
			int pos = 0;
			while ( sz > 0 )
			{
				int n = in.read( b, pos, sz );
				if ( n <= 0 )
					throw new IOException( "Error reading file "
						+ f.getAbsolutePath() );
				sz -= n;
				pos += n;
			}
		}
		finally
		{
			in.close();
		}
		return b;
	}

	byte[] readData( DataInputStream in )
		throws IOException
	{
		int sz = in.readInt();
		// A zero or negative length gives an empty array and reads nothing more.
		if ( sz <= 0 )
			return new byte[0];
		byte[] b = new byte[sz];
		in.readFully( b );
		return b;
	}

	void writeData( DataOutputStream out, byte[] b )
		throws IOException
	{
		int sz = b.length;
		out.writeInt( sz );
		out.write( b, 0, sz );
	}

	public void read( DataInputStream in )
		throws IOException
	{
		interfaceName = in.readUTF();
		clientClassData = readData( in );
		serverClassData = readData( in );
	}

	public void write( DataOutputStream out )
		throws IOException
	{
		out.writeUTF( interfaceName );
		writeData( out, clientClassData );
		writeData( out, serverClassData );
	}

	public String getName()
	{
		return interfaceName;
	}

	public byte[] getClientData()
	{
		return clientClassData;
	}

	public byte[] getServerData()
	{
		return serverClassData;
	}
}
