package com.alvilia.imogen.eval;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.util.FileUtil;

import java.util.List;

/**
 * A list where all items are escaped.
 */
public final class EscapedListValue extends ListValue {
    
    public EscapedListValue(List items) {
        super(items);
    }
    
    /**
     * Escapes each formatted path on its own, after the relative or absolute conversion.
     */
    @Override
    protected final String formatItem(DocumentParser docParser, BuildFile item) {
        return FileUtil.escape(super.formatItem(
                docParser, item));
    }
    
}
