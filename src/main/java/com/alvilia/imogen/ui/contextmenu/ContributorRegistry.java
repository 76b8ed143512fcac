/*
 * Maps classes to menu contributors in a static registry and returns those whose class is a
 * supertype of every selected element. Object.class is registered with ListMenuContributor at
 * class load, so that one always qualifies; an empty selection returns every contributor.
 */
package com.alvilia.imogen.ui.contextmenu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContributorRegistry
{
	private static Map handlers = new HashMap();
	
	static
	{
		register(Object.class, new ListMenuContributor());
	}
	
	public static void register(Class clazz, MenuContributor handler)
	{
		handlers.put(clazz, handler);
	}
	
	public static Set contributorsFor(List selection)
	{
		Map temp = new HashMap();
		temp.putAll(handlers);
		
		for (Object o : selection)
		{
			for (Iterator iter = temp.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry)iter.next();
				Class elementClass = o.getClass();
				Class handledClass = (Class)entry.getKey();
				// With a String and an Integer selected, a String handler is dropped on the
				// Integer while the Object one stays.
				if (!handledClass.isAssignableFrom(elementClass))
				{
					iter.remove();
				}
			}
		}
		
		Set set = new HashSet();
		set.addAll(temp.values());
		return set;
	}
}
