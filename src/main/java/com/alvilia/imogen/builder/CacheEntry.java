/*
 * Serializable holder of a map that starts empty; getEntries hands out the live map, so callers
 * fill and prune it in place.
 */
package com.alvilia.imogen.builder;

import com.alvilia.util.Formats;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class CacheEntry implements Serializable
{
    private Map entries;

    public CacheEntry()
    {
        entries = new HashMap();
    }

    public final Map getEntries()
    {
        return entries;
    }

    @Override
    public final String toString()
    {
        return null + ", " + null + ", " + null + ", " + Formats.collectionToString(entries.keySet());
    }
}
