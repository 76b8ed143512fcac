/*
 * Variable function that replaces literal text inside a variable's value, with both the search
 * text and the replacement resolved as expressions first.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class ReplaceFunction implements VariableFunction {
  public ReplaceFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    if( args.length != 4 ) {
      throw new LocatedException( "Wrong number of arguments, expecting  $(var, replace, \"string\", \"string\"" );
    }
    Value var = properties.lookup( thisConfig, args[0] );
    if( var == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }
    String pattern = properties.resolve( processor, thisConfig, args[2] );
    String replacement = properties.resolve( processor, thisConfig, args[3] );
    // String.replace treats the pattern literally, not as a regex, and replaces every occurrence.
    // An empty pattern inserts the replacement around every character, so "ab" becomes "-a-b-" for
    // replacement "-".
    return var.evaluate( processor ).replace( pattern, replacement );
  }

  public final String describe() {
    return "$(var, replace, expr1, expr2) replaces all occurences of expr1 with expr2";
  }
}
