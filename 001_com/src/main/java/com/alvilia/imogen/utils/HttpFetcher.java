package com.alvilia.imogen.utils;

import java.io.IOException;

import org.apache.commons.a.K;

public class HttpFetcher
{

    private static final org.apache.log4j.h logger = org.apache.log4j.h.a( HttpFetcher.class );


    /**
     * Returns the response body, following at most 10 redirects of status 301, 302, 303 or 307.
     * Any error is logged with the URL and rethrown.
     */
    public static String fetchText( final String url ) throws IOException
    {
        String result;
        final org.apache.commons.a.x client = new org.apache.commons.a.x();
        // Connection timeout of 5000 ms.
        client.getParams().a( "http.connection.timeout", Integer.valueOf(5000) );

        final org.apache.commons.a.f.a method = new org.apache.commons.a.f.a();
		try
		{
			method.a( new K( url, false ) );
            int status = client.executeMethod$431d4331( method );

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

                    final org.apache.commons.a.y location = method.c( "location" );
                    // A redirect with no location header fails rather than returning the
                    // redirect's body.
                    if( location == null )
                        throw new IOException("Redirect by server (return code " + status + ") but no location given");

                    method.l();
                    method.a( new K( location.l(), false ) );

                    status = client.executeMethod$431d4331( method );
                }
            }

            result = method.k();
        }
        catch (Exception e)
        {
            logger.b("Error fetching '" + url + "'", e);
            throw e;
        }
		finally
		{
			method.l();
		}

        return result;
    }
}
