package com.alvilia.imogen.builder;

import java.util.concurrent.atomic.AtomicLong;

/**
* An action paired with the deadline at which it is due.
*/
final class DelayedAction implements Comparable {
	// The point in time at which to trigger the action
	private long deadline;
	
	// The action to run
	Action action;
	
	// Creation order, used to order actions whose deadline and hash code are the same
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private final long order = SEQUENCE.getAndIncrement();
	
	/**
	* Create a new DelayedAction at some time.
	*/
	DelayedAction(final long init_deadline, final Action init_action) {
		this.deadline = init_deadline;
		this.action   = init_action;
	}
	
	/**
	* Is this action before another time?
	*/
	final boolean isBefore(final long time) {
		// The sign of the difference is used instead of comparing directly, so the result stays
		// right across long wraparound while the two times are less than half the long range
		// apart.
		final long difference = deadline - time;
		return difference < 0;
	}
	
	
	/**
	* Retrieve this action's deadline as a long.
	*/
	public final long getDeadline() {
		return deadline;
	}
	
	/**
	* Identity equality.
	*/
	@Override
	public final boolean equals(final Object rhs) {
		// Only the same instance is equal, matching compareTo, which returns 0 only for that case.
		return (this == rhs);
	}
	
	@Override
	public final String toString() {
		return action + "@" + Long.toString(deadline);
	}
	
	
	/**
	* Earlier deadlines sort first.
	*/
	@Override
	public final int compareTo(final Object obj) {
		final DelayedAction t1 = this;
		final DelayedAction t2 = (DelayedAction) obj;
		
		// equality first.
		if (t2 == t1) {
			return 0;
		}
		
		// if both times are equal, then test the action's hash code instead;
		// only the same instance compares as equal.
		final long timedifference = t1.deadline - t2.deadline;
		// Deadlines are ordered through their difference, the same way as isBefore.
		if (timedifference < 0) {
			return -1;
		} else if (timedifference > 0) {
			return 1;
		} else {
			final int hashdifference = t1.action.hashCode() - t2.action.hashCode();
			if (hashdifference > 0) {
				return 1;
			} else if (hashdifference < 0) {
				return -1;
			} else {
				return (t1.order < t2.order) ? -1 : 1;
			}
		}
	}
}
