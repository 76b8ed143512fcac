/*
 * LineHandler that discards each line it receives.
 */
package com.alvilia.imogen.builder;

final class NullLineHandler implements LineHandler
{
    public final void handleLine(String line)
    {
    }
}
