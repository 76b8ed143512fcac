package com.alvilia.imogen.builder.net;

import com.alvilia.imogen.error.FileAccessException;

import java.io.File;

// Compression support is disabled: every operation fails.
public final class Decompressor
{
    public static void decompress(File source, File dest) throws FileAccessException
    {
        fail();
    }

    /**
     * writeFile calls this for every file it decides to compress, so that path always ends in this
     * exception.
     */
    public static void compress(File source, File dest) throws FileAccessException
    {
        fail();
    }

    private static void fail() throws FileAccessException
    {
        throw new FileAccessException("Decompression disabled");
    }
}
