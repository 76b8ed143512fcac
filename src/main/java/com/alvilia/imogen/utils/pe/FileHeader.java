/*
 * Declares no fields, so StructReader.readFields consumes no bytes when filling it.
 */
package com.alvilia.imogen.utils.pe;

final class FileHeader {
	FileHeader(PeFile outer) {
	}
}
