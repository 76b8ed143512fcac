/*
 * Value holding a list of BuildFile entries that evaluates to their paths separated by spaces.
 * Subclasses change only evaluateItem, so the joining logic stays shared.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.Iterator;
import java.util.List;

/**
 * Every element of values must be a BuildFile, or the cast in evaluate fails.
 */
public class ListValue extends Value {
  /**
   * Package-visible, and the list passed in is kept as given rather than copied.
   */
  List values;

  public ListValue( List values ) {
    this.values = values;
  }

  @Override
  public String evaluate( DocumentParser processor ) {
    StringBuilder output = new StringBuilder();
    for( Iterator i = values.iterator(); i.hasNext(); ) {
      BuildFile res = (BuildFile)i.next();
      // The separator goes only between items, so an empty list yields the empty string and no
      // item is padded.
      if( output.length() > 0 ) {
        output.append( ' ' );
      }
      output.append( evaluateItem( processor, res ) );
    }
    return output.toString();
  }

  protected String evaluateItem( DocumentParser processor, BuildFile res ) {
    // Relative files are shown relative to the processor's base path, and other files by their
    // full path.
    if( res.isRelative() ) {
      return PathUtils.relativeTo( res.getFullPath(), processor.getBasePath() );
    }
    else {
      return res.getFullPath();
    }
  }
}
