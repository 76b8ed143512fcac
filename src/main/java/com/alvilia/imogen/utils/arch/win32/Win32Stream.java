/*
 * Reads a child process's output through a native handle held in an AtomicInteger shared with
 * Win32Process. close and finalize both close the handle and zero it, so a second release passes
 * 0.
 */
package com.alvilia.imogen.utils.arch.win32;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

public final class Win32Stream extends InputStream {
    static {
        System.loadLibrary("imogen-win32");
    }

    private final AtomicInteger handle;

    Win32Stream(AtomicInteger handle) {
        this.handle = handle;
    }

    @Override
    public final int read() {
        return _read(handle.get());
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) {         
        return _read(handle.get(), buffer, offset, length);
    }

    @Override
    public final void close() {
        releaseHandle();
    }

    /**
     * The int handle is widened to long when passed in.
     */
    private native int _read(long handle);
    private native int _read(long handle, byte[] buffer, int offset, int length);

    @Override
    public final void finalize() {
        releaseHandle();
    }
    
    private void releaseHandle() {
        Win32API.closeHandle(handle.getAndSet(0));
    }
}
