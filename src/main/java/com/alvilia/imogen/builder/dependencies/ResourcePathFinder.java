/*
 * Finds and shows how a chosen resource is reached from a build job. search gathers the
 * dependencies of the job and of each dependent job into a sorted set, then lets the user pick one
 * in a selection dialog. It then walks the job's inputs, commands, tools and generated
 * dependencies recursively, recording each chain that ends at the chosen resource as an
 * arrow-joined string. The paths, or a not-found message, are shown in dialogs; a BuildException
 * during collection brings up an error dialog instead.
 */
package com.alvilia.imogen.builder.dependencies;

import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.errors.BuildException;
import com.alvilia.imogen.errors.WrappedBuildException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.a.a.c.q;
import org.a.a.c.w;
import org.eclipse.swt.widgets.Shell;

public final class ResourcePathFinder {
    private Shell shell;
    private BuildJob job;

    public ResourcePathFinder(BuildJob job, Shell shell) {
        this.job = job;
        this.shell = shell;
    }

    public final void search() {
        Set resources;
        try {
            (resources = new TreeSet()).addAll(this.job.collectDependencies());

            for (Job successor : (Iterable<Job>) this.job.getDependentJobs()) {
                // Only a BuildJob offers collectDependencies, so any other dependent job type ends
                // the search with a thrown exception.
                if (!(successor instanceof BuildJob)) {
                    throw new WrappedBuildException("CommandsJob had non-CommandsJob predecessor");
                }

                resources.addAll(((BuildJob) successor).collectDependencies());
            }

            ItemListDialog dialog = new ComponentSelectionDialog(this, this.shell, "Choose Resource", "Choose the resource to search for. The path(s) to it from the selected jobs will be shown.", resources, 3, false);
            // Only a result of 0 from b(), together with a non-null selection, leads on to the
            // path search.
            if (dialog.b() == 0) {
                Resource resource = (Resource) dialog.getSelection();
                if (resource != null) {
                    Set paths = new TreeSet();
                    // One visited set is shared by the whole walk and is checked only before
                    // following a sub-reference. This stops cycles among resources that are not
                    // enabled, but a resource already reached is not expanded again through a
                    // second route.
                    HashSet visited = new HashSet();
                    // Each path starts with the job's label; for example, an input named src that
                    // holds the chosen resource r yields "label -> src -> r".
                    collectPaths(resource, this.job, visited, paths, this.job.getLabel());
                    if (paths.isEmpty()) {
                        q msgDialog = new q(this.shell, "Path not found", null, "The path to the resource was not found, which is rather odd.\n\nIf you can be arsed, email pat_doe@tools.example and tell him how you did it!", 4, new String[]{w.a}, 0);
                        msgDialog.b();
                    } else {
                        ItemListDialog pathsDialog = new ItemListDialog(this.shell, "Paths To Resource", "The following paths show how " + resource + " is referenced from " + this.job, paths, 2, false);
                        pathsDialog.b();
                    }
                }
            }

        } catch (BuildException ex) {
            ex.printStackTrace();
            q errorDialog = new q(this.shell, "Resource search failed", null, "The dependencies could not be collected:\n\n" + ex.getMessage(), 4, new String[]{w.a}, 0);
            errorDialog.b();
        }
    }

    private void collectPaths(Resource resource, BuildJob nextJob, Set visited, Set paths, String path) {
        for (NamedValue2 input : (List<NamedValue2>) nextJob.getInputs()) {
            this.walkPaths(resource, nextJob.getConfig(), path + " -> " + input.getName(), input.getValue(), visited, paths);
        }

        for (Resource command : (Set<Resource>) nextJob.getCommandDependencies()) {
            this.walkPaths(resource, nextJob.getConfig(), path + " -> command", command, visited, paths);
        }

        if (nextJob.getToolSet() != null) {
            for (Resource tool : (Set<Resource>) nextJob.getToolDependencies()) {
                this.walkPaths(resource, nextJob.getConfig(), path + " -> tool", tool, visited, paths);
            }
        }

        // Generated dependencies are read only when a dependency generator exists; the generator's
        // simple class name labels that step of the path.
        if (nextJob.getDependencyGenerator() == null) {
            return;
        }

        for (Resource generated : (Set<Resource>) nextJob.getGeneratedDependencies()) {
            this.walkPaths(resource, nextJob.getConfig(), path + " -> " + nextJob.getDependencyGenerator().getClass().getSimpleName(), generated, visited, paths);
        }

    }

    private void walkPaths(Resource resource, Target config, String path, Resource reference, Set visited, Set paths) {
        // The reference is appended before the match test, so each recorded path ends with the
        // resource that was found.
        path = path + " -> " + reference;
        // The test is by identity, so only the exact object chosen in the dialog matches; the walk
        // continues after a match, so longer paths through it can also be recorded.
        if (reference == resource) {
            paths.add(path);
        }

        visited.add(reference);
        // The walk switches to the owning job's inputs only for enabled resources; other resources
        // are expanded through their references under the config of the job currently being
        // walked.
        if (reference.isEnabled()) {
            // Continue the search inside the job that this resource belongs to.
            this.collectPaths(resource, reference.getJob(), visited, paths, path + " -> " + reference.getJob().getLabel());
        } else {
            for (Resource subRef : (Iterable<Resource>) reference.getReferencesFor(config)) {
                if (!visited.contains(subRef)) {
                    this.walkPaths(resource, config, path, subRef, visited, paths);
                }
            }

        }
    }
}
