package com.alvilia.imogen.eval;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.util.FileUtil;

import java.util.List;

public final class ProcessedValue extends ListValue
{
    public ProcessedValue(List values) {
        super(values);
    }

    /**
     * Same as the list formatting, but each item is converted to native path form.
     */
    @Override
    protected final String formatItem(DocumentParser parser, BuildFile item) {
        return FileUtil.toNativePath(super.formatItem(parser, item));
    }
}
