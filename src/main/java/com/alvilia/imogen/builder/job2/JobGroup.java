/*
 * Holds a named, ordered list of build jobs and keeps each job's report reference pointing at the
 * group it belongs to. add and remove set and clear that reference. The select methods filter the
 * jobs into new lists using each job's build state.
 */
package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.builder.BuildManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JobGroup implements Iterable<BuildJob> {
	
	

	private String name;
	private List<BuildJob> jobs;
	private boolean sealed;
	
	public JobGroup(String name) {
		this.name = name;
		this.jobs = new ArrayList<BuildJob>();
	}
	
	
	public final boolean add(BuildJob job) {
		// Links the job to this group before storing it, and remove unlinks it, so the reference
		// follows membership.
		job.setReport(this);
		return this.jobs.add(job);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(int i = 0; i < jobs.size(); i++) {
			if(i != 0) sb.append(", ");
			sb.append(jobs.get(i));
		}
		sb.append("]");
		return sb.toString();
	}

	public Iterator<BuildJob> iterator() {
		return jobs.iterator();
	}
	
	
	public final List<BuildJob> getJobs() {
		// Returns the live list, so changes made through it skip the setReport bookkeeping.
		return jobs;
	}


	public final boolean isEmpty() {
		return jobs.isEmpty();
	}


	public final int size() {
		return jobs.size();
	}


	public final boolean remove(BuildJob job) {
		job.setReport((JobGroup) null);
		return jobs.remove(job);
	}


	public final List<BuildJob> select(BuildManager manager) {
		List<BuildJob> ret = new LinkedList<BuildJob>();
		for(BuildJob job : jobs) {
			if(job.isUpToDate(manager))
				ret.add(job);
		}
		return ret;
	}


	/**
	 * Filters the jobs for whether they need to be built. The build status is recalculated
	 * for each job.
	 * @param manager The build manager
	 * @param needs true if it needs build
	 * @return A list of filtered jobs
	 */
	public final List<BuildJob> selectWhere(BuildManager manager, boolean needs) {
		List<BuildJob> ret = new LinkedList<BuildJob>();
		for(BuildJob job : jobs) {
			// needsBuild runs only when isUpToDate is true. So a job that is not up to date counts
			// as false and is picked when needs is false.
			if((job.isUpToDate(manager) && job.needsBuild(manager, null)) == needs)
				ret.add(job);
		}
		return ret;
	}


	public final String getName() {
		return name;
	}


	public final boolean isSealed() {
		// The flag is only stored and read here.
		return sealed;
	}


	public final void setSealed(boolean sealed) {
		this.sealed = sealed;
	}
	
}
