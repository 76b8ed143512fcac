/*
 * Both public entry points always throw FileAccessException reporting that decompression is
 * disabled, without reading or writing either file, so any caller must handle that exception.
 */
package com.alvilia.imogen.builder.socket;

import com.alvilia.imogen.error.FileAccessException;

import java.io.File;

/**
 * File (de)compression entry points; currently always disabled.
 */
public final class Decompressor {

    public static void decompressFile(final File source, final File dest) throws FileAccessException {
        throwDisabled();
    }

    public static void compressFile(final File source, final File dest) throws FileAccessException {
        throwDisabled();
    }

    private static void throwDisabled() throws FileAccessException {

        throw new FileAccessException("Decompression disabled");
    }
}
