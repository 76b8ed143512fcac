/*
 * Opens an analysis window for the builds chosen in SlaveMenu's menu, using the menu's shell as
 * parent and the owner's BuildRunner. One build gives a window on its own job, and several give
 * one window over a named collection of their jobs.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.builder.analysis.AnalysisWindow;
import com.alvilia.imogen.builder.remote.BuildInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

final class ShowDetailsListener implements Listener {
	private SlaveMenu owner;
	private final List items;
	private final Menu menu;

	ShowDetailsListener(SlaveMenu slaveMenu, List items, Menu menu) {
		owner = slaveMenu;
		this.items = items;
		this.menu = menu;
	}

	public final void handleEvent(Event event) {
		// Several builds open one combined "Selection" view; builds without a job are skipped,
		// so the collection may be empty.
		if (items.size() > 1) {
			List nodes = new ArrayList();
			for (BuildInfo build : (List<BuildInfo>) items)
				if (build.getJob() != null)
					nodes.add(build.getJob());

			new AnalysisWindow(menu.getShell(), owner.builder, new NodeCollection("Selection", nodes));
		}
		else if(((BuildInfo)items.get(0)).getJob() != null) {
			// A single build without a job opens no window.
			new AnalysisWindow(menu.getShell(), owner.builder, ((BuildInfo) items.get(0)).getJob());
		}
	}

}
