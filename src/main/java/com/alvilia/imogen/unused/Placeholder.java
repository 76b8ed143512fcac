/*
 * Declares an empty final class with no members or behaviour.
 */
package com.alvilia.imogen.unused;

public final class Placeholder {}
