/*
 * Maps a name, ignoring case, to Source or Target; parse throws LocatedException for any other
 * name, such as "src".
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;

enum Relativity {

	Source,
	Target;
	
	static Relativity parse( String name ) throws LocatedException {
		if( name.equalsIgnoreCase( "source" ) ) return Relativity.Source;
		if( name.equalsIgnoreCase( "target" ) ) return Relativity.Target;
		throw new LocatedException( "Unknown relativity '" + name + "'" );
	}
	
}
