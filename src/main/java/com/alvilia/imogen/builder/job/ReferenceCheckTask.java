/*
 * Finds files whose references resolve differently across targets that share a display name. A
 * first pass over the context's jobs records each dependency that has references, together with a
 * map from target display name to the set of targets that use that file. A second pass resolves
 * the file's references once for each target in such a set and groups the targets by the hash of
 * the result. More than one hash within a set is logged in detail and counted, and any count above
 * zero becomes a failing CommandResult. Both passes report progress and stop with CANCELLED_RESULT
 * when the runner is aborted.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.JobReferenceSet;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.builder.BuildRunner;
import com.alvilia.imogen.builder.command.CommandResult;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.util.FileUtil;
import com.alvilia.util.Pair;
import com.alvilia.util.XmlLineList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ReferenceCheckTask extends BuildTask {
    @Override
    public final CommandResult execute(BuildRunner owner) {
        // reports files whose references resolve differently depending on
        // the target they are used from
        
        Map targets = new HashMap();
        // Maps each BuildFile to a map from display name to the targets that use the file; only
        // files that have references are entered.
        Map dependants = new HashMap();
        Collection queue = owner.getContext().getJobs();

        owner.notifyStatus("Cross-referencing Scanned Resources");
        owner.setProgressTotal(queue.size());
        
        for (Iterator i = queue.iterator(); i.hasNext();) {
            Job job = (Job) i.next();
            Target target = job.getSourceTarget();

            // Jobs without a source target are skipped but still counted for progress.
            if (target != null) {
                Set linked;
                if ((linked = (Set) targets.get(target)) == null) {
                    targets.put(target, (linked = new HashSet()));
                }
            
                for (Iterator i2 = job.getAllDependencies().iterator(); i2.hasNext();) {
                    BuildFile buildFile = (BuildFile) i2.next();
    
                    if (buildFile.hasReferences()) {
                        Map mappings;
                        if ((mappings = (Map) dependants.get(buildFile)) == null) {
                            dependants.put(buildFile, (mappings = new HashMap()));
                        }
                        
                        Set instanceTargets;
                        if ((instanceTargets = (Set) mappings.get(target.getDisplayName())) == null) {
                            mappings.put(target.getDisplayName(), (instanceTargets = new HashSet()));
                        }
                        
                        linked.add(buildFile);
                        instanceTargets.add(target);
                    }
                }
            }
        
            // Checked after each job, so a cancel takes effect between jobs.
            if (owner.isAborted()) {
                return BuildRunner.CANCELLED_RESULT;
            }
        
            owner.incrementProgress();
        }

        // Counts each pair of file and display name with conflicting resolutions, so one file can
        // add more than one.
        int errors = 0;
        
        // time to do testing
        owner.notifyStatus("Checking References");
        owner.setProgressTotal(dependants.size());
        
        for (Iterator itr2 = dependants.entrySet().iterator(); itr2.hasNext();) {
            Map.Entry entry = (Map.Entry) itr2.next();
            BuildFile buildFile = (BuildFile) entry.getKey();
            
            for (Iterator itr = ((Map) entry.getValue()).entrySet().iterator(); itr.hasNext();) {
                Map.Entry value = (Map.Entry) itr.next();
                Set contexts = (Set) value.getValue();
                
                // A single target has nothing to compare against.
                if (contexts.size() <= 1) {
                    continue;
                }
                
                if (Logger2.getInstance().isVerbose()) {
                    Logger2.getInstance().log(buildFile + " referenced by " + contexts);
                }
                
                Map candidates = new HashMap();
                
                for (Iterator i = contexts.iterator(); i.hasNext();) {
                    Target target = (Target) i.next();
                    
                    buildFile.clearResolved();
                    JobReferenceSet refSet = buildFile.resolveReferences(target);
                    
                    // Only the hash is compared: targets whose reference sets hash alike are
                    // treated as resolving the same way. The long is boxed to a Long map key.
                    long hash = refSet.computeHash();
                    
                    Pair existing;
                    // Example: targets T1 and T2 both have the display name Debug. If T1 gives
                    // hash h1 and T2 gives h2, candidates holds two groups and the file is
                    // reported; if both gave h1, they would share one group and pass.
                    if ((existing = (Pair) candidates.get(hash)) == null) {
                        candidates.put(hash, (existing = 
                            new Pair(refSet, new LinkedList())));
                    }

                    ((List) existing.getSecond()).add(target);
                }
                
                if (candidates.size() > 1) {
                    // the same file resolves to different references in different targets
                    Logger2.getInstance().logPlain("Error: The file " + buildFile.getFullPath() + " has conflicting references in " + value.getKey());
                    ++errors;
                    
                    Logger2.getInstance().log("The raw references are:");
                    
                    // Logs the raw references once, then each group's targets together with the
                    // files they resolved to.
                    for (Iterator i2 = buildFile.getReferences().iterator(); i2.hasNext();) {
                        Logger2.getInstance().log("  " + i2.next());
                    }
                    
                    for (Iterator i = candidates.values().iterator(); i.hasNext();) {
                        Pair group = (Pair) i.next();
                        
                        XmlLineList names = new XmlLineList();
                        
                        for (Iterator i2 = ((List) group.getSecond()).iterator(); i2.hasNext();) {
                            Target attempt = (Target) i2.next();
                            // Each target is listed by its key in native separators and by its
                            // parent's display name.
                            names.add(
                                FileUtil.toNativeSeparators(attempt.getKey())
                                    + " from " + attempt.getParent().getDisplayName());
                        }
                        
                        Logger2.getInstance().log("In context(s) " + names.join(", ") + " these resolved to:");
                        
                        JobReferenceSet refSet = (JobReferenceSet) group.getFirst();
                        
                        for (Iterator i2 = refSet.iterator(); i2.hasNext();) {
                            BuildFile resolved = (BuildFile) i2.next();
                        
                            Logger2.getInstance().log("  " + resolved.getFullPath());
                        }
                    }
                }
            }
            
            if (owner.isAborted()) {
                return BuildRunner.CANCELLED_RESULT;
            }
            
            owner.incrementProgress();
        }

        // Fails with code 1, and the message gives the number counted above.
        if (errors > 0) {
            return new CommandResult(1, "Reference integrity errors found with " + 
                errors + " files");
        } else {
            return null;
        }
    }

    @Override
    public final String toString() {
        return "Checking References";
    }

    @Override
    public final boolean isAsync() {
        return true;
    }
}
