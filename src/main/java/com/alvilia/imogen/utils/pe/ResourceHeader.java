package com.alvilia.imogen.utils.pe;

/**
 * Declares no fields, so StructReader reads no bytes for it.
 */
final class ResourceHeader {
	ResourceHeader(PeFile outer) {
	}
}
