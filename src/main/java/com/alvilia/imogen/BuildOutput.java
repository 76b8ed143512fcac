/*
 * Holds one output entry that construct() fills from an XML element: a resolved path, an optional
 * name and three flags that default to false, with instances ordered by path.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.io.Serializable;

/**
 * Represents an output from a build rule.
 */
public final class BuildOutput implements Constructible, Serializable,
		Comparable
{
	private String path;

	private String outputName;

	private boolean intermediate;

	private boolean optional;

	private boolean gather;

	final void setName(String newName)
	{
		outputName = newName;
	}

	final String getName()
	{
		return outputName;
	}

	final String getPath()
	{
		return path;
	}

	final boolean isIntermediate()
	{
		return intermediate;
	}

	public final boolean isOptional()
	{
		return optional;
	}

	public final String toString()
	{
		return path;
	}

	public final String substitute(String string)
	{
		return path.replace("*", string).replace("?", string);
	}

	public final boolean isGather()
	{
		return gather;
	}

	public final void construct(DocumentParser scope, Object current,
			XmlElement e) throws LocatedException
	{
		// Backslashes become forward slashes before resolving, because BuildFile rejects paths
		// that contain backslashes.
		path = scope.resolveFile(e.getText()
				.replace('\\', '/'));
		// A missing name attribute gives an empty name, which setName() can replace later.
		outputName = e.getAttribute("name", "");
		intermediate = e.getBooleanAttribute("intermediate", false);
		optional = e.getBooleanAttribute("optional", false);
		gather = e.getBooleanAttribute("gather", false);
	}

	/**
	 * Only the path decides order, so the name and flags do not affect sorting.
	 */
	public final int compareTo(Object obj)
	{
		final BuildOutput other = (BuildOutput) obj;
		return path.compareTo(other.path);
	}
}
