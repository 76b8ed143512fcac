/*
 * Base type for anything that gives a string when evaluated against a parser.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.xml.DocumentParser;

public abstract class Value
{
    public abstract String evaluate(DocumentParser parser);
}
