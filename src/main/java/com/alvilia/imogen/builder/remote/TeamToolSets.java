package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Environment;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.util.Formats;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/*
 * A team name paired with the tool sets it offers, which can be advertised
 * in pings.
 */
final class TeamToolSets
{
	TeamToolSets(String teamName)
	{
		this.teamName = teamName;
		this.tools = new HashSet();
	}

	private String teamName;
	/**
	 * Holds Environment objects; buildPings and findTool cast each element.
	 */
	Set tools;

	/*
	 * Returns a list of string maps that can be used as pings, splitting the
	 * tool sets over several pings whenever one would exceed the specified
	 * maximum length.
	 */
	public final List buildPings(StringMap template, int maxLength)
	{
		// Tool sets are added one at a time; when a ping outgrows maxLength, the last tool moves
		// to a new ping built from the same template and team.
		List pings = new LinkedList();
		StringMap currentPing = new StringMap(template);
		currentPing.put("team", teamName);
		int index = 0;
		StringMap tools = new StringMap();
		for (Iterator i = this.tools.iterator(); i.hasNext();)
		{
			Environment env = (Environment) i.next();
			StringMap installation = env.getInstallation().toProperties();
			installation.put("name", env.getName());
			installation.put("min-version", env.getRequiredVersion());
			String newTool = installation.serialize('|');
			tools.put("toolset." + index, newTool);
			// Keep the value before this tool so the ping can be rolled back to the last set that
			// fit.
			String currentPingTools = (String) currentPing.get("toolsets");
			currentPing.put("toolsets", tools.serialize('|'));
			if (currentPing.serializedLength() > maxLength)
			{
				// Null means this tool was the first in the ping, so splitting cannot make it fit.
				if (currentPingTools == null)
					throw new BuildException("Tool-set description too long: " + newTool);
				currentPing.put("toolsets", currentPingTools);
				pings.add(currentPing);
				index = 0;
				tools = new StringMap();
				// The moved tool becomes entry 0 of the new ping; index++ below makes the next key
				// "toolset.1".
				tools.put("toolset." + 0, newTool);
				currentPing = new StringMap(template);
				currentPing.put("team", teamName);
				currentPing.put("toolsets", tools.serialize('|'));
			}
			index++;
		}
		pings.add(currentPing);
		// A tool moved to a new ping is never length-checked at the split, and an empty tool set
		// leaves one ping without "toolsets"; both are rejected here.
		for (Iterator i = pings.iterator(); i.hasNext();)
		{
			StringMap ping = (StringMap) i.next();
			if (ping.serializedLength() > maxLength)
				throw new BuildException("Ping too long: " + ping);
			if (ping.get("toolsets") == null)
				throw new BuildException("No toolsets in " + ping);
		}
		return pings;
	}

	/*
	 * Returns the tool with the specified name, or null if we don't have it
	 * available.
	 */
	public final Environment findTool(String toolName)
	{
		// Linear search by exact name; returns the first match, or null for an empty set.
		Iterator i = tools.iterator();
		Environment env;
		do
		{
			if (!i.hasNext())
				return null;
			env = (Environment) i.next();
		} while (!env.getName().equals(toolName));
		return env;
	}

	@Override
	public final String toString()
	{
		// An empty team name prints as "Undefined team".
		if (teamName.length() > 0)
			return (new StringBuilder()).append("Team ").append(teamName).append(", ").append(Formats.collectionToString(tools)).toString();
		else
			return (new StringBuilder()).append("Undefined team, ").append(Formats.collectionToString(tools)).toString();
	}
}
