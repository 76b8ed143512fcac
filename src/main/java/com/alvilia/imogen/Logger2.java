/*
 * A single process-wide logger that routes messages to a TextReceiver, the console reporter by
 * default, under the current LoggingOptions. Most methods funnel into log, which can prefix the
 * caller's thread and stack frame and drops everything in quiet mode. logPlain instead goes to
 * onError. A separate listener receives only messages passed to notifyListener or forward.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildError;
import com.alvilia.imogen.builder.command.LineWriter;

/**
 * Handles logging at the top level of the program 
 *
 */
public final class Logger2 {
	
	/**
	 * Created eagerly when the class loads; getInstance always returns it.
	 */
	private final static Logger2 instance = new Logger2();
	
	/**
	 * Replaced whole by setOptions, so every later check reads the new object.
	 */
	LoggingOptions options = new LoggingOptions();
	
	public static Logger2 getInstance() {
		return instance;
	}

	private TextReceiver output;
	private MessageListener listener = null;
	
	/**
	 * Both console writers are given this logger.
	 */
	private final TextReceiver consoleOutput = new ConsoleReporter(this);
	private final LineWriter debugOutput = new ConsoleOutput(this);
	
	private Logger2() { 
		output = consoleOutput;
	}

	public final void setOptions(final LoggingOptions options) {
		this.options = options;
	}
	
	/**
	 * Convenience method for logging a warning
	 */
	public final void warn(final String string) {
		log("Warning: " + string);
	}
	
	/**
	 * Log a build error, in MS error format if enabled, to allow easy navigation in VS
	 * @param error
	 */
	public final void logBuildError(final BuildError error) {
		if (this.options.isMsErrors()) {
			log(error.file.replace('/', '\\')+"("+(error.line)+") : "+error.message);
		} else {
			log(error.file+":"+(error.line)+": "+error.message);
		}
	}
	
	public final void log(String message) {
		if (this.options.isVerboseLogging()) {
			String classname = this.getClass().getCanonicalName();
			String threadclass = Thread.class.getCanonicalName();
			String findme = ""; // didn't find anything
		    // Skips frames belonging to Logger2 or java.lang.Thread, including the getStackTrace
		    // frame itself, so the first remaining frame is the caller. If none remains, the
		    // prefix is empty.
		    for (StackTraceElement elt : Thread.currentThread().getStackTrace()) {
		    	if (!(elt.toString().contains(classname) || elt.toString().contains(threadclass))) {
		    		findme = "[" + Thread.currentThread().getName() + "] " + elt.toString();
		    		break;
		    	}
		    }
			// Gives, for example, "[main] pkg.Caller.run(Caller.java:10) := text".
			message = findme + " := " + message;
		}
		if (!this.options.isQuiet()) {
			this.output.onText(message);
		}
	}

	public final void logPlain(final String message) {
		if (!this.options.isQuiet()) {
			// Gets no verbose prefix and goes to the receiver's error channel.
			this.output.onError(message);
		}
	}

	public final void logVerbose(String message) {
		if (this.options.isVerbose()){
			log(message);
		}
	}
	
	public final void logVerboseRules(String message) {
		if (this.options.isVerboseRules()){
			log(message);
		}
	}
	
	public final LoggingOptions getOptions() {
		return this.options;
	}
	public final boolean isVerbose() {
		return this.options.isVerbose();
	}
	public final void notifyListener(final String message) {
		if (this.listener != null)
			this.listener.onMessage(message);
	}
	public final boolean isVerboseVersions() {
		return this.options.isVerboseVersions();
	}
	public final void setListener(final MessageListener listener) {
		this.listener = listener;
	}
	public final boolean isVerboseErrors() {
		return this.options.isVerboseErrors();
	}

	public final LineWriter getVerboseOutput() {
		// The debug writer is returned only when verbose and not quiet; otherwise output goes to
		// NULL_WRITER.
		return this.options.isVerbose() && !this.options.isQuiet() ? this.debugOutput : LineWriter.NULL_WRITER;
	}
	
	public final LineWriter getOutput() {
		return !this.options.isQuiet() ? this.debugOutput : LineWriter.NULL_WRITER;
	}
	
	public final boolean isVerboseRules() {
		return this.options.isVerboseRules();
	}

	/** Output a message to the log. */
	public final void print(final String message) {
		log(message);
	}

	/** Output a message to the log if verbose mode is set on. */
	public final void verbose(final String message) {
		logVerbose(message);
	}

	/** Output a message to the log if variant rules mode is set on. */
	public final void logRules(final String message) {
		logVerboseRules(message);
	}

	public final void forward(final String message) {
		notifyListener(message);
	}

	public final void setListener(final MessageSink sink) {
		// Adapts a MessageSink to a MessageListener through sink::accept; null removes the
		// listener.
		this.listener = sink == null ? null : sink::accept;
	}

	public final LineWriter getVerboseSink() {
		return getVerboseOutput();
	}

	public final LineWriter getOutputSink() {
		return getOutput();
	}
}
