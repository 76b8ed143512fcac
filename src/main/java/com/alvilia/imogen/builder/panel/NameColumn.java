/*
 * Column, 350 wide, that shows each Environment's install path; every item must be an Environment
 * object.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.ui.ColumnDefinition;

final class NameColumn extends ColumnDefinition
{
	NameColumn(ColumnPanel table, String name, int width)
	{
		super(name, 350);
	}

	@Override
	public final String getText(Object item) 
	{ 
        Environment description = (Environment)item;
		return description.getInstallPath();
	}
}
