/*
 * Tool-cache key of a name and target types, ordered by name ignoring case, then by compareValues
 * on the types, so "Cc" and "cc" with equal types are the same key.
 */
package com.alvilia.imogen;

public final class CacheKey implements Comparable
{
    String name;
    TargetTypes targetTypes;

    public CacheKey(String name, TargetTypes targetTypes)
    {
        this.name = name;
        this.targetTypes = targetTypes;
    }

    public final int compareTo(Object obj)
    {
        CacheKey other = (CacheKey)obj;
        int comparison = name.compareToIgnoreCase(other.name);

        if (comparison == 0)
        {
            comparison = targetTypes.compareValues(other.targetTypes);
        }

        return comparison;
    }
}
