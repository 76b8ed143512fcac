/*
 * Adapts LineWriter for a running job: each line goes to the worker session and is also kept in
 * the command result.
 */
package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.command.LineWriter;
import com.alvilia.imogen.builder.remote.LocalWorker;

final class JobLogWriter implements LineWriter {
	
	
	private final LocalWorker session;
	private final CommandResult result;
	
	
	JobLogWriter(Job job, LocalWorker session, CommandResult result) {
		this.session = session;
		this.result = result;
	}
	
	
	
	public final void writeLine(String line) {
		// Publishes the line first, then appends it to the result.
		session.publish(line);
		result.add(line);
	}

}
