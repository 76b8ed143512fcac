/*
 * Base for graph nodes that each hold a sorted set of member objects, successor and predecessor
 * links, and an optional group, while subclasses supply the shape, fill colour, label and a
 * per-member description. Each node takes a process-wide sequential index that becomes its id.
 * absorb merges one node's members and links into another, and getTooltip lists the members
 * through the subclass's describe.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Browsable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

abstract class GraphNode
{
	/**
	 * Shared by every subclass, so node ids are unique within the process; for example, the first
	 * three nodes built get node_0, node_1 and node_2.
	 */
	private static int count = 0;
	private int index;
	private NodeGroup group;
	private Set successors;
	private Set predecessors;
	private Set members;
	
	public abstract String shape();
	public abstract String fillColor();
	abstract String label();
	public abstract String describe(Browsable browsable);
	
	GraphNode()
	{
		index = count++;
		successors = new HashSet();
		predecessors = new HashSet();
		// A TreeSet with no comparator, so members must be mutually Comparable or adding one
		// throws ClassCastException; this order also fixes the order that tooltips and labels use.
		members = new TreeSet();
	}
	
	@Override
	public String toString()
	{
		return label();
	}
	
	public final Set getMembers()
	{
		return members;
	}
	
	public final String getNodeId()
	{
		return "node_" + index;
	}
	
	public final Set getSuccessors()
	{
		return successors;
	}
	
	public final Set getPredecessors()
	{
		return predecessors;
	}
	
	public final void setGroup(NodeGroup group)
	{
		this.group = group;
	}
	
	public final NodeGroup getGroup()
	{
		return group;
	}
	
	/**
	 * Copies node's members into this one, rewires every neighbour of node to point at this node
	 * instead, and then empties and ungroups node. An emptied ResourceNode must not be labelled
	 * afterwards, because its label throws when it has no members.
	 */
	public final void absorb(GraphNode node)
	{
		// Copy members
		members.addAll(node.members);
		
		// Update successors
		for (GraphNode successor : (Set<GraphNode>)node.successors)
		{
			successor.predecessors.remove(node);
			successor.predecessors.add(this);
			successors.add(successor);
		}
		
		// Update predecessors
		for (GraphNode predecessor : (Set<GraphNode>)node.predecessors)
		{
			predecessor.successors.remove(node);
			predecessor.successors.add(this);
			predecessors.add(predecessor);
		}
		
		// Clear out node
		node.group = null;
		node.members.clear();
		node.successors.clear();
		node.predecessors.clear();
	}
	
	/**
	 * Get the id of the group this node belongs to
	 * @return the group id, or an empty string if the node has no group
	 */
	public final String getGroupName() 
	{
		if (group == null) return "";
		
		return group.getId();
	}
	
	public final String getTooltip()
	{
		final int MAX_TOOLTIP_ENTRIES = 20;
		
		int size = members.size();
		// With more than 20 members, one slot is kept for the summary line: 25 members show 19
		// descriptions plus "(... and 6 others)", exactly 20 show all 20 with no summary, and an
		// empty node gives an empty string.
		int limit = size > MAX_TOOLTIP_ENTRIES ? MAX_TOOLTIP_ENTRIES-1 : size;
		StringBuilder sb = new StringBuilder();
		Iterator iter = members.iterator();
		for (int i = 0; i < limit; i++)
		{
			if (sb.length() > 0) sb.append('\n');
			sb.append(describe((Browsable)iter.next()));
		}
		if (limit != size)
		{
			sb.append("\n(... and " + (size-limit) + " others)");
		}
		return sb.toString();
	}
}
