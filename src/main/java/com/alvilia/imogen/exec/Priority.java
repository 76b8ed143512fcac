/*
 * Process priority levels, each carrying an int code from 0 for Inherit to 5 for Lowest.
 */
package com.alvilia.imogen.exec;

public enum Priority
{
	Inherit(0), Highest(1), Higher(2), Normal(3), Lower(4), Lowest(5);
	private int value;
	private Priority(int value)
	{
		this.value = value;
	}
	public final int getValue()
	{
		return value;
	}
}
