/*
 * Mutable string key and value pair whose equals and hashCode both use the key and the value, so
 * changing a pair after adding it to a hash collection makes it unfindable there.
 */
package com.alvilia.imogen.builder;

public final class KeyValuePair {

	public final void setKey(String key) {
		this.key = key;
	}

	public final String getKey() {
		return key;
	}

	public final void setValue(String value) {
		this.value = value;
	}

	public final String getValue() {
		return value;
	}

	public final String toString() {
		return key + ", " + value;
	}

	public final boolean equals(Object o) {
		if (o == null || !(o instanceof KeyValuePair)) {
			return false;
		}
		KeyValuePair other = (KeyValuePair) o;
		return (value.equals(other.value) && key.equals(other.key));
	}

	public final int hashCode() {
		// For example, a key hash of 1 and a value hash of 2 give 31*1+2 = 33; null fields count
		// as 0.
		return 31 * (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
	}


	private String key;
	private String value;
}
