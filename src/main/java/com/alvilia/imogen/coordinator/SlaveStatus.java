/*
 * Five fixed slave status constants; Ready has ordinal 0.
 */
package com.alvilia.imogen.coordinator;

public enum SlaveStatus {
	Ready,
	Ignored,
	JobDone,
	Unavailable,
	KeepAlive
}
