/*
 * Chooses a thread mode for an XML element. A legacy single-thread attribute takes precedence and
 * maps true to SINGLE_THREAD and anything else to MULTI_THREAD; otherwise the thread-mode
 * attribute is read, defaulting to MULTI_THREAD.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ElementException;
import com.alvilia.imogen.xml.XmlElement;

import java.util.HashSet;
import java.util.Set;

public enum ThreadMode
{
    /**
     * Single-threaded operation.
     */
    SINGLE_THREAD,

    /**
     * Dedicated multi-threaded operation.
     */
    MULTI_THREAD_DEDICATED,

    /**
     * Multi-threaded operation.
     */
    MULTI_THREAD;

    /**
     * Shared by every call in the process; holds the file#line keys of elements already warned
     * about.
     */
    private static Set cache = new HashSet();

    public static ThreadMode fromAttributes(DocumentParser parser, XmlElement xml) throws ElementException
    {
        if (xml.getAttribute("single-thread",null) != null)
        {
            // The legacy single-thread attribute is honoured, with a one-off warning per location.
            String key = xml.getFile() + "#" + xml.getLine();

            if (!cache.contains(key))
            {
                cache.add(key);
                parser.warnDeprecated(xml,"single-thread=\"{true|false}\" should be changed to " +
                    "thread-mode=\"{single-thread|multi-thread|multi-thread-dedicated}\"");
            }

            boolean singleThread = xml.getBooleanAttribute("single-thread", false);
            return singleThread ? SINGLE_THREAD : MULTI_THREAD;
        }
        else
        {
            // The legacy branch can never give MULTI_THREAD_DEDICATED; only this attribute can.
            return (ThreadMode)xml.getEnumAttribute(ThreadMode.class, "thread-mode",MULTI_THREAD);
        }
        
    }
}
