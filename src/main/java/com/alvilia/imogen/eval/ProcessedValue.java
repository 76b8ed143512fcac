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
     * The ".noext" form: the list formatting with each item's last extension removed.
     */
    @Override
    protected final String formatItem(DocumentParser parser, BuildFile item) {
        return FileUtil.removeExtension(super.formatItem(parser, item));
    }
}
