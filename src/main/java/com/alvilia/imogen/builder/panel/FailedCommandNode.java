/*
 * Browsable node for a failed BuildJob. Browsing it appends to the results, in order, the worker
 * info, an Output group of scanned lines, the return code text and the job itself. Its label reads
 * "<job> failed".
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.NodeCollection;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.remote.BuildInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FailedCommandNode implements Browsable
{
    private BuildInfo worker;
    private BuildJob failure;
    private CommandResult result;

    public FailedCommandNode(BuildJob failure, BuildInfo worker, CommandResult result)
    {
        this.worker = worker;
        this.failure = failure;
        this.result = result;
    }

    public final void browse(BuildManager config, Collection results)
    {
        results.add(worker);
        // The Output group is left out when the result has no output.
        if (!this.result.isOutputEmpty())
        {
            // The list is sized to the line count, and ErrorLineHandler fills it with BuildError
            // or String entries.
            List outputLines = new ArrayList(this.result.getNumLines());
            this.result.forEachLine(new ErrorLineHandler(this, config, outputLines));
            results.add(new NodeCollection("Output", outputLines));
        }
        // A return code of 2 adds the text "Return Code: 2".
        results.add("Return Code: " + this.result.getReturnCode());
        results.add(this.failure);
    }

    @Override
    public final String toString()
    {
        return failure + " failed";
    }
}
