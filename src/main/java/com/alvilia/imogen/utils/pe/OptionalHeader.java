package com.alvilia.imogen.utils.pe;

/**
 * No declared fields: StructReader consumes nothing when filling this prototype.
 */
final class OptionalHeader {
	OptionalHeader(PeFile outer) {
	}
}
