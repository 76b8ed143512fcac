/*
 * Yields the build version with dots turned to commas, cut at the first space, and trimmed of
 * trailing non-digits.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.eval.Value;

final class TrailingDigitsTrimmer extends Value {

	TrailingDigitsTrimmer( Workspace project ) {
		super();
	}

	@Override
	public final String evaluate( DocumentParser proc ) {
		String out = BuildInfo.VERSION.replace( '.', ',' );
		int end;
		// For example, "1.2b beta" becomes "1,2b" here and "1,2" after the loop.
		if( (end=out.indexOf(' ')) > 0 ) out = out.substring( 0, end );
		// Assumes at least one digit remains before the first space.
		while( !Character.isDigit(out.charAt(out.length()-1)) ) {
			out = out.substring( 0, out.length()-1 );
		}
		return out;
	}

}
