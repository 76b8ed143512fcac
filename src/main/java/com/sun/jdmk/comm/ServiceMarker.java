/*
 * Declares no members, so implementing it adds no methods to a class.
 */
package com.sun.jdmk.comm;

public interface ServiceMarker {
}
