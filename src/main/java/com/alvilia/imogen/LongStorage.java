package com.alvilia.imogen;

import com.alvilia.imogen.utils.PersistentCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Persistent cache of Long objects
 */
final class LongStorage extends PersistentCache {


	/**
	 * Caches one Long per key. Each entry is one 8-byte big-endian value, as written by
	 * DataOutputStream.
	 */
	LongStorage( File filename, String configId, int version ) {
		super( filename, configId, version );
	}


	@Override
	public final void readValue( DataInputStream src, Long key, long generation ) throws IOException {
		put( key, generation, Long.valueOf(src.readLong()) );
	}
	
	
	@Override
	public final void writeValue( DataOutputStream dest, Object entry ) throws IOException {
		// Must stay the mirror of readValue: exactly one long per entry.
		Long value = (Long)entry;
		dest.writeLong( value );
	}
	
	
}
