/*
 * Builds an in-memory graph of build jobs and resources and renders it through Graphviz. The
 * constructor seeds the graph from each project's targets and the explicit jobs. getNode creates
 * each node on first request and recurses into inputs, outputs and dependent jobs, then two merge
 * passes fold together nodes that would look alike. render writes dot text, runs dot or neato and
 * parses the image map, whose ids findNodeById maps back to nodes.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.common.LineQueue;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.builder.Builder;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.errors.ImogenException;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.utils.ProcessUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DotGraphBuilder {

    /**
     * Keys are the source resources and jobs; entries whose node was merged away are removed, so
     * the values hold only surviving nodes.
     */
    private Map nodesByElement = new HashMap();
    private Map groups = new HashMap();

    public DotGraphBuilder(Builder imogen) {
        for (Iterator p = imogen.collectTools().iterator(); p.hasNext();) {
            Project t = (Project) p.next();
            for (Target a : (List<Target>) t.getTargets()) {
                // findTarget must yield a Resource or a BuildJob, because getNode throws for
                // anything else.
                getNode(a.findTarget());
            }
        }

        List actions = imogen.getProject3().getExplicitJobs();
        for (BuildJob action : (List<BuildJob>) actions) {
            getNode(action);
        }

        // Merging by label runs first, so the attribute pass compares edge sets that are already
        // rewired to the surviving nodes.
        mergeSameLabels();
        mergeSameAttributes();
    }

    private void mergeSameLabels() {
        Map map = new HashMap();
        for (GraphNode node : (Collection<GraphNode>) getNodes()) {
            // Nodes merge only when group, label and node class all agree, so equal labels in
            // different projects stay apart.
            String label = node.getGroupName() + ":" + node.getLabel() + ":"
                           + node.getClass();
            List nodes = (List) map.get(label);
            if (nodes == null) {
                nodes = new LinkedList();
                map.put(label, nodes);
            }
            nodes.add(node);
        }

        List toRemove = new LinkedList();
        // The first node of each list absorbs the rest, which are dropped from the builder in one
        // removal after every list is done.
        for (List nodes : (Collection<List>) map.values()) {
            if (nodes.size() > 1) {
                Iterator i = nodes.iterator();
                GraphNode master = (GraphNode) i.next();

                while (i.hasNext()) {
                    GraphNode slave = (GraphNode) i.next();
                    master.mergeFrom(slave);
                    toRemove.add(slave);
                }
            }
        }

        // Removing by value drops every map entry whose node was absorbed; the absorbed elements
        // live on only as members of the surviving node.
        nodesByElement.values().removeAll(toRemove);
    }

    private void mergeSameAttributes() {
        Map map = new HashMap();
        for (GraphNode node : (Collection<GraphNode>) getNodes()) {
            // The key uses the string form of the input and output sets, which prints the labels
            // of their nodes, so nodes with the same group, class and neighbour labels are folded
            // together.
            String label = node.getGroupName() + ":" + node.getInputs() + ":"
                           + node.getOutputs() + ":" + node.getClass();
            List nodes = (List) map.get(label);
            if (nodes == null) {
                nodes = new LinkedList();
                map.put(label, nodes);
            }
            nodes.add(node);
        }

        List toRemove = new LinkedList();
        for (List nodes : (Collection<List>) map.values()) {
            if (nodes.size() > 1) {
                Iterator i = nodes.iterator();
                GraphNode master = (GraphNode) i.next();

                while (i.hasNext()) {
                    GraphNode slave = (GraphNode) i.next();
                    master.mergeFrom(slave);
                    toRemove.add(slave);
                }
            }
        }

        nodesByElement.values().removeAll(toRemove);
    }

    /**
     * Returns the cached node for a resource or job, builds it on first use, and throws
     * ImogenException for any other type.
     */
    final GraphNode getNode(Object o) {
        GraphNode n = null;

        n = (GraphNode) nodesByElement.get(o);
        if (n != null)
            return n;

        if (o instanceof Resource) {
            n = new ResourceNode();
            // The node is cached before populate runs, so a reference cycle that leads back here
            // returns this node instead of recursing without end.
            nodesByElement.put(o, n);
            ((ResourceNode) n).populate(this, (Resource) o);
        } else if (o instanceof BuildJob) {
            ElementNode en = new ElementNode();
            n = en;
            nodesByElement.put(o, n);

            BuildJob action = (BuildJob) o;
            en.getMembers().add(action);
            // A job with a tool set is labelled by the tool set's name, with its target types in
            // brackets when there are any; otherwise the job's own label is used.
            if (action.getToolSet() != null) {
                if (action.getToolSet().getTargetTypes().count() == 0)
                    en.setLabel(action.getToolSet().getName());
                else
                    en.setLabel(action.getToolSet().getName()
                                    + " ["
                                    + action.getToolSet().getTargetTypes()
                                    .toString() + "]");
            } else {
                en.setLabel(action.getLabel());
            }

            Project proj = action.getOwner().getProject();
            NodeGroup group = (NodeGroup) groups.get(proj);
            // Jobs of the same project share one group, which is created when the first of them is
            // met.
            if (group == null)
                groups.put(proj, group = new NodeGroup(proj));
            en.setGroup(group);

            for (NamedValue2 link : (List<NamedValue2>) action.getInputs()) {
                GraphNode input = getNode(link.getValue());
                en.getInputs().add(input);
                input.getOutputs().add(en);
            }
            List outputs = action.getIncludedOutputs();

            if (outputs != null) {
                for (Resource res : (List<Resource>) outputs) {
                    GraphNode resnode = getNode(res);
                    // Included outputs are wired like the declared inputs, with edges running from
                    // the resource node into the job node.
                    en.getInputs().add(resnode);
                    resnode.getOutputs().add(en);
                }
            }

            for (NamedValue2 link : (List<NamedValue2>) action.getOutputs()) {
                // Only the job side records output edges; the resource node gets its producer as
                // an input from its own populate.
                en.getOutputs().add(getNode(link.getValue()));
            }

            for (Job dependent : (Iterable<Job>) action.getDependentJobs()) {
                // Dependent jobs are visited only so that their nodes exist; no edge to them is
                // drawn here.
                this.getNode(dependent);
            }
        } else {
            throw new ImogenException("Unknown object type: " + o.getClass());
        }

        return n;
    }

    private Collection getNodes() {
        return nodesByElement.values();
    }

    /**
     * Writes the graph as a dot file, runs Graphviz to produce output in fmt, and returns the
     * parsed image map; the temporary dot file is deleted afterwards, or at exit if deletion
     * fails.
     */
    public final ImageMap render(GraphSettings settings, File output, String fmt)
    throws IOException {
        File tempDot;

        tempDot = File.createTempFile("imogen_", ".dot");
        try {
            FileWriter fw = null;
            PrintWriter dotFile = null;
            try {
                fw = new FileWriter(tempDot);
                dotFile = new PrintWriter(fw);

                // Render the dot file
                if (settings.directed)
                    dotFile.println("digraph G {");
                else
                    dotFile.println("graph G {");

                // Size scales with the zoom: a scale of 4 writes size="64.0,36.0".
                dotFile.println("size=\"" + (16 * settings.scale) + ","
                                + (9 * settings.scale) + "\";");
                // In cluster mode each group becomes a cluster subgraph that lists its nodes by
                // id, and nodes without a group sit outside every cluster.
                if (settings.cluster) {
                    dotFile.println("compound=true;");
                    for (Iterator p = groups.values().iterator(); p.hasNext();) {
                        NodeGroup group = (NodeGroup) p.next();

                        dotFile.println("subgraph cluster_" + group.getGroupId()
                                        + " { ");
                        dotFile.println("labeljust=l;");
                        dotFile.println("concentrate=true;");
                        dotFile.println("label=\"" + group.getName() + "\";");

                        for (Iterator j = nodesByElement.values().iterator(); j
                                .hasNext();) {
                            GraphNode node = (GraphNode) j.next();
                            if (node.getGroup() == group) {
                                dotFile.println(node.getNodeId() + ";");
                            }
                        }

                        dotFile.println("}");
                    }
                }
                for (Iterator i = nodesByElement.values().iterator(); i
                        .hasNext();) {
                    GraphNode node = (GraphNode) i.next();
                    // The URL attribute carries the node id, so each image map line names the node
                    // it outlines.
                    dotFile.println(node.getNodeId() + " [label=\""
                                    + node.getLabel() + "\", URL=\""
                                    + node.getNodeId() + "\", style=filled"
                                    + ", shape=" + node.getShape() + ", color="
                                    + node.getColor() + "];");
                }

                for (GraphNode n1 : (Collection<GraphNode>) nodesByElement
                        .values()) {
                    for (GraphNode n2 : (Set<GraphNode>) n1.getOutputs()) {
                        // The edge operator must match the graph type chosen above: arrows for
                        // digraph and double dashes for graph.
                        dotFile.println(n1.getNodeId()
                                        + (settings.directed ? " -> "
                                           : " -- ") + n2.getNodeId() + ";");
                    }
                }

                dotFile.println("}");
            } finally {
                StreamUtils.closeQuietly(fw);
                StreamUtils.closeQuietly(dotFile);
            }

            // Undirected graphs are laid out with neato and directed ones with dot.
            String cmd = settings.directed ? "dot" : "neato";
            LineQueue dotRes = ProcessUtils.scanDirectory(cmd, "-T" + fmt + " -o\""
                                                     + output.toString()
                                                     + "\" \"" + tempDot + "\" -Timap");
            if (dotRes == null)
                throw new IOException("Failed to launch '" + cmd + "'");

            ImageMap imageMap = new ImageMap(this, dotRes);

            return imageMap;
        } finally {
            if (!tempDot.delete())
                tempDot.deleteOnExit();
        }
    }

    /**
     * Checks for Graphviz by asking dot for its version.
     */
    public static boolean isDotAvailable() {
        return ProcessUtils.scanDirectory("dot", "-V") != null;
    }

    /**
     * Searches the surviving nodes one by one and returns null when no node has the id.
     */
    public final GraphNode findNodeById(String nodeId) {
        for (GraphNode n : (Collection<GraphNode>) getNodes()) {
            if (n.getNodeId().equals(nodeId))
                return n;
        }
        return null;
    }
}
