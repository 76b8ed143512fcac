package com.alvilia.imogen.eval;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.util.FileUtil;

import java.util.Iterator;
import java.util.List;

/**
 * A list of BuildFiles, each relative item is converted to a path relative to
 * the base path.
 */
public class ListValue extends Value {
    
    /**
     * Package-private, so FirstItemValue reads it directly.
     */
    List items;
    
    public ListValue(List items) {
        this.items = items;
    }
    
    @Override
    public String evaluate(DocumentParser docParser) {
        // Items are separated by one space with none before the first, so an empty list gives "".
        // Paths containing spaces are not quoted here.
        StringBuilder result = new StringBuilder();
        Iterator itr = items.iterator();
        BuildFile cur;
        while (itr.hasNext()) {
            cur = (BuildFile) itr.next();
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(formatItem(docParser, cur));
        }
        return result.toString();
    }
    
    /**
     * Convert the item to relative path if it is relative, absolute path
     * otherwise.
     */
    protected String formatItem(DocumentParser docParser, BuildFile item) {
        // Relative items are rendered against the parser's base path, so the same file can print
        // differently for each document.
        if (item.isRelative()) {
            return FileUtil.relativePath(item.getFullPath(),
                    docParser.getBasePath());
        } else {
            return item.getFullPath();
        }
    }
    
}
