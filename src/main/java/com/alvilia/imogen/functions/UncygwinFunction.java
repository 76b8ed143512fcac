/*
 * Variable function that turns a /cygdrive path into a drive-letter path with backslashes.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class UncygwinFunction implements VariableFunction {
  public UncygwinFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    if( args.length != 2 ) {
      throw new LocatedException( "Too many arguments for 'uncygwin'" );
    }
    Value target = properties.lookup( thisConfig, args[0] );
    if( target == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }

    String path = target.evaluate( processor );
    // The rewrite needs a letter at index 10 followed by '/'. For example, /cygdrive/d/x/y becomes
    // D:\x/y and then D:\x\y, while /cygdrive/d alone only has its slashes flipped.
    if( path.length() > 11 && path.startsWith( "/cygdrive/" ) && Character.isLetter( path.charAt( 10 ) ) && path.charAt( 11 ) == '/' ) {
      path = Character.toUpperCase( path.charAt( 10 ) ) + ":\\" + path.substring( 12 );
    }
    return path.replace( '/', '\\' );
  }

  public final String describe() {
    return "$(var, uncygwin) replaces all UNIX slashes '/' to MS style '\\' and changes /cygdrive/c/path to C:\\path.";
  }
}
