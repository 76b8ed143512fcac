/*
 * Handles a menu selection by opening a dependency window for one job, parented on the menu's
 * shell. If building that window throws BuildException, an error dialog is shown in its place.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.panel.DependencyWindow;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.util.XmlLineList;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

final class DependenciesListener extends SelectionAdapter {
    /**
     * The menu is kept only for its shell, which parents both the dependency window and the error
     * dialog.
     */
    private final Menu menu;
    private final Job  job;
    
    DependenciesListener(JobMenu owner, final Menu theMenu, final Job theJob) {
    	menu = theMenu;
    	job = theJob;
    }
    
    public final void widgetSelected(final SelectionEvent event) {
    	try{
	    	// The window opens itself in its constructor.
	    	new DependencyWindow(menu.getShell(), job);
    	}catch(BuildException e) {
    		// The dialog shows the exception's stack trace joined line by line, not its message.
    		org.eclipse.jface.dialogs.MessageDialog.openError(
    				menu.getShell(),
    				"Error Calculating Dependencies",
    				new StringBuilder("An error occurred getting dependencies:\n\n")
    				.append(new XmlLineList(e.getStackTrace()).join("\n")).toString());
    	}
    } 
}
