/*
 * Shared base for Unix-like platforms: isUnix() is always true, per-user data lives in ~/.imogen,
 * and the install directory defaults to /usr/local/imogen.
 */
package com.alvilia.imogen.utils.arch.base;

import com.alvilia.imogen.utils.Directories;

import java.io.File;

public abstract class BasePlatform implements PlatformSpec
{	
	public File getInstallDir()
	{
		return new File("/usr/local/imogen");
	}
	
	public final Directories createHelper()
	{
		return new Directories(this);
	}

	public final File getUserDir()
	{
		return new File(System.getProperty("user.home"), ".imogen");
	}
	
	public final boolean isUnix()
	{
		return true;
	}
}
