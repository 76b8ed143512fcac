/*
 * Value that returns a fixed string, independent of the processor.
 */
package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.xml.DocumentParser;

public final class LiteralValue extends Value {
  private String value;

  public LiteralValue( String value ) {
    // Refusing null here means evaluate can never return null.
    if( value == null ) {
      throw new NullPointerException();
    }
    else {
      this.value = value;
    }
  }

  @Override
  public final String evaluate( DocumentParser processor ) {
    return this.value;
  }
}
