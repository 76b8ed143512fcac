/*
 * Adapts a MappedFileInputStream's buffer to ByteSource, so every read or seek moves that shared
 * buffer's single position.
 */
package com.alvilia.imogen.utils.pe;

final class ByteReader implements ByteSource {

	ByteReader(MappedFileInputStream stream) {
		this.stream = stream;
	}

	public int readUnsignedByte() {
		// Masking with 255 turns a stored byte of -1 into 255.
		return stream.buffer.get() & 255;
	}
	
	public byte readByte() {
		return stream.buffer.get();
	}
	
	public void seek(long position) {
		stream.buffer.position((int) position);
	}

	private MappedFileInputStream stream;

}
