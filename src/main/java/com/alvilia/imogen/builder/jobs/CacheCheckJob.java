/*
 * Snapshots each output's boxed Long value of a wrapped build job when constructed, keyed by the
 * output's resource, and on run compares the current values against that snapshot. The first
 * mismatch extracts the cached version of that output from the session's current connection into a
 * sibling file ending in .cached and returns a failing buffer naming both values; otherwise run
 * returns success. The job never reports needing a build and is instant, so it only detects
 * changes made between construction and run.
 */
package com.alvilia.imogen.builder.jobs;

import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.ServerConnection;
import com.alvilia.imogen.builder.builtin.TtyBuffer;
import com.alvilia.imogen.builder.slaves.LocalWorker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares the output of a job with a cached version and reports as an error
 * if the results differ.
 */
public final class CacheCheckJob
    extends DefaultJob
{
    private BuildJob target;
    private Map cachedValues;
    private Set cachedKeys;

    public CacheCheckJob(final BuildJob job)
    {
        this.target = job;
        this.cachedValues = new HashMap();
        this.cachedKeys = new HashSet();
        for (final NamedValue2 value : (List<NamedValue2>) this.target.getOutputs())
        {
            final Resource res = value.getValue();
            this.cachedKeys.add(res);
            this.cachedValues.put(res, value.getBoxedValue());
        }
    }

    public final TtyBuffer run(final LocalWorker worker, final BuildSession info) {
        
        final ServerConnection repository = info.getCurrentJob();
        
        for (final NamedValue2 value: (List<NamedValue2>) this.target.getOutputs()) {
            // The lookup uses the output's resource as key, the same key the constructor stored.
            final Long cachedOutput = (Long)this.cachedValues.get(value.getValue());
            if (cachedOutput == null) {
                // don't check as we couldn't find the old value
                continue;
            }
            
            final Long output = value.getBoxedValue();
            // Long.equals compares numeric values, so two separately boxed 42s match while 42 and
            // 43 do not.
            if (!output.equals(cachedOutput)) {
                final File diff = new File(value.getValue().getCanonicalPath2() + ".cached");
                try {
                    // The target's version selects which cached copy is written next to the
                    // output, so the report below can point at it.
                    repository.decompressFile(value.getValue(), this.target.getVersion(), diff);
                }
                
                catch (IOException e) {
                    // A failed extraction ends the check at once with its own result instead of
                    // the difference report.
                    return new TtyBuffer(2005, "Cache dropped whilst checking:" + e);
                }
                
                // Only the first differing output is reported; later outputs are not compared.
                return new TtyBuffer(4001,
                					value.getValueText() + "(" + output + ") differs from cache (" + cachedOutput + ", see " + diff + "). Built using " + this.target.getToolSet());
            }
        }
        
        return TtyBuffer.SUCCESS;
    }

    public final boolean needsBuild(BuildSession info)
    {
        return false;
    }

    public final boolean isInstant(){
        return true;
    }

    public final void release() {
    }

    public final String getTitle() {
        return "Checking Cache Jobs";
    }

    public final String getSummary() {
        return "Check Cache for " + this.target.getLabel() + " outputs";
    }
}
