package com.alvilia.imogen.eval;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.util.FileUtil;

import java.util.List;

/**
 * Return the first resolved item in the list as a single string.
 */
public final class FirstItemValue extends ListValue {
    
    public FirstItemValue(List items) {
        super(items);
    }
    
    /**
     * The ".dir" form: the directory of items.get(0) with the inherited formatting. An empty list throws
     * IndexOutOfBoundsException.
     */
    @Override
    public final String evaluate(DocumentParser docParser) {
        return FileUtil.directoryName(formatItem(docParser,
                (BuildFile) items.get(0)));
    }
    
}
