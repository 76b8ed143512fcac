/*
 * Build session that logs no messages. In report-only mode it reports each finished job as a
 * finished XML element carrying the worker's host address and the job's error code, and it skips
 * the inherited finish handling. Otherwise the inherited handling runs.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.jobs.Job;
import com.alvilia.imogen.builder.slaves.Worker;

final class FinishReporter extends BuildSession {
	private boolean reportOnly;
	
	public FinishReporter(Workspace repository, BuilderOptions options, boolean reportOnly) {
		super(repository, options);
		
		this.reportOnly = reportOnly;
	}
	
	@Override
	public final void logMessage(String message) {
		// no message is logged
	}
	
	@Override
	public final void onJobFinished(Worker worker, Job job, TtyBuffer output) {
		if (reportOnly) {
			String host = worker.getPool().getAddress().getHostAddress();
			Launch.report("<finished host=\"" + host + "\" returncode=\"" + output.getErrorCode() + "\"/>");
		} else {
			super.onJobFinished(worker, job, output);
		}
	}
}
