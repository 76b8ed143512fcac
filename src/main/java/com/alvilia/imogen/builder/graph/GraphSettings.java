/*
 * Rendering options, defaulting to a directed, clustered graph at zoom 1.
 */
package com.alvilia.imogen.builder.graph;

public final class GraphSettings
{
	boolean directed = true;
	float zoom = 1.0f;
	boolean cluster = true;
}
