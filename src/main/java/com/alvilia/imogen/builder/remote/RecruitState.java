/*
 * Four recruiting stages: Waiting, Recruiting, Finished and Full.
 */
package com.alvilia.imogen.builder.remote;

public enum RecruitState
{

	Waiting,
	Recruiting,
	Finished,
	Full;
}
