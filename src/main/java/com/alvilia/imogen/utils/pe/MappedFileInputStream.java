/*
 * Reads a whole file through a read-only memory map and offers single bytes, little-endian 32-bit
 * ints, zero-terminated strings and absolute seeks. All reads go through a ByteReader that moves
 * the shared buffer position.
 */
package com.alvilia.imogen.utils.pe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class MappedFileInputStream extends InputStream {
	public MappedFileInputStream(File file) throws IOException {
		channel = new RandomAccessFile(file, "r").getChannel();
		// Maps from offset 0 for the file size cast to int.
		buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, (int) channel.size());
		byteSource = new ByteReader(this);
	}
	
	@Override
	public int read() {
		// Returns -1 at the end of the buffer, as InputStream requires. The other readers let
		// BufferUnderflowException propagate.
		try {
			return byteSource.readUnsignedByte();
		} catch (BufferUnderflowException e) {
			return -1;
		}
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	public byte readByte() {
		return byteSource.readByte();
	}

	public int readUnsignedByte() {
		return byteSource.readUnsignedByte();
	}
	
	public int readInt() {
		// Operands are evaluated left to right, so the first byte is the lowest: bytes 01 02 03 04
		// give 0x04030201.
		return readUnsignedByte() | (readUnsignedByte() << 8) | (readUnsignedByte() << 16) | (readUnsignedByte() << 24);
	}
	
	public void seek(long position) {
		byteSource.seek(position);
	}

	public String readString() {
		StringBuffer sb = new StringBuffer();
		int input = readUnsignedByte();
		// Stops at the first zero byte, which is consumed but not appended. Each byte becomes a
		// char in the range 1 to 255.
		while (input > 0) {
			sb.append((char) input);
			input = readUnsignedByte();

		}
		
		return sb.toString();
	}

	/**
	 * Package-visible so that ByteReader can read and position it directly.
	 */
	MappedByteBuffer buffer;
	private ByteSource byteSource;
	private FileChannel channel;
}
