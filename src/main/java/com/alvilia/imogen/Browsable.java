/*
 * Lets an object list its entries for a project browser tree.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;

import java.util.Collection;

public interface Browsable
{
	public void browse (BuildManager parsedProject, Collection browserTreeItems);
}
