/*
 * Per-operating-system settings that Platform picks at startup: directories, name, Unix flag,
 * helper factory and address naming.
 */
package com.alvilia.imogen.utils.arch.base;

import com.alvilia.imogen.utils.Directories;

import java.io.File;
import java.net.InetAddress;

public interface PlatformSpec
{
	File getInstallDir();

	File getUserDir();

	String getName();
	
	boolean isUnix();
	
	Directories createHelper();

	String getAddressName(InetAddress addr);
}
