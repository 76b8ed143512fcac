/*
 * Adapts a Logger2 to LogSink by printing each logged line on its out stream.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.builtin.LogSink;

final class ConsoleLogger implements LogSink {

	private Logger2 console;
	
	ConsoleLogger( Logger2 console ) {
		this.console = console;
	}

	
	public final void log( String text ) {
		console.out.println( text );
	}	
	
}
