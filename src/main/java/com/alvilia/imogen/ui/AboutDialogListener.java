package com.alvilia.imogen.ui;

import com.alvilia.imogen.BuildInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

final class AboutDialogListener extends SelectionAdapter
{
    public final void widgetSelected( SelectionEvent event )
    {
        // The no-argument constructor makes an unparented shell, so the window is independent of
        // whichever window holds the menu.
        Shell aboutShell = new Shell();
        aboutShell.setText( "About Imogen " + BuildInfo.VERSION );
        aboutShell.setImages( Images.getImogenIcons() );
        aboutShell.setLayout( new FillLayout() );
        Browser b;
        try
        {
            // Creating a browser throws SWTError when no native browser can be embedded on this
            // platform; the half-built shell is disposed before rethrowing, so no empty window or
            // native handle is left behind.
            b = new Browser( aboutShell, SWT.NONE );
        }
        catch ( SWTError e )
        {
            aboutShell.dispose();
            throw e;
        }
        b.setText( "<html><body>"
            + "<h2>Copyright (c) Northwind Interactive, All Rights Reserved.</h2>"
            + "<p>Primarily developed by Sam Taylor for <a "
            + "href=\"http://www.northwind.example/profile_team.html\">Northwind Harbour "
            + "Team</a>."
            + "<p>Icons by <a href=\"http://www.famfamfam.com\">Mark James</a> "
            + "under the <a href=\"http://creativecommons.org/licenses/by/2.5/\">"
            + "Creative Commons Attribution 2.5 License</a>."
            + "<p>Includes MXP1 XML Pull Parser"
            + "<pre>    This product includes software developed by the Indiana University Extreme! Lab.\n"
            + "    For further information please visit http://www.extreme.indiana.edu/\n"
            + "\n"
            + "    LICENSEE UNDERSTANDS THAT SOFTWARE IS PROVIDED 'AS IS' FOR WHICH\n"
            + "    NO WARRANTIES AS TO CAPABILITIES OR ACCURACY ARE MADE. INDIANA\n"
            + "    UNIVERSITY GIVES NO WARRANTIES AND MAKES NO REPRESENTATION THAT\n"
            + "    SOFTWARE IS FREE OF INFRINGEMENT OF THIRD PARTY PATENT, COPYRIGHT, OR\n"
            + "    OTHER PROPRIETARY RIGHTS. INDIANA UNIVERSITY MAKES NO WARRANTIES THAT\n"
            + "    SOFTWARE IS FREE FROM 'BUGS', 'VIRUSES', 'TROJAN HORSES', 'TRAP\n"
            + "    DOORS', 'WORMS', OR OTHER HARMFUL CODE. LICENSEE ASSUMES THE ENTIRE\n"
            + "    RISK AS TO THE PERFORMANCE OF SOFTWARE AND/OR ASSOCIATED MATERIALS,\n"
            + "    AND TO THE PERFORMANCE AND VALIDITY OF INFORMATION GENERATED USING\n"
            + "    SOFTWARE.</pre>"
            + "</body></html>" );
        aboutShell.open();
    }
}
