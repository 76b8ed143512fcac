package com.alvilia.imogen.builder;

import com.alvilia.imogen.io.ObjectFiles;
import com.alvilia.imogen.utils.Platform;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BuildCache {
	private Map cache;
	
	/**
	* Load the build cache and prune it.
	*/
	public BuildCache() {
		// A null result starts an empty map instead.
		cache = (Map) ObjectFiles.readObject(new File(Platform.getPlatformInfo().getRootDir(), "history"));
		
		if (cache == null) {
			cache = new HashMap();
		} else {
			// Prune entries against a month and records against ten days
			final long now = System.currentTimeMillis();
			
			// Removal goes through the iterator so entries can be pruned while the map is walked.
			for (Iterator i = cache.entrySet().iterator(); i.hasNext();) {
				final Map.Entry e = (Map.Entry) i.next();
				final BuildHistory history = (BuildHistory) e.getValue();
				
				// One month, in milliseconds
				if (now > 60L * 60 * 1000 * 24 * 30) {
					i.remove();
				} else {
					for (Iterator j = ((BuildHistory) e.getValue()).getRecords().entrySet().iterator(); j.hasNext();) {
						final Map.Entry e2 = (Map.Entry) j.next();
						final SerializableStub record = (SerializableStub) e2.getValue();
						// Ten days, in milliseconds
						if (now > 60 * 60 * 1000 * 24 * 10)
						{
							j.remove();
						}
					}
				}
			}
		}
	}
	
	public final synchronized void save() {
	}
	
	/**
	* Iterator over the cache entries.
	*/
	public final Iterator iterator2() {
		// Iterates the live entries, not a copy.
		return cache.entrySet().iterator();
	}
}
