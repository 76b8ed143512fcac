/*
 * Detaches an observer from a watched build once the widget it listens to is disposed, so a closed
 * watch window stops receiving build updates.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.remote.BuildInfo;

import java.util.Observer;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

final class ObserverRemover implements DisposeListener {
	private final BuildInfo watched;
	private final Observer observer;

	ObserverRemover(WatchTask watchTask, BuildInfo build, Observer observer) {
		watched = build;
		this.observer = observer;
	}
	public final void widgetDisposed(DisposeEvent event) {
		watched.deleteObserver(observer);
	}
}
