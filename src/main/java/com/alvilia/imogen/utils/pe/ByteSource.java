/*
 * Byte-reading contract with absolute seeking, implemented by ByteReader over a mapped buffer.
 */
package com.alvilia.imogen.utils.pe;

public interface ByteSource {
        int readUnsignedByte();
        byte readByte();
        void seek(long position);
}
