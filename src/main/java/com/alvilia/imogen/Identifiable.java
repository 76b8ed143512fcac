package com.alvilia.imogen;

/**
 * An object which is identifiable.
 */
public interface Identifiable
{
    /**
     * Returns a string naming the kind of this object.
     */
    String getKind();
}
