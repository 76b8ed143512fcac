/*
 * Fetches the page at an address and returns its body as a string, repeating the request while the
 * return code is 301, 302, 303 or 307. Any exception is logged with the address and rethrown, and
 * method.l() runs on every exit through the finally block.
 */
package com.alvilia.imogen.utils;

import java.io.IOException;

import org.apache.a.a.K;
import org.apache.a.a.f.a;

public class HttpFetcher
{
	private static final org.apache.log4j.h log = org.apache.log4j.h.a(HttpFetcher.class);
	
	/**
	 * Fetches a given page and deals with any redirects we may get.
	 * 
	 * @return  The returned page body as a string
	 * 
	 * @throws IOException
	 */
	public static String fetch(String address) throws IOException
	{
		org.apache.a.a.x client = new org.apache.a.a.x();

		client.a().a("http.connection.timeout", Integer.valueOf(5000));
		a method = new a();

		try
		{
			method.a(new K(address, false));

			int r = client.a(method);

			// Allows ten redirects: the check sees 10 on the first one and 0 on the eleventh,
			// which throws.
			int i = 10;

            while (r == 301 || r == 302 || r == 303 || r == 307)
			{
				if (i-- == 0)
				{
					throw new IOException("Redirected too many times");
				}

				org.apache.a.a.y location = method.c("location");

				// A redirect code without a "location" value cannot be followed, so it fails with
				// an IOException carrying the code.
				if (location == null)
				{
					throw new IOException("Redirect by server (return code " + r + ") but no location given");
				}

				method.l();

				method.a(new K(location.l(), false));

				r = client.a(method);
			}

            return method.k();
		}
		catch (Exception ex)
		{
			log.b("Error fetching '" + address + "'", ex);

			throw ex;
		}
		finally
		{
			method.l();
		}
	}
}
