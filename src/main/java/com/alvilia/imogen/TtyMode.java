package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

/**
 * Enumeration of ways that TTY output can be displayed for a command.
 *
 *
 */
public enum TtyMode
	{
	/** Default setting for output. */
	Normal("Display output prepended by the originator"),

	/** Output is displayed without stating the originator. */
	Report("Display output without specifying originator"),

	/** Do not display the output from this tool. */
	Ignore("Do not display the output from this tool"),

	/** Output is displayed if this tool generates an error condition. */
	Suppress("Only display the output if error condition"),

	/** Display the output live as it is received. */
	Live("Display output as it is received");

	/** The default TTY mode to use if none is specified. */
	private static TtyMode defaultMode=Normal;

	private TtyMode(String description)
		{
		}

	/**
	 * Parse a string to determine which TTY mode to use.
	 *
	 * @param value Name of the mode to be used
	 *
	 * @return The specified mode as specified by value parameter.
	 *
	 * @throws LocatedException If value has a bad value
	 */
	public static TtyMode parseMode(String value) throws LocatedException
		{
		// Default usage is Normal
		if (value.equals("")==true)
			{
			// An empty string gives the default Normal; a null value throws NullPointerException
			// here.
			return defaultMode;
			}

		// Check for sundry values.
		for (int i=0; i < values().length; i++)
			{
			TtyMode mode=values()[i];
			// Matching ignores case on the constant name, so "live" and "LIVE" both give Live.
			if (mode.name().equalsIgnoreCase(value)==true)
				{
				return mode;
				}
			}

		// Didn't find it.
		throw new LocatedException("Bad TTY mode '"+value+"'");
		}

	/**
	 * Determine whether this mode generates console output.
	 *
	 * @param errorOnly True if we only want to see console output in the case of an error condition.
	 *
	 * @return True if the console output should be displayed.
	 */
	public final boolean isVisible(boolean errorOnly)
		{
		// Determine if we show console output at all.
		if (this==Normal || this==Report || (errorOnly==true && this==Suppress))
			return true;
		else
			return false;
		}

	/**
	 * Return the TTY mode found in a parent element, or the default value if
	 * there is no value.
	 *
	 * @param parser Recursive document parser
	 * @param element Element to read attributes from
	 * @return the resultant mode.
	 * @throws LocatedException If there is a bad mode
	 */
	public static TtyMode fromAttributes(DocumentParser parser, XmlElement element) throws LocatedException
		{
		try
			{
			// The tty-mode attribute wins over the legacy tty attribute when both are present.
			String tty=element.getAttribute("tty-mode", null);
			// Legacy attribute name
			if (tty==null)
				{
				tty=element.getAttribute("tty", null);
				}
			if (tty==null)
				{
				// With neither attribute present, Normal is returned without resolving anything.
				return TtyMode.defaultMode;
				}
			else
				{
				return parseMode(parser.resolveValue(null, tty));
				}
			}
		catch (LocatedException e)
			{
			// The inner wrap adds context text, and the outer wrap ties the error to the element's
			// location.
			throw new LocatedException(new LocatedException(e, "... whilst parsing tty-mode attribute"), element);
			}
		}
	}
