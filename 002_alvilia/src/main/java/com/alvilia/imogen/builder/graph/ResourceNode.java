package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.Browsable;

import java.util.Set;

/**
 * Node for a resource. It is pink when disabled, orange when nothing consumes it, and light grey
 * otherwise.
 */
public final class ResourceNode extends GraphNode {

    private boolean resolved;

    /** Set when the 001 DotGraph populated this node; its edges run the other way, so the colour follows its rule. */
    private boolean fileNode;

    /**
     * getNode registers this node before calling here, so lookups that lead back to this resource
     * reuse it instead of recursing without end.
     */
    final void populate(DotGraphBuilder builder, BuildFile resource) {
        getMembers().add(resource);
        resolved = resource.isEnabled();

        BuildJob ct = resource.getJob();
        // The producing job becomes an input and supplies the group.
        if (ct != null) {
            GraphNode producer = builder.getNode(ct);
            getInputs().add(producer);
            setGroup(producer.getGroup());
        }

        // Only enabled references become edges. Disabled ones are left out of the graph.
        for (BuildFile ref : (Set<BuildFile>) resource.getAllReferencedFiles()) {
            if (ref.isEnabled()) {
                GraphNode peer = builder.getNode(ref);
                getInputs().add(peer);
                peer.getOutputs().add(this);
            }
        }
    }

    /**
     * The 001 DotGraph's form: the node takes its group from the job's node. Only enabled required
     * files are linked, with edges recorded on both ends.
     */
    final void populate(DotGraph grapher, BuildFile file) {
        fileNode = true;
        getMembers().add(file);
        // Captured once here. Later changes to the file's enabled state do not change the colour.
        resolved = file.isEnabled();

        // Link to the same node as the job
        final Job job = file.getJob();
        if (job != null) {
            final GraphNode node = grapher.getNode(job);
            getSuccessors().add(node);
            setGroup(node.getGroup());
        }

        // Link to other files required
        for (BuildFile otherFile : (Set<BuildFile>) file.getRequiredFiles()) {
            if (otherFile.isEnabled()) {
                final GraphNode otherNode = grapher.getNode(otherFile);
                getSuccessors().add(otherNode);
                otherNode.getPredecessors().add(this);
            }
        }
    }

    @Override
    public final String getShape() {
        return "box";
    }

    @Override
    public final NodeGroup getGroup() {
        // When no group is set, it is taken from the single consumer and kept once found. With
        // zero or several outputs, the group stays null.
        NodeGroup group = super.getGroup();

        // if not yet set, try to get it from the single output
        if (group == null) {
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
        // For a BuildFile node, orange marks a file no other node requires.
        if (fileNode)
            return getPredecessors().isEmpty() ? "orange" : "lightgrey";
        if (getOutputs().isEmpty())
            return "orange";
        return "lightgrey";
    }

    @Override
    final String getLabel() {
        // Lists up to three members, separated by dot line breaks. With four or more, it lists the
        // first two plus a count. For example, 5 members give two names and "(... and 3 others)".
        BuildFile resources[] = (BuildFile[]) getMembers().toArray(
                                    new BuildFile[0]);
        switch (resources.length) {
        case 0:
            // A merged-away node is emptied, so asking it for a label throws.
            throw new BuildException("No elements in resource node");

        case 1:
            return resources[0].getName3();

        case 2:
            return resources[0].getName3() + "\\n" + resources[1].getName3();

        case 3:
            return resources[0].getName3() + "\\n" + resources[1].getName3()
                    + "\\n" + resources[2].getName3();

        default:
            return resources[0].getName3() + "\\n" + resources[1].getName3()
                    + "\\n(... and " + (resources.length - 2) + " others)";
        }
    }

    @Override
    public final String describeItem(Browsable item) {
        BuildFile resource = (BuildFile) item;
        return resource.getName3();
    }
}
