/*
 * Keeps one shared table of timings keyed by job title or any string, adding a count and a
 * millisecond total for each key. It prints the time elapsed since the instance was created, then
 * each key's total and average.
 */
package com.alvilia.imogen.builder;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.builder.jobs.Job;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
* Utility to record timings for jobs.
*/
public final class BuildTimer {
	private static BuildTimer instance = new BuildTimer();
	
	public static BuildTimer getInstance() {
		return instance;
	}
	
	private Map timings = new HashMap();
	/**
	 * The start time, in milliseconds from nanoTime, is taken when the single instance is created.
	 */
	private long timeThen = System.nanoTime() / 1000000L;
	
	private BuildTimer() {
	}
	
	/**
	* Report all recorded times.
	*/
	public final void report(final PrintStream fos) {
		final long e = System.nanoTime() / 1000000L - timeThen;
		
		fos.println("Time taken: " + AddressUtils.formatTime(e));
		
		// Keys are copied into a TreeSet so they print in sorted order; keys whose total is zero
		// are skipped.
		for (Object key1 : new TreeSet(timings.keySet())) {
			final String key = (String) key1;
			final Counts record = (Counts) timings.get(key);
			
			if (record.total > 0) {
				if (record.count == 1) {
					fos.println("\t" + key + ": " + AddressUtils.formatTime(record.total));
				} else {
					// The average uses integer division, e.g. 1000 ms over 3 jobs shows 333 per
					// job.
					fos.println("\t"
						+ key
						+ ": "
						+ AddressUtils.formatTime(record.total)
						+ " for "
						+ record.count
						+ " jobs, "
						+ AddressUtils.formatTime(record.total / record.count)
						+ "/job");
				}
			}
		}
	}
	
	/**
	* Record the time a job took.
	*/
	public final synchronized void record(final Job job, final long timetaken) {
		record(job.getTitle(), timetaken);
	}
	
	/**
	* Record the time some string took.
	*/
	public final synchronized void record(final String job, final long timetaken) {
		Counts record = (Counts) timings.get(job);
		if (record == null) {
			timings.put(job, record = new Counts());
		}
		record.count++;
		// The time taken is divided by one million, so it is expected in nanoseconds; each record
		// is cut to whole milliseconds before summing, so jobs under 1 ms add nothing to the
		// total.
		record.total += timetaken / 1000000;
	}
}
