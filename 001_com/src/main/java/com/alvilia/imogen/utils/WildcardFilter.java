/*
 * Accepts file names that start with the pattern's text before its first '?' (or, if there is no
 * '?', its first '*') and end with the text after it, so "*.log" keeps any name ending in ".log".
 */
package com.alvilia.imogen.utils;

import java.io.File;
import java.io.FilenameFilter;

public final class WildcardFilter implements FilenameFilter 
{

	public WildcardFilter( final String filter )
	{
		int i = filter.indexOf( "?" );
		if( i == -1 )
			i = filter.indexOf( "*" );
		mPrefix = filter.substring( 0, i );
		mSuffix = filter.substring( i + 1 );
	}
	
	public final boolean accept( final File dir, final String name )
	{
		return name.startsWith( mPrefix ) && name.endsWith( mSuffix );
	}
	
	private String mPrefix;
	private String mSuffix;
	
}
