/*
 * Variable function returning a variable's evaluated value in lower case.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class LowercaseFunction implements VariableFunction {
  public LowercaseFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    // Any argument count other than two is rejected.
    if( args.length != 2 ) {
      throw new LocatedException( "Too many arguments for 'lowercase'" );
    }
    Value target = properties.lookup( thisConfig, args[0] );
    if( target == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }

    // String.toLowerCase() with no argument uses the default locale, so results can differ between
    // machines.
    return target.evaluate( processor ).toLowerCase();
  }

  public final String describe() {
    return "$(var, lowercase) converts the variable to lower case.";
  }
}
