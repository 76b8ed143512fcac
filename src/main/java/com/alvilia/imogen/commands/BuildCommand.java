package com.alvilia.imogen.commands;

import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.builder.BuildStatistics2;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.KeyValuePair;
import com.alvilia.imogen.builder.command.CommandLauncher;
import com.alvilia.imogen.builder.socket.InputSocket;
import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.eval.EvaluatorRegistry;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.scanners.ReferenceScanners;
import com.alvilia.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;

/**
 * Superclass for the commands that perform a build.
 */
public class BuildCommand extends Command {

	/**
	 * Elapsed build time in milliseconds. Reset to 0 when the build options
	 * are parsed.
	 */
	protected static long elapsedTime;

	/**
	 * Set when the time or ant log option is given, so the statistics can be
	 * reported with {@link #reportTime}.
	 */
	protected static BuildStatistics2 timer;

	/**
	 * Exits with 2003 after printing help when fewer than two arguments are given. A first
	 * argument not starting with "--help" also prints a wrong-number message and the full help.
	 */
	protected static void requireArguments(
		Class commandClass,
		String []arguments,
		CommandOption []options
	) {
		if (arguments.length < 2) {
			String option;
			if (arguments.length > 0) {
				option = arguments[0];
			} else {
				option = "";
			}
			if (!option.startsWith("--help")) {
				System.out.println( "Wrong number of arguments (" + arguments.length + ")\n\n" );
				option = "";
			} else if (option.startsWith("--help=")) {
				// "--help=" is 7 characters, so "--help=time" asks for help on the option "time".
				option = option.substring( 7 );
			} else if (option.equals("--help")) {
				option = "";
			}
			String commandName = commandClass.getSimpleName();
			printHelp( commandName, options, option );
			// The process ends here, so callers never continue with fewer than two arguments.
			System.exit( 2003 );
		}
	}

	/**
	 * Outputs help text to the console summarizing the info in the arguments.
	 * 
	 * @param commandName
	 *            The name of the executable. Will be prepended to the syntax
	 *            diagram in the help text.
	 * @param options
	 *            An array of built in options.
	 * @param name
	 *            If null, summary including full list of options is printed. If
	 *            the name of an option then only the help for that option is
	 *            printed.
	 */
	public static void printHelp(String commandName, CommandOption []options, String name) {
		Command.printHelp( commandName + " <target> <configuration>", options, name );
		EvaluatorRegistry.getInstance().printHelp();
		CommandLauncher.printHelp();
		ReferenceScanners.printHelp();
	}

	/**
	 * Creates the target/configuration pair from the first two arguments.
	 * 
	 * @param arguments
	 *            The command line arguments for a build command.
	 * @return A KeyValuePair of path/key -> platform name, or null if
	 *         arguments.length < 2.
	 */
	public static KeyValuePair createConfiguration(String []arguments) {
		if (arguments.length < 2) {
			return null;
		}

		// Backslashes become '/' before canonicalizing, so the key can be matched against the
		// '/'-terminated workspace prefix stripped later.
		String target = arguments[0].replace( '\\', '/' );
		KeyValuePair result = new KeyValuePair();
		result.setKey( FileUtil.canonicalPath( target ) );
		result.setValue( arguments[1] );

		return result;
	}

	/**
	 * Settings are applied in a fixed order: user builder settings, then the central
	 * configuration, then the command-line switches. Exits the process with 2003 after printing
	 * the help that was requested, and when the target path is rejected.
	 */
	public static BuilderOptions parseBuildOptions(
		String commandName,
		KeyValuePair targetPlatform,
		String []arguments,
		CommandOption []builtins
	) {
		BuilderOptions options = new BuilderOptions();

		// Apply the builder settings to the options
		Settings2 userSettings = new Settings2();
		userSettings.applyTo( options, "builder" );

		Settings2 core = GlobalOptions.getInstance().getCentralConfiguration();
		if (core != null) {
			core.applyTo( options, "builder" );
		}

		// --- Interpret the build-specific switches
		elapsedTime = 0;

		// Parsed after both settings sources, so switches are written last.
		parseSwitches( arguments, builtins, options );
		if (options.getHelp() != null) {
			printHelp( commandName, builtins, options.getHelp() );
			// As in requireArguments, the process ends after the help: no caller builds on null options.
			System.exit( 2003 );
			return null;
		}

		Logger2.getInstance().setOptions( options );
		ReferenceScanner.fixUpCase = options.isFixCase();
		ReferenceScanner.detectCase = options.isDetectCase();
		Variables.setStrict( options.isStrictVariables() );
		// The timer is only created here; without the time or ant log option, reportTime prints
		// nothing.
		if (options.getTime() || options.getAntLog() != null) {
			timer = BuildStatistics2.getInstance();
		}

		// Try to make the key path relative to the workspace; it must end up
		// under the workspace folder.
		String workspaceFolder = options.getWorkspace();
		String key = targetPlatform.getKey();
		// Only an absolute key gets the canonical workspace folder plus "/" stripped from its
		// front.
		if (!FileUtil.isRelative( key )) {
			key = FileUtil.stripPrefix( key, FileUtil
				.canonicalPath( new File( workspaceFolder ).getAbsolutePath() ) + "/" );
		}
		// A key that is still absolute, or that starts with "..", ends the process with 2003.
		if (!FileUtil.isRelative( key ) || key.startsWith( ".." )) {
			System.out.println( "Illegal targets path: The file must be under the current working directory." );
			System.exit( 2003 );
		}

		targetPlatform.setKey( key );

		return options;
	}

	protected static void reportTime() {
		if (timer != null) {
			timer.printReport( System.out );
		}
	}

	/**
	 * Connects and sends the unlock command to an assistant running locally. If
	 * the assistant cannot be contacted, no action is taken.
	 */
	protected static void unlockAssistant() {
		// Nothing is thrown to the caller. A connect timeout passes silently, but other I/O
		// failures, including a refused connection, are logged as warnings.
		SocketChannel channel = null;
		SocketFileWriter outSocket = null;
		InputSocket inSocket = null;

		try {
			channel = SocketChannel.open();
			// Socket.connect waits at most 100 ms for the local assistant on port 8118.
			channel.socket().connect( new InetSocketAddress( Network.getLoopbackAddress(), 8118 ), 100 );

			if (channel.isConnected()) {
				outSocket = new SocketFileWriter( channel );
				outSocket.writeString( "Unlock" );
				outSocket.flush();
				inSocket = new InputSocket( channel, 1000 );
				String responce = inSocket.readString();
				// Any reply other than "OK" is only logged; the method still returns normally.
				if (!responce.equals( "OK" )) {
					Logger2.getInstance().warn( "Assistant said '" + responce + "'" );
				}
			}
		} catch (SocketTimeoutException e) {
			// No assistant detected
		} catch (IOException e) {
			Logger2.getInstance().warn(
				"Error communicating with assistant: "
					+ (e.getMessage() == null ? e.toString() : e.getMessage()) );
		} finally {
			// All three are closed whichever way the try block ends.
			IoUtils.closeQuietly( channel );
			IoUtils.closeQuietly( inSocket );
			IoUtils.closeQuietly( outSocket );
		}
	}
}
