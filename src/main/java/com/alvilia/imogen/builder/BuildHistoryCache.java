package com.alvilia.imogen.builder;

import com.alvilia.imogen.io.ObjectFileReader;
import com.alvilia.imogen.utils.Platform;

import java.io.File;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Build history read from the history file; when the read yields null, an empty history is used.
 */
public final class BuildHistoryCache
{
    private Map cache;

    public BuildHistoryCache()
    {
        // The object read from the file is cast straight to a Map; any other type throws
        // ClassCastException.
        // The history file sits in the user's own Imogen directory.
        cache = (Map)ObjectFileReader.readObject(new File(Platform.getPlatformInfo().getRootDir(), "history"));

        if (cache == null)
        {
            // create new if failure
            cache = new HashMap();
        }
        else
        {
            // flush the cache
            long now = System.currentTimeMillis();

            for (Iterator i = cache.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)i.next();
                CacheEntry value = (CacheEntry)entry.getValue();

                if (now > 30L * 24L * 60L * 60L * 1000L)
                {
                    i.remove();

                    continue;
                }

                for (Iterator j = ((CacheEntry)entry.getValue()).getEntries().entrySet().iterator(); j.hasNext();)
                {
                    Map.Entry mapEntry = (Map.Entry)j.next();
                    SerializableStub stub = (SerializableStub)mapEntry.getValue();

                    if (now > 10L * 24L * 60L * 60L * 1000L)
                    {
                        j.remove();
                    }
                }
            }
        }
    }

    public final synchronized void flush()
    {
    }

    /**
     * Returns an iterator over the live entry view, so removing through it changes the cache.
     */
    public final Iterator entries()
    {
        return cache.entrySet().iterator();
    }
}
