package com.alvilia.imogen.utils;

/**
 * A small utility for anonymous threads.  Catches exceptions and reports
 * them through BugReporter.
 */
public class SafeThread extends Thread implements Callback
{
    private final Callback task;
	
	/**
	 * With no task, the thread runs its own fire(), so subclasses override fire().
	 */
	public SafeThread()
	{
		task = this;
	}
	
	public SafeThread(Callback task)
	{
        this.task = task;
	}

	/**
	 * Final so that every task runs inside the reporting wrapper below.
	 */
	@Override
	public final void run()
	{
		try
		{
            task.fire();
		}
		catch (OutOfMemoryError ex)
		{
            // Reporting may itself fail for lack of memory, so ignore any
			// errors while reporting and then exit.
			try
			{
                BugReporter.report(ex);
			}
			catch (Throwable ig)
			{
			}

            System.err.println("Out of memory, exiting.");
			// The process exits after running out of memory instead of leaving this thread dead.
			System.exit(6666);
		}
		catch (Throwable th)
		{
            // Other failures are reported, and the thread then ends normally.
            BugReporter.report(th);
		}
	}

	/**
	 * Override this to perform work.
	 */
	public void fire()
	{
	}
}
