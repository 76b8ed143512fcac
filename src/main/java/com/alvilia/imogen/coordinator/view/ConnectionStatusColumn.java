/*
 * Produces the status text for a client row by taking the first state that matches in a fixed
 * priority order.
 */
package com.alvilia.imogen.coordinator.view;

import com.alvilia.imogen.coordinator.Client;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.imogen.utils.StringMap;

final class ConnectionStatusColumn extends ColumnDefinition
{
	ConnectionStatusColumn(SlaveTable host, String title, int alignment)
	{
		super(title, 200);
	}

	@Override
	public final String getText(Object row)
	{
		Client model = (Client) row;

		// Order matters: a timeout outranks an assigned job, which outranks the info flags, so a
		// timed-out client that has a job still reads "Warning: Timing Out".
		if (model.isTimedOut()) return "Warning: Timing Out";
		else if (model.getSlave() != null)
		{
			return ("Connected to " + model.getSlave().describe());
		}

		StringMap info = model.getInfo();
		// A flag counts when its key is present with any value; with no info map, only isActive
		// decides between Ready and Not Ready.
		if (info != null)
		{
			if (info.getString("sleeping", null) != null)
			{
				return ("Sleeping");
			}
			else if (info.getString("paused", null) != null)
			{
				return ("Paused");
			}
			else if (info.getString("disabled", null) != null)
			{
				// With no error text this gives "Error: Slave disabled".
				return ("Error: " + info.getString("error", "Slave disabled"));
			}
		}

		if (model.isActive())
		{
			return ("Ready");
		}
		else
		{
			return ("Not Ready");
		}
	}
}
