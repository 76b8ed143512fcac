/*
 * Names a cluster of graph nodes belonging to one project and gives it a unique dot identifier.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Project;

public final class NodeGroup {

    private static int nextId = 0;

    private int id;
    private String name;

    {
        // Each instance takes the next value of a shared counter, so ids read group_0, group_1 and
        // so on.
        id = NodeGroup.nextId++;
    }

    NodeGroup(Project project) {
        this(project.getDisplayName() + ", " + project.getConfiguration());
    }

    private NodeGroup(String name) {
        this.name = name;
    }

    final String getName() {
        return name;
    }

    public final String getGroupId() {
        return "group_" + id;
    }
}
