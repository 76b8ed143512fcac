/*
 * Pairs a graph node with an AWT Shape; code in the same package reads the node directly.
 */
package com.alvilia.imogen.builder.graph;

import java.awt.Shape;

public final class NodeHitArea
{
	GraphNode node;
	private Shape shape;
	
	public NodeHitArea(GraphNode node, Shape shape)
	{
		this.node = node;
		this.shape = shape;
	}
	
	final Shape getShape()
	{
		return shape;
	}
}
