/*
 * Declares one callback through which an object adds its browsable contents to a collection.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildSession;

import java.util.Collection;

public interface Browsable {
	void browse(BuildSession session, Collection c);
}
