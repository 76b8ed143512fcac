/*
 * Holds one addFilter rule: its mode, its pattern tokens and its case sensitivity.
 */
package com.alvilia.imogen.builder.command;

import java.util.ArrayList;

final class FilterRule {
	int mode;
	ArrayList patterns;
	boolean caseSensitive;

	FilterRule(FileCopier copier) {
		this.mode = 0;
		this.patterns = new ArrayList();
		this.caseSensitive = false;
	}
}
