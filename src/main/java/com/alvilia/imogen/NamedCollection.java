/*
 * A browsable, labelled group of elements whose label records the element count; equality,
 * ordering and hashing use only that label. A collection whose first element is Comparable is
 * copied into a TreeSet, so browsing lists it sorted and without duplicates. A map becomes a
 * sorted set of children: a NamedCollection for each collection value and a NamedValue for
 * anything else.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.BuildException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NamedCollection implements Browsable, Comparable {

	private Collection elements;

	private String description;

	public NamedCollection(final String annotation, Collection elements0) {
		super();
		// The count is taken before the TreeSet copy, so ["b","a","a"] is labelled "(3 elements)"
		// but holds two elements.
		description = annotation + " (" + elements0.size() + " elements)";
		if (elements0.size() > 0 && !(elements0 instanceof TreeSet)) {
			final Object obj = elements0.iterator().next();
			if (obj instanceof Comparable) {
				elements0 = new TreeSet(elements0);
			}
		}
		elements = elements0;
	}

	public NamedCollection(final String annotation, final Object[] elements0) {
		this(annotation, (Collection)Arrays.asList(elements0));
	}

	public NamedCollection(final String name, final Map elements0) {
		final Collection tree = new TreeSet();
		// Collection values recurse through the Collection constructor, so nested groups become
		// browsable children.
		for (final Map.Entry entry : (Set<Map.Entry>)elements0.entrySet()) {
			if (entry.getValue() instanceof Collection) {
				tree.add(new NamedCollection(entry.getKey().toString(), (Collection)entry.getValue()));
			}
			else {
				tree.add(new NamedValue(entry.getKey(), entry.getValue()));
			}
		}
		description = name + " (" + elements0.size() + " entries)";
		elements = tree;
	}

	public void browse(final BuildManager session, final Collection list) {
		// The elements are checked for null before they are added; a TreeSet cannot hold null.
		if (!(elements instanceof TreeSet) && elements.contains(null)) {
			throw new BuildException("Null in child collection");
		}
		list.addAll(elements);
	}

	@Override
	public String toString() {
		return description;
	}

	private int compareDescriptions(final NamedCollection other) {
		return description.compareTo(other.description);
	}

	public int compareTo(final Object obj) {
		return compareDescriptions((NamedCollection)obj);
	}

	@Override
	public int hashCode() {
		return description.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = false;
		if (obj instanceof NamedCollection && 0 == compareDescriptions((NamedCollection)obj)) {
			result = true;
		}
		return result;
	}

	public final boolean isEmpty() {
		return elements.isEmpty();
	}

	/**
	 * Throws NoSuchElementException when empty; check isEmpty first.
	 */
	public final Object getFirst() {
		return elements.iterator().next();
	}
}
