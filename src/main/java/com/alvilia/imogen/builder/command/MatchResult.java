/*
 * Holds one filter rule's verdict while matchesFilters combines the verdicts.
 */
package com.alvilia.imogen.builder.command;

final class MatchResult {
	boolean matched;

	MatchResult(FileCopier copier) {
		this.matched = false;
	}
}
