package com.alvilia.imogen.builder.analysis;

import com.alvilia.imogen.BuildFile;
import com.alvilia.imogen.Browsable;
import com.alvilia.imogen.Options2;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.util.FileUtil;

import java.util.Collection;

/**
 * Wraps a {@link BuildFile}, delegating browsing and file properties to it.
 */
public final class BrowsableWrapper implements Options2, Browsable {

    /**
     * Must not be null, since every method delegates to it. Because this implements Options2,
     * TreeBrowser picks its icon from the extension of getName rather than from its class.
     */
    private BuildFile browsable;

    public BrowsableWrapper(final BuildFile file) {
        this.browsable = file;
    }

    /// ---- Browsable ---- ///

    public final void browse(BuildManager context, final Collection buffer) {
        browsable.browse(context, buffer);
    }

    /// ---- Object ---- ///

    @Override
    public final String toString() {
        // The tree label is the base name of the file.
        return FileUtil.baseName(browsable.getName());
    }

    /// ---- Options2 ---- ///

    public final Long getOffset() {
        return browsable.getOffset();
    }

    public final Long getLimit() {
        return browsable.getLimit();
    }

    public final boolean isEnabled() {
        return browsable.isEnabled();
    }

    public final String getBaseName() {
        return browsable.getBaseName();
    }

    public final String getName() {
        return browsable.getName();
    }
}
