package com.alvilia.imogen.builder.job2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A JobSet holds a list of jobs together with the JobGroup it belongs to.
 */
public final class JobSet {
	
	
	private List<BuildJob> jobs;
	/**
	 * The group backing this set.
	 */
	private JobGroup group;
	
	
	/**
	 * Creates a set from the jobs of a group
	 * @param group A group to embody
	 */
	public JobSet(JobGroup group) {
		this.group = group;
		// A read-only view of the group's live list. Jobs added to the group show up here, but
		// changing the list through getJobs throws UnsupportedOperationException.
		this.jobs = Collections.unmodifiableList(group.getJobs());
	}
	
	
	
	/**
	 * Creates an empty set with a new group
	 * @param name A name for the group
	 */
	public JobSet(String name) {
		this.group = new JobGroup(name);
		// This list is separate from the new group, so jobs placed here are not in the group.
		this.jobs = new ArrayList<BuildJob>();
	}
	
	
	

	/**
	 * Sets the jobs of the set
	 * @param jobs New list
	 */
	public final void setJobs(List<BuildJob> jobs) {
		// Stores the given list itself, not a copy.
		this.jobs = jobs;
	}
	
	
	/**
	 * Replace this set's jobs with a copy of the specified set.
	 * @param set The set of jobs
	 */
	public final void replaceJobs( Set<BuildJob> set ) {
		// The copy follows the set's iteration order.
		jobs = new ArrayList<BuildJob>(set);
	}

	/**
	 * Gets the internal list of jobs.
	 * @return The job list
	 */
	public final List<BuildJob> getJobs() {
		return jobs;
	}

	/**
	 * Returns true if this set is empty
	 * @return True if there are no jobs on item
	 */
	public final boolean isEmpty() {
		return jobs.isEmpty();
	}

	/**
	 * Marks whether the backing group is sealed
	 */
	public final void setGroupSealed(boolean seal) {
		group.setSealed(seal);
	}
}
