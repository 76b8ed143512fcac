package com.alvilia.imogen.slave.monitor;

/**
 * Refreshes the table.
 */
final class RefreshRunnable implements Runnable
{
	/** The window. */
	private SlaveMonitorWindow window;


	/**
	 * Instantiates a new refresh runnable.
	 * 
	 * @param window The window
	 */
	RefreshRunnable(SlaveMonitorWindow window)
	{
		this.window = window;
	}


	public final void run()
	{
		// This runs later through asyncExec, so the shell may already be closed.
		if (!this.window.shell.isDisposed())
		{
			this.window.viewer.refresh();
		}
	}

}
