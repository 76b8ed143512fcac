/*
 * Loads the native library named "imogen-" plus the lower-cased platform name when the class is
 * first used, and declares replace, which that library implements.
 */
package com.alvilia.imogen.utils;

public class Binary
{

	static
	{
		System.loadLibrary( "imogen-" + Platform.getPlatformName().toLowerCase() );
	}
    
	public static native int replace( final String filename, final String oldString, final String newString );
	
}
