package com.alvilia.imogen.utils.arch.base;

import com.alvilia.imogen.utils.StorageDirectories;

import java.io.File;
import java.net.InetAddress;

public interface Platform
{
	boolean isAvailable();
	
	String getOsName();
	
	/**
	 * May return null; SolarisPlatform always does, and the others do when no interface matches.
	 */
	String lookupMacAddress(InetAddress iaddr);
	
	/** Get the location of the directory where the app is installed */
	File getInstallDir();
	
	/** Get the user folder */
	File getUserDir();
	
	/** Create the storage directories for this platform */
	StorageDirectories createStorage();
}
