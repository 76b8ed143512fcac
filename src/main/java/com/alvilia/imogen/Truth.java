/*
 * A three-valued truth: UNKNOWN, TRUE or FALSE.
 */
package com.alvilia.imogen;

public enum Truth
{
    UNKNOWN,
    TRUE,
    FALSE;
}
