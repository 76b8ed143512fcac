/*
 * Static entry points into the imogen-win32 native library, which is loaded once when the class is
 * first initialised.
 */
package com.alvilia.imogen.utils.arch.win32;

public class Win32API {
    static {
        System.loadLibrary("imogen-win32");
    }

    public static native void closeHandle(int handle);

    public static native String getWindowsDirectory();

    public static native String getSystemDirectory();

    public static native String findResourceViaManifest(String manifestFile, String resource);
}
