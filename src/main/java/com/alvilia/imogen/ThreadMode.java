package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Enumeration of thread modes for tools.
 */
public enum ThreadMode
{
	/**
	 * Single-thread
	 */
	SINGLE_THREAD,
	/**
	 * Multi-thread, dedicated
	 */
	MULTI_THREAD_DEDICATED,
	/**
	 * Multi-thread
	 */
	MULTI_THREAD;
	
	/**
	 * Parse the xml pointed to by parser. This needs to support the
	 * deprecated single-thread and the thread-mode attributes.
	 * 
	 * @param parser	the parser
	 * @param ownerElement	the element
	 * @return the thread mode
	 * @throws LocatedException if parsing fails
	 */
	public static ThreadMode parse(DocumentParser parser, XmlElement ownerElement) throws LocatedException
	{
		// The deprecated single-thread attribute wins whenever it is present; thread-mode is then
		// not read.
		if (ownerElement.getAttribute("single-thread", null) != null)
		{
			// Warn only once per file and line.
			String	key = ownerElement.getFile() + "#" + ownerElement.getLine();
			// The set is static and never cleared, so each file and line warns at most once per
			// process.
			if (!warnedKeys.contains(key))
			{
				warnedKeys.add(key);
   				parser.warnDeprecated(ownerElement, "single-thread=\"{true|false}\" should be changed to thread-mode=\"{single-thread|multi-thread|multi-thread-dedicated}\"");
			}
			
			if (ownerElement.getBooleanAttribute("single-thread", false))
			{
				return SINGLE_THREAD;
			}
			
			// single-thread="false" maps to MULTI_THREAD, never to MULTI_THREAD_DEDICATED.
			return MULTI_THREAD;
		}
		else
		{
			// Without either attribute the mode is MULTI_THREAD.
			return (ThreadMode)ownerElement.getEnumAttribute(ThreadMode.class, "thread-mode", MULTI_THREAD);
		}
	}
	
	private static Set warnedKeys = new HashSet();

}
