package com.alvilia.imogen.builder;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

/**
* Counts build outcomes and notifies observers on every change.
*/
public final class BuildStats extends Observable {
	// Number of successes
	private AtomicInteger successCount = new AtomicInteger(0);
	
	// Number of failures
	private AtomicInteger failureCount = new AtomicInteger(0);
	
	// Number of errors
	private AtomicInteger errorCount   = new AtomicInteger(0);
	
	// Number of skipped builds
	private AtomicInteger skippedCount = new AtomicInteger(0);
	
	
	// Shared instance
	public static final BuildStats INSTANCE = new BuildStats();
	
	/**
	* Record the outcome of a job.
	*/
	public final void recordOutcome(final boolean success) {
		if (success) {
			// Atomic counters keep concurrent calls from losing counts; observers are notified
			// once per call.
			successCount.incrementAndGet();
		} else {
			failureCount.incrementAndGet();
		}
		
		notifyChanged();
	}
	
	private void notifyChanged() {
		// Observable only notifies while the changed flag is set, so setChanged must come first;
		// notifyObservers clears it again.
		setChanged();
		notifyObservers();
	}
	
	/**
	* Record that a job was skipped.
	*/
	public final void recordSkipped() {
		skippedCount.incrementAndGet();
		notifyChanged();
	}
	
	/**
	* Record an error.
	*/
	public final void recordFailure() {
		// Counts into errorCount, which is separate from failureCount used by
		// recordOutcome(false).
		errorCount.incrementAndGet();
		notifyChanged();
	}
	
	public final int getSuccessCount() {
		return successCount.get();
	}
	
	public final int getFailureCount() {
		return failureCount.get();
	}
	
	
	public final int getSkippedCount() {
		return skippedCount.get();
	}
	
	public final int getErrorCount() {
		return errorCount.get();
	}
}
