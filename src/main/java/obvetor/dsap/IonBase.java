/*
 * Wire protocol shared by the generated client and server wrappers. Each message starts with a tag
 * byte: 'C' is followed by a UTF method name and its arguments, 'R' by a return value, and 'E' by
 * a serialized Throwable. A caller sends 'C', flushes, then blocks in waitForMethodResponse. That
 * loop may serve nested 'C' calls from the peer through the callback before its own 'R' or 'E'
 * arrives.
 */
package obvetor.dsap;

import obvetor.utils.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class IonBase
{
	/**
	 * When true, every exception sent with sendException is first passed to Utils.printStackTrace
	 * with System.out.
	 */
	public static boolean logExceptions = true;

	protected void sendException( ObjectOutputStream out, Throwable t ) throws IOException
	{
		if ( logExceptions )
			Utils.printStackTrace(t, System.out );

		out.writeByte( 'E' );
		out.writeObject( t );
	}

	public void sendMethodCall( ObjectOutputStream out, String methodName )
		throws IOException
	{
		out.writeByte( 'C' );
		out.writeUTF( methodName );
	}
	
	protected void sendReturnValue( ObjectOutputStream out ) throws IOException
	{
		out.writeByte( 'R' );
	}

	/**
	 * This method communicates with the client through the ObjectInputStream/ObjectOutputStream
	 * pair and then calls the method specified by the client on the 'callback' object.
	 */
	public abstract void methodCall( ObjectInputStream in, ObjectOutputStream out, Object callback, String methodName )
		throws IOException, ClassNotFoundException;

	public Throwable waitForMethodResponse( ObjectInputStream in, ObjectOutputStream out,
		obvetor.dsap.IonBase callbackBase, Object callback )
		throws IOException, ClassNotFoundException
	{
		// Loops until 'R' or 'E' arrives; a 'C' in between is a call from the peer and is served
		// in place, and any other byte is read and dropped.
		while ( true )
		{
			byte b = in.readByte();

			switch ( b )
			{
				case 'R':
					return null; // Return normally
				case 'C':
					// Without a callback, the peer is told of the failure, both streams are
					// closed, and a matching exception is returned to the caller.
					if ( callbackBase == null || callback == null )
					{
						sendException( out, new java.lang.NullPointerException( "Callback is null" ) );
						out.flush();
						try
						{
							out.close();
						}
						catch ( Throwable t )
						{
						}
						try
						{
							in.close();
						}
						catch ( Throwable t )
						{
						}
						return new java.lang.NullPointerException( "Callback is null" );
					}
					callbackBase.methodCall( in, out, callback, in.readUTF() );
					break;
				case 'E':
					try
					{
						return (Throwable) in.readObject();
					}
					catch ( java.lang.ClassNotFoundException ex )
					{
						return new java.io.IOException( "CLASSPATH mismatch: " + ex.toString() );
					}
			}
		}
	}

	public void close( ObjectInputStream in, ObjectOutputStream out )
	{
		try
		{
			in.close();
		}
		catch ( Throwable t )
		{
		}
		try
		{
			out.close();
		}
		catch ( Throwable t )
		{
		}
	}
}
