package com.alvilia.imogen;

/**
 * Enumeration for shell usage status: disabled, normal shell and cygwin-specific linux shell.
 */
public enum ShellMode
{
	/**
	 * Null mode, when shell not used.
	 */
	None,

	/**
	 * Normal shell.
	 */
	Normal(),

	/**
	 * Cygwin shell.
	 */
	Cygwin();

	/**
	 * Parses shell mode from the mode string.
	 *
	 * @param str String to parse.
	 * @return Shell mode.
	 */
	public static ShellMode parse(String str)
	{
		// Matching ignores case. Anything other than "true" or "cygwin" gives None, and a null str
		// throws NullPointerException.
		if (str.equalsIgnoreCase("true"))
		{
			return Normal;
		}
		else if (str.equalsIgnoreCase("cygwin"))
		{
			return Cygwin;
		}
		else
		{
			return None;
		}
	}
}
