/*
 * A BuildManager that discards every log message and, when reportFinished is set, replaces each
 * job result report with a one-line XML-style finished element giving the worker's remote socket
 * address and the return code. When the flag is off, reporting falls through to the base
 * BuildManager.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.builder.remote.RemoteWorker;

// Special builder that only prints the result
final class FinishReportingBuilder extends BuildManager {
    private boolean reportFinished;

    public FinishReportingBuilder(Workspace workspace, BuilderOptions options, boolean reportFinished) {
        super(workspace, options);
        this.reportFinished = reportFinished;
    }

    @Override
    public final void logMessage(String message) {
        // Ignore.
    }

    @Override
    public final void reportResult(BuildInfo worker, BuildJob job, CommandResult result) {
        if (reportFinished) {
            // The cast requires every BuildInfo passed here to be a RemoteWorker; any other kind
            // throws ClassCastException.
            String workerName = ((RemoteWorker) worker).getConnection().socket().getRemoteSocketAddress().toString();
            Launch.log("<finished host=\"" + workerName + "\" returncode=\"" +
                           result.getReturnCode() + "\"/>");
        } 
        else {
            super.reportResult(worker, job, result);
        }
    }
}
