package com.alvilia.imogen.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter which combines two sub-filters with 'AND'
 */
public final class AndFilter implements FilenameFilter
{	
	/**
	 * Neither filter may be null: first is always called, and second is called whenever first
	 * accepts.
	 */
	private FilenameFilter first;
	private FilenameFilter second;

	/**
	 * Creates a new AndFilter.
	 * @param first
	 * @param second
	 */
	public AndFilter(FilenameFilter first, FilenameFilter second)
	{	this.first = first;
		this.second = second;
	}	
	/**
	 * Returns true iff both sub-filters return true
	 */
	public final boolean accept(File dir, String name)
	{
		// the second filter is only consulted when the first one passes
		return first.accept(dir, name) && second.accept(dir, name);
	}
}
