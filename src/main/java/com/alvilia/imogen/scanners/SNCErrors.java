/*
 * Provides one shared error scanner that recognises messages shaped like "file(line): message" or
 * "file(line,column): message" and turns them into BuildErrors.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.builder.BuildError;

import java.io.Serializable;

public class SNCErrors extends ErrorScanner implements Serializable {
	private static final SNCErrors instance = new SNCErrors();
	
	private SNCErrors() {
	}
	
	@Override
	public BuildError scan(String text) {
		int ob;
		// Rejects text with '(' at position 0 (no file name) and requires ')' at least two
		// characters after '('.
		if (((ob = text.indexOf('(')) <= 0) || (text.indexOf(')', ob + 2) <= 0)) {
			return null;
		}
		int cb = text.indexOf(')', ob + 2);
		int i = ob + 1;
		boolean comma = false;
		while (i != cb) {
			if (text.charAt(i) == ',') {
				comma = true;
			} else if (!Character.isDigit(text.charAt(i))) {
				break;
			}
			i++;
		}
		if (i != cb) {
			return null;
		}
		String srcFile = text.substring(0, ob);
		String msg = cb < text.length() - 1 ? text.substring(cb + 2) : "";
		String line = comma ? text.substring(ob + 1, text.indexOf(',', ob)) : text.substring(ob + 1, cb); 
		return new BuildError(msg, srcFile, Integer.parseInt(line));
	}

	public static ErrorScanner instance() {
		return instance;
	}
}
