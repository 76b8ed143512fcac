/*
 * Builds the $(var, wrap, before, after) expansion. evaluate resolves the variable in the given
 * scope and resolves both wrap expressions. It splits the variable's value into elements,
 * surrounds each with the two words and rejoins them. describe supplies the help line.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class WrapFunction implements VariableFunction {
  public WrapFunction() {
  }

  /**
   * The layout is var, name, before, after, and both words are evaluated once before splitting. "a
   * b" with "-I" and "/" gives "-Ia/ -Ib/", rejoined with single spaces.
   */
  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    // Both wrap expressions are required, so the layout must have exactly four entries.
    if( args.length != 4 ) {
      throw new LocatedException( "Incorrect number of arguments for 'wrap'" );
    }
    Value var = properties.lookup( thisConfig, args[0] );
    // The wrap expressions are resolved only after this lookup succeeds, so an undefined variable
    // fails first.
    if( var == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }
    String beforeWord = properties.resolve( processor, thisConfig, args[2] );
    String afterWord = properties.resolve( processor, thisConfig, args[3] );
    XmlLineList elements = XmlLineList.parseArgs( var.evaluate( processor ) );
    for( int i = 0; i < elements.size(); ++ i ) {
      // The before word goes first and the after word last, so "x" with "[" and "]" gives "[x]".
      elements.set( i, beforeWord + elements.get( i ) + afterWord );
    }
    return elements.join( " " );
  }

  public final String describe() {
    return "$(var, wrap, prefix-expr, suffix-expr) Wraps each member of the contents of the variable with the expressions passed.";
  }
}
