/*
 * A filename filter that accepts a name only when both wrapped filters accept it, asking the
 * second filter only after the first has accepted.
 */
package com.alvilia.imogen.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Logical AND of two FilenameFilter objects
 */
public final class AndFilenameFilter implements FilenameFilter
{
	private FilenameFilter first, second;

	public AndFilenameFilter(final FilenameFilter first, final FilenameFilter second)
	{
		this.first = first;
		this.second = second;
	}

	public final boolean accept(final File dir, final String name)
	{
		return first.accept(dir, name) && second.accept(dir, name);
	}
}
