/*
 * ListValue that passes each item's path, relative or absolute, through baseName and then
 * stripExtension before the items are joined with single spaces.
 */
package com.alvilia.imogen.functions;

import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.List;

public final class EscapedListFunction extends ListValue {
  public EscapedListFunction( List values ) {
    super( values );
  }

  @Override
  protected final String evaluateItem( DocumentParser processor, BuildFile res ) {
    return PathUtils.stripExtension( PathUtils.baseName( super.evaluateItem( processor, res ) ) );
  }
}
