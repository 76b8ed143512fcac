/*
 * Describes the Win32 host: its install directory, user directory, storage, and a MAC address
 * lookup by IP address. The install directory comes from the SystemInfo passed in. The storage is
 * one SubstFileSystem, created in the constructor and returned by each createStorage call. The MAC
 * lookup prefers the native library and otherwise parses ipconfig /all output.
 */
package com.alvilia.imogen.utils.arch.win32;

import com.alvilia.imogen.utils.StorageDirectories;
import com.alvilia.imogen.utils.SystemInfo;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.imogen.utils.arch.base.Platform;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public final class Win32Platform implements Platform {
	private StorageDirectories fileSystem;
	private final File installDir;

	public Win32Platform(SystemInfo info) {
		if (info != null)
			installDir = new File(info.getOsName());
		else
			installDir = new File("C:\\Program Files\\Imogen");

		// info must be a Native or null, as the cast throws ClassCastException otherwise; null
		// makes SubstFileSystem fall back to an environment-expanded directory.
		fileSystem = new SubstFileSystem(this, (Native) info);
	}

	public File getUserDir() {
		return new File(System.getProperty("user.home"), ".imogen");
	}

	public String getOsName() {
		return "Win32";
	}

	public boolean isAvailable() {
		return false;
	}

	public StorageDirectories createStorage() {
		return fileSystem;
	}

	public File getInstallDir() {
		return installDir;
	}
	
	public final String lookupMacAddress(final InetAddress ipAddress) {
		if (com.alvilia.imogen.utils.Platform.getNativeLibrary() != null) {
			return com.alvilia.imogen.utils.Platform.getNativeLibrary().getNetworkName(ipAddress);
			
		} else {
			Map<String, StringMap> adapters = new HashMap<String, StringMap>();
			XmlLineList output = com.alvilia.imogen.utils.Platform.execute("ipconfig", "/all");
			if (output != null) {
				StringMap section = new StringMap();
				adapters.put("globals", section);
	
				String prevKey = null;
				String prevValue = null;
				// Unindented lines with a colon start a new adapter section keyed by the text
				// before the colon. Indented lines add key/value pairs to the current section, and
				// lines before any header land in "globals".
				for (String line : (java.util.List<String>) output) {
					if (line.length() > 0) {
						final int colon = line.indexOf(':');
						if (Character.isWhitespace(line.charAt(0))) {
							if (colon > 0) {
								String key = line.substring(0, colon).trim();
								// Trim trailing dots and spaces
								while (key.length() > 0) {
									final char ch = key.charAt(key.length()-1);
									if (ch == ' ' || ch == '.')
										key = key.substring(0, key.length() - 1);
									else
										break;
								}
								final String value = line.substring(colon + 1).trim();
								section.put(key, value);
								prevKey = key;
								prevValue = value;
							} else {
								// If we think this is a value, join it to the last appended value
								// For example, look at the DNS Server lines in ipconfig /all
								prevValue = prevValue + "," + line.trim();
								section.put(prevKey, prevValue);
							}
						} else {
							if (colon > 0) {
								final String adapterName = line.substring(0, colon);
								section = new StringMap();
								adapters.put(adapterName, section);
							}
						}
					}
				}
			}
	
			// HashMap order is unspecified, so if several adapters report the same IP, any one's
			// Physical Address may be returned; no match or no ipconfig output gives null.
			for (StringMap adapter : adapters.values()) {
				String adapterIP = (String) adapter.get("IP Address");
				if (adapterIP != null && adapterIP.equals(ipAddress.getHostAddress())) {
					return (String) adapter.get("Physical Address");
				}
			}
			
			return null;
		}
	}
}// public final class Win32Platform implements Platform
