/*
 * Handles a menu selection by uploading every output file of each selected job to the remote cache
 * under that job's version. One connection from RemoteCache serves all uploads. When the uploads
 * finish, a confirmation dialog lists one line per file. An IOException from any upload stops the
 * loop and shows an error dialog instead.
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

final class PostListener extends SelectionAdapter {
    private final List jobs;
    private final Menu menu;
    
    PostListener(final JobMenu owner, final List theJobs, final Menu theMenu) {
    	jobs = theJobs;
    	menu = theMenu;
    }
    
    public final void widgetSelected(final SelectionEvent event) {
		// The connection is borrowed up front and returned in finally on every path, including
		// IOException.
		final ImogenConnection connection = RemoteCache.getInstance().borrowConnection();
		try{
    		final XmlLineList results = new XmlLineList();
            for (final Job job : (List<Job>)jobs) {
            	// All outputs of one job are posted under that job's version.
            	final Long jobVersion = job.getVersion();
                for (final ConfigEntry settingValue : (List<ConfigEntry>)job.getOutputList()) {
                	final BuildFile path = settingValue.getSetting();
                	
            		// The result line is added only after this upload returns. On IOException the
            		// collected lines are dropped, and the error dialog shows only the exception
            		// text.
            		connection.uploadUncompressed(path, jobVersion);
					// The version is shown in hex, e.g. 255 gives "ff" and -1 gives
					// "ffffffffffffffff".
					results.add(
							new StringBuilder("Put ")
							.append(path)
							.append(" version ")
							.append(Long.toHexString(jobVersion.longValue()))
							.toString());
                }
            }
            // The title is fixed because reaching this point means no upload threw.
            org.eclipse.jface.dialogs.MessageDialog.openConfirm(
					menu.getShell(),
					"All Files Posted",
					results.join("\n"));
		}catch(IOException e) {
			org.eclipse.jface.dialogs.MessageDialog.openError(
					menu.getShell(),
					"I/O Exception",
					new StringBuilder("An error occured posting to the cache:\n\n").append(e.toString()).toString());
		}finally{
	    	RemoteCache.getInstance().returnConnection(connection);
		}
    } 
}
