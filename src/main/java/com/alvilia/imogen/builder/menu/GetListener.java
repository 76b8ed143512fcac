/*
 * Fetches each selected job's output files from the remote cache. Every output entry is requested
 * at its job's version, and one result line is recorded per file. The lines are shown in a confirm
 * dialog whose title says whether all files came back. An IOException is shown in an error dialog
 * instead, and the borrowed connection is returned in every case.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.builder.ImogenConnection;
import com.alvilia.imogen.builder.RemoteCache;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.util.XmlLineList;

import java.io.IOException;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * Implements the Get menu-item action of a context
 * menu for remote build job configuration.
 * Fetches all of the build files from the remote cache.
 * 
 */
final class GetListener extends SelectionAdapter {
    private final List jobs;
    private final Menu menu;
    
    GetListener(final JobMenu owner, final List theJobs, final Menu theMenu) {
    	jobs = theJobs;
    	menu = theMenu;
    }
    
    public final void widgetSelected(final SelectionEvent event) {
    	// Borrowed before the try, so the finally block can return it on success or failure.
    	final ImogenConnection connection = RemoteCache.getInstance().borrowConnection();
    	try{
    		boolean allGot = true;
    		
    		final XmlLineList results = new XmlLineList();
            for (final Job job : (List<Job>)jobs) {
            	final Long jobVersion = job.getVersion();
                for (final ConfigEntry settingValue : (List<ConfigEntry>)job.getOutputList()) {
                	final BuildFile path = settingValue.getSetting();
                	// A false return counts as a failed fetch and clears allGot for the whole run.
                	if (connection.fetchIfNewer(path, jobVersion)) {
						// The version is printed in hex, so a version of 255 appears as "ff".
						results.add(
								new StringBuilder("Got ")
								.append(path)
								.append(" version ")
								.append(Long.toHexString(jobVersion.longValue()))
								.toString());
                	}else{
						allGot = false;
						results.add(
								new StringBuilder("Did not get ")
								.append(path)
								.append(" version ")
								.append(Long.toHexString(jobVersion.longValue()))
								.toString());
                	}
                }
            }
            // A single failed file among many still gives "File Could Not Be Fetched".
            final String title = allGot ? "All Files Fetched" : "File Could Not Be Fetched";
			org.eclipse.jface.dialogs.MessageDialog.openConfirm(
					menu.getShell(),
					title,
					results.join("\n"));
		}catch(IOException e) {
			org.eclipse.jface.dialogs.MessageDialog.openError(
					menu.getShell(),
					"I/O Exception",
					new StringBuilder("An error occured whilst getting from the cache:\n\n").append(e.toString()).toString());
		}finally{
	    	RemoteCache.getInstance().returnConnection(connection);
		}
    } 
}
