/*
 * Checks whether the remote cache holds every output entry of every selected job at that job's
 * version, then reports a line per entry in one dialog. The connection is borrowed before querying
 * and handed back in the finally block, so it is returned whether the queries succeed or throw.
 */
package com.alvilia.imogen.builder.menu;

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

final class CacheTestAction extends SelectionAdapter {
	private final List items;
	private final Menu menu;

	CacheTestAction(JobMenu jobMenu, List items, Menu menu) {
		this.items = items;
		this.menu = menu;
	}

	public final void widgetSelected(SelectionEvent event) {
		ImogenConnection connection = RemoteCache.getInstance().borrowConnection();
		try {
			XmlLineList lines = new XmlLineList();
			// Starts true and is cleared by the first missing entry, so an empty selection reports
			// "All Files Found" with no lines.
			boolean found = true;
			for (Job job : (List<Job>) items) {
				Long version = job.getVersion();
				for (ConfigEntry entry : (List<ConfigEntry>) job.getOutputList()) {
					if (!connection.queryStatus(entry.getSetting(), version)) {
						// Versions are printed in hex, so version 255 of an entry titled Foo gives
						// "Foo version ff does not exist". The loop goes on afterwards, so one
						// missing entry does not stop the remaining checks.
						lines.add(new StringBuilder(String.valueOf(entry.getTitle())).append(" version ").append(Long.toHexString(version.longValue())).append(" does not exist").toString());
						found = false;
						continue;
					}
					lines.add(new StringBuilder(String.valueOf(entry.getTitle())).append(" version ").append(Long.toHexString(version.longValue())).append(" exists").toString());
				}
			}
			if (found)
				org.eclipse.jface.dialogs.MessageDialog.openInformation(menu.getShell(), "All Files Found", lines.join("\n"));
			else
				org.eclipse.jface.dialogs.MessageDialog.openInformation(menu.getShell(), "Cache Test Results", new StringBuilder("Not all files were found:\n\n").append(lines.join("\n")).toString());
		}
		catch (IOException e) {
			// An I/O failure aborts the remaining queries, and this dialog shows only the
			// exception text, not the lines gathered so far.
			org.eclipse.jface.dialogs.MessageDialog.openError(menu.getShell(), "I/O Exception", new StringBuilder("An error occured querying the cache:\n\n").append(e.toString()).toString());
		}
		finally {
			RemoteCache.getInstance().returnConnection(connection);
		}
	}

}
