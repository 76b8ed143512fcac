/*
 * Maps a string to a shell kind: "true" gives Normal, "cygwin" Cygwin, anything else None.
 */
package com.alvilia.imogen;

public enum ShellType {
	None,
	Normal,
	Cygwin;
	
	public static ShellType parse(String value) {
		if (value.equalsIgnoreCase("true"))
			return ShellType.Normal;
		else if (value.equalsIgnoreCase("cygwin"))
			return ShellType.Cygwin;
		else
			return ShellType.None;
	}
}
