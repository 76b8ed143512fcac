/*
 * Pairs a key with a value for browsing, where equality, hashing and ordering depend only on the
 * key. The value is expanded into a target collection in a form chosen by its type.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;

import java.util.Collection;

public final class NamedValue implements Browsable, Comparable {
	private Object key;
	private Object value;
	
	NamedValue(Object key, Object value) {
		this.key = key;
		this.value = value;
	}
	
	/* (non-Javadoc)
	 * @see com.alvilia.imogen.Browsable#browse(com.alvilia.imogen.builder.BuildManager, java.util.Collection)
	 */
	public final void browse(BuildManager manager, Collection targets) {
		// A null value shows as the text "(null)". A Browsable value adds its own entries. A
		// Collection is wrapped in a node labelled with the key's text, and anything else is added
		// as-is.
		if (value == null) {
			targets.add("(null)");
			
		} else if (value instanceof Browsable) {
			((Browsable) value).browse(manager, targets);

		} else if (value instanceof Collection) {
			targets.add(new NodeCollection(key.toString(), (Collection) value));
			
		} else {
			targets.add(value);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		return key.toString();
	}

	private int compareKeys(NamedValue other) {
		// Keys are compared as strings, so the key "10" sorts before "9".
		return key.toString().compareTo(other.key.toString());
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public final int hashCode() {
		return key.hashCode();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(Object o) {
		if (o instanceof NamedValue) {
			if (compareKeys((NamedValue) o) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @return Returns the value.
	 */
	public final Object getValue() {
		return value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public final int compareTo(Object obj) {
		// Passing anything other than a NamedValue throws ClassCastException.
		NamedValue other = (NamedValue) obj;
		return compareKeys(other);
	}
}
