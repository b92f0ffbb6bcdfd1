/*
 * Holds an interface name with the bytes of its compiled client and server classes, loaded from
 * two files and kept as one binary record. write emits the name as modified UTF-8, then each byte
 * array as an int length followed by its bytes. read consumes the same fields in the same order,
 * so the two must change together.
 */
package obvetor.dsap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CswItem
{

	String interfaceName;
	byte[] clientClassData;
	byte[] serverClassData;

	public CswItem()
	{
	}

	public CswItem( String interfaceName, File clientClass, File serverClass ) throws IOException
	{
		this.interfaceName = interfaceName;
		clientClassData = readFile( clientClass );
		serverClassData = readFile( serverClass );
	}

	/**
	 * Sizes the array from the file length and loops, because one read may return fewer bytes than
	 * asked for. Reaching end of stream before the array is full throws.
	 */
	byte[] readFile( File f ) throws IOException
	{
		int fileLength, bytesLeft, n;
		
		fileLength = (int) f.length();
		byte[] b = new byte[ fileLength ];
		FileInputStream fin = new FileInputStream( f );
		try
		{
			bytesLeft = fileLength;
			int offset = 0;
			
			while ( bytesLeft > 0 )
			{
				n = fin.read( b, offset, bytesLeft );
				if ( n <= 0 )
					throw new IOException( "Error reading file " + f.getAbsolutePath() );
				offset += n;
				bytesLeft -= n;
			}
		}
		finally
		{
			fin.close();
		}
		
		return b;
	}

	/**
	 * A length of zero or less yields an empty array and reads nothing more.
	 */
	byte[] readData( DataInputStream in ) throws IOException
	{
		int n = in.readInt();
		if ( n <= 0 )
			return new byte[ 0 ];
			
		byte[] data = new byte[ n ];
		in.readFully( data );
		return data;
	}

	void writeData( DataOutputStream out, byte[] data ) throws IOException
	{
		int n = data.length;
		out.writeInt( n );
		out.write( data, 0, n );
	}

	public void read( DataInputStream in ) throws IOException
	{
		interfaceName = in.readUTF();
		clientClassData = readData( in );
		serverClassData = readData( in );
	}

	public void write( DataOutputStream out ) throws IOException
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
