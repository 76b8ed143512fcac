/*
 * Column, 100 wide, that shows each Environment's name; every item must be an Environment object.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.ui.ColumnDefinition;

final class MessageColumn extends ColumnDefinition
{
	MessageColumn(ColumnPanel table, String name, int width)
	{
		super(name, 100);
	}

	@Override
	public final String getText(Object item) 
	{ 
        Environment description = (Environment)item;
		return description.getName();
	}
}
