/*
 * Three-valued flag; Unknown marks a result not yet computed.
 */
package com.alvilia.imogen;

public enum TriState2
{
	True,
	False,
	Unknown
}
