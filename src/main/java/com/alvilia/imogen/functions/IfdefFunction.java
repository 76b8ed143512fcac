/*
 * Conditional expansion that picks one of two expressions depending on whether a variable exists
 * in the given scope.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;

public final class IfdefFunction implements VariableFunction {
  public IfdefFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    // Three or four arguments are accepted, that is, the variable and function name plus one or
    // two expressions.
    if( args.length < 3 ) {
      throw new LocatedException( "Insufficient arguments for 'ifdef'" );
    }
    if( args.length > 4 ) {
      throw new LocatedException( "Too many arguments for 'ifdef'" );
    }
    // Only the chosen expression is resolved. With x undefined, $(x, ifdef, a, b) resolves b and
    // never touches a, and without b it yields the empty string.
    Value var = properties.lookup( thisConfig, args[0].trim() );
    if( var == null ) {
      if( args.length == 4 ) {
        return properties.resolve( processor, thisConfig, args[3] );
      }
      else {
        return "";
      }
    }
    else {
      return properties.resolve( processor, thisConfig, args[2] );
    }
  }
  public final String describe() {
    return "$(var1, ifdef, expr1 [,expr2]) evaluates to the value of 'expr1' if var1 is defined. If it isn't it will evaluate to the value of 'expr2' if given, or an empty string.";
  }
}
