/*
 * Variable function that expands a variable if it exists and yields the empty string otherwise.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.xml.DocumentParser;

public final class OptionalFunction implements VariableFunction {
  public OptionalFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) {
    // There is no argument count check. An empty args array makes args[0] throw
    // ArrayIndexOutOfBoundsException, and the name is trimmed before lookup.
    Value var = properties.lookup( thisConfig, args[0].trim() );
    if( var == null ) {
      return "";
    }
    else {
      return var.evaluate( processor );
    }
  }
  public final String describe() {
    return "$(var, optional) evaluates to the value of 'var' or the empty string if var does not exists.";
  }
}
