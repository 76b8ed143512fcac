/*
 * Provides console helpers shared by the command classes. printHelp shows the version line, the
 * syntax line and all switches grouped by category; it can instead show one named switch, or every
 * group without the header. printOptionGroup prints one category with each usage padded so the
 * labels line up. parseSwitches applies stored user settings to a settings bean, then applies
 * leading switches in order and returns the arguments from the first non-switch on as targets.
 */
package com.alvilia.imogen.commands;

import com.alvilia.util.XmlLineList;
import com.alvilia.util.Formats;
import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.BeanProperties;
import com.alvilia.imogen.UserOptions;
import com.alvilia.imogen.CommandLineOption;

import java.util.Collection;
import java.util.Iterator;

public abstract class CommandBase {
	protected static void printHelp(String cmd, CommandLineOption[] options, String option) {
		Collection groups = CommandLineOption.groupNames(options);
		
		// With a null or empty option, execution falls through to full help. With "*" every group
		// is printed without the header. Any other value is matched against option names, and an
		// error is printed if none matches.
		if (option != null && option.length() != 0) {
			if (option.equals("*")) {
				for (Iterator i = groups.iterator(); i.hasNext();) {				
					printOptionGroup(options, (String)i.next());
				}
				
				return;
			} else {
				boolean found = false;
				
				for (int i = 0; i < options.length; i++) {
					CommandLineOption o = options[i];
					
					if (o.getName().equals(option)) {
						System.out.println("\n" + o.getUsage() + "\n");
						System.out.println(o.getGroup());
						found = true;
						break;
					}
				}
				
				if (!found) {
					System.out.println("Error: No option called " + option + "\n");
				}
				
				return;
			}
		}

		System.out.println("\nImogen " + BuildInfo.VERSION + "\n");
		System.out.println("\nSyntax:\n\t" + cmd + " [options]");
		
		for (Iterator i = groups.iterator(); i.hasNext();) {				
			printOptionGroup(options, (String)i.next());
		}
	}
	
	private static void printOptionGroup(CommandLineOption[] options, String category) {
		System.out.println("\n" + category + " options:");
		
		for (int i = 0; i < options.length; i++) {
			CommandLineOption option = options[i];
			
			if (option.getCategory().equals(category)) {
				// Usage text is padded to 28 columns so labels line up; longer usage text pushes
				// its label further right.
				System.out.println(Formats.padRight(option.getUsage(), 28) + " " + option.getLabel());
			}					
		}
	}
	
	protected static String[] parseSwitches(BeanProperties settings, String directory, String[] args, CommandLineOption builtInOptions[], boolean logWarnings) {
		UserOptions userSettings = new UserOptions();
		// Stored user settings are applied with no prefix before the command-line switches are
		// parsed.
		userSettings.applyTo(settings, null);
		
		XmlLineList targetList = new XmlLineList();
		XmlLineList argList = new XmlLineList(args);
		
		while (!argList.isEmptyList()) {
			// everything from the first non-switch argument on is taken as targets
			if (!argList.first().startsWith("-")) {
				targetList.addAll(argList);
				argList.clear();
			} else {
				boolean isMatched = false;
				
				for (CommandLineOption option : builtInOptions) {
					if (option.apply(argList, settings)) {
						isMatched = true;
						break;
					}
				}
				
				// Removes the unmatched switch so that the loop always advances.
				if (!isMatched) System.out.println("Ignoring unknown switch " + argList.takeFirst());
			}
		}
		
		return targetList.toArray();
	}
}
