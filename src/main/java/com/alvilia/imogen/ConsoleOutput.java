package com.alvilia.imogen;

/**
 * Line writer that prints each line to standard output.
 *
 *
 */
final class ConsoleOutput implements com.alvilia.imogen.builder.command.LineWriter
	{
	/**
	 * Create the writer for a given location
	 * @param reporter Unused
	 */
	ConsoleOutput(Logger2 reporter)
		{
		}



	/**
	 * Handler for a received line of text
	 * @param line Text to be written
	 */
	public final void writeLine(String line)
		{
		// Output always goes to standard output; the reporter argument is not kept.
		System.out.println(line);
		}
	}
