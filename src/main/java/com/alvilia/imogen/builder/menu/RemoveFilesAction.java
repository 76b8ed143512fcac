package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.remote.WorkerKiller;
import com.alvilia.imogen.builder.remote.WorkerInfo;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class RemoveFilesAction extends SelectionAdapter {
	private final List items;

	RemoveFilesAction(KickMenuContributor kickMenuContributor, List items) {
		this.items = items;
	}

	public final void widgetSelected(SelectionEvent event) {
		// Hands all builds of each selected worker to the worker killer; an empty selection
		// does nothing.
		for (WorkerInfo worker : (List<WorkerInfo>) items)
			WorkerKiller.getInstance().enqueueAll(worker.getTasks());
	}
}
