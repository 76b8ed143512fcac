/*
 * Checks and parses the command line for a build that takes a target path and a configuration
 * name, then applies the parsed switches to shared global state. Callers run checkArguments first,
 * because parseTargets reads args[0] and args[1] without checking them. parseOptions then takes
 * the NamePair from parseTargets and rewrites its first element as a path relative to the
 * workspace. The static timer is set only inside parseOptions, so printTimings reports only after
 * that call and only when timing or an ant log was requested.
 */
package com.alvilia.imogen.commands;

import com.alvilia.collect.StringList;
import com.alvilia.collect.PathUtils;
import com.alvilia.imogen.functions.FunctionRegistry;
import com.alvilia.imogen.functions.PropertyMap;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.NamePair;
import com.alvilia.imogen.builder.BuildTimer;
import com.alvilia.imogen.builder.builtin.CommandRunner;
import com.alvilia.imogen.UserOptions;
import com.alvilia.imogen.CommandLineOption;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.scanners.ReferenceScanners;
import com.alvilia.imogen.Logger2;

import java.io.File;

public class BuildCommand extends CommandBase {
	/**
	 * Stays null unless timing or an ant log is requested, and printTimings then prints nothing.
	 */
	protected static BuildTimer timer;
	protected static long startTime;
	
	protected static void checkArguments(Class commandClass, String[] args, CommandLineOption[] options) {
		// With fewer than two arguments, help is printed and the process exits. A lone "--help"
		// prints full help, "--help=name" narrows it to that option, and anything else first
		// prints the argument count.
		if (args.length < 2) {
			String option = "";
			
			if (args.length > 0) {
				option = args[0];
			}
			
			if (!option.startsWith("--help")) {
				System.out.println("Wrong number of arguments (" + args.length + ")\n\n");
				option = "";
			} else if (option.startsWith("--help=")) {
				// For example "--help=jobs" becomes "jobs", which printHelp looks up by option
				// name.
				option = option.substring("--help=".length());
			} else if (option.equals("--help")) {
				option = "";
			}
			
			printHelp(commandClass.getSimpleName() + " <target> <configuration>", options, option);
			FunctionRegistry.getInstance().printHelp();
			CommandRunner.printHelp();
			ReferenceScanners.printHelp();
			System.exit(2003);
		}
	}
	
	public static NamePair parseTargets(String[] args) {
		NamePair targets = new NamePair();
		
		String targetPath = PathUtils.normalizePath(args[0].replace('\\', '/'));
		String targetSet = args[1];
		
		targets.setFirst(targetPath);
		targets.setSecond(targetSet);
		
		return targets;
	}
	
	public static BuilderOptions parseOptions(NamePair targets, String[] args, CommandLineOption[] options) {
		BuilderOptions builderOptions = new BuilderOptions();
		UserOptions settings = new UserOptions();
		// Stored user settings are applied before any switch is parsed.
		settings.applyTo(builderOptions, "builder");
		
		startTime = 0;
		
		StringList arguments = new StringList(args);
		
		// the leading target and configuration arguments are not switches
		if (!arguments.peek().startsWith("--")) {
			arguments.remove(0);
			
			if (!arguments.peek().startsWith("--")) {
				arguments.remove(0);
			}
		}
		
		// Each option's apply is tried in turn. An argument that no option matches is removed here
		// so that the loop advances.
		while (!arguments.atEnd()) {
			boolean isMatched = false;
			
			for (CommandLineOption option : options) {
				if (option.apply(arguments, builderOptions)) {
					isMatched = true;
					break;
				}
			}
			
			if (!isMatched) {
				System.out.println("Ignoring unknown switch " + arguments.current());
				arguments.remove(0);
			}
		}
		
		String help = builderOptions.getHelp();
		
		// A help switch prints usage and exits with status 0 before any global state is changed.
		if (help != null) {
			printHelp(Build.class.getName() + " <targets> <configuration>", options, builderOptions.getHelp());
			System.exit(0);
		}
		
		// These statics are shared process-wide, so they must be set before any build work reads
		// them.
		Logger2.getInstance().setOptions(builderOptions);
		ReferenceScanner.fixUpCase = builderOptions.isFixCase();
		ReferenceScanner.detectCase = builderOptions.isDetectCase();
		PropertyMap.setStrict(builderOptions.isStrictVariables());
		
		if (builderOptions.getTime() || builderOptions.getAntLog() != null) {
			timer = BuildTimer.getInstance();
		}
		
		String directory = builderOptions.getWorkspace();
		String targetPath = targets.getFirst();
		String relativeTargetPath;
		
		if (PathUtils.isRelative(targetPath)) {
			relativeTargetPath = targetPath;
		} else {
			// An absolute target is made relative to the absolute workspace directory; the
			// trailing slash marks that directory as a prefix.
			relativeTargetPath = PathUtils.relativeTo(targetPath, PathUtils.normalizePath(new File(directory).getAbsolutePath())
					+ "/");
		}
		
		// Rejects a path that is still absolute or starts with "..", such as "../other/app", and
		// exits with the same 2003 status used for a bad argument count.
		if (!PathUtils.isRelative(relativeTargetPath) || relativeTargetPath.startsWith("..")) {
			System.out.println("Illegal targets path: The file must be under the current working directory.");
			System.exit(2003);
		}
		
		targets.setFirst(relativeTargetPath);
		return builderOptions;
	}
		
	protected static void printTimings() {
		if (timer != null) {
			timer.report(System.out);
		}
	}
}
