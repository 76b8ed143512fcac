package com.alvilia.imogen.functions;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.List;

public final class QuotedFunction extends ListValue {
  public QuotedFunction( List values ) {
    super( values );
  }

  @Override
  protected final String evaluateItem( DocumentParser processor, BuildFile res ) {
    // Each item is wrapped in double quotes, and quotes inside an item are left as they are.
    return '"' + super.evaluateItem( processor, res ) + '"';
  }
}
