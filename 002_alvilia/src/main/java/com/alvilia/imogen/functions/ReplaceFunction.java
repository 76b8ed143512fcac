package com.alvilia.imogen.functions;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.UndefinedVariableException;

public final class ReplaceFunction implements VariableFunction {
  public ReplaceFunction() {
  }

  /**
   * The layout is var, name, search, replacement, and both expressions are evaluated first.
   * String.replace is literal and replaces every match. An empty search inserts the replacement
   * around every character: "ab" becomes "-a-b-".
   */
  public final String evaluate( XmlProcessor processor, String thisConfig, String[] args, PropertyMap properties ) throws LocatedException {
    if( args.length != 4 ) {
      throw new LocatedException( "Wrong number of arguments, expecting  $(var, replace, \"string\", \"string\"" );
    }
    Value var = properties.lookup( thisConfig, args[0] );
    if( var == null ) {
      throw new UndefinedVariableException( args[0] );
    }
    String value1 = properties.evaluate( processor, thisConfig, args[2] );
    String value2 = properties.evaluate( processor, thisConfig, args[3] );
    return var.evaluate( processor ).replace( value1, value2 );
  }

  public final String describe() {
    return "$(var, replace, expr1, expr2) replaces all occurences of expr1 with expr2";
  }
}
