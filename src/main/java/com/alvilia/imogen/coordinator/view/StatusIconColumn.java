/*
 * Icon-only status column for client rows, which picks one of the owning SlaveTable's icon fields
 * according to the client's state.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.utils.StringMap;

import org.eclipse.swt.graphics.Image;

final class StatusIconColumn extends ColumnDefinition
{
	private SlaveTable owner;

	StatusIconColumn(SlaveTable owner, String title, int alignment, boolean showName)
	{
		super(title, 32, false);
		// The owner supplies the icons, so every row reads the icon fields of one shared table.
		this.owner = owner;
	}

	// icon-only column
	@Override
	public final String getText(Object row)
	{
		return null;
	}

	@Override
	public final Image getImage(Object row)
	{
		Client model = (Client) row;

		// Unlike the text column, isActive is checked before the info flags, so an active client
		// shows the lightning icon even when its info says sleeping, paused or disabled.
		if (model.isTimedOut()) return owner.errorIcon;
		else if (model.getSlave() != null)
		{
			return owner.acceptIcon;
		}
		else if (model.isActive())
		{
			return owner.lightningIcon;
		}
		else
		{
			StringMap info = model.getInfo();
			if (info != null)
			{
				if (info.getString("sleeping", null) != null)
				{
					return owner.hourglassIcon;
				}
				else if (info.getString("paused", null) != null)
				{
					return owner.pauseIcon;
				}
				else if (info.getString("disabled", null) != null)
				{
					return owner.warningIcon;
				}
			}
			// Reached when info is null or contains none of the three keys.
			return owner.idleIcon;
		}
	}
}
