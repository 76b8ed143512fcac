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
			String slot = (String) arg;
			int id = (int) this.worker.percentParser.parsePercent(slot);
			if (id != -1)
			{
				this.worker.progress = id;
			}
		}
	}
	private BuildInfo worker;
}
