/*
 * Finds the archive holding the server classes, copies the EJB client classes out of it into a
 * directory, and can later remove them again. getLoadPath searches the Java extension directory
 * entries and then the class path, first by the jar's file name and then by opening each archive
 * and looking for the server main class entry. extractFiles copies every javax/ejb entry plus the
 * listed obvetor/ejb classes under a destination, and cleanup empties and then deletes directories
 * under a version directory in the fixed order of its two tables.
 */
package obvetor.ejbtools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

//----------------------------

public class IiopSetup 
{
    /**
     * Returns null when neither pass matches; a candidate that fails to open as an archive is
     * skipped instead of its exception being thrown.
     */
    static File getLoadPath() throws ZipException, IOException
    {
        {
            // Build the search path from the Java ext directory contents
            // followed by the class path.

            final File libExt = new File( new File( System.getProperty( "java.home" ) ), "lib/ext" );

            StringBuffer buf = new StringBuffer();

            // Despite its name this holds the platform path separator, such as ":" on Unix, and it
            // is used both to join and to split the search path.
            final String classpath = System.getProperty( "path.separator" );

            if ( libExt.exists() &&
                libExt.canRead() &&
                libExt.isDirectory() )
            {
                // With ":" as separator, extension entries a.jar and b.jar and a class path of
                // x.jar, the path becomes "<ext>/a.jar:<ext>/b.jar:x.jar", so extension entries
                // are tried before the class path.
                String fileList[] = libExt.list();
                for ( int k=0; k < fileList.length; ++k )
                {
                    buf.append( new File( libExt, fileList[k] ).getAbsolutePath() );
                    buf.append( classpath );
                }
            }

            buf.append( System.getProperty( "java.class.path" ) );

            final String path = buf.toString();

            // See if the path points directly to the blazix.jar file.
            // If so, use it.
            StringTokenizer st = new StringTokenizer( path, classpath );
            // First pass: accept a token only if its file name is the expected jar name, compared
            // case-insensitively, and the file exists, so a jar named that way wins over any
            // content scan.
            while ( st.hasMoreTokens() )
            {
                String str = st.nextToken();

                // To cover the case where they just say "blazix.jar":
                if ( str.equalsIgnoreCase( "blazix.jar" ) )
                {
                    File f = new File( str );
                    if ( f.exists() )
                        return f;
                }

                // Or that the path ends in "blazix.jar"
                if ( str.length() > "blazix.jar".length() && str.toLowerCase().endsWith( "blazix.jar" ) )
                {
                    // The length test keeps this index non-negative; for a 14-character token
                    // ending in the 10-character name, charAt(14-10-1) reads index 3, just before
                    // the name, which must be a slash or backslash so that a longer file name
                    // merely ending in the same letters is rejected.
                    char ch = str.charAt( str.length()-"blazix.jar".length()-1 );
                    if ( ch == '/' || ch == '\\' )
                    {
                        File f = new File( str );
                        if ( f.exists() )
                            return f;
                    }
                }
            }

            // If it wasn't specified explicitly, find it...
            st = new StringTokenizer( path, classpath );
            // Second pass: open each existing non-directory token as a zip archive and return the
            // first one that contains the server main class entry.
            while ( st.hasMoreTokens() )
            {
                String str = st.nextToken();
                if ( str.equals("") ) continue;

                File f = new File( str );

                if ( f.exists() )
                {
                    if ( f.isDirectory() ) continue; 
                    try
                    {
                        ZipFile zipFile = new ZipFile( f );

                        ZipEntry ze = zipFile.getEntry( "obvetor/server/ServerMain.class" );

                        if ( ze == null )
                        {
                            // Nope - 
                            zipFile.close();
                            continue;
                        }

                        zipFile.close();

                        // Yup, found it -
                        return f;
                    }
                    catch ( Exception e )
                    {
                        continue;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Only these classes are copied from obvetor/ejb; everything under javax/ejb is copied whole.
     */
    static String []obvetorClassNames = new String[]
    {
        "obvetor/ejb/EjbObjectBase.class",
        "obvetor/ejb/HomeObject.class",
        "obvetor/ejb/EntityObject.class",
        "obvetor/ejb/EntityHomeObject.class",
        "obvetor/ejb/client/LinkedCtx.class",
        "obvetor/ejb/client/Timecheck.class"
    };

    /**
     * Keeps everything under javax/ejb/ and, under obvetor/ejb/, only exact matches in
     * obvetorClassNames; each kept entry is written to dest at its archive path, creating parent
     * directories and overwriting existing files. The archive and both streams of each entry are
     * closed in finally blocks even when a copy fails.
     */
    static void extractFiles( File source, File dest ) throws IOException, ZipException
    {
        // Extract the IIOP support files into the destination directory -
        ZipFile zipFile = new ZipFile( source );
        try
        {

        Enumeration e = zipFile.entries();

        byte[]buf = new byte[4096];

        while ( e.hasMoreElements() )
        {
            ZipEntry ze = (ZipEntry)e.nextElement();

            String name = ze.getName();

            boolean useIt = false;

            if ( name.startsWith("javax/ejb/") )
                useIt = true;
            else
            if ( name.startsWith("obvetor/ejb/") )
            {
                for ( int i=0; i < obvetorClassNames.length; ++i )
                    if ( name.equals( obvetorClassNames[i] ) )
                    {
                        useIt = true;
                        break;
                    }
            }

            if ( !useIt )
                continue;

            //------

            InputStream in = zipFile.getInputStream( ze );
            try
            {

            File outFile = new File( dest, name );

			outFile.getParentFile().mkdirs();

            FileOutputStream out = new FileOutputStream( outFile );
            try
            {

            int amt;
            while ( (amt = in.read( buf )) > 0 )
            {
                out.write( buf, 0, amt );
            }
            }
            finally
            {
                out.close();
            }
            }
            finally
            {
                in.close();
            }
        }
        }
        finally
        {
            zipFile.close();
        }
    }

    /**
     * These directories are only emptied of files. Order matters: obvetor/ejb/client is emptied
     * first, so it is already empty when its parent is emptied and its delete succeeds.
     */
    static String []cleanupDirs = new String[]
    {
        "javax/ejb", 
        "obvetor/ejb/client", 
        "obvetor/ejb",
        "org/omg/stub/javax/ejb",
    };
    /**
     * Deleted after cleanupDirs are emptied, children before parents such as javax/ejb before
     * javax; File.delete fails on a non-empty directory, so one still holding anything stays in
     * place.
     */
    static String []deleteDirs = new String[]
    {
        "javax/ejb", 
        "javax",
        "obvetor/ejb/client", 
        "obvetor/ejb",
        "obvetor",
        "org/omg/stub/javax/ejb",
        "org/omg/stub/javax",
        "org/omg/stub",
        "org/omg",
        "org",
    };

    /**
     * Delete results are not checked, and a missing directory lists as null and is skipped, so
     * this can run on a partly filled or already clean directory.
     */
    static void cleanup( File versionDirectory )
    {
        int i;

        // Remove those files -
        for ( i=0; i < cleanupDirs.length; ++i )
        {
            File dir = new File( versionDirectory, cleanupDirs[i] );

            String fileList[] = dir.list();
            if ( fileList != null )
                for ( int k=0; k < fileList.length; ++k )
                {
                    new File( dir, fileList[k] ).delete();
                }
        }

        // Now, remove those dirs -
        for ( i=0; i < deleteDirs.length; ++i )
        {
            new File( versionDirectory, deleteDirs[i] ).delete();
        }
    }

}
