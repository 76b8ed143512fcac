/*
 * Turns observed text lines into a worker's progress: each String notification is parsed for a
 * percentage, and any other argument is ignored.
 */
package com.alvilia.imogen.builder.remote;

import java.util.Observable;
import java.util.Observer;

final class WorkerObserver implements Observer
{
	WorkerObserver(BuildInfo worker)
	{
		this.worker = worker;
	}

	public final void update(Observable observable, Object arg)
	{
		if (arg instanceof String)
		{
			String line = (String) arg;
			int percent = (int) this.worker.percentParser.parsePercent(line);
			// -1 from the parser means the line had no percentage, so the previous progress stays.
			if (percent != -1)
			{
				this.worker.progress = percent;
			}
		}
	}
	private BuildInfo worker;
}
