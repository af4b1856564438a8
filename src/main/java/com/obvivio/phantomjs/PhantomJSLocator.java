package com.obvivio.phantomjs;

import java.io.File;
import java.io.IOException;

public class PhantomJSLocator
{
    /**
     * Returns the absolute path of the phantomjs executable found on the PATH.
     */
    public static String getPhantomJS( ) throws IOException
    {
        String path = System.getenv( "PATH" ); //$NON-NLS-1$
        if ( path != null )
        {
            for ( String dir : path.split( File.pathSeparator ) )
            {
                File phantomJS = new File( dir, "phantomjs" ); //$NON-NLS-1$
                if ( phantomJS.isFile( ) && phantomJS.canExecute( ) )
                {
                    return phantomJS.getAbsolutePath( );
                }
            }
        }
        throw new IOException( "phantomjs was not found on the PATH" ); //$NON-NLS-1$
    }
}
