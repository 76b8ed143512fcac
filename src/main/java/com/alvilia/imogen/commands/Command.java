package com.alvilia.imogen.commands;

import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.PropertyAccessor;
import com.alvilia.imogen.Settings2;
import com.alvilia.util.Formats;
import com.alvilia.util.XmlLineList;

import java.util.Collection;
import java.util.Iterator;

/**
 * This is the superclass for all 'main' targets which perform command line
 * work. It contains common features between targets such as
 * {@link #printHelp(String, CommandOption[], String)} which prints out help,
 * and features which help parse common arguments such as
 * {@link #parseSwitches(String[], CommandOption[], PropertyAccessor)}
 */
public abstract class Command {
	static final CommandOption helpOption = new CommandOption(
		"help|option",
		String.class,
		"Get detailed information on an option.",
		"Displays a verbose description of an option.",
		"General" );

	/**
	 * Outputs help text to the console summarizing the info in the arguments.
	 * 
	 * @param executableName
	 *            The name of the executable. Will be prepended to the syntax
	 *            diagram in the help text.
	 * @param options
	 *            An array of built in options and metaoption to print out as
	 *            usage info.
	 * @param optionName
	 *            If null or empty, summary including full list of options is
	 *            printed. If the name of an option then only the help for that
	 *            option is printed.
	 */
	public static void printHelp(String executableName, CommandOption []options, String optionName) {
		Collection groups = CommandOption.groupsOf( options );

		// Given a name, only the first option whose name matches it exactly is printed, and the
		// syntax summary is skipped. An unknown name logs an error instead.
		if (optionName != null && optionName.length() != 0) {
			boolean found = false;
			for (CommandOption option : options) {
				if (option.getName().equals( optionName )) {
					found = true;
					String groupName = option.getCategory();
					Logger2.getInstance().log( "\n" + option.usageText() + "\n" );
					Logger2.getInstance().log( groupName );
					break;
				}
			}

			if (!found) {
				Logger2.getInstance().log( "Error: No option called " + optionName + "\n" );
			}
			return;
		}

		Logger2.getInstance().log( "\nSyntax:\n\t" + executableName + " [options]" );
		// One section is printed for each group, in the order groupsOf returns them.
		for (Iterator iter = groups.iterator(); iter.hasNext();) {
			String groupName = (String) iter.next();
			printOptionGroup( options, groupName );
		}
	}

	private static void printOptionGroup(CommandOption []options, String groupName) {
		Logger2.getInstance().log( "\n" + groupName + " options:" );
		for (CommandOption option : options) {
			if (option.getGroup().equals( groupName )) {
				// Usage text is padded to 28 columns so the help text lines up.
				Logger2.getInstance().log( Formats.padRight( option.usageText(), 28 ) + " " + option.getHelp() );
			}
		}
	}

	/**
	 * Applies the settings to {@code accessor}, then goes through the String
	 * array looking for a switch that can parse it. The first CommandOption to
	 * return true from
	 * {@link CommandOption#parse(XmlLineList, PropertyAccessor)} consumes the
	 * switch. Values are stored in {@code accessor}. The first non switch
	 * argument and everything after it are returned.
	 * 
	 * @param accessor
	 *            The PropertyAccessor where option values will be stored.
	 * @param arguments
	 *            The command line arguments that are being parsed.
	 * @return An array of non switch arguments.
	 */
	protected static String []collectArguments(
		PropertyAccessor accessor,
		String executableName,
		String []arguments,
		CommandOption []options,
		boolean usePropertyFiles
	) {
		// Settings are applied before any switch, so switches are written last. Leading tokens
		// starting with "-" are offered to the options in array order, and the first option that
		// accepts one consumes it. An unknown switch drops only its own token. If it had a value,
		// that value does not start with "-" and so ends switch parsing.
		Settings2 localSettings = new Settings2();
		localSettings.applyTo( accessor, null );

		XmlLineList outputMaker = new XmlLineList();
		XmlLineList argumentList = new XmlLineList( arguments );

		while (!argumentList.isEmptyList()) {
			if (argumentList.first().startsWith( "-" )) {
				boolean found = false;
				for (CommandOption option : options) {
					if (option.parse( argumentList, accessor )) {
						found = true;
						break;
					}
				}
				if (!found) {
					Logger2.getInstance().warn( "Ignoring unknown switch " + argumentList.takeFirst() );
				}
			} else {
				// Anything not a switch must be a non switch argument.
				outputMaker.addAll( argumentList );
				argumentList.clear();
				break;
			}
		}
		return outputMaker.toArray();
	}

	/**
	 * Goes through the String array looking for a switch that can parse it. The
	 * first CommandOption to return true from
	 * {@link CommandOption#parse(XmlLineList, PropertyAccessor)} consumes the
	 * switch. Values are stored in {@code accessor}. Unknown switches are
	 * reported and skipped.
	 * 
	 * @param accessor
	 *            The PropertyAccessor where option values will be stored.
	 * @param arguments
	 *            The command line arguments that are being parsed.
	 */
	protected static void parseSwitches(
		String []arguments,
		CommandOption []options,
		PropertyAccessor accessor
	) {
		// Unlike collectArguments, every remaining token is offered to the options. Any token none
		// of them accepts is logged as an unknown switch and dropped.
		if (arguments.length == 0) {
			// Nothing to parse.
			return;
		}

		XmlLineList argumentList = new XmlLineList( arguments );

		// Skipping arguments 0 and maybe 1 means that this method doesn't need
		// to be told how many non switch arguments there are.
		if (!argumentList.first().startsWith( "--" )) {
			// Ignore project & target args.
			argumentList.remove( 0 );
			if (!argumentList.first().startsWith( "--" )) {
				// Ignore configuration args.
				argumentList.remove( 0 );
			}
		}

		while (!argumentList.isEmptyList()) {
			boolean found = false;
			for (CommandOption option : options) {
				if (option.parse( argumentList, accessor )) {
					found = true;
					break;
				}
			}
			if (!found) {
				Logger2.getInstance().warn( "Ignoring unknown switch " + argumentList.takeFirst() );
			}
		}
	}
}
