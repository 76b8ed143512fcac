/*
 * Finds the hardware address of the Linux interface that holds a given address. A loaded native
 * library answers directly. Otherwise ifconfig output, or /sbin/ifconfig output if the first call
 * gives null, is parsed into one StringMap per interface, keyed by interface name. The method
 * returns the HWaddr of the block whose "inet addr" equals the address's host string, or null if
 * no block matches.
 */
package com.alvilia.imogen.utils.arch.linux;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.arch.base.BasePlatform;
import com.alvilia.util.XmlLineList;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class LinuxPlatform extends BasePlatform
{
	public final String getOsName() { return "Linux"; }
	
	public final String lookupMacAddress(InetAddress iaddr)
	{
		if (Platform.getNativeLibrary() != null)
		{
			return Platform.getNativeLibrary().getNetworkName(iaddr);
		}
		
		Map<String, StringMap> ifconfigMap = new HashMap<String, StringMap>();
		
		XmlLineList ifconfig = Platform.execute("ifconfig", "");
		
		// fall back to the /sbin path
		if (ifconfig == null)
		{
			ifconfig = Platform.execute("/sbin/ifconfig", "");
		}
		
		if (ifconfig != null)
		{
			StringMap ifconfigInstance = null;
			for (String line : (java.util.List<String>) ifconfig)
			{
				if (line.length() > 0)
				{
					int breakIndex = line.indexOf("  "); // start of the new instance
					// A header line starts in column 0 with the interface name and then two
					// spaces. Indented lines add fields to the most recent interface.
					if (!Character.isWhitespace(line.charAt(0)) && breakIndex > 0)
					{
						String ifName = line.substring(0, breakIndex);
						ifconfigInstance = new StringMap();
						ifconfigMap.put(ifName, ifconfigInstance);
						line = line.substring(breakIndex + 2); // strip the if name part
					}
					
					// now split the data into a StringMap, taking account that some tokens may
					// be missing their values
					String trimmed = line.trim();
					String[] tokens = trimmed.split("  ");
					int i = 0;
					while (i < tokens.length)
					{
						assert ifconfigInstance != null;
						
						// "HWaddr 00:11:.." is checked before the colon rule, because the address
						// itself contains colons.
						if (tokens[i].startsWith("HWaddr "))
						{
							ifconfigInstance.put("HWaddr", tokens[i].substring(7));
							++i;
							continue;
						}
						
						int colonIndex = tokens[i].indexOf(':');
						if (colonIndex > 0)
						{
							ifconfigInstance.put(tokens[i].substring(0, colonIndex).trim(), tokens[i].substring(colonIndex+1).trim());
							++i;
							continue;
						}
						
						// A token without a colon takes the next token as its value. A lone last
						// token gets an empty value.
						if (i + 1 < tokens.length)
						{
							ifconfigInstance.put(tokens[i], tokens[i+1]);
							i += 2;
							continue;
						}
						
						ifconfigInstance.put(tokens[i], "");
						++i;
					}
				}
			}			
		}
		
		for (StringMap ifconfigMapEntry : ifconfigMap.values())
		{
			String inetAddr = (String) ifconfigMapEntry.get("inet addr");
			if (inetAddr != null && inetAddr.equals(iaddr.getHostAddress()))
			{
				return (String) ifconfigMapEntry.get("HWaddr");
			}
		}
		
		return null;
	}
	
}
