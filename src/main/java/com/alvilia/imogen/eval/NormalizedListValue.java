package com.alvilia.imogen.eval;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.util.FileUtil;

import java.util.List;

/**
 * A list where all items are formatted using forward slashes and in lower
 * case.
 */
public final class NormalizedListValue extends ListValue {
    
    public NormalizedListValue(List items) {
        super(items);
    }
    
    /**
     * The ".base" form: the file name without its last extension, on the path that
     * ListValue.formatItem has already made relative or left absolute.
     */
    @Override
    protected final String formatItem(DocumentParser docParser, BuildFile item) {
        String normalizedPath = FileUtil.baseName(super.formatItem(
                docParser, item));
        return FileUtil.removeExtension(normalizedPath);
    }
    
}
