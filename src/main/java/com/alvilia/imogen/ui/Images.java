/*
 * Loads images from the images folder next to this class on the classpath and caches them by file
 * name, so each file becomes one SWT image shared by every caller until disposeAll frees them all.
 * The icon helpers bundle the 16, 32 and 64 pixel variants into arrays for setImages, which picks
 * a size.
 */
package com.alvilia.imogen.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Images
{
    private static Map imageCache = new HashMap();
    
    /**
     * Synchronized so that two threads asking for the same name cannot both create an image. The
     * returned image is shared, so callers must not dispose it.
     */
    public static synchronized Image loadImage ( String name )
    {
        Image image = (Image) imageCache.get ( name );
        if ( image == null )
        {
            InputStream resourceAsStream = Images.class
                    .getResourceAsStream ( "images/" + name );
            if ( resourceAsStream == null )
            {
                // A missing resource fails at once rather than caching null, so a bad name throws
                // on every call.
                throw new RuntimeException ( "Image '" + name + "' was not found" );
            }
            try
            {
                // The image is created on the calling thread's display, so loading should happen
                // on the UI thread.
                image = new Image ( Display.getCurrent (), resourceAsStream );
            }
            finally
            {
                try
                {
                    resourceAsStream.close ();
                }
                catch ( IOException e )
                {
                    // nothing more to do once the image has been read
                }
            }
            imageCache.put ( name, image );
        }
        return image;
    }

    /**
     * Every image handed out so far becomes unusable after this; later loadImage calls load fresh
     * copies.
     */
    public static synchronized void disposeAll ()
    {
        for (Iterator it = imageCache.values ().iterator (); it.hasNext ();)
        {
            Image image = (Image) it.next ();
            image.dispose ();
        }
        imageCache.clear ();
    }

    public static Image getImogenIcon16 () 
    {
        return loadImage ( "imogen_16.png" );
    }
    public static Image getSlaveIdleIcon16 () 
    {
        return loadImage ( "slave_idle_16.png" );
    }
    public static Image getBuilderIcon16 () 
    {
        return loadImage ( "builder_16.png" );
    }
    
    public static Image[] getBuilderIcons() 
    {
        return new Image[] {
             loadImage ( "builder_16.png" )    ,
             loadImage ( "builder_32.png" )    ,
             loadImage ( "builder_64.png" )    };
    }
    
    public static Image[] getImogenIcons() 
    {
        return new Image[] {
                loadImage ( "imogen_16.png" )    ,
                loadImage ( "imogen_32.png" )    ,
                loadImage ( "imogen_64.png" )    };
    }
    public static Image[] getSlaveIdleIcons()
    {
        return new Image[] {
                loadImage ( "slave_idle_16.png" )    ,
                loadImage ( "slave_working_01_32.png" )    ,
                loadImage ( "slave_working_01_64.png" )    };
    }
    public static Image[] getCoordinatorIcons()
    {
        return new Image[] {
                loadImage ( "coordinator_16.png" )    ,
                loadImage ( "coordinator_32.png" )    ,
                loadImage ( "coordinator_64.png" )    };
    }
}
