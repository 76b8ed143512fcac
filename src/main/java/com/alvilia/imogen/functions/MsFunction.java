/*
 * Converts a variable's value to backslash-separated form for the $(var, ms) expansion. evaluate
 * looks the name up in the given scope, evaluates it through the processor and returns the
 * converted text. describe supplies the help line.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class MsFunction implements VariableFunction {
  public MsFunction() {
  }

  /**
   * Only flips '/' to '\'. Unlike uncygwin, it does not rewrite /cygdrive paths into drive
   * letters.
   */
  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    // Any count other than two is rejected, since this conversion takes no extra expressions.
    if( args.length != 2 ) {
      throw new LocatedException( "Too many arguments for 'ms'" );
    }
    Value target = properties.lookup( thisConfig, args[0] );
    // An undefined name is an error here rather than an empty result.
    if( target == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }

    // Existing backslashes are kept, so "a/b\c" becomes "a\b\c".
    return target.evaluate( processor ).replace( '/', '\\' );
  }

  public final String describe() {
    return "$(var, ms) replaces all UNIX slashes '/' to MS style '\\'.";
  }
}
