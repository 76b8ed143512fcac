/*
 * macOS platform whose install dir is the application bundle's MacOS folder. A loaded native
 * library answers MAC lookups directly. Otherwise ifconfig output is parsed into one StringMap per
 * interface. The method returns the "ether" value of the interface whose "inet" value equals the
 * address's host string, or null.
 */
package com.alvilia.imogen.utils.arch.osx;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.arch.base.BasePlatform;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public final class OsxPlatform extends BasePlatform
{
	public final String getOsName() { return "OSX"; }
	
	@Override
	public final File getInstallDir()
	{
		return new File("/Applications/Imogen.app/Contents/MacOS");
	}
	
	public final String lookupMacAddress(InetAddress iaddr)
	{
		if (Platform.getNativeLibrary() != null)
		{
			return Platform.getNativeLibrary().getNetworkName(iaddr);
		}
		
		Map<String, StringMap> ifconfigMap = new HashMap<String, StringMap>();
		
		XmlLineList ifconfig = Platform.execute("ifconfig", "");

		if (ifconfig != null)
		{
			StringMap ifconfigInstance = null;
			for (String line : (java.util.List<String>) ifconfig)
			{
				if (line.length() > 0)
				{
					int colonIndex = line.indexOf(':');
					// A header such as "en0: flags=8863<UP> mtu 1500" starts in column 0; the
					// interface name ends at the first colon.
					if (!Character.isWhitespace(line.charAt(0)) && colonIndex > 0)
					{
						String ifName = line.substring(0, colonIndex);
						ifconfigInstance = new StringMap();
						ifconfigMap.put(ifName, ifconfigInstance);
						line = line.substring(colonIndex + 1); // strip the if name part
					}
					
					// now split the data into a StringMap, taking account that some tokens may
					// be missing their values
					String trimmed = line.trim();
					String[] tokens = trimmed.split(" ");
					int i = 0;
					while (i < tokens.length)
					{
						// An indented line before any header has no interface to store into.
						if (ifconfigInstance == null) throw new NullPointerException();
						
						colonIndex = tokens[i].indexOf('=');
						if (colonIndex > 0)
						{
							ifconfigInstance.put(tokens[i].substring(0, colonIndex).trim(), tokens[i].substring(colonIndex+1).trim());
							++i;
							continue;
						}
						
						if (i + 1 < tokens.length)
						{
							ifconfigInstance.put(tokens[i], tokens[i+1]);
							i += 2;
							continue;
						}
						
						// A trailing unpaired token is stored with an empty value.
						ifconfigInstance.put(tokens[i], "");
						++i;
					}
				}
			}			
		}
		
		for (StringMap ifconfigMapEntry : ifconfigMap.values())
		{
			String inetAddr = (String) ifconfigMapEntry.get("inet");
			if (inetAddr != null && inetAddr.equals(iaddr.getHostAddress()))
			{
				return (String) ifconfigMapEntry.get("ether");
			}
		}
		
		return null;
	}
	
	
}
