/*
 * A three-valued flag: true, false, or not yet known.
 */
package com.alvilia.imogen;

public enum TriState {
	True, False, Unknown;
}
