/*
 * Remembers a page view's window bounds, plus a title string and a key string, in a settings file
 * named after the view's class. The constructor reads the file, falls back to defaults on any
 * failure, and applies the bounds to the shell at once. captureBounds copies the shell's current
 * bounds and subtitle into the fields and writes them back through save.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Handles saving/restoring the state of a top-level window.
 */
public final class WindowStateStore
{
    private AbstractPageView controller;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Public, and not set by captureBounds; whatever a caller stores here is written on the next
     * save.
     */
    public String savedTitle;
    public String savedKey;

    public WindowStateStore( AbstractPageView controller )
    {
        this.controller = controller;
        //Load data
        try
        {
            XmlLineList lines = new XmlLineList( configFile() );
            // The first line must hold exactly four comma-separated integers: "10,20,800,600"
            // gives x 10, y 20, width 800 and height 600, while "10,20,800" throws and falls back
            // to the defaults.
            String[] parts = lines.get( 0 ).split( "," );
            if ( parts.length != 4 )
            {
                throw new RuntimeException( "Bad file" );
            }
            this.x = Integer.parseInt( parts[0] );
            this.y = Integer.parseInt( parts[1] );
            this.width = Integer.parseInt( parts[2] );
            this.height = Integer.parseInt( parts[3] );
            // The title and key lines are optional, so a file with only the bounds line still
            // loads, with empty strings.
            if ( lines.size() > 1 )
            {
                savedTitle = lines.get( 1 );
            }
            else
            {
                savedTitle = "";
            }
            if ( lines.size() > 2 )
            {
                savedKey = lines.get( 2 );
            }
            else
            {
                savedKey = "";
            }
        }
        catch ( Throwable e )
        {
            // Any failure while loading gives a 600x450 window at 100,100, with an empty title and key.
            this.x = 100;
            this.y = 100;
            this.width = 600;
            this.height = 450;
            savedTitle = "";
            savedKey = "";
        }
        controller.getShell().setBounds( this.x, this.y, this.width, this.height );
    }

    public final void captureBounds()
    {
        Rectangle bounds = controller.getShell().getBounds();
        this.x = bounds.x;
        this.y = bounds.y;
        this.width = bounds.width;
        this.height = bounds.height;
        savedKey = controller.getSubtitle();

        save();
    }

    public final void save()
    {
        try
        {
            File file = configFile();
            PrintWriter writer = new PrintWriter( new FileWriter( file ) );
            // Writes the three-line layout the constructor reads: bounds, then title, then key.
            writer.println( x + "," + y + "," + width + "," + height );
            writer.println( savedTitle );
            writer.println( savedKey );
            writer.close();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }

    private File configFile()
    {
        return new File( Platform.getPlatformInfo().getConfigDir(),
            controller.getClass().getName() + ".cfg" );
    }
}
