/*
 * Runs the selected jobs on this machine when the Execute Locally item is chosen. A WorkerPool is
 * made from the owning menu's builder, and its worker 0 is handed, with the build context, to a
 * new panel BuildRunner for each job. The pool is then shut down.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.remote.LocalWorker;
import com.alvilia.imogen.builder.remote.WorkerPool;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Implements the ExecuteLocally menu-item action of a context
 * menu for remote build job configuration.
 * 
 */
final class ExecuteLocallyListener extends SelectionAdapter {
	private JobMenu owner;
    /**
     * Raw list of Job objects, cast to List<Job> when iterated.
     */
    private final List jobs;
    private final Display display;

    ExecuteLocallyListener(final JobMenu owner, final List theJobs, final Display theDisplay) {
    	this.owner = owner;
    	jobs = theJobs;
    	display = theDisplay;
    }

    public final void widgetSelected(final SelectionEvent event) {
    	WorkerPool localQueue = new WorkerPool(owner.builder, 1);
    	LocalWorker worker = localQueue.getWorker(0);

    	for (final Job job : (List<Job>)jobs) {
	    	new com.alvilia.imogen.builder.panel.BuildRunner(display, owner.builder.getContext(), job, worker);
    	}
    	// Runs as soon as the loop has constructed every runner; nothing here waits on them first.
    	localQueue.shutdown();
    }
}
