/*
 * Turns one line of GNU-style compiler output, such as file:line:message or file:line,message,
 * into a BuildError, and returns null when the line does not fit. One shared instance is handed
 * out by instance().
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.builder.BuildError;

import java.io.Serializable;

public class GNUErrors extends ErrorScanner implements Serializable {
	private static final GNUErrors instance = new GNUErrors();

	private GNUErrors() {
	}

	public static GNUErrors instance() {
		return instance;
	}

	@Override
	public BuildError scan(String s)
	{
		// The search starts at index 2 so that a drive-letter colon, as in C:\a.c:12: error, is
		// skipped and p1 falls after the file name.
		int p1 = s.indexOf(':', 2);
		if (p1 > 0) {
			int p2 = s.indexOf(':', p1 + 2);
			if (p2 == -1) {
				p2 = s.indexOf(',', p1 + 2);
			}
			if (p2 > 0) {
				String lns = s.substring(p1 + 1, p2).trim();
				try {
					int ln = Integer.parseInt(lns);
					String msg, resource;
					// For "In file included from foo.h:3," the resource is the text between "from
					// " and the first colon, foo.h, and the line is 3.
					int ff = s.indexOf("from");
					if (ff > -1 && ff < p1) {
						msg = "In file included from here";
						resource = s.substring(ff + 5, p1);
					} else {
						msg = s.substring(p2 + 1).trim();
						resource = s.substring(0, p1);
					}
					// Strips a leading column number: for a.c:12:5: error: x the message "5:
					// error: x" becomes "error: x". The loop stops at the first non-digit.
					for (int i = 0; i != msg.length(); i++) {
						char c = msg.charAt(i);
						if (c == ':') {
							msg = msg.substring(i + 1).trim();
							break;
						} else if (!Character.isDigit(c)) {
							break;
						}
					}
					return new BuildError(msg, resource, ln);
				} catch (NumberFormatException ex) {
					return null;
				}
			}
		}
		return null;
	}
}
