/*
 * Static helpers that append help and logging entries to an existing menu. addHelpItems adds a
 * separator and then, depending on the build flag, either a single About item that opens the
 * credits window or a Documentation submenu whose items each hand a fixed address to a
 * CopyTextListener. addLoggingItems adds a Logging submenu of radio items, one per log4j level,
 * that set the root logger's level when chosen.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.ui.tray.CopyTextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.Level;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class HelpMenuBuilder
{
    public static void addHelpItems( Menu menu )
    {
        new MenuItem( menu, SWT.SEPARATOR );
        // With the flag set, About opens the in-app credits window. Otherwise the About entry sits
        // inside Documentation and, like the items beside it, is handled by a CopyTextListener
        // instead of a dialog.
        if ( BuildInfo.HDK )
        {
            MenuItem aboutItem = new MenuItem( menu, SWT.PUSH );
            aboutItem.setText( "About Imogen " + BuildInfo.VERSION );
            aboutItem.setImage( Images.loadImage( "award_star_gold_1.png" ) );
            aboutItem.addSelectionListener( new AboutDialogListener() );
        }
        else
        {
            MenuItem docItem = new MenuItem( menu, SWT.CASCADE );
            docItem.setText( "Documentation" );
            docItem.setImage( Images.loadImage( "book_open.png" ) );
            // A menu created on a cascade item becomes a drop-down, and setMenu links it so that
            // the item opens it.
            Menu doc = new Menu( docItem );
            docItem.setMenu( doc );

            MenuItem wikiItem = new MenuItem( doc, SWT.PUSH );
            wikiItem.setText( "Wiki" );
            wikiItem.setImage( Images.loadImage( "book_edit.png" ) );
            wikiItem.addSelectionListener( new CopyTextListener(
                "http://wiki.example/confluence/display/tool/Home" ) );
            MenuItem bugItem = new MenuItem( doc, SWT.PUSH );
            bugItem.setText( "Report Bug" );
            bugItem.setImage( Images.loadImage( "bug_edit.png" ) );
            bugItem.addSelectionListener( new CopyTextListener(
                "http://tracker.example/sf/tracker/do/createArtifact/projects.tool/"
                    + "tracker.bugs" ) );
            MenuItem requestItem = new MenuItem( doc, SWT.PUSH );
            requestItem.setText( "Request Feature" );
            requestItem.setImage( Images.loadImage( "lightbulb_add.png" ) );
            requestItem.addSelectionListener( new CopyTextListener(
                "http://tracker.example/sf/tracker/do/createArtifact/projects.tool/"
                    + "tracker.feature_requests" ) );

            new MenuItem( doc, SWT.SEPARATOR );
            MenuItem aboutItem = new MenuItem( doc, SWT.PUSH );
            aboutItem.setText( "About Imogen " + BuildInfo.VERSION );
            aboutItem.setImage( Images.loadImage( "award_star_gold_1.png" ) );
            aboutItem.addSelectionListener( new CopyTextListener(
                "http://wiki.example/confluence/display/tool/Credits" ) );
        }
    }

    private static void addLogLevelItem( Menu logLevelMenu, Level item,
            Level level )
    {
        MenuItem levelItem = new MenuItem( logLevelMenu, SWT.RADIO );
        levelItem.setText( item.toString() );
        // Levels are compared by identity. The log4j level constants are shared objects, so the
        // item matching the root logger's level starts checked; if the root level is none of the
        // four, such as ERROR, no item is checked.
        levelItem.setSelection( level == item );
        levelItem.addSelectionListener( new LogLevelSelectionListener( item ) );
    }

    public static void addLoggingItems( Menu menu )
    {
        MenuItem logLvlItem = new MenuItem( menu, SWT.CASCADE );
        logLvlItem.setText( "Logging" );
        logLvlItem.setImage( Images.loadImage( "report_magnify.png" ) );
        Menu logLevelMenu = new Menu( logLvlItem );
        logLvlItem.setMenu( logLevelMenu );

        Level level = Logger.getRootLogger().getLevel();
        addLogLevelItem( logLevelMenu, Level.TRACE, level );
        addLogLevelItem( logLevelMenu, Level.DEBUG, level );
        addLogLevelItem( logLevelMenu, Level.INFO, level );
        addLogLevelItem( logLevelMenu, Level.WARN, level );
    }
}
