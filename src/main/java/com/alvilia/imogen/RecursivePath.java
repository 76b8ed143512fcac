package com.alvilia.imogen;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.StringHasher;

import java.util.Comparator;

/**
 * A path with a name mask that also indicates whether subdirectories are to be recursed.
 */
public final class RecursivePath implements Comparable {

    private String path;

    private String name;

    private boolean recurse;

    /**
     * Creates a new RecursivePath object.
     * @param path the path
     * @param name the name mask for the path
     * @param recurse true if subdirectories are to be recursed
     */
    public RecursivePath(String path, String name, boolean recurse) {
        this.path = path;
        this.name = name;
        this.recurse = recurse;
    }

    /**
     * Are two recursive paths the same class and have the same field values?
     * @param obj the object to be compared with
     * @return true if the two objects have the same contents
     */
    public final boolean equals(Object obj) {
        // Also false for null.
        if (!(obj instanceof RecursivePath)) {
            return false;
        }
        RecursivePath other = (RecursivePath) obj;
        if (compareWith(other) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compare with another object.
     * @param other the other recursive path
     * @return an integer less than, equal to or greater than zero, indicating the magnitude of the
     *    comparison
     */
    private int compareWith(RecursivePath other) {
        // Ordering is path, then name under the platform comparator, then recurse with false
        // before true.
        Comparator comparator = Platform.getComparator();
        int result = comparator.compare(path, other.path);
        if (result == 0) {
            result = comparator.compare(name, other.name);
        }
        if (result == 0) {
            Boolean v1 = recurse;
            Boolean v2 = other.recurse;
            result = v1.compareTo(v2);
        }
        return result;
    }

    /**
     * Get a platform-appropriate hash-code for the path, name and recursion flag.
     * @return a hash code derived from the field
     */
    public final int hashCode() {
        // equals rests on the platform comparator, so this hasher must give equal hashes to any
        // paths and names that comparator treats as equal.
        StringHasher hasher = Platform.getHelper();
        long pathHash = hasher.hash(path);
        long nameHash = hasher.hash(name);
        // Both 64-bit hashes are combined by XOR, recurse flips the lowest bit, and the cast keeps
        // the low 32 bits.
        long hash = pathHash ^ nameHash ^ (recurse ? 1 : 0);
        return (int) hash;
    }

    /**
     * Get the path of the files.
     * @return the path
     */
    public final String getPath() {
        return path;
    }

    /**
     * Get the name pattern used to mask file names for selection.
     * @return the name mask
     */
    public final String getName() {
        return name;
    }

    /**
     * Should the selector recurse subdirectories of this directory?
     * @return true if recursion is required, otherwise false
     */
    public final boolean isRecurse() {
        return recurse;
    }

    /**
     * Represent the object as a string.
     * @return the path, name and recursion flag
     */
    public final String toString() {
        return path + "/" + name + (recurse ? " (recurse)" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Compare one recursive path with another.
     * @param obj the other recursive path
     * @return an integer less than, equal to or greater than zero, indicating the magnitude of the
     *    comparison
     */
    public final int compareTo(Object obj) {
        RecursivePath other = (RecursivePath) obj;
        return compareWith(other);
    }

}
