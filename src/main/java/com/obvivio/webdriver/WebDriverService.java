/*
 * Renders a web page to a PNG by running PhantomJS with a rasterize script shipped inside the
 * com.obvivio.webdriver bundle. toPNG gathers the PhantomJS path, the script path and a JSON
 * options string holding the bookmark, size, a fixed timeout and cookies scoped to the server
 * host. It URL-encodes the page URL, output path and options, and passes them after "-encode" as
 * command-line arguments. A per-call ProcessExecutor runs the command with stdout and stderr
 * merged and collects the output until the process exits or 4000 ms pass; any output is then
 * logged as a warning, with the options left out.
 */
package com.obvivio.webdriver;

import com.obvivio.phantomjs.PhantomJSLocator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

public class WebDriverService
{
	/** The logger for this class */
    private static Logger logger = Logger.getLogger(WebDriverService.class.getName());

    /**
     * Created eagerly and shared; each toPNG call builds its own executor, so calls share no run
     * state.
     */
    private static WebDriverService instance = new WebDriverService();

    public static WebDriverService getInstance()
    {
        return instance;
    }

    /**
     * Needs the Eclipse platform running, since the path is resolved from the bundle's location on
     * disk.
     */
    private String getRasterizeJS( ) throws IOException
    {
        Bundle bundle = Platform.getBundle( "com.obvivio.webdriver" ); //$NON-NLS-1$
        File bundleFile = FileLocator.getBundleFile( bundle );

        return new File( bundleFile, "js/rasterize.js" ).getAbsolutePath( ); //$NON-NLS-1$
    }

    /**
     * Builds one JSON cookie per entry with a non-null value, all carrying the same domain; an
     * empty map gives an empty array. Values are form-encoded, so "a b" becomes "a+b".
     */
    private JSONArray createCookie(
    		Map<String, String> cookieMap, String domain ) throws JSONException, IOException
    {
    	JSONArray cookies = new JSONArray();

    	for ( Map.Entry<String, String> pairs : cookieMap.entrySet( ) )
    	{
        	// skip cookies without a value
    		if ( pairs.getValue( ) != null )
    		{
    			JSONObject cookie = new JSONObject();
    			cookie.put( "name", pairs.getKey( ) ); //$NON-NLS-1$
    			cookie.put( "value", URLEncoder.encode( pairs.getValue( ), "utf-8")  ); //$NON-NLS-1$ //$NON-NLS-2$
    			cookie.put( "domain", domain ); //$NON-NLS-1$
    			cookies.put( cookie );
    		}
    	}

    	return cookies;
    }

    private String getHost( String url ) throws IOException
    {
    	if ( url == null )
    	{
    		return null;
    	}

    	return new URL( url ).getHost();
    }
    
    /**
     * The timeout of 1000 is a script option and is separate from the 4000 ms process limit. A
     * JSONException is wrapped so that callers handle a single exception type.
     */
    private String createParams( 
    		Map<String, String> cookies, String htmlId,
    		String serverUrl, int width, int height ) throws IOException
    {
    	try
    	{
    		JSONObject jsonParams = new JSONObject();
    		jsonParams.put( "bookmark", htmlId ); //$NON-NLS-1$
    		jsonParams.put( "width", width ); //$NON-NLS-1$
    		jsonParams.put( "height", height ); //$NON-NLS-1$
    		jsonParams.put( "timeout", 1000 ); //$NON-NLS-1$
    		jsonParams.put( "cookies", createCookie( cookies, getHost( serverUrl ) ) ); //$NON-NLS-1$
			return jsonParams.toString( );
		}
    	catch ( JSONException ex ) 
    	{
    		throw new IOException( ex );
    	}
    }

    // URL-encodes the input, using %20 instead of + for spaces
    private String encodeInputAsURL( String input ) throws IOException
    {
        if ( input != null )
        {
        	// Literal pluses are already escaped as %2B, so only spaces are affected: "a b+c"
        	// encodes to "a+b%2Bc", which then becomes "a%20b%2Bc".
        	return URLEncoder.encode( input, "UTF-8" ).replaceAll( "\\+", "%20" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
    }

    /**
     * The cookies map must not be null, because createCookie iterates it. The image is written by
     * the child process to the output path; this method returns once the run ends or times out.
     */
    public void toPNG(String url, String output, String htmlId, Map<String, String> cookies, 
    		String serverUrl, int width, int height ) throws IOException
    {
        String pjPath = PhantomJSLocator.getPhantomJS( );
        String rasterJs = getRasterizeJS( );
        String options = createParams( cookies, htmlId, serverUrl, width, height );
             
        // arguments are URL-encoded, signalled by "-encode"
        List<String> encodedCmds = Arrays.asList( pjPath,
                                                  rasterJs,
                                                  "-encode",
                                                  encodeInputAsURL( url ),
                                                  encodeInputAsURL( output ),
                                                  encodeInputAsURL( options )
                                                  );

        // run
        ProcessExecutor executor  = new ProcessExecutor( );
        // The 4000 ms limit covers the whole run, including reading its output.
        executor.execute( encodedCmds, 4000 );

        // just log 
        String outputText = executor.getOutputText( );
        // Output is logged only when non-empty. An exit value of -1 in the message means no exit
        // was observed, as after a timeout.
        if ( logger.isLoggable( Level.WARNING )
        		&& outputText != null && outputText.length( ) > 0 )
        {
        	// options are left out because they carry cookie values
        	List<String> cmds = Arrays.asList( pjPath,
                                               rasterJs,
                                               url,
                                               output
                                               );
        	StringBuilder sb = new StringBuilder();
        	for ( String arg : cmds )
        	{
        		sb.append( arg ).append( " " );
        	}

        	logger.log( Level.WARNING,
        			"run phantomjs with errors\n"
        			+ sb.toString()
        			+ "\nexits with value: " 
        			+ executor.getExitValue()
        			+ "\n"
        			+ outputText );
        }
        
    }

    /**
     * Used once per run: execute must come before the getters, and outputText stays null until
     * then.
     */
    private class ProcessExecutor
    {
        /**
         * Stays -1 until hasExited sees the process finish.
         */
        private int exitValue = -1;
        private String outputText;

        /**
         * Polls without blocking and stores the exit code as a side effect when the process has
         * finished.
         */
        private boolean hasExited( Process process )
        {
            try
            {
                exitValue = process.exitValue( );
                return true;
            }
            // thrown while the process is still running
            catch ( IllegalThreadStateException ex )
            {
                return false;
            }
        }

        public int getExitValue( )
        {
            return exitValue;
        }

        public String getOutputText( )
        {
            return outputText;
        }
        
        public void execute( List<String> args, long timeOut ) throws IOException
        {
            ProcessBuilder processBuilder = new ProcessBuilder( args );
            // Merging stderr into stdout means a single stream read captures everything, and the
            // child cannot stall on a full, unread stderr pipe.
            processBuilder.redirectErrorStream( true );
            Process process = processBuilder.start( );
            // The child reads nothing from its input.
            process.getOutputStream( ).close( );
            readProcessOutput( process, timeOut );
        }

        private void readProcessOutput( Process process, long timeOut ) throws IOException
        {
        	ByteArrayOutputStream out = new ByteArrayOutputStream( );

        	try ( BufferedInputStream in = new BufferedInputStream( process.getInputStream( ) ) )
        	{
        		// Marks the start of the window that the in-loop check measures against timeOut.
        		long start = System.currentTimeMillis( );
        		// A child that hangs silently is destroyed at the limit, which ends the blocking read.
        		CompletableFuture.delayedExecutor( timeOut, TimeUnit.MILLISECONDS ).execute( process::destroy );
        		byte[] buffer = new byte[1024];

        		// Runs until the process has exited and what it left in the pipe is read.
        		do
        		{
        			// Blocks until data arrives or end of stream; -1 at end of stream is skipped
        			// by the size check.
        			int size = in.read( buffer );
        			if ( size > 0 )
        			{
        				out.write( buffer, 0, size ); 
        			}
        			// On expiry the process is destroyed and exitValue keeps -1, since no exit was
        			// observed.
        			if ( System.currentTimeMillis( ) - start > timeOut )
        			{
        				process.destroy( );
        				break;
        			}
        		} while ( ! hasExited( process ) || in.available( ) > 0 );
        	}
        	catch ( IOException ex )
        	{
        		// A read failure is logged and not rethrown; the bytes gathered so far are still
        		// kept.
        		logger.log( Level.WARNING,
                		"run phantomjs with errors in processing output \n" + ex );
        	}

        	// Gives an empty string when nothing was read.
        	outputText = out.toString( "utf-8" );
        }
        
    }

}
