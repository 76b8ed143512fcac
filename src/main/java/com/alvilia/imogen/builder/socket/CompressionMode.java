package com.alvilia.imogen.builder.socket;

public enum CompressionMode {
	
	/** Compressed files are decompressed */
	DECOMPRESS,
	/** Compressed files are output verbatim */
	DONT_DECOMPRESS,
	/** File are not compressed */
	DONT_COMPRESS,
	/** File is compressed at this end*/
	AUTO_COMPRESS,
	/** File pointed to by this end is compressed */
	PRE_COMPRESSED,

}
