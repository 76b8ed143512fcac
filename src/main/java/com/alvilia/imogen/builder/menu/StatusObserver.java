/*
 * Forwards build notifications to a watch window. A string argument is appended as a line, a
 * BuildJob appears as its name in brackets, such as "[compile]", and null or any other argument is
 * ignored.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.job2.BuildJob;

import java.util.Observable;
import java.util.Observer;

final class StatusObserver implements Observer {
	private WatchTask owner;

	StatusObserver(WatchTask watchTask) {
		owner = watchTask;
	}

	
	public final void update(Observable observable, Object arg) {
		if (arg != null)
			if (arg instanceof String)
				owner.appendLine((String) arg);
			else if(arg instanceof BuildJob)
				owner.appendLine(new StringBuilder("[").append(((BuildJob)arg).getName()).append("]").toString());
	}

}
