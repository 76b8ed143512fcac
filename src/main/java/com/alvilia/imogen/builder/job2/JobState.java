/*
 * The four states a job passes through during a build.
 */
package com.alvilia.imogen.builder.job2;

public enum JobState {
	Succeeded,
	Failed,
	Building,
	Waiting
}
