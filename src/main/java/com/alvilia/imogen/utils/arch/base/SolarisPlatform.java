/*
 * Solaris platform using the BasePlatform defaults; its MAC address lookup always returns null.
 */
package com.alvilia.imogen.utils.arch.base;

import java.net.InetAddress;

public final class SolarisPlatform extends BasePlatform
{
	public final String getOsName() { return "Solaris"; }
	
	public final String lookupMacAddress(InetAddress iaddr)
	{
		return null;

	}
}
