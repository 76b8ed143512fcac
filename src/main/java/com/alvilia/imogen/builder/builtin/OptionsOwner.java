package com.alvilia.imogen.builder.builtin;

/**
 * The owner that an Options2 set of flags belongs to.
 */
interface OptionsOwner
{
}
