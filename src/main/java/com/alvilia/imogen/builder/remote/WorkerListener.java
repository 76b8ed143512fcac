/*
 * Callbacks for a worker being added, removed or changed, each given the BuildInfo concerned.
 */
package com.alvilia.imogen.builder.remote;

public interface WorkerListener
{
	void onAdded(BuildInfo worker);

	void onRemoved(BuildInfo worker);

	void onChanged(BuildInfo worker);
}
