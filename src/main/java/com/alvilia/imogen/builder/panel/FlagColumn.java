/*
 * Column, 80 wide, that shows "Yes" or "No" for whether each Environment is available; every item
 * must be an Environment.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.ui.ColumnDefinition;

final class FlagColumn extends ColumnDefinition
{
	FlagColumn(ColumnPanel table, String name, int width)
	{
		super(name, 80);
	}

	@Override
	public final String getText(Object item) 
	{ 
        Environment description = (Environment)item;
		return description.isAvailable() ? "Yes" : "No";
	}
}
