package com.alvilia.imogen.functions;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.UndefinedVariableException;

public final class PrefixFunction implements VariableFunction {
  public PrefixFunction() {
  }

  /**
   * Splits the variable's value, prepends the evaluated word to each element and rejoins with
   * single spaces. "a b" with "-I" gives "-Ia -Ib", and the original spacing is lost.
   */
  public final String evaluate( XmlProcessor processor, String thisConfig, String[] args, PropertyMap properties ) throws LocatedException {
    if( args.length != 3 ) {
      throw new LocatedException( "Incorrect number of arguments for 'prefix'" );
    }
    Value var = properties.lookup( thisConfig, args[0] );
    if( var == null ) {
      throw new UndefinedVariableException( args[0] );
    }
    String word = properties.evaluate( processor, thisConfig, args[2] );
    StringList elements = StringList.split( var.evaluate( processor ) );
    for( int i = 0; i < elements.size(); ++ i ) {
      elements.set( i, word + elements.get( i ) );
    }
    return elements.join( " " );
  }

  public final String describe() {
    return "$(var, prefix, expression) Prefixes each member of the contents of the variable with the expression passed.";
  }
}
