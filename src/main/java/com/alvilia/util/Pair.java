/*
 * Holds two possibly null objects in final fields, compares them with equals and hashes them once
 * at construction.
 */
package com.alvilia.util;

public final class Pair {

    public Pair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
        // Null parts count as 0, e.g. part hashes 2 and 5 give 2 * 31 + 5 = 67.
        this.hash = ((this.first == null) ? 0 : (this.first.hashCode() * 31)) + ((this.second == null) ? 0 : this.second.hashCode());
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final int hashCode() {
        return this.hash;
    }

    public final boolean equals(final Object o) {
        boolean b;
        if (this == o) {
            b = true;
        }
        else if (o == null || !this.getClass().isInstance(o)) {
            b = false;
        }
        else {
            final Pair pair = (Pair)this.getClass().cast(o);
            // Each part matches when both are null or this part's equals accepts the other's.
            b = ((this.first == null) ? (pair.first == null) : this.first.equals(pair.first)) && ((this.second == null) ? (pair.second == null) : this.second.equals(pair.second));
        }
        return b;
    }

    private final Object first;
    private final Object second;
    private final transient int hash;
}
