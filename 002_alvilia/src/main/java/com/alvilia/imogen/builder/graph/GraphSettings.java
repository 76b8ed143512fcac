/*
 * Holds the mutable options that the toggle and zoom listeners set and render reads.
 */
package com.alvilia.imogen.builder.graph;

public final class GraphSettings {

    boolean directed = true;
    float scale = 1;
    boolean cluster = true;

}
