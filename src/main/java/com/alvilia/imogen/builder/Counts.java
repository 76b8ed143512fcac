/*
 * Pairs an int count with a long total; holds data only.
 */
package com.alvilia.imogen.builder;

public final class Counts {
    int count;

    long total;
}
