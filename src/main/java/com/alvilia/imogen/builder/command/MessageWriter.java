package com.alvilia.imogen.builder.command;

/**
 * Captures the first two lines written as the owner's syntax and description
 */
final class MessageWriter implements LineWriter {
	private BuiltinCommand owner;

	/**
	 * Standard constructor
	 * @param owner the owner instance of BuiltinCommand
	 */	
	MessageWriter(BuiltinCommand owner) {
		this.owner = owner;
	}

	/**
	 * override of interface LineWriter.writeLine()
	 * @param message a message to be output
	 */
	
	public final void writeLine(String message) {
		// The first line becomes syntax and the second becomes description. Later lines are
		// dropped, and a field that is already set is never overwritten.
		if (this.owner.syntax == null) {
			this.owner.syntax = message;
		} else if (this.owner.description == null) {
			this.owner.description = message;
		}
	}
}
