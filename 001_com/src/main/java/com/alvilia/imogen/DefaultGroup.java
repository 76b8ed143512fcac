package com.alvilia.imogen;

/**
 * An unnamed target type set, shown as "<default>" in listings.
 */
final class DefaultGroup extends TargetTypeSet
{
    DefaultGroup()
    {
        setName("");
    }

    public final String toString()
    {
        return "<default>";
    }
}
