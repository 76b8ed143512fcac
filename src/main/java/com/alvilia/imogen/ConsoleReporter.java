package com.alvilia.imogen;

/**
 * Simple receiver writing text to the console.
 *
 *
 */
final class ConsoleReporter implements TextReceiver
	{
	/** Report to write lines to. */
	private Logger2							reporter;



	/**
	 * Construct a reporter for a given log.
	 *
	 */
	ConsoleReporter(Logger2 reporter)
		{
		this.reporter=reporter;
		}



	/**
	 * Accept a line of output text. This should be written to the
	 * console immediately.
	 *
	 */
	public final void onText(String line)
		{
		// Text goes straight to standard output.
		System.out.println(line);
		}



	/**
	 * Accept an error relating to console IO.
	 *
	 */
	public final void onError(String message)
		{
		// Errors go to the logger's configured error stream rather than to standard output.
		this.reporter.options.getErrorStream().println(message);
		}
	}
