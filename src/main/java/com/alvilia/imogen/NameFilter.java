package com.alvilia.imogen;

import com.alvilia.util.BuildFileSet;
import com.alvilia.imogen.error.BuildException;

import java.util.Iterator;

/**
 * An object that filters names.
 */
public class NameFilter implements Comparable {

    /**
     * Values are ordered and compared with the case-insensitive comparator set in the constructor.
     */
    protected BuildFileSet values = new BuildFileSet(String.class);
    private int hitCount;

    /**
     * Create a new empty filter.
     */
    public NameFilter() {
        values.setComparator(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Parse a list of class name filter values.
     * @param filterString the string to be parsed
     * @param defaultFilter the filter to be returned if we can't parse
     * @param filterClass the class of filter to create if the filter string is parseable
     * @return a class filter
     * @throws BuildException
     */
    public static NameFilter parse(String filterString, NameFilter defaultFilter, Class filterClass) {
        // A null filterString throws; a blank one returns defaultFilter.
        filterString = filterString.trim();
        if (filterString.length() == 0) {
            return defaultFilter;
        }
        String[] filters = filterString.split(","); //$NON-NLS-1$
        // Possible for input made only of commas: ",".split(",") gives an empty array.
        if (filters.length == 0) {
            return defaultFilter;
        }
        try {
            // filterClass needs an accessible no-arg constructor; any failure here or while adding
            // is rethrown as BuildException. Empty entries such as the middle of "a,,b" are added
            // as "".
            NameFilter filter = (NameFilter) filterClass.newInstance();
            for (int i = 0; i < filters.length; i++) {
                String string = filters[i].trim();
                string = string.intern();
                filter.add(string);
            }
            return filter;
        } catch (Exception exception) {
            throw new BuildException(exception);
        }
    }

    /**
     * Does one of the values in the filter match the parameter?
     * @param name the name to be matched; a leading '!' negates the match
     * @return true if there is a match
     */
    public final boolean matches(String name) {
        // "!x" matches when x is absent; "!!x" matches exactly like "x".
        if (name.length() > 0 && name.charAt(0) == '!') {
            if (matches(name.substring(1))) {
                return false;
            } else {
                return true;
            }
        }
        return values.containsElement(name);
    }

    /**
     * Does this filter contain all the values of another filter?
     * @param other
     * @return true if this filter includes all the values of the other filter
     */
    public final boolean containsAll(NameFilter other) {
        for (Iterator iterator = other.values.iterator(); iterator.hasNext();) {
            // Values of the other filter go through matches(), so a stored "!b" is tested as a
            // negation, not literally.
            if (!matches((String) iterator.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the string representation of the filter, beginning with the first value, and with
     * each subsequent value preceded by a comma and a space.
     * @return a string representing the filter
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator iterator = values.iterator(); iterator.hasNext();) {
            String value = (String) iterator.next();
            if (builder.length() > 0) {
                builder.append(", "); //$NON-NLS-1$
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Add a string to the filter.
     * @param name the string to be added
     * @return true if the string was added to the filter; false if it was already present
     */
    public final boolean add(String name) {
        // hitCount counts added values without a leading '!'; "" counts, and duplicates under the
        // comparator are not added again.
        boolean added = values.addUnique(name);
        if (added) {
            if (name.length() == 0 || name.charAt(0) != '!') {
                hitCount++;
            }
        }
        return added;
    }

    public final int getHitCount() {
        return hitCount;
    }

    public final int compareValues(NameFilter other) {
        return values.compareSets(other.values);
    }

    /**
     * Throws ClassCastException for anything but a NameFilter.
     */
    public int compareTo(Object obj) {
        NameFilter other = (NameFilter) obj;
        return this.compareValues(other);
    }

}
