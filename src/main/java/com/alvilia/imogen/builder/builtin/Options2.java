/*
 * Holds a single enabled flag, which starts out false.
 */
package com.alvilia.imogen.builder.builtin;

final class Options2
{
    boolean enabled = false;

    Options2(final OptionsOwner owner)
    {
        super();
    }
}
