package com.alvilia.imogen.functions;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.Resource;
import com.alvilia.imogen.error.XmlProcessor;

import java.util.Iterator;
import java.util.List;

/**
 * Every element of values must be a Resource, or the cast in evaluate fails.
 */
public class ListValue extends Value {
  List values;

  public ListValue( List values ) {
    this.values = values;
  }

  @Override
  public String evaluate( XmlProcessor processor ) {
    StringBuilder output = new StringBuilder();
    for( Iterator i = values.iterator(); i.hasNext(); ) {
      Resource res = (Resource)i.next();
      // A space goes only between items, so an empty list gives "" with no stray spaces.
      if( output.length() > 0 ) {
        output.append( ' ' );
      }
      output.append( evaluateItem( processor, res ) );
    }
    return output.toString();
  }

  protected String evaluateItem( XmlProcessor processor, Resource res ) {
    // Absolute resources are made relative to the processor's base path. Relative ones pass
    // through as their full name.
    if( res.isAbsolute() ) {
      return PathUtils.relativeTo( res.getFullName(), processor.getBasePath() );
    }
    else {
      return res.getFullName();
    }
  }
}
