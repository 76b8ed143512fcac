package com.alvilia.imogen.utils;

public class SafeThread extends Thread implements Task
{
	
	public SafeThread() { this.task = this; }
	public SafeThread( final Task task ) { this.task = task; }
	public SafeThread( final Callback callback ) { this.task = callback::fire; }
	/** With no task given, run2() runs fire(), so subclasses may override either. */
	public void run2() { fire(); }
	/** Override this to perform work. */
	public void fire() { }	
	
	/**
	 * Runs run2() of the given task, or of this thread when none was given. OutOfMemoryError is
	 * reported if possible and ends the JVM with status 6666. Other throwables are printed and
	 * reported.
	 */
	@Override
	public final void run()
	{
		Platform.ensureContextClassLoader();
		
		try
		{ this.task.run2(); }
		catch( OutOfMemoryError e )
		{
			try
			{ CrashReporter.reportError(e, null); }
			catch (Throwable t)
			{ }
			System.err.println( "Imogen Error: Out of memory, exiting." );
			e.printStackTrace();
			System.exit( 6666 );
		}
		catch( Throwable t )
		{
			t.printStackTrace();
			CrashReporter.reportError( t, null );
		}
	}
	
	
// State
	private final Task task;
	
}
