/*
 * Handles the Execute Remotely item by opening a PeerChooser for the job captured when the menu
 * was built, using the owning menu's builder.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.analysis.PeerChooser;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Implements the Execute Remotely menu-item action of a context
 * menu for remote build job configuration.
 */
final class ExecuteRemotelyListener extends SelectionAdapter {
    private JobMenu owner;

    private final Display display;
    /**
     * Null when more than one job was selected; JobMenu disables this item in that case.
     */
    private final Job       job;

    ExecuteRemotelyListener(final JobMenu owner, final Display display, final Job  job) {
    	this.owner = owner;

    	this.display = display;
    	this.job = job;
    }

    public final void widgetSelected(final SelectionEvent event) {
    	new PeerChooser(owner.builder, job);
    }
}
