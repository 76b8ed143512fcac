/*
 * Output window that follows one build. It replays the build's output so far, then appends later
 * notifications through a StatusObserver, which a dispose listener removes when the window closes.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.panel.OutputWindow;
import com.alvilia.imogen.builder.remote.BuildInfo;

import org.eclipse.swt.widgets.Display;

public final class WatchTask extends OutputWindow {
	public WatchTask(SlaveMenu slaveMenu, Display display, BuildInfo build) {
		super(display, new StringBuilder("Watching ").append(build.getName()).toString());
		for (String path : (Iterable<String>) build.getOutputSoFar())
			appendLine(path);
		StatusObserver observer = new StatusObserver(this);
		build.addObserver(observer);
		shell.addDisposeListener(new ObserverRemover(this, build, observer));
		startBackground();
	}
	
	public final void run2() {
		waitForClose(false);
	}
	
}
