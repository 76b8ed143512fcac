package com.alvilia.imogen.builder.remote;

public interface WorkerListener
{
	void onAdded(Worker worker);

	void onRemoved(Worker worker);

	void onChanged(Worker worker);
}
