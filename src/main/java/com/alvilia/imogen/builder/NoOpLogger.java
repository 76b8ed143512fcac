/*
 * Logger2 implementation whose log method discards every message.
 */
package com.alvilia.imogen.builder;

final class NoOpLogger implements Logger2 {
	NoOpLogger() {
	}
	
	@Override
	public final void log(final String str) {
	}
}
