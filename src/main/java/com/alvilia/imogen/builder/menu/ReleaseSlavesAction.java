/*
 * Menu action that, for each selected worker, adds its host to the shared connection registry and
 * disposes all of its builds. The work runs directly in the selection handler, with no progress
 * dialog.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.WorkerInfo;
import com.alvilia.imogen.slave.ConnectionRegistry;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ReleaseSlavesAction extends SelectionAdapter {
	private final List items;

	ReleaseSlavesAction(KickMenuContributor kickMenuContributor, List items) {
		this.items = items;
	}
	public final void widgetSelected(SelectionEvent event) {
		ConnectionRegistry registry = ConnectionRegistry.getInstance();
		for (WorkerInfo worker : (List<WorkerInfo>) items) {
			registry.addConnection(worker.getHost());
			for (BuildInfo build : (List<BuildInfo>) worker.getTasks())
				build.dispose();
		}
		// The registry is saved once, after the whole loop rather than per worker, and it is saved
		// even for an empty selection.
		registry.saveConnections();
	}

}
