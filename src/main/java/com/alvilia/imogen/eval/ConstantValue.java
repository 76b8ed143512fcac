/*
 * Wraps a fixed string as a Value whose evaluate ignores the parser and returns the string
 * unchanged; because the constructor rejects null, evaluate never returns null.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.xml.DocumentParser;

/**
 * The result is not dependent on context.
 */
public final class ConstantValue extends Value {
    
    private String value;
    
    public ConstantValue(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.value = value;
    }
    
    @Override
    public final String evaluate(DocumentParser docParser) {
        return value;
    }
    
}
