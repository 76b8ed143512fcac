package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;

/**
 * Enumerate the ways of dealing with the output from a tool.
 */
public enum TtyMode
{
	/**
	 * Display output as normal, prepending with the name of the tool.
	 */
	Normal("Display output prepended by the originator"),
	
	/**
	 * Display output as normal, but don't specify the tool, i.e.
	 * for compilers of the form
	 *
	 * <pre>f1.x(1): error ...</pre>
	 */
	Report("Display output without specifying originator"),
	
	/**
	 * Ignore any output.
	 */
	Ignore("Do not display the output from this tool"),

	/**
	 * Suppress successful output.
	 */
	Suppress("Only display the output if error condition");

	/**
	 * Construct a TtyMode.
	 */
	TtyMode(
		String	description
	)
	{
	}


	/**
	 * The default mode.
	 */
	private static TtyMode	defaultMode = Normal;


	/**
	 * Parse a user-specified tty mode, returning an actual tty value or throwing an exception
	 * if parsing fails.
	 *
	 * @param value the string from the project definition to parse into a TTY mode.
	 *
	 * @return the TTY mode, always an instance of TtyMode (possibly the default).
	 *
	 * @throws LocatedException if parsing fails.
	 */
	public static TtyMode parse(
		String	value
	)
		throws LocatedException

	{
		// An empty string gives the default, Normal. A null value throws NullPointerException.
		if (value.equals(""))
		{
			return defaultMode;
		}

		for (int	i = 0; i < values().length; i++)
		{
			TtyMode	v = values()[i];
			// Matching ignores case, so "report" and "REPORT" both give Report.
			if (v.name().equalsIgnoreCase(value))
			{
				return v;
			}
		}

		// Any other name is rejected rather than mapped to the default.
		throw new LocatedException("Bad TTY mode '" + value + "'");
	}


	/**
	 * Determine if this TTY mode should be logged or not, depending on whether or not an error
	 * occurred.
	 *
	 * @param	error	<code>true</code> if an error occurred in the tool, otherwise <code>false</code>.
	 */
	public final boolean shouldDisplay(
		boolean	error
	)
	{
		// Normal and Report always display, Suppress only on error, and Ignore never. && binds
		// tighter than ||, so the last term is (error && this == Suppress).
		return
			(this == Normal)								||
			(this == Report)								||
			error && this == Suppress;
	}

}
