/*
 * Variable function that reads a variable's value and rewrites a drive-letter path into the
 * /cygdrive form with forward slashes.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.UnknownVariableException;

public final class CygwinFunction implements VariableFunction {
  public CygwinFunction() {
  }

  public final String evaluate( DocumentParser processor, String thisConfig, String[] args, Variables properties ) throws LocatedException {
    // Any argument count other than two is rejected.
    if( args.length != 2 ) {
      throw new LocatedException( "Too many arguments for 'cygwin'" );
    }
    Value target = properties.lookup( thisConfig, args[0] );
    if( target == null ) {
      throw UnknownVariableException.create( args[0], processor );
    }

    String path = target.evaluate( processor );
    // Only a letter, a colon and a slash of either kind at the start trigger the drive rewrite, so
    // a bare "C:" is left alone. For example, C:\work\a becomes /cygdrive/c/work\a here, and then
    // /cygdrive/c/work/a after the slash replacement below.
    if( path.length() > 2 && Character.isLetter( path.charAt( 0 ) ) && path.charAt( 1 ) == ':' && ( path.charAt( 2 ) == '/' || path.charAt( 2 ) == '\\' ) ) {
      path = "/cygdrive/" + Character.toLowerCase( path.charAt( 0 ) ) + "/" + path.substring( 3 );
    }
    return path.replace( '\\', '/' );
  }

  public final String describe() {
    return "$(var, cygwin) replaces all MS slashes '\\' to Unix style '/' and changes C:\\path to /cygdrive/c/path.";
  }
}
