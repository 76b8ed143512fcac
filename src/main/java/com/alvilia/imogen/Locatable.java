package com.alvilia.imogen;

/**
 * Implemented by objects placed within the source tree.
 */
public interface Locatable
{
    /** Get the name of the base location within the source tree.
     */
    String getBaseName();
}
