package com.alvilia.imogen.builder;

import com.alvilia.util.Formats;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
* Build history entry holding a map of records.
*/
public final class BuildHistory implements Serializable {
	private Map records;
	
	// Make some records
	public BuildHistory() {
		// getRecords returns this map itself, so BuildCache removes records from it in place.
		records = new HashMap();
	}
	
	// Get the records
	public final Map getRecords() {
		return records;
	}
	
	// Convert to string
	@Override
	public final String toString() {
		return null + ", " + null + ", " + null + ", " + Formats.collectionToString(records.keySet());
	}
}
