/*
 * Holds an ordered list of Command steps plus a tool name, built from an XML element and then
 * copied through a parser that resolves each step. construct reads either one command from the
 * element itself or every step child of a steps element. The copying constructor resolves that
 * list, and checksum hashes the tool and the commands so that changes can be detected.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CommandList extends ArrayList implements Constructible, Browsable, Serializable {
	private String tool;

	public CommandList() {
	}

	/**
	 * Resolves the tool and each command in order; a cd step moves the parser's base path for the
	 * steps after it, and the original base path is restored at the end.
	 */
	public CommandList(DocumentParser parser, CommandList master)
			throws LocatedException {
		tool = parser.resolveValue("tool", master.tool);
		String masterBase = parser.getBasePath();
		for (Iterator i = master.iterator(); i.hasNext();) {
			Command mo = (Command) i.next();
			Command nc = new Command(parser, mo);

			add(nc);
			if (nc.getCommand().equals("cd"))
				parser.setBasePath(parser.evaluate(nc.getArguments()));
		}
		parser.setBasePath(masterBase);
	}

	public void construct(DocumentParser parser, Object parent, XmlElement node)
			throws LocatedException {
		// The tool comes from an Environment parent; any other parent gives an empty tool.
		if (parent instanceof Environment)
			tool = ((Environment) parent).getEnvironment();
		else
			tool = "";

		// Without a steps child, the element itself is read as the single command.
		XmlElement commandsNode = node.findChild("steps", null);
		if (commandsNode == null)
			add(parser.createElement(Command.class, this, node));
		else
			addAll(parser.createElements(Command.class, this, commandsNode
					.getChildrenNamed("step")));
	}

	/**
	 * Folds the tool, then each command's arguments and name, into one CRC-64 that starts from
	 * zero, so reordering commands changes the result.
	 */
	public final long checksum() {
		long r = Crc64.updateCrc(0, tool);
		for (int i = 0; i < size(); i++) {
			Command command = (Command) get(i);

			r = Crc64.updateCrc(r, command.getArguments());
			r = Crc64.updateCrc(r, command.getCommand());
		}
		return r;
	}

	public void browse(BuildManager manager, Collection nodes) {
		nodes.add("Checksum: " + Long.toHexString(checksum()));
		for (Iterator i = iterator(); i.hasNext();) {
			Command entry = (Command) i.next();

			nodes.add(entry);
		}
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		for (Iterator itCommand = iterator(); itCommand.hasNext();) {
			Command command = (Command) itCommand.next();

			if (s.length() > 0)
				s.append(", ");
			s.append(command.toString());
		}
		return s.toString();
	}

	public final void setTool(String s) {
		tool = s;
	}

	public final String getTool() {
		return tool;
	}
}
