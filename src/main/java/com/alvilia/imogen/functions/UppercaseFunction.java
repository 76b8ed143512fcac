/*
 * Variable function returning a variable's evaluated value in upper case.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class UppercaseFunction implements VariableFunction {
  public UppercaseFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    // Any argument count other than two is rejected.
    if( args.length != 2 ) {
      throw new LocatedException( "Too many arguments for 'uppercase'" );
    }
    Value target = properties.lookup( thisConfig, args[0] );
    if( target == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }

    // String.toUpperCase() with no argument uses the default locale, so results can differ between
    // machines.
    return target.evaluate( processor ).toUpperCase();
  }

  public final String describe() {
    return "$(var, uppercase) converts the variable to upper case.";
  }
}
