/*
 * Groups build files under a folder node: addJob appends to a list that getJobs hands back
 * directly, and clearCache carries invalidation down into child folders and into every held build
 * file.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A folder node that also holds a list of build files.
 */
public final class TargetGroup extends FolderNode
{
    private List        jobs;
    
    TargetGroup()
    {
        jobs = new ArrayList();
    }
    
    public TargetGroup(String name, FolderNode parent)
    {
        super(name, parent);
        jobs = new ArrayList();
    }
    
    @Override
    public final void browse(BuildManager manager, Collection out)
    {
        super.browse(manager, out);
    }
    
    public final List getJobs()
    {
        // Returns the live list rather than a copy, so changes made through it show up in this
        // group.
        return jobs != null ? jobs : Collections.emptyList();
    }
    
    public final void addJob(BuildFile job)
    {
        jobs.add(job);
    }
    
    @Override
    public final void clearCache()
    {
        // Clears child folders first, then this node's own cache, then invalidates each build file
        // added with addJob.
        if (subdirs != null) {
            for (FolderNode fn : (Iterable<FolderNode>)subdirs) {
                fn.clearCache();
            }
        }
        
        super.clearCache();
        
        for (BuildFile b : (List<BuildFile>)jobs) {
            b.invalidate();
        }
    }
}
