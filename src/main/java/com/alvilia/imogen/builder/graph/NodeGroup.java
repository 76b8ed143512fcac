/*
 * Named, nestable group of graph nodes whose process-wide sequential index gives its id. setParent
 * keeps both sides of the parent–child link in step. compareTo orders groups by descending index,
 * so each children set lists its newest group first.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Project;

import java.util.Set;
import java.util.TreeSet;

public final class NodeGroup implements Comparable
{
	private static int count = 0;
	private int index;
	private String name;
	private NodeGroup parent;
	private Set children;
	
	NodeGroup(Project project)
	{
		// A project's group is named from its display name and configuration, for example "App,
		// Debug".
		this(project.getDisplayName()+", "+project.getConfiguration());
	}
	
	public NodeGroup(String name)
	{
		index = count++;
		this.name = name;
		children = new TreeSet();
	}
	
	final String getName()
	{
		return name;
	}
	
	public final String getId()
	{
		return "group_" + index;
	}
	
	public final void setParent(NodeGroup parent)
	{
		// Removing the group from its old parent first means it is never listed among the children
		// of two parents.
		if (this.parent != null)
		{
			this.parent.children.remove(this);
		}
			
		this.parent = parent;
		
		if (parent != null)
		{
			parent.children.add(this);
		}
	}
	
	public final NodeGroup getParent()
	{
		return parent;
	}
	
	@Override
	public final String toString()
	{
		return name;
	}
	
	public final Set getChildren()
	{
		return children;
	}

	public final int compareTo(Object other)
	{
		// The reversed subtraction sorts higher indices first: group 5 compared with group 2 gives
		// 2 - 5 = -3, so group 5 comes before group 2.
		return ((NodeGroup)other).index - index;
	}
}
