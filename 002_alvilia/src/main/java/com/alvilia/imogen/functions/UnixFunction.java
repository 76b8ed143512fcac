package com.alvilia.imogen.functions;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.UndefinedVariableException;

public final class UnixFunction implements VariableFunction {
  public UnixFunction() {
  }

  /**
   * Only flips '\' to '/'. Unlike cygwin, it does not rewrite drive letters into /cygdrive paths.
   */
  public final String evaluate( XmlProcessor scopedProcessor, String thisConfig, String[] args, PropertyMap properties ) throws LocatedException {
    if( args.length != 2 ) {
      throw new LocatedException( "Too many arguments for 'unix'" );
    }
    Value target = properties.lookup( thisConfig, args[0] );
    if( target == null ) {
      throw new UndefinedVariableException( args[0] );
    }

    return target.evaluate( scopedProcessor ).replace( '\\', '/' );
  }

  public final String describe() {
    return "$(var, unix) replaces all MS slashes '\\' to Unix style '/'.";
  }
}
