package com.alvilia.imogen.builder;

/**
 * Orders tasks by deadline, then by creation order, so tasks with equal deadlines keep the order
 * in which they were created.
 */
final class DelayedTask implements Comparable {
	DelayedTask(long deadline, Task task) {
		this.deadline = deadline;
		this.task = task;
		sequence = nextSequence++;
	}

	/**
	 * Determine if this task is due to run.
	 *
	 * @param now baseline time for comparison
	 * @return true if due, or overdue, false if not yet time
	 */
	final boolean isDue(long now) {
		final long diff = deadline - now;
		// Due only when the deadline is strictly earlier. A deadline of 100 is not due at now 100,
		// but is due at now 101.
		return diff < 0;
	}

	public final long getDeadline() {
		return deadline;
	}

	/**
	 * Equal only to itself, which fits compareTo, since sequences differ between instances.
	 */
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		return false;
	}

	public final String toString() {
		return task + "@" + Long.toString(deadline);
	}

	public final int compareTo(Object obj) {
		DelayedTask task = (DelayedTask) obj;
		if (task == this) return 0;
		{
			final long dt = deadline - task.deadline;
			if (dt < 0) return -1;
			if (dt > 0) return 1;
		}
		// Same deadline, order by sequence
		{
			return this.sequence - task.sequence;
		}
	}

	Task task;
	private long deadline;
	private int sequence;

	private static int nextSequence = 0;
}
