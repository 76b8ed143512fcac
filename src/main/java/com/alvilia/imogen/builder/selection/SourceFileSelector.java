package com.alvilia.imogen.builder.selection;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.job2.BuildJob;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.builder.job2.JobSet;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.util.FileUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Allows limiting a build to the jobs that use one or more given input files.
 */
public final class SourceFileSelector implements FileSelector {
    
    private Workspace buildContext;
    private String paths;
    
    public SourceFileSelector(Workspace buildContext, String paths) {
        this.buildContext = buildContext;
        this.paths = paths;
    }
    
    /**
     * Replaces the job set with the jobs that use each given path and forces each of them to
     * rebuild. Without a comma, the whole string is one path and is not trimmed.
     */
    public final void process(JobSet jobSet) throws BuildRuleException {
        
        List selectedJobs = new LinkedList();
        
        // Paths may be given as a comma separated list
        if (paths.contains(",")) {
            String[] array = paths.split(",");
            for (String path : array) {
                path = path.trim();
                // Blank entries, as in "a,,b" or a trailing comma, are skipped.
                if (path.length() > 0) {
                    selectPath(jobSet, path, selectedJobs);
                }
            }
            
        } else {
            // A single path is passed on as given, with no trimming and no empty check.
            selectPath(jobSet, paths, selectedJobs);
            
        }
        
        // selectedJobs is shared by every path, so it holds the jobs collected for all paths in
        // turn; a job selected for several paths is kept once.
        jobSet.setJobs(new LinkedList(new LinkedHashSet(selectedJobs)));
    }
    
    private void selectPath(JobSet jobSet, String path, List selectedJobs)
            throws BuildRuleException {
        
        // Absolute paths are made relative to the workspace directory so they take the same form
        // as relative input before the lookup.
        if (!FileUtil.isRelative(path)) {
            path = FileUtil.normalize(path);
            
            // Make sure base path ends in a slash
            String basePath = buildContext.getDirPath().replace('\\', '/');
            // charAt(length - 1) throws on an empty directory path.
            if (basePath.charAt(basePath.length() - 1) != '/') {
                basePath = basePath + "/";
            }
            
            // Make relative to base path
            path = FileUtil.relativePath(path, basePath);
            
        }
        
        // The lookup uses the normalized path, but the error messages show the path as given.
        BuildFile selectedFile = buildContext.getResource(FileUtil.normalize(path));
        
        if (selectedFile == null) {
            throw new BuildRuleException("The file '" + path + "' is"
                    + " not used in this build");
        }
        
        int startSize = selectedJobs.size();
        {
            // Ensure the file is used as a source for at least one job.
            
            Iterator jobItr = jobSet.getJobs().iterator();
            Iterator entryItr;
            Job job;
            ConfigEntry entry;
            // The labelled continue stops scanning a job after its first matching entry, so this
            // loop adds each job at most once. Entries are matched by identity (==) against the
            // resource object.
            jobLook: while (jobItr.hasNext()) {
                job = (Job) jobItr.next();
                entryItr = job.getInputList().iterator();
                while (entryItr.hasNext()) {
                    entry = (ConfigEntry) entryItr.next();
                    if (entry.getSetting() == selectedFile) {
                        selectedJobs.add(job);
                        continue jobLook;
                    }
                }
            }
        }
        // Dependency graphs are searched only when no job has been selected for this path.
        if (selectedJobs.size() == startSize) {
            
            // Ensure the file is used as a dependency for at least one job.
            
            Iterator jobItr = jobSet.getJobs().iterator();
            Job job;
            while (jobItr.hasNext()) {
                job = (Job) jobItr.next();
                
                if (job.getAllDependencies().contains(selectedFile)) {
                    selectedJobs.add(job);
                }
            }
            if (selectedJobs.size() == startSize) {
                throw new BuildRuleException("The source file '"
                        + path + "' is not an input to any jobs in this build");
            }
        }
        
        buildContext.invalidate(selectedFile);
        
        Iterator jobItr = selectedJobs.iterator();
        BuildJob job;
        while (jobItr.hasNext()) {
            // The cast requires every selected job to be a BuildJob. Jobs added for earlier paths
            // are visited again, so their reason ends up naming the last selected file.
            job = (BuildJob) jobItr.next();
            job.setReason("Source file " + selectedFile + " was"
                    + " selected");
            job.forceBuild(true);
        }
        
    }
    
}
