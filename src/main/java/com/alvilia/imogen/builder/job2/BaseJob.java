package com.alvilia.imogen.builder.job2;

import com.alvilia.imogen.SendPolicy;

/**
 * An abstract job. This is largely used to abstract out internal, non-file
 * depending jobs, such as ones which perform analysis of other jobs etc.
 */
public abstract class BaseJob extends BuildJob {

	/**
	 * Every internal job starts with SendPolicy.Never. A subclass may change it afterwards.
	 */
	BaseJob() {
		setConfig(SendPolicy.Never);
	}
}
