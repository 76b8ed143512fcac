/*
 * Persists sets of strings in a PersistentCache. Each entry is written as an int count followed by
 * that many UTF strings, and readValue rebuilds a SortedArraySet from the same layout.
 */
package com.alvilia.imogen;

import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.utils.PersistentCache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

final class StringListStorage extends PersistentCache {

	StringListStorage( Workspace workspace, File filename, String configId, int version ) {
		super( filename, configId, version );
	}


	@Override
	public final void readValue( DataInputStream src, Long key, long generation ) throws IOException {
		int length = src.readInt();
		SortedArraySet list = new SortedArraySet( String.class, length );
		for( int i=0; i<length; i++ ) {
			// appendElement adds the strings in stored order, which writeValue took from index
			// order, so a set comes back in the order it was saved.
			list.appendElement( src.readUTF() );
		}
		put( key, generation, list );
	}
	
	
	@Override
	public final void writeValue( DataOutputStream dest, Object entry ) throws IOException {
		SortedArraySet list = (SortedArraySet)entry;	
		// Writes in the same layout readValue reads back, taking elements in index order.
		int length = list.size();
		dest.writeInt( length );
		for( int i=0; i<length; i++ ) {
			dest.writeUTF( (String)list.elementAt(i) );
		}
	}

}
