package com.alvilia.imogen.eval;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.util.FileUtil;

import java.util.List;

/**
 * A list where all items are formatted using forward slashes.
 */
public final class ConvertedListValue extends ListValue {
    
    
    public ConvertedListValue(List items) {
        super(items);
    }
    
    /**
     * The ".name" form: the file name of the path that ListValue.formatItem made relative or absolute.
     */
    @Override
    protected final String formatItem(DocumentParser docParser, BuildFile item) {
        return FileUtil.baseName(super.formatItem(docParser, item));
    }
    
}
