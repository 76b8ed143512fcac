package com.alvilia.imogen;

import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.functions.ValueProvider;

final class TrailingDigitsTrimmer extends ValueProvider {

	TrailingDigitsTrimmer( Workspace project ) {
		super();
	}

	@Override
	public final String getValue( XmlProcessor proc ) {
		String out = ImogenProperties.VERSION.replace( '.', ',' );
		int end;
		if( (end=out.indexOf(' ')) > 0 ) out = out.substring( 0, end );
		// Assumes at least one digit remains before the first space.
		while( !Character.isDigit(out.charAt(out.length()-1)) ) {
			out = out.substring( 0, out.length()-1 );
		}
		return out;
	}

}
