/*
 * Holds the logging switches as plain flags with getters and setters, and chooses the stream for
 * error output. Every flag starts false, so by default nothing is verbose and errors go to
 * standard output.
 */
package com.alvilia.imogen;

import java.io.PrintStream;
import java.io.Serializable;

public class LoggingOptions extends PropertyAccessor implements Serializable
{
	
	private boolean verbose;
	private boolean verboseRules;
	private boolean verboseVersions;
	private boolean verboseErrors;
	private boolean verboseLogging;
	private boolean quiet;
	private boolean msErrors;
	private boolean stderr;
	
	
	public void setVerbose ( boolean verbose )
	{
		this.verbose = verbose;
	}
	
	public boolean isVerbose ()
	{
		return verbose;
	}
	
	public void setVerboseRules ( boolean verboseRules )
	{
		this.verboseRules = verboseRules;
	}
	
	public boolean isVerboseRules ()
	{
		return verboseRules;
	}

	public void setMsErrors(boolean msErrors) {
		this.msErrors = msErrors;
	}
	
	public boolean isMsErrors() {
		return msErrors;
	}
	
	public void setQuiet ( boolean quiet )
	{
		this.quiet = quiet;
	}
	
	public boolean isQuiet ()
	{
		return quiet;
	}


	public boolean isVerboseVersions() {
		return verboseVersions;
	}


	public void setVerboseVersions(boolean verboseVersions) {
		this.verboseVersions = verboseVersions;
	}


	public boolean isVerboseErrors() {
		return verboseErrors;
	}


	public void setVerboseErrors(boolean verboseErrors) {
		this.verboseErrors = verboseErrors;
	}


	public boolean isVerboseLogging() {
		return verboseLogging;
	}


	public void setVerboseLogging(boolean verboseLogging) {
		this.verboseLogging = verboseLogging;
	}


	public void setStderr(boolean stderr) {
		this.stderr = stderr;
	}


	public boolean isStderr() {
		return stderr;
	}
	
	/**
	 * Errors go to System.err only when stderr is set; otherwise they share System.out with normal
	 * output.
	 */
	public PrintStream getErrorStream ()
	{
		if ( stderr )
		{
			return System.err;
		}
		else
		{
			return System.out;
		}
	}

	
}
