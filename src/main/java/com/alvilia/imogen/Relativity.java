package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;

/**
 * Used to express whether a search is relative to source
 * or target files.
 *
 *
 */
enum Relativity
	{
	/**
	 * Relative to the source file.
	 */
	Source,

	/**
	 * Relative to the target file.
	 */
	Target;



	/**
	 * Parse the text to determine relativity mode.
	 *
	 */
	static Relativity parseRelativity(String value) throws LocatedException
		{
		// Matching ignores case; any other text, including empty, throws LocatedException.
		if (value.equalsIgnoreCase("source")==true)
			{
			return Source;
			}
		else if (value.equalsIgnoreCase("target")==true)
			{
			return Target;
			}

		// Didn't find it.
		throw new LocatedException("Unknown relativity '"+value+"'");
		}
	}
