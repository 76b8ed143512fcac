/*
 * Wraps a collection, map or array as a labelled browse node whose label carries the element
 * count, and equality, hashing and ordering use that label only. Map entries become NamedValue
 * children, or nested nodes when the value is a plain collection, all held in a TreeSet.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.BuildException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * For taking collections and naming them.
 */
public class NodeCollection implements Browsable, Comparable
{
	private Collection children;

	private String label;

	public NodeCollection(final String name, Collection collection)
	{
		this.label = name + " (" + collection.size() + " elements)";
		if (collection.size() > 0 && !(collection instanceof TreeSet))
		{
			final Object first = collection.iterator().next();
			// The TreeSet copy is made only when the first element's class is one that Comparable
			// can be assigned to.
			if (first.getClass().isAssignableFrom(Comparable.class))
				collection = new TreeSet(collection);
		}
		this.children = collection;
	}

	public NodeCollection(final String name, Map map)
	{
		Collection newChildren = new TreeSet();
		for (Iterator i = map.entrySet().iterator(); i.hasNext();)
		{
			final Map.Entry entry = (Map.Entry) i.next();
			final Object value = entry.getValue();
			// Browsable values and non-collections become named values; other collections become
			// nested nodes labelled with their key.
			if (value instanceof Browsable
					|| !(value instanceof Collection))
			{
				newChildren.add(new NamedValue(entry.getKey(), value));
			} else
			{
				newChildren.add(new NodeCollection(entry.getKey().toString(),
						(Collection) value));
			}
		}
		this.label = name + " (" + map.size() + " entries)";
		this.children = newChildren;
	}

	public NodeCollection(String title, Object[] array)
	{
		this(title, Arrays.asList(array));
	}

	public void browse(BuildManager outer, Collection result)
	{
		// The null check is skipped for TreeSet children.
		if (!(children instanceof TreeSet) && children.contains(null))
			throw new BuildException("Null in child collection");
		result.addAll(children);
	}

	public String toString()
	{
		return label;
	}

	private int compareByLabel(NodeCollection other)
	{
		return label.compareTo(other.label);
	}

	public int hashCode()
	{
		return label.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof NodeCollection
				&& compareByLabel((NodeCollection) obj) == 0)
		{
			return true;
		}
		return false;
	}

	public final boolean isEmpty()
	{
		return children.isEmpty();
	}

	public final Object first()
	{
		// An empty node throws NoSuchElementException here.
		return (children.iterator().next());
	}

	public int compareTo(Object obj)
	{
		return compareByLabel((NodeCollection) obj);
	}
}
