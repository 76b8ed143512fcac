/*
 * Holds a trimmed command with its text and integer code, and renders all three through an output
 * formatter chosen by the MS-errors style, taken either from the global options or from a flag the
 * caller passes.
 */
package com.alvilia.imogen.builder;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.Application;
import com.alvilia.imogen.Described3;

/**
* A command paired with a text and a code.
*/
public final class BuildCommand implements Described3 {
	public String value;
	public int code;
	public String command;
	
	public BuildCommand(final String init_command, final String init_text, final int init_code) {
		this.value = init_text;
		this.code  = init_code;
		// Only the command is trimmed; the text is stored exactly as given.
		this.command = init_command.trim();
	}
	
	@Override
	public final String toString() {
		// Reads the global option on every call, so the same command can print differently if the
		// option changes.
		return format(Application.getInstance().getOptions().isMsErrors());
	}
	
	public final String format(final boolean ms) {
		return OutputFormatter.forMode(ms).format(command, value, code);
	}
	
	public final String getValue() {
		return value;
	}
	
	public final String describe() {
		return PathUtils.directoryWithSlash(value);
	}
}
