package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.JobReferenceSet;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.error.BuildException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.widgets.Shell;

/**
 * A class which searches for all possible paths to a given resource, given
 * a job as a starting point.
 * The resources offered for selection also include those of all the
 * predecessor CommandJobs.
 */
public final class ResourceSearch {
	private Job job;
	
	private Shell shell;
	
	/**
	 * Constructor.
	 * 
	 * @param theJob    the job to start the search from
	 * @param theShell  the shell which owns any dialogs which may be created
	 */
	public ResourceSearch(final Job theJob, final Shell theShell) {
		job   = theJob;
		shell = theShell;
	}
	
	/**
	 * Prompts the user for a resource to find the references from
	 * predecessors to, and displays them.
	 */
	public final void searchReferences() {
		try{
			// A TreeSet sorts the choices and drops a resource shared by the job and its
			// predecessors; all entries must be mutually comparable.
			Set resources = new TreeSet();
			
			/* Build list of possible resources, including those of the
			 * predecessor jobs. */
			resources.addAll(job.getAllDependencies());
			// Every predecessor must be a Job; any other BuildJob aborts the whole search before a
			// dialog is shown.
			for (final BuildJob predecessorJob : (Iterable<BuildJob>)job.getUpstreamSet()) {
				if (!(predecessorJob instanceof Job)) {
					throw new BuildException("CommandsJob had non-CommandsJob predecessor");
				}
				resources.addAll( ((Job)predecessorJob).getAllDependencies() );
			}
			
			CommandListDialog resourceChooser = new CommandListDialog(
					this,
					this.shell,
					"Choose Resource",
					"Choose the resource to search for. The path(s) to it from the selected jobs will be shown.",
					resources,
					3,
					false);
			// The search continues only when open() returns 0, the OK button.
			if (resourceChooser.open() == 0) {
				final BuildFile resource = (BuildFile)resourceChooser.getResult();
				// A null result means nothing was chosen, so nothing further is shown.
				if (resource != null) {
					// Paths are sorted and each path string appears once. searchedFiles is shared
					// by the whole search, so a file reached again through resolved references is
					// not expanded a second time.
					final Set paths = new TreeSet();
					final Set searchedFiles = new HashSet();
					// Every path starts with the job name, e.g. "JobA -> Source -> foo.c".
					collectJobPaths(resource, this.job, searchedFiles, paths, this.job.getName());
					if (paths.isEmpty()) {
						(new org.eclipse.jface.dialogs.MessageDialog(
								this.shell,
								"Path not found",
								null,
								"The path to the resource was not found, which is rather odd.\n\nIf you can be arsed, email pat_jones@mail.example and tell him how you did it!",
								4,
								new String[] {org.eclipse.jface.dialogs.IDialogConstants.OK_LABEL},
								0)
						).open();
					}else{
						final ListDialog showResultsDialog = new ListDialog(
								this.shell,
								"Paths To Resource",
								new StringBuilder("The following paths show how ").append(resource).append(" is referenced from ").append(this.job).toString(),
								paths,
								2, false);
						showResultsDialog.open();
					}
				}
			}
		}catch(BuildException e) {
			// Only BuildException is caught here; it is printed and reported in an error dialog.
			e.printStackTrace();
			org.eclipse.jface.dialogs.MessageDialog.openError(
					this.shell,
					"Resource Search Failed",
					String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Searches a module job for paths to a given resource, and adds
	 * 0..n complete path traces to the results.
	 * 
	 * @param wantedResource  the resource to search for
	 * @param job             the module job
	 * @param searchedFiles   the files already visited
	 * @param results         the set of paths, to which found paths should be added
	 * @param currentPath     the path leading to this job
	 */
	private void collectJobPaths(
			final BuildFile wantedResource,
			final Job job,
			final Set searchedFiles,
			final Set results,
			final String currentPath) {
		// Each step appends " -> " and a label: the property name, "command", "tool" or the
		// dependency generator's simple class name.
		for (final ConfigEntry property : (List<ConfigEntry>)job.getInputList()) {
			collectResourcePaths(
					wantedResource,
					job.getTarget(),
					new StringBuilder(String.valueOf(currentPath)).append(" -> ").append(property.getName()).toString(),
					property.getSetting(),
					searchedFiles,
					results);
		}
		
		for (final BuildFile command : (Set<BuildFile>)job.getCommandDependencies()) {
			collectResourcePaths(
					wantedResource,
					job.getTarget(),
					new StringBuilder(String.valueOf(currentPath)).append(" -> command").toString(),
					command,
					searchedFiles,
					results);
		}
		// Tools are searched only when a tool is set, and generated files only when a dependency
		// generator is set.
		if (job.getTool() != null) {
			for (final BuildFile toolchain : (Set<BuildFile>)job.getToolDependencies()) {
				collectResourcePaths(
						wantedResource,
						job.getTarget(),
						new StringBuilder(String.valueOf(currentPath)).append(" -> tool").toString(),
						toolchain,
						searchedFiles,
						results);
			}
		}
		if (job.getDependencyGenerator() != null) {
			for (final BuildFile library : (Set<BuildFile>)job.getGeneratedDependencies()) {
				collectResourcePaths(
						wantedResource,
						job.getTarget(),
						new StringBuilder(String.valueOf(currentPath)).append(" -> ").append(job.getDependencyGenerator().getClass().getSimpleName()).toString(),
						library,
						searchedFiles,
						results);
			}
		}
	}
	
	/**
	 * Searches for a path to a given resource by calling its
	 * resolveReferences method.
	 * 
	 * @param wantedResource  the resource we want our path to
	 * @param context         the build context to pass to the resource's
	 *                        resolveReferences method
	 * @param currentPath     the current path to this resource
	 * @param newResource     the current file to resolve the references of
	 *                        in this pass
	 * @param searchedFiles   the files already visited
	 * @param results         the paths already found.
	 *                        Each entry is a String showing a single unique 
	 *                        path through the resource hierarchy.
	 */
	private void collectResourcePaths(
			final BuildFile wantedResource,
			final BuildContext context,
			final String currentPath,
			final BuildFile newResource,
			final Set searchedFiles,
			final Set results) {
		// Example: "JobA -> command" with file foo.c gives "JobA -> command -> foo.c".
		final String newPath = new StringBuilder(String.valueOf(currentPath)).append(" -> ").append(newResource).toString();
		
		// This is an identity match, so only the same BuildFile instance counts. The search still
		// carries on past a match.
		if (newResource == wantedResource) {
			results.add(newPath);
		}

		// The file is marked before recursing, so a reference cycle back to it is cut.
		searchedFiles.add(newResource);
		
		// An enabled file leads into its job, and the job name is appended to the path; its
		// references are not resolved here.
		if (newResource.isEnabled()) {
			/* Resource has a job. Recurse deeper. */
			collectJobPaths(
					wantedResource,
					newResource.getJob(),
					searchedFiles,
					results,
					new StringBuilder(String.valueOf(newPath)).append(" -> ").append(newResource.getJob().getName()).toString());
		}else{
			/* Resource has no job. Follow its resolved references. */
			final JobReferenceSet references = newResource.resolveReferences(context);
			for (final BuildFile child : (Iterable<BuildFile>) references) {
				// Children already visited are skipped. Files reached from a job's properties,
				// commands or tools are not checked here.
				if (!searchedFiles.contains(child)) {
					collectResourcePaths(
							wantedResource,
							context,
							newPath,
							child,
							searchedFiles,
							results);
				}
			}
		}
	}
}
