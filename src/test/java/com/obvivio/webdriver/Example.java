/*
 * Starts an Equinox framework from the test class path, installs each jar there whose manifest
 * names a bundle other than the framework itself, plus the location WebDriverService was loaded
 * from, and starts them all. main then renders the command-line URL to a PNG at 800 by 600 and
 * stops the framework, while the tests reuse startHost and toPNG directly. toPNG reaches the
 * service by reflection through the bundle's own class loader.
 */
package com.obvivio.webdriver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The host's part: starts Equinox, installs and starts the bundles of the class path and this
 * bundle from its directory, and renders a page with WebDriverService.toPNG.
 * Usage: Example URL OUTPUT [BOOKMARK]
 */
public class Example
{
    public static void main( String[] args ) throws Throwable
    {
        Bundle bundle = startHost( );
        try
        {
            // The page URL doubles as the server URL; the bookmark argument is optional and
            // becomes null when absent.
            toPNG( bundle, args[0], args[1], args.length > 2 ? args[2] : null,
                    new HashMap<String, String>( ), args[0], 800, 600 );
        }
        finally
        {
            // Bundle 0 is the system bundle, and stopping it shuts the whole framework down; being
            // in finally, this also runs when rendering throws.
            bundle.getBundleContext( ).getBundle( 0 ).stop( );
        }
    }

    /** Returns this bundle, started in a new Equinox with the bundles of the class path. */
    static Bundle startHost( ) throws Exception
    {
        Map<String, String> config = new HashMap<>( );
        config.put( Constants.FRAMEWORK_STORAGE, "target/equinox" );
        // Storage under target/equinox is wiped on first init, so bundles installed by an earlier
        // run are not reused.
        config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );
        // Takes the first FrameworkFactory the ServiceLoader finds; with none on the class path,
        // next() throws NoSuchElementException.
        Framework host = ServiceLoader.load( FrameworkFactory.class ).iterator( ).next( ).newFramework( config );
        host.start( );
        BundleContext context = host.getBundleContext( );

        List<Bundle> bundles = new ArrayList<>( );
        for ( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
        {
            // Directory entries are skipped here; the bundle's own directory is installed
            // separately below.
            if ( entry.endsWith( ".jar" ) )
            {
                try ( JarFile jar = new JarFile( entry ) )
                {
                    Manifest manifest = jar.getManifest( );
                    // Jars with no manifest or no Bundle-SymbolicName are plain libraries and stay
                    // off the framework.
                    String name = manifest == null ? null
                            : manifest.getMainAttributes( ).getValue( Constants.BUNDLE_SYMBOLICNAME );
                    // the framework's own jar is the system bundle, already started
                    if ( name != null && !name.split( ";" )[0].equals( host.getSymbolicName( ) ) )
                    {
                        // A reference: URL makes the framework use the jar in place instead of
                        // copying it into storage.
                        bundles.add( context.installBundle( "reference:" + new File( entry ).toURI( ) ) );
                    }
                }
            }
        }
        // The code source location is the directory or jar this class came from, installed as a
        // bundle in its own right.
        Bundle bundle = context.installBundle( "reference:"
                + WebDriverService.class.getProtectionDomain( ).getCodeSource( ).getLocation( ) );
        bundles.add( bundle );
        // Starting only after every install lets each bundle resolve imports from bundles listed
        // after it.
        for ( Bundle each : bundles )
        {
            each.start( );
        }
        return bundle;
    }

    /** Calls WebDriverService.getInstance().toPNG as the host loads it from the bundle. */
    static void toPNG( Bundle bundle, String url, String output, String htmlId,
            Map<String, String> cookies, String serverUrl, int width, int height ) throws Throwable
    {
        // Loaded through the bundle, the class can differ from the class-path WebDriverService, so
        // it is used only by reflection.
        Class<?> service = bundle.loadClass( WebDriverService.class.getName( ) );
        try
        {
            // getInstance is static, hence the null receiver.
            service.getMethod( "toPNG", String.class, String.class, String.class, Map.class,
                    String.class, int.class, int.class )
                    .invoke( service.getMethod( "getInstance" ).invoke( null ),
                            url, output, htmlId, cookies, serverUrl, width, height );
        }
        catch ( InvocationTargetException ex )
        {
            // Unwrapping lets callers see the service's own exception, e.g. the
            // MalformedURLException one test expects.
            throw ex.getCause( );
        }
    }
}
