/*
 * Maps classes to menu populators and, for a selection, returns the populators whose registered
 * class is a supertype of every selected object's class. The static block registers MenuBuilder
 * for Object, so it matches every selection.
 */
package com.alvilia.imogen.ui.menu;

import com.alvilia.imogen.NamedValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActionRegistry
{
	
// State
	private static Map<Class, MenuPopulator> handlers = new HashMap<Class, MenuPopulator>();
	
	static
	{
		register( Object.class, new MenuBuilder() );	
	}
	
// Methods
	public static void register( final Class clazz, final MenuPopulator provider )
	{
		// A second registration for the same class replaces the first.
		handlers.put( clazz, provider );
	}
	
	public static Set<MenuPopulator> matchingHandlers( final List selection )
	{	
		// NamedValue entries are replaced by their values in the caller's own list, so the list
		// must support set and the caller sees the change.
		for( int i = 0; i < selection.size(); ++i )
		{
			final Object o = selection.get( i );
			if( o instanceof NamedValue )
				selection.set( i, ( (NamedValue)o ).getValue() );
		}
		
		// Starts from a copy of all handlers and drops each one that any object fails; an empty
		// selection drops nothing and returns every handler.
		final Map<Class, MenuPopulator> matchingHandlers = new HashMap<Class, MenuPopulator>();
		matchingHandlers.putAll( handlers );
		for( final Object object : selection )	
		{
			final Iterator<Map.Entry<Class, MenuPopulator>> i = matchingHandlers.entrySet().iterator();
			while( i.hasNext() )
			{
				final Map.Entry<Class, MenuPopulator> me = i.next();
				final Class objectClass = object.getClass();
				final Class c = me.getKey();
				if( !c.isAssignableFrom( objectClass ) )
					i.remove();
			}
		}
		
		final Set<MenuPopulator> populators = new HashSet<MenuPopulator>();
		// A set, so one populator registered under several classes is returned once.
		populators.addAll( matchingHandlers.values() );
		return populators;
	}
	
}
