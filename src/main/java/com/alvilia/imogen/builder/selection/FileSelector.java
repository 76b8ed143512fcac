package com.alvilia.imogen.builder.selection;

import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.error.BuildRuleException;

/**
 * Implemented by code that wishes to constrain a build to a certain file.
 */
public interface FileSelector {
    /**
     * Narrows the jobs held by jobSet and throws BuildRuleException when the selection cannot be
     * applied.
     */
    public void process(JobSet jobSet) throws BuildRuleException;
}
