/*
 * Variable function that puts a resolved expression in front of every element of a variable's
 * value.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class PrefixFunction implements VariableFunction {
  public PrefixFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    if( args.length != 3 ) {
      throw new LocatedException( "Incorrect number of arguments for 'prefix'" );
    }
    Value var = properties.lookup( thisConfig, args[0] );
    if( var == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }
    // The prefix is resolved as an expression in the current scope, while the variable's value is
    // split by XmlLineList.parseArgs.
    String word = properties.resolve( processor, thisConfig, args[2] );
    XmlLineList elements = XmlLineList.parseArgs( var.evaluate( processor ) );
    for( int i = 0; i < elements.size(); ++ i ) {
      // For elements a and b with expression -I, the result after the join below is "-Ia -Ib".
      elements.set( i, word + elements.get( i ) );
    }
    return elements.join( " " );
  }

  public final String describe() {
    return "$(var, prefix, expression) Prefixes each member of the contents of the variable with the expression passed.";
  }
}
