/*
 * Turns one Microsoft-style diagnostic such as a.cpp(12): error or a.cpp(12,5): error into a
 * BuildError, and returns null for lines that do not match. The shared instance is reachable both
 * as a public field and through instance().
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.builder.BuildError;

public class MSErrors extends ErrorScanner {
	public static final MSErrors instance = new MSErrors();

	private MSErrors() {
	}

	@Override
	public BuildError scan(String message) {
		if (message.startsWith("   Creating library")) {
			return null;
		}

		int bo = message.indexOf('(');
		if (bo <= 0) {
			return null;
		}

		int bc = message.indexOf(')', bo + 2);
		if (bc <= 0 || bc >= message.length() - 1) {
			return null;
		}

		boolean comma = false;

		int i = bo + 1;
		// Only digits and commas may appear between the brackets. For (12,5) the line number is
		// 12, the text before the comma.
		while (i != bc) {
			char c = message.charAt(i);
			if (c == ',') {
				comma = true;
			} else if (!Character.isDigit(message.charAt(i))) {
				break;
			}
			i++;
		}

		if (i != bc) {
			return null;
		}

		String resource = message.substring(0, bo);
		String msg = message.substring(bc + 2);
		if (msg.startsWith(": ")) {
			msg = msg.substring(2);
		}
		String lns = comma
				   ? message.substring(bo + 1, message.indexOf(',', bo))
				   : message.substring(bo + 1, bc);
		int ln = Integer.parseInt(lns);

		return new BuildError(msg, resource, ln);
	}

	public static MSErrors instance() {
		return instance;
	}
}
