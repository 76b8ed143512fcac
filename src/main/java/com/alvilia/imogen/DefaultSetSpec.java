/*
 * Set specification with an empty name, printed as '<default>'.
 */
package com.alvilia.imogen;

final class DefaultSetSpec extends SetSpec {
	DefaultSetSpec() {
		setName("");
	}
	
	@Override
	public final String toString() {
		return "<default>";
	}
}
