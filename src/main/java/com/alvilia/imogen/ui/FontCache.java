/*
 * Holds a lazily created pair of Arial fonts, normal and bold, at 12 points on OS X and 9
 * elsewhere, shared by all callers through getInstance.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.utils.Platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public final class FontCache
{
    private static FontCache instance;
    private Font boldFont;
    private Font font;



    static FontCache getInstance()
    {
        if ( instance == null )
            instance = new FontCache();
        return instance;
    }

    private FontCache()
    {
        // The fonts bind to the calling thread's display, so the first getInstance call must come
        // from the UI thread.
        Display display = Display.getCurrent();
        int fontSize = Platform.isOsx() ? 12 : 9;
        this.boldFont = new Font( display, "Arial", fontSize, SWT.BOLD );
        this.font = new Font( display, "Arial", fontSize, SWT.NORMAL );
    }

    public final Font getBoldFont()
    {
        return boldFont;
    }
    
    public final Font getFont()
    {
        return font;
    }
}
