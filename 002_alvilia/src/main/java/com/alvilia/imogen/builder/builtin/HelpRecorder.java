package com.alvilia.imogen.builder.builtin;

import com.alvilia.imogen.builder.command.LineWriter;

/**
 * Receives what a built-in command writes when it is invoked without arguments: the first line
 * becomes the owner's syntax and the second its description.
 */
final class HelpRecorder implements LineWriter
{
	private BuiltinCommand owner;

	HelpRecorder(BuiltinCommand owner)
	{
		this.owner = owner;
	}

	public final void writeLine(String message)
	{
		// Later lines are dropped, and a field that is already set is never overwritten.
		if (this.owner.syntax == null)
		{
			this.owner.syntax = message;
		}
		else if (this.owner.description == null)
		{
			this.owner.description = message;
		}
	}
}
