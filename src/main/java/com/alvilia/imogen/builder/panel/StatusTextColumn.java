/*
 * Column, 50 wide, that shows each Environment's team; every item must be an Environment object.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.ui.ColumnDefinition;

final class StatusTextColumn extends ColumnDefinition
{
	StatusTextColumn(ColumnPanel table, String name, int width)
	{
		super(name, 50);
	}

	@Override
	public final String getText(Object item) 
	{ 
        Environment description = (Environment)item;
		return description.getTeam();
	}
}
