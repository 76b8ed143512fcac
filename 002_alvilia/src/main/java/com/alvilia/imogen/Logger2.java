package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildCommand;
import com.alvilia.imogen.builder.builtin.LogSink;

import java.io.PrintStream;

/**
 * Main logger. This class holds the global logging options and maintains two
 * message sinks. One is always the console, the other is an optional listener
 * that receives forwarded messages.
 */
public final class Logger2 {
	private static final Logger2 instance = new Logger2();


	private LoggingOptions options = new LoggingOptions();
	PrintStream out = System.out;
	private MessageSink listener = null;
	/**
	 * Declared after out, so out is already assigned when the console sink receives this logger.
	 */
	private LogSink sink = new ConsoleLogger(this);
	
	
	public static Logger2 getInstance(){
		return instance;
	}
	
	private Logger2(){ }
	
	
	
	
	public final void setOptions(LoggingOptions options){
		this.options = options;
	}
	
	
	
	/**
	 * Print the message to the current logger adding the "Warning" prefix.
	 */
	public final void warn(String message) {
		print("Warning: " + message);
	}
	
	/** Log a general error. */
	public final void logMessage(BuildCommand command){
		if (options.isMsErrors()){
			// Output message in Microsoft format for use in Tools>Build.
			String file1 = command.file.replace('/', '\\');
			print( file1 + "(" + command.line + ") : " + command.command);		
		}else{
			print(command.file + ":" + command.line + ": " + command.command);
		}
	}
	
	
	
	/** Output a message to the log */
	public final void print(String message ){
		// Every output path (warn, verbose, logRules, logMessage) ends here, so quiet silences all
		// of them.
		if (! options.isQuiet() ){
			out.println( message );
		}
	}
	
	/** Output a message to the log if verbose mode is set on. */
	public final void verbose(String message){
		if (options.isVerbose()){
			print(message);
		}
	}
	
	/** Output a message to the log if variant rules mode is set on. */
	public final void logRules(String message){
		if (options.isVerboseRules()){
			print(message);
		}
	}


	public final LoggingOptions getOptions(){
		return options;
	}

	public final boolean isVerbose(){
		return options.isVerbose();
	}
	
	/**
	 * Forwarded messages go only to the listener, never to the console; with no listener set they
	 * are dropped.
	 */
	public final void forward(String message){
		if (listener != null){
			listener.accept(message);
		}
	}


	public final boolean isVerboseVersions(){
		return options.isVerboseVersions();
	}


	public final void setListener(MessageSink listener) {
		this.listener = listener;
	}


	public final boolean isVerboseErrors(){
		return options.isVerboseErrors();
	}


	public final LogSink getVerboseSink(){
		// Quiet overrides verbose: this sink is handed out only when verbose is on and quiet is
		// off, otherwise LogSink.SILENT.
		if (options.isVerbose() && !options.isQuiet()){
			return this.sink;
		}else{
			return LogSink.SILENT;
		}
	}
	
	
	public final LogSink getOutputSink(){
		if (! options.isQuiet() ){
			return this.sink;
		}else{
			return LogSink.SILENT;
		}
	}

	public final boolean isVerboseRules() {
		return options.isVerboseRules();
	}
	
	
}
