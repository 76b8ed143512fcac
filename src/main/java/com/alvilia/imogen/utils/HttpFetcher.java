/*
 * Downloads a URL's body as text with Apache Commons HttpClient, using one GET method object that
 * is pointed at each redirect target in turn. The status of each response decides whether the loop
 * follows another redirect or stops and reads the body.
 */
package com.alvilia.imogen.utils;

import java.io.IOException;

import org.apache.commons.httpclient.URI;

public class HttpFetcher
{

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger( HttpFetcher.class );


    /**
     * Returns the response body, following at most 10 redirects of status 301, 302, 303 or 307.
     * Any error is logged with the URL and rethrown.
     */
    public static String fetch( final String url ) throws IOException
    {
        return fetchText( url );
    }

    public static String fetchText( final String url ) throws IOException
    {
        String result;
        // Each call builds its own client and method object, so calls share no connection state.
        final org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
        // Connection timeout of 5000 ms.
        client.getParams().setParameter( "http.connection.timeout", Integer.valueOf(5000) );

        final org.apache.commons.httpclient.methods.GetMethod method = new org.apache.commons.httpclient.methods.GetMethod();
		try
		{
			// The false flag tells URI the string is not yet escaped.
			method.setURI( new URI( url, false ) );
            int status = client.executeMethod( method );

            {
                int allowedRedirects = 10;
                for( ;; )
                {
                    boolean redirect = false;
                    switch( status )
                    {
                        case 301:
                        case 302:
                        case 303:
                        case 307:
                            redirect = true;
                    }

                    if( !redirect )
                        break;

                    // Post-decrement: the eleventh redirect throws, so at most 10 are followed.
                    if( allowedRedirects-- == 0 )
                        throw new IOException("Redirected too many times");

                    final org.apache.commons.httpclient.Header location = method.getResponseHeader( "location" );
                    // A redirect with no location header fails rather than returning the
                    // redirect's body.
                    if( location == null )
                        throw new IOException("Redirect by server (return code " + status + ") but no location given");

                    // The connection is released before the same method object is reused; the
                    // finally block releases it again after the last request.
                    method.releaseConnection();
                    method.setURI( new URI( location.getValue(), false ) );

                    status = client.executeMethod( method );
                }
            }

            // This is the body of the last, non-redirect response; no status is checked, so an
            // error page such as a 404 is returned as text.
            result = method.getResponseBodyAsString();
        }
        catch (Exception e)
        {
            logger.error("Error fetching '" + url + "'", e);
            // Rethrowing e fits the declared IOException because the try block throws only
            // IOException or unchecked exceptions.
            throw e;
        }
		finally
		{
			method.releaseConnection();
		}

        return result;
    }
}
