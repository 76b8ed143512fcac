/*
 * Base of the graph's nodes. Each node holds a unique id, an optional group, the set of elements
 * it stands for, and its input and output neighbour sets. The builder wires these sets up, and
 * mergeFrom rewires them when two nodes are folded together. Subclasses supply the shape, colour,
 * label and member description that the builder writes into dot and the tooltip reads.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Browsable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

abstract class GraphNode {

    private static int nextId = 0;

    private int id;
    private NodeGroup group;
    private Set inputs = new HashSet();
    private Set outputs = new HashSet();
    /**
     * A sorted set, so labels and tooltips list members in their natural order.
     */
    private Set members = new TreeSet();

    {
        // A shared counter gives every node a distinct id, and so a distinct node_ id.
        id = GraphNode.nextId++;
    }

    public final Set getInputs() {
        return inputs;
    }

    public final Set getOutputs() {
        return outputs;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    /*
     * DotGraph and ParallelogramNode name the hooks shape, fillColor, label and describe. Each
     * node class implements one name of each pair; the other name answers through it.
     */
    String getLabel() {
        return label();
    }

    String label() {
        return getLabel();
    }

    public final String getNodeId() {
        return "node_" + id;
    }

    public final void setGroup(NodeGroup group) {
        this.group = group;
    }

    public NodeGroup getGroup() {
        return group;
    }

    public String getShape() {
        return shape();
    }

    public String shape() {
        return getShape();
    }

    public String getColor() {
        return fillColor();
    }

    public String fillColor() {
        return getColor();
    }

    /** DotGraph's names for the input and output edge sets. */
    public final Set getPredecessors() {
        return inputs;
    }

    public final Set getSuccessors() {
        return outputs;
    }

    /** DotGraph's name for mergeFrom. */
    public final void absorb(GraphNode other) {
        mergeFrom(other);
    }

    /**
     * Absorbs other: its members join this node, and each neighbour's link to other is redirected
     * here so both directions of every edge stay consistent.
     */
    public final void mergeFrom(GraphNode other) {
        members.addAll(other.members);

        // transfer inputs
        for (GraphNode input : (Set<GraphNode>) other.inputs) {
            input.outputs.remove(other);
            input.outputs.add(this);
            inputs.add(input);
        }

        // transfer outputs
        for (GraphNode output : (Set<GraphNode>) other.outputs) {
            output.inputs.remove(other);
            output.inputs.add(this);
            outputs.add(output);
        }

        // remove all references to other
        other.group = null;
        other.members.clear();
        other.inputs.clear();
        other.outputs.clear();
    }

    public final String getGroupName() {
        if (getGroup() == null)
            return "";
        return getGroup().getId();
    }

    public final Set getMembers() {
        return members;
    }

    public final String getTooltip() {
        // With more than 20 members, 19 are listed followed by a count line, so 25 members give 19
        // lines and (... and 6 others); 20 or fewer members are all shown.
        int visible = members.size() > 20 ? 19 : members.size();
        StringBuilder builder = new StringBuilder();
        Iterator i = members.iterator();
        for (int n = 0; n < visible; n++) {
            if (builder.length() > 0)
                builder.append('\n');
            builder.append(describeItem((Browsable) i.next()));
        }
        if (visible != members.size()) {
            builder.append("\n(... and " + (members.size() - visible)
                                + " others)");
        }
        return builder.toString();
    }

    public String describeItem(Browsable item) {
        return describe(item);
    }

    public String describe(Browsable item) {
        return describeItem(item);
    }
}
