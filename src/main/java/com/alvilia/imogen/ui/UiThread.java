/*
 * Runs the single SWT display and its event loop on a dedicated daemon thread, created when the
 * class is first used. The constructor starts the thread and blocks on a semaphore until run2 has
 * created the display, so exec can use it straight away. exec then hands work to that thread and
 * waits for it to finish.
 */
package com.alvilia.imogen.ui;

import com.alvilia.imogen.utils.CrashReporter;
import com.alvilia.imogen.utils.SafeThread;
import com.alvilia.imogen.utils.Task;

import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class UiThread
    implements
        Task
{
    private Display display;
    private Thread thread;
    private Semaphore started = new Semaphore( 0 ); 
    private Logger log =
        Logger.getLogger( UiThread.class );
    private static final UiThread INSTANCE = new UiThread();
    
    private UiThread()
    {
        this.thread = new SafeThread( this );
        this.thread.setName( "UIThread" );
        this.thread.setDaemon( true );
        this.thread.start();
        started.acquireUninterruptibly();
    }

    public final void run2()
    {
        log.error( "UI thread started" );
        display = new Display();
        display.readAndDispatch();
        started.release();
        while ( !display.isDisposed() )
        {
            try
            {
                // A Throwable from any dispatched event is reported and logged, and the loop keeps
                // running, so one failing handler does not stop the UI.
                if ( !display.readAndDispatch() )
                    display.sleep();
            }
            catch ( Throwable e )
            {
                CrashReporter.reportError( e, null );
                log.info( "Error thrown by UI thread:", e );
            }
        }
        log.warn( "Display was disposed unexpectedly" );
    }
    
    /**
     * Execute a Runnable in the UI thread
     */
    public final void exec( Runnable worker )
    {
        display.syncExec( worker );
    }
    public static UiThread getInstance()
    {
        return INSTANCE;
    }
}
