package com.alvilia.imogen.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter which performs wildcard matching, but with only a single wildcard,
 * which may occur physically anywhere in the string, but not more than once
 */
public final class WildcardFilter implements FilenameFilter
{
	private String prefix;
	private String suffix;
	
	/**
	 * Creates a new WildcardFilter with the given wildcard pattern
	 * @param pattern
	 */
	public WildcardFilter(String pattern)
	{
		// '?' takes precedence over '*'. Only the first occurrence splits the pattern, so any
		// later wildcard stays a literal character in the suffix.
		int index = pattern.indexOf("?");
		if(index == -1)
		{	index = pattern.indexOf("*");
		}
		
		// The pattern must contain '?' or '*'. Otherwise index stays -1 and substring throws.
		prefix = pattern.substring(0, index);
		suffix = pattern.substring(index + 1); // skip wildcard
	}
	/**
	 * Return true iff the given string starts with the prefix and ends
	 * with a suffix from the pattern.
	 */
	public final boolean accept(File dir, String name)
	{
		// name must both start with our prefix and end with our suffix
		return name.length() >= prefix.length() + suffix.length()
			&& name.startsWith(prefix) && name.endsWith(suffix);
	}
}
