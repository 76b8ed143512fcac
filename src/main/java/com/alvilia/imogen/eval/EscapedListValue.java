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
     * The ".leaf" form: the file name up to its first dot, after the relative or absolute conversion.
     */
    @Override
    protected final String formatItem(DocumentParser docParser, BuildFile item) {
        return FileUtil.baseNameWithoutExtension(super.formatItem(
                docParser, item));
    }
    
}
