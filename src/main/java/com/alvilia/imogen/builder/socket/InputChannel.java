/*
 * A Closeable type with no members of its own, implemented by InputSocket.
 */
package com.alvilia.imogen.builder.socket;

import java.io.Closeable;

public interface InputChannel extends Closeable {

	
}
