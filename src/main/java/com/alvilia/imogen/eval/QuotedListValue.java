package com.alvilia.imogen.eval;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.List;

/**
 * A list where all items are surrounded by double quotes.
 * 
 * eg. "aaa" "bbb" "ccc"
 */
public final class QuotedListValue extends ListValue {
    
    public QuotedListValue(List items) {
        super(items);
    }
    
    /**
     * Adds double quotes around the path exactly as formatted and leaves the characters inside
     * unchanged.
     */
    @Override
    protected final String formatItem(DocumentParser docParser, BuildFile item) {
        return '"' + super.formatItem(docParser, item) + '"';
    }
    
}
