/*
 * Storage directories for a platform; created only inside this package, by
 * BasePlatform.createStorage, which hands the platform to StorageDirectories.
 */
package com.alvilia.imogen.utils.arch.base;

import com.alvilia.imogen.utils.StorageDirectories;

import java.io.File;

public final class PlatformStorage extends StorageDirectories
{
	PlatformStorage(Platform platform)
	{
		super(platform);		
		
		File varDir = new File("/var/imogen");
	}
}
