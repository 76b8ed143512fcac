package com.alvilia.imogen;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.xml.DocumentParser;

/**
 * Used to evaluate a version name, with commas in place of dots.
 *
 *
 */
final class NameTrimFunction extends Value
	{
	/**
	 * Factory creator.
	 *
	 */
	NameTrimFunction(Workspace workspace)
		{
		}



	/**
	 * Returns a version number from a release.
	 *
	 * @return The current name
	 */
	@Override
	public final String evaluate(DocumentParser parser)
		{
		// For example, "2.10.3b beta" becomes "2,10,3b beta", then "2,10,3b", then "2,10,3".
		String name=BuildInfo.VERSION.replace('.',',');

		// Cut off anything after the first space
		int space;
		// The test is greater than 0, so a leading space does not cut the name to nothing.
		if ((space=name.indexOf(' ')) > 0)
			{
			name=name.substring(0, space);
			}

		// Strip trailing non-digits
		while (Character.isDigit(name.charAt(name.length() - 1))==false)
			{
			name=name.substring(0, name.length() - 1);
			}
		return name;
		}
	}
