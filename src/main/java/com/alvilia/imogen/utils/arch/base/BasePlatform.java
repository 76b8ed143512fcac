/*
 * Shared Platform defaults: the user folder is .imogen under the user's home, the install dir is
 * /usr/local/imogen, the platform always reports itself available, and storage comes from
 * PlatformStorage.
 */
package com.alvilia.imogen.utils.arch.base;

import com.alvilia.imogen.utils.StorageDirectories;

import java.io.File;

public abstract class BasePlatform implements Platform
{
	public final File getUserDir()
	{	
		return new File(System.getProperty("user.home"), ".imogen");
	}
	
	/**
	 * Not final, so OsxPlatform can return its application bundle path instead.
	 */
	public File getInstallDir()
	{
		return new File("/usr/local/imogen");
	}
	
	public final boolean isAvailable() 
	{
		return true;
	}
	
	public final StorageDirectories createStorage() 
	{
		return new PlatformStorage(this);
	}
}
