/*
 * ListValue whose items are cut down to PathUtils.baseName of the path the parent produces,
 * whether that path is relative or absolute; the items are still joined by single spaces.
 */
package com.alvilia.imogen.functions;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.List;

public final class EncodedListFunction extends ListValue {
  public EncodedListFunction( List values ) {
    super( values );
  }

  @Override
  protected final String evaluateItem( DocumentParser processor, BuildFile res ) {
    return PathUtils.baseName( super.evaluateItem( processor, res ) );
  }
}
