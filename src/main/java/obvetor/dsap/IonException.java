/*
 * Unchecked exception that can carry a root cause and that cause's message in its own fields.
 * Every printStackTrace variant adds a "Root Exception:" line after the normal trace when a cause
 * is set.
 */
package obvetor.dsap;

import java.io.PrintStream;
import java.io.PrintWriter;

public class IonException extends RuntimeException
{
	/**
	 * Stays null unless a wrapping constructor or setRootMessage sets it.
	 */
	String rootMessage = null;
	Throwable rootException = null;

	public IonException()
	{
		super();
	}

	public IonException( String s )
	{
		super( s );
	}

	/**
	 * Takes its message from ex, so ex must not be null, because getMessage is called on it.
	 */
	public IonException( Exception ex )
	{
		super( ex.getMessage() );
		setRootException( ex );
		setRootMessage( ex.getMessage() );
	}

	public IonException( Throwable t, String s )
	{
		super( s );
		setRootException( t );
		setRootMessage( t.getMessage() );
	}

	public String getRootMessage()
	{
		return rootMessage;
	}

	public void setRootMessage( String s )
	{
		rootMessage = s;
	}

	public Throwable getRootException()
	{
		return rootException;
	}

	public void setRootException( Throwable t )
	{
		rootException = t;
	}

	public void printStackTrace( PrintWriter out )
	{
		super.printStackTrace( out );
		if ( rootException != null )
		{
			out.print( "Root Exception: " );
			out.println( rootException.toString() );
		}
	}

	public void printStackTrace( PrintStream out )
	{
		super.printStackTrace( out );
		if ( rootException != null )
		{
			out.print( "Root Exception: " );
			out.println( rootException.toString() );
		}
	}

	public void printStackTrace()
	{
		super.printStackTrace();
		if ( rootException != null )
		{
			System.err.print( "Root Exception: " );
			System.err.println( rootException.toString() );
		}
	}
}
