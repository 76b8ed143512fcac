/*
 * Converts a variable's value to forward-slash form for the $(var, unix) expansion. evaluate
 * resolves the name in the given scope, evaluates it with the scoped processor and returns the
 * converted text. describe supplies the help line.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class UnixFunction implements VariableFunction {
  public UnixFunction() {
  }

  /**
   * Only flips '\' to '/'. Unlike cygwin, it does not rewrite drive letters into /cygdrive paths.
   */
  public final String evaluate( DocumentParser scopedProcessor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    // The variable and the function name are the only arguments; any other count throws.
    if( args.length != 2 ) {
      throw new LocatedException( "Too many arguments for 'unix'" );
    }
    Value target = properties.lookup( thisConfig, args[0] );
    // A missing variable raises an error naming it instead of yielding "".
    if( target == null ) {
      throw UnknownVariableException.create( args[0], scopedProcessor );
    }

    // The drive prefix is kept, so "C:\src\a.c" becomes "C:/src/a.c".
    return target.evaluate( scopedProcessor ).replace( '\\', '/' );
  }

  public final String describe() {
    return "$(var, unix) replaces all MS slashes '\\' to Unix style '/'.";
  }
}
