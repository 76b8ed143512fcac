/*
 * Loads key=value settings from a fixed per-user file whose path is built from the user.name
 * system property. Each value is expanded through the given Variables before it is stored with
 * put. A missing file, a malformed line or a failed expansion is rethrown as
 * ImogenFailureException, which must be unchecked since the constructor declares no exceptions.
 */
package com.alvilia.imogen.solution;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.error.ImogenFailureException;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.utils.Settings;

import java.io.FileNotFoundException;

public final class VcComponentsLoader extends Settings {
  public VcComponentsLoader(Variables properties) {
    try {
      XmlLineList list = load( "C:\\Documents and Settings\\" + System.getProperty( "user.name" ) + "\\" +
                                        "Local Settings\\Application Data\\Microsoft\\VisualStudio\\7.1\\VCComponents.dat" );
      for( String line : list ) {
        // Lines starting with '[' are skipped. Every other line, blank ones included, must contain
        // '=' or the whole load fails.
        if( !line.startsWith( "[" ) ) {
          int equalsIndex = line.indexOf( '=' );
          if( equalsIndex == -1 ) {
            throw new ImogenFailureException( "VCComponents.dat is corrupt!" );
          }
          try {
            // The key is taken untrimmed, while the value is trimmed and then expanded with null
            // scope arguments.
            put( line.substring( 0, equalsIndex ), properties.expand( null, null, line.substring( equalsIndex + 1 ).trim() ) );
          }
          catch( LocatedException le ) {
            throw new ImogenFailureException( le.toString() );
          }
        }
      }
    }
    catch( FileNotFoundException fnfe ) {
      throw new ImogenFailureException( fnfe.toString() );
    }
  }

  /**
   * Reads the whole file; a missing file is reported as FileNotFoundException.
   */
  private static XmlLineList load( String fileName ) throws FileNotFoundException {
    return new XmlLineList( fileName );
  }
}
