// Renders a page, or the element whose id is the bookmark, to a PNG file; run by
// WebDriverService.toPNG as: phantomjs rasterize.js [-encode] URL OUTPUT OPTIONS
// OPTIONS is JSON: width, height, timeout (ms), cookies (name, value, domain), bookmark.
var system = require( 'system' );
var args = system.args.slice( 1 );
if ( args[0] === '-encode' )
{
    args = args.slice( 1 ).map( decodeURIComponent );
}

if ( args.length !== 3 )
{
    console.log( 'Usage: rasterize.js [-encode] URL OUTPUT OPTIONS' );
    phantom.exit( 1 );
}
else
{
    var url = args[0], output = args[1], options = JSON.parse( args[2] );
    options.cookies.forEach( function ( cookie ) { phantom.addCookie( cookie ); } );

    var page = require( 'webpage' ).create( );
    page.viewportSize = { width: options.width, height: options.height };
    page.clipRect = { top: 0, left: 0, width: options.width, height: options.height };
    page.settings.resourceTimeout = options.timeout;
    page.open( url, function ( status )
    {
        if ( status !== 'success' )
        {
            console.log( 'Unable to load ' + url );
            phantom.exit( 1 );
            return;
        }
        var box = page.evaluate( function ( id )
        {
            var element = id && document.getElementById( id );
            return element && element.getBoundingClientRect( );
        }, options.bookmark );
        if ( box )
        {
            page.clipRect = { top: box.top, left: box.left, width: box.width, height: box.height };
        }
        page.render( output );
        phantom.exit( 0 );
    } );
}
