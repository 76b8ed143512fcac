/*
 * Graph node for a resource, drawn as a box. populate records the resource as a member and wires
 * edges to its producing job and its enabled references, asking the builder for each peer node.
 * The group comes from the producer or else from the single output, and the colour shows whether
 * the resource is enabled and consumed.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.errors.ImogenException;

import java.util.Set;

public final class ResourceNode extends GraphNode {

    private boolean resolved;

    final void populate(DotGraphBuilder builder, Resource resource) {
        getMembers().add(resource);
        // Disabled resources are still shown but are drawn pink by getColor.
        resolved = resource.isEnabled();

        BuildJob ct = resource.getJob();
        if (ct != null) {
            GraphNode producer = builder.getNode(ct);
            getInputs().add(producer);
            // The resource joins the producing job's cluster; the producer's own outputs are not
            // touched here.
            setGroup(producer.getGroup());
        }

        for (Resource ref : (Set<Resource>) resource.getAllReferences()) {
            // Disabled references get neither a node nor an edge.
            if (ref.isEnabled()) {
                GraphNode peer = builder.getNode(ref);
                getInputs().add(peer);
                peer.getOutputs().add(this);
            }
        }
    }

    @Override
    public final String getShape() {
        return "box";
    }

    @Override
    public final NodeGroup getGroup() {
        NodeGroup group = super.getGroup();

        // if not yet set, try to get it from the single output
        if (group == null) {
            // With zero or several outputs the group stays null, and a group that is found is
            // stored so later calls skip this lookup.
            if (getOutputs().size() == 1) {
                GraphNode output = (GraphNode) getOutputs().iterator().next();
                group = output.getGroup();
                if (group != null)
                    setGroup(group);
            }
        }

        return group;
    }

    @Override
    public final String getColor() {
        if (!resolved)
            return "pink";
        // Enabled resources that feed nothing are orange, and the rest are light grey.
        if (getOutputs().isEmpty())
            return "orange";
        return "lightgrey";
    }

    @Override
    final String getLabel() {
        Resource resources[] = (Resource[]) getMembers().toArray(
                                    new Resource[0]);
        switch (resources.length) {
        case 0:
            throw new ImogenException("No elements in resource node");

        case 1:
            return resources[0].getLabel();

        case 2:
            // The literal backslash-n is dot's line break inside a label.
            return resources[0].getLabel() + "\\n" + resources[1].getLabel();

        case 3:
            return resources[0].getLabel() + "\\n" + resources[1].getLabel()
                    + "\\n" + resources[2].getLabel();

        default:
            // More than three members show the first two and a count, so five members end with
            // (... and 3 others).
            return resources[0].getLabel() + "\\n" + resources[1].getLabel()
                    + "\\n(... and " + (resources.length - 2) + " others)";
        }
    }

    @Override
    public final String describeItem(Browsable item) {
        Resource resource = (Resource) item;
        return resource.getLabel();
    }
}
