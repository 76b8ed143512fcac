package com.alvilia.imogen.build;

import java.util.UUID;

/**
 * Makes the GUIDs that Visual Studio project and solution files use to name projects and filters.
 */
public final class GuidGenerator
{
	private GuidGenerator()
	{
	}

	/**
	 * A fresh random GUID in the form Visual Studio writes, upper-case hex in 8-4-4-4-12 groups,
	 * without braces: callers add the braces where the file format wants them.
	 */
	public static String createGuid()
	{
		return UUID.randomUUID().toString().toUpperCase();
	}
}
