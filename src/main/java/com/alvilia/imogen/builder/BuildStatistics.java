/*
 * Counts started, passed, failed and skipped builds in atomic counters on one shared instance, and
 * notifies Observers after every update. Each record method bumps one counter, then calls
 * notifyChanged. Observers receive no argument and must read the getters, whose values may already
 * include later updates from other threads.
 */
package com.alvilia.imogen.builder;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

public final class BuildStatistics extends Observable {
	/**
	 * Record a build result
	 */
	public final void recordResult(boolean result) {
		if (result) {
			passed.incrementAndGet();
		} else {
			failed.incrementAndGet();
		}
		notifyChanged();
	}

	private void notifyChanged() {
		// setChanged must come first; without it notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}

	public final void recordSkipped() {
		skipped.incrementAndGet();
		notifyChanged();
	}

	public final void recordStarted() {
		started.incrementAndGet();
		notifyChanged();
	}

	public final int getPassed() {
		return passed.get();
	}

	public final int getFailed() {
		return failed.get();
	}

	public final int getSkipped() {
		return skipped.get();
	}

	public final int getStarted() {
		return started.get();
	}

	private final AtomicInteger passed = new AtomicInteger(0);
	private final AtomicInteger failed = new AtomicInteger(0);
	private final AtomicInteger started = new AtomicInteger(0);
	private final AtomicInteger skipped = new AtomicInteger(0);

	public static final BuildStatistics instance = new BuildStatistics();
}
