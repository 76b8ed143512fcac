/*
 * Target-type set holding only the empty name, printed as "<default>".
 */
package com.alvilia.imogen;

final class DefaultGroup extends TargetTypeSet
{
    DefaultGroup()
    {
        add("");
    }

    public final String toString()
    {
        return "<default>";
    }
}
