/*
 * Builds a graph of build jobs and the files they read and write, writes it in the dot language
 * and runs Graphviz to produce an image plus a clickable map. The constructor feeds every target
 * runner of the collected projects and the project's explicit jobs to getNode, which creates nodes
 * on demand, recurses into each job's inputs, outputs and dependents, and puts job nodes into
 * per-project clusters. It then assigns clusters to ungrouped nodes, merges duplicate nodes twice
 * and collapses single-child clusters that hold no nodes, and render works on that finished state.
 * All steps share the nodes and clusters maps.
 */
package com.alvilia.imogen.builder.graph;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.HashedString;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DotGraph
{
    /**
     * One node per BuildFile or Job key; the merge passes remove every entry whose node was
     * absorbed, so the keys of merged-away objects no longer resolve.
     */
    private Map nodes = new HashMap();
    /**
     * Holds two kinds of NodeGroup: one per Project, keyed by the project, and one per project
     * display name (keyed by the String, or by a HashedString when native support is off) that is
     * the parent of the project groups sharing that name.
     */
    private Map clusters = new HashMap();

    public DotGraph(BuildRunner runner)
    {
        // getNode accepts only BuildFile or Job keys, so each runner created here must be one of
        // those or a BuildException is thrown.
        for (Project project : (Iterable<Project>) runner.collectDependencies())
        {
            for (Target target : (List<Target>) project.getTargets())
            {
                this.getNode(target.createRunner());
            }
        }

        for (Job job : (List<Job>) runner.getProject().getExplicitJobs())
        {
            this.getNode(job);
        }

        // The order matters: groups are resolved before the merges because both merge signatures
        // start with the group name, and propagation runs last, on the node set the merges leave
        // behind.
        this.resolveClusters();
        this.mergeNodesByLabel();
        this.mergeNodesByShape();
        this.propagateClusters();
    }

    /**
     * Gives ungrouped nodes a group inferred from their predecessors in three passes of increasing
     * looseness; job nodes already get their project group in getNode. Each pass sees groups set
     * by earlier passes and by nodes visited earlier in the same pass, so results depend on map
     * iteration order.
     */
    private void resolveClusters()
    {
        // try and resolve clusters from simple cases first (single parent)
        for (GraphNode node : (Collection<GraphNode>) this.nodes.values())
        {
            if (node.getGroup() == null && node.getPredecessors().size() == 1)
            {
                // The lone predecessor's group may itself be null, in which case the node stays
                // ungrouped for the later passes.
                node.setGroup(((GraphNode) node.getPredecessors().iterator().next()).getGroup());
            }
        }

        // now try and resolve clusters from multiple parents being in the same cluster
        for (GraphNode node : (Collection<GraphNode>) this.nodes.values())
        {
            if (node.getGroup() == null)
            {
                // The set can hold null, so predecessors that are all ungrouped give size 1 and
                // assign null, leaving the node as it was; a node with no predecessors gives size
                // 0 and is skipped.
                Set distinctParentCluster = new HashSet();

                for (GraphNode pred : (Set<GraphNode>) node.getPredecessors())
                {
                    distinctParentCluster.add(pred.getGroup());
                }

                if (distinctParentCluster.size() == 1)
                {
                    node.setGroup((NodeGroup) distinctParentCluster.iterator().next());
                }
            }
        }

        // finally, try and resolve from the parent clusters of the parents' clusters
        for (GraphNode node : (Collection<GraphNode>) this.nodes.values())
        {
            if (node.getGroup() == null)
            {
                Set parentClusters = new HashSet();

                for (GraphNode pred : (Set<GraphNode>) node.getPredecessors())
                {
                    NodeGroup cluster = pred.getGroup();

                    if (cluster != null)
                    {
                        // Collects the outer group of each predecessor's group; e.g. predecessors
                        // in two project groups under the same display-name group yield one entry,
                        // and the node joins that outer group.
                        parentClusters.add(cluster.getParent());
                    }
                }

                if (parentClusters.size() == 1)
                {
                    node.setGroup((NodeGroup) parentClusters.iterator().next());
                }
            }
        }
    }

    /**
     * Collapses nodes of the same class, group name and label into one, folding the rest into the
     * first with absorb.
     */
    private void mergeNodesByLabel()
    {
        Map nodesBySignature = new HashMap();

        for (GraphNode node : (Collection<GraphNode>) this.nodeCollection())
        {
            String sig = node.getGroupName() + ":" + node.label() + ":" + node.getClass();

            List matches = (List) nodesBySignature.get(sig);

            if (matches == null)
            {
                matches = new LinkedList();
                nodesBySignature.put(sig, matches);
            }

            matches.add(node);
        }

        List absorbed = new LinkedList();

        for (List matchingNodes : (Collection<List>) nodesBySignature.values())
        {
            // The first node of each list is the one kept; which one that is follows HashMap
            // iteration order.
            if (matchingNodes.size() > 1)
            {
                Iterator i = matchingNodes.iterator();

                GraphNode canonical = (GraphNode) i.next();

                while (i.hasNext())
                {
                    GraphNode redundantNode = (GraphNode) i.next();

                    canonical.absorb(redundantNode);
                    absorbed.add(redundantNode);
                }
            }
        }

        // Removing through the values view deletes the map entries themselves, so absorbed nodes
        // drop out of rendering and of findNode.
        this.nodes.values().removeAll(absorbed);
    }

    /**
     * Repeats the scan until a full pass makes no change, because lifting one child can create a
     * new candidate higher up.
     */
    private void propagateClusters()
    {
        boolean more = false;

        do
        {
            more = false;

            // a cluster holding no nodes and a single child cluster hands the child to its own parent
            for (Map.Entry e : (Set<Map.Entry>) this.clusters.entrySet())
            {
                NodeGroup cluster = (NodeGroup) e.getValue();

                if (cluster.getChildren().size() == 1)
                {
                    boolean empty = true;

                    // A cluster counts as empty only when no remaining node belongs to it
                    // directly; nodes in its child clusters do not count.
                    for (GraphNode nodeCheck : (Collection<GraphNode>) this.nodes.values())
                    {
                        if (nodeCheck.getGroup() == cluster)
                        {
                            empty = false;
                            break;
                        }
                    }

                    if (!empty)
                    {
                        continue;
                    }

                    NodeGroup child = (NodeGroup) cluster.getChildren().iterator().next();

                    child.setParent(cluster.getParent());

                    more = true;
                }
            }
        }
        while (more);
    }

    /**
     * Collapses nodes of the same class and group whose successor and predecessor sets give the
     * same string, so nodes wired the same way become one.
     */
    private void mergeNodesByShape()
    {
        Map nodesBySignature = new HashMap();

        for (GraphNode node : (Collection<GraphNode>) this.nodeCollection())
        {
            // The signature relies on the toString of the two sets and of the nodes in them.
            String sig = node.getGroupName() + ":" + node.getSuccessors() + ":"
                    + node.getPredecessors() + ":" + node.getClass();

            List matches = (List) nodesBySignature.get(sig);

            if (matches == null)
            {
                matches = new LinkedList();
                nodesBySignature.put(sig, matches);
            }

            matches.add(node);
        }

        List absorbed = new LinkedList();

        for (List matchingNodes : (Collection<List>) nodesBySignature.values())
        {
            if (matchingNodes.size() > 1)
            {
                Iterator i = matchingNodes.iterator();

                GraphNode canonical = (GraphNode) i.next();

                while (i.hasNext())
                {
                    GraphNode redundantNode = (GraphNode) i.next();

                    canonical.absorb(redundantNode);
                    absorbed.add(redundantNode);
                }
            }
        }

        this.nodes.values().removeAll(absorbed);
    }

    /**
     * Gets the internal node corresponding to the specified key unless there is no entry
     * in which case the node is added and returned.
     *
     * @param key
     *        object used as key, either a build file or a job
     *
     * @return the node (never null)
     */
    final GraphNode getNode(Object key)
    {
        // Returning an existing node keeps one node per key and ends the recursion when jobs and
        // files refer back to each other.
        GraphNode node = (GraphNode) this.nodes.get(key);

        if (node != null)
        {
            return node;
        }

        if (key instanceof BuildFile)
        {
            node = new ResourceNode();
            // The node is stored before populate runs so that a getNode call for this same file
            // made during population finds it instead of recursing again.
            this.nodes.put(key, node);

            ((ResourceNode) node).populate(this, (BuildFile) key);

            return node;
        }
        else if (key instanceof Job)
        {
            node = new ParallelogramNode();
            // Stored before its inputs and outputs are wired, for the same reason as the file node
            // above.
            this.nodes.put(key, node);
        }
        else
        {
            throw new BuildException("Unknown object type: " + key.getClass());
        }

        Job job = (Job) key;

        ParallelogramNode parallel = (ParallelogramNode) node;

        parallel.getMembers().add(job);

        if (job.getSourceTarget() != null)
        {
            // With a hit count of zero the label is just the target's display name; otherwise the
            // target types are appended in brackets, as name [types].
            if (job.getSourceTarget().getTargetTypes().getHitCount() == 0)
            {
                parallel.setText(job.getSourceTarget().getDisplayName());
            }
            else
            {
                parallel.setText(job.getSourceTarget().getDisplayName() + " ["
                        + job.getSourceTarget().getTargetTypes() + "]");
            }
        }
        else
        {
            parallel.setText(job.getName());
        }

        Project project = job.getTarget().getRoot();

        NodeGroup projectCluster = (NodeGroup) this.clusters.get(project);

        if (projectCluster == null)
        {
            projectCluster = new NodeGroup(project);
            this.clusters.put(project, projectCluster);
        }

        // Projects with the same display name share one parent group; when native support is off
        // the name is wrapped in a HashedString before it is used as the key.
        Object parentClusterId = Platform.isNativeSupported()
                ? (Object) project.getDisplayName()
                : (Object) new HashedString(project.getDisplayName());

        NodeGroup parentCluster = (NodeGroup) this.clusters.get(parentClusterId);

        if (parentCluster == null)
        {
            parentCluster = new NodeGroup(project.getDisplayName());
            this.clusters.put(parentClusterId, parentCluster);
        }

        projectCluster.setParent(parentCluster);

        parallel.setGroup(projectCluster);

        // Each input gets a two-way link: the job lists it as a successor and it lists the job as
        // a predecessor, which render draws as an edge from the input to the job.
        for (ConfigEntry dependency : (List<ConfigEntry>) job.getInputList())
        {
            GraphNode successor = getNode(dependency.getSetting());

            parallel.getSuccessors().add(successor);
            successor.getPredecessors().add(parallel);
        }

        Collection jobInputs = job.getGeneratedDependencies();

        if (jobInputs != null)
        {
            for (BuildFile input : (Collection<BuildFile>) jobInputs)
            {
                GraphNode successor = getNode(input);

                parallel.getSuccessors().add(successor);
                successor.getPredecessors().add(parallel);
            }
        }

        // Outputs are linked one way only: the output is recorded as a predecessor of the job, but
        // the output node does not list the job as a successor.
        for (ConfigEntry dependency : (List<ConfigEntry>) job.getOutputList())
        {
            GraphNode predecessor = getNode(dependency.getSetting());

            parallel.getPredecessors().add(predecessor);
        }

        // Dependents only get nodes here; their edges come from their own inputs and outputs when
        // getNode builds them.
        for (BuildJob dep : (Iterable<BuildJob>) job.getDependents())
        {
            getNode(dep);
        }

        return node;
    }

    private Collection nodeCollection()
    {
        return this.nodes.values();
    }

    /**
     * Writes the graph to a temporary dot file, runs dot (directed) or neato (undirected) to write
     * the image in the given format to target and return the imap lines, and turns those lines
     * into an ImageMap. The temporary file is deleted on every path, or scheduled for deletion at
     * exit if the delete fails.
     */
    public final ImageMap render(GraphSettings settings, File target, String format)
        throws IOException
    {
        File tempFile = File.createTempFile("imogen_", ".dot");

        try
        {
            FileWriter fout = null;
            PrintWriter writer = null;

            try
            {
                fout = new FileWriter(tempFile);
                writer = new PrintWriter(fout);

                if (settings.directed)
                {
                    writer.println("digraph G {");
                }
                else
                {
                    writer.println("graph G {");
                }

                // The 16 by 9 size is scaled by zoom; a zoom of 0.5 writes size "8.0,4.5".
                writer.println("size=\"" + (16f * settings.zoom) + "," + (9f * settings.zoom)
                        + "\";");

                if (settings.cluster)
                {
                    writer.println("compound=true;");
                    // Null starts the recursion at clusters with no parent.
                    this.writeClusters(writer, null);
                }

                for (GraphNode node : (Collection<GraphNode>) this.nodes.values())
                {
                    // The URL is set to the node id so each imap area is named by that id, which
                    // ImageMap resolves back through findNode.
                    writer.println(node.getNodeId() + " [label=\"" + node.label() + "\", URL=\""
                            + node.getNodeId() + "\", style=filled, shape=" + node.shape()
                            + ", color=" + node.fillColor() + "];");
                }

                for (GraphNode node : (Collection<GraphNode>) this.nodes.values())
                {
                    // Each edge runs from a node to each of its predecessors, so an input file
                    // points at the job that reads it and a job points at its outputs.
                    for (GraphNode pred : (Set<GraphNode>) node.getPredecessors())
                    {
                        writer.println(node.getNodeId()
                                + (settings.directed ? " -> " : " -- ") + pred.getNodeId() + ";");
                    }
                }

                writer.println("}");
            }
            finally
            {
                IoUtils.closeQuietly(fout);
                IoUtils.closeQuietly(writer);
            }

            String executable = settings.directed ? "dot" : "neato";

            // The image goes to target; the trailing -Timap has no -o of its own, and the returned
            // lines are parsed as an imap. Null means the program could not be launched.
            // On Windows the split parts are joined again, so quotes keep paths with spaces whole.
            String quote = Platform.isWin32() ? "\"" : "";
            XmlLineList map = Platform.execute(executable, "-T" + format + " -o" + quote + target + quote
                    + " " + quote + tempFile + quote + " -Timap");

            if (map == null)
            {
                throw new IOException("Failed to launch '" + executable + "'");
            }

            return new ImageMap(this, map);
        }
        finally
        {
            if (!tempFile.delete())
            {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Writes every cluster whose parent is the given one as a nested subgraph, listing the nodes
     * that belong to it directly and then recursing into its own children; the cluster_ prefix
     * makes Graphviz draw the subgraph as a box.
     */
    private void writeClusters(PrintWriter writer, NodeGroup parent)
    {
        for (NodeGroup group : (Collection<NodeGroup>) this.clusters.values())
        {
            if (group.getParent() == parent)
            {
                writer.println("subgraph cluster_" + group.getId() + " { ");
                writer.println("labeljust=l;");
                writer.println("concentrate=true;");
                writer.println("label=\"" + group.getName() + "\";");

                for (GraphNode node : (Collection<GraphNode>) this.nodes.values())
                {
                    if (node.getGroup() == group)
                    {
                        writer.println(node.getNodeId() + ";");
                    }
                }

                this.writeClusters(writer, group);

                writer.println("}");
            }
        }
    }

    public static boolean isDotAvailable()
    {
        // Availability is judged only by whether dot -V could be launched, since a null result
        // means it could not.
        return Platform.execute("dot", "-V") != null ? true : false;
    }

    /**
     * Linear search by node id; returns null when no node has that id, for example when the node
     * was absorbed by a merge.
     */
    public final GraphNode findNode(String nodeId)
    {
        for (GraphNode node : (Collection<GraphNode>) nodeCollection())
        {
            if (node.getNodeId().equals(nodeId))
            {
                return node;
            }
        }

        return null;
    }
}
