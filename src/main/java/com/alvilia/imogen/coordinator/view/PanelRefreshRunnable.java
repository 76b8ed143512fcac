package com.alvilia.imogen.coordinator.view;

/**
 * Refreshes a coordinator panel; run on the display thread.
 */
final class PanelRefreshRunnable implements Runnable
{
	private CoordinatorPanel panel;

	PanelRefreshRunnable(CoordinatorPanel panel)
	{
		this.panel = panel;
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run()
	{
		panel.refresh();
	}
}
