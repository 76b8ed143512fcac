/*
 * Holds one source path with its name and its intermediate, optional and gather flags, all filled
 * from an XML element by construct. Construct must run before compareTo or expandPattern, since
 * path starts null; toString and the ordering both use the path.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;

import java.io.Serializable;

/**
 * A source path read from XML, ordered by path.
 */
public final class SourceFile implements Constructible, Serializable, Comparable {

	private String path;

	private String name;

	private boolean intermediate;

	private boolean optional;

	private boolean gather;

	final void setName(final String n) {
		this.name = n;
	}

	final String getName() {
		return this.name;
	}

	final String getPath() {
		return this.path;
	}

	final boolean isIntermediate() {
		return this.intermediate;
	}

	public final boolean isOptional() {
		return this.optional;
	}

	@Override
	public final String toString() {
		return this.path;
	}

	public final String expandPattern(final String match) {
		return this.path.replace("*", match).replace("?", match);
	}

	public final boolean isGather() {
		return this.gather;
	}

	public final void construct(final DocumentParser xml, final Object context, final XmlElement tree) throws LocatedException {
		// Backslashes become forward slashes before evaluation.
		this.path = xml.evaluate(tree.getText().replace('\\', '/'));
		// When its attribute is absent, the name defaults to the empty string and each flag to
		// false.
		this.name = tree.getAttribute("name", "");
		this.intermediate = tree.getBooleanAttribute("intermediate", false);
		this.optional = tree.getBooleanAttribute("optional", false);
		this.gather = tree.getBooleanAttribute("gather", false);
	}

	public final int compareTo(final Object other) {
		// Throws ClassCastException when other is not a SourceFile.
		return this.path.compareTo(((SourceFile)other).path);
	}
}
