/*
 * Wraps a key and a value so the value can be browsed under a name. Equality, ordering and
 * toString all use the key's string form, while hashCode uses the key's own hashCode. browse adds
 * a null value as "(null)" and lets a Browsable value add its own children. It labels a Collection
 * value with the key and adds any other value as it is.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;

import java.util.Collection;

final class NamedValue implements Browsable, Comparable {
	@SuppressWarnings("unchecked")
	private Object key,value;
	
	
	NamedValue( Object key, Object value ) {
		super();
		
		this.key = key;
		this.value = value;
	}

	
	public final void browse( BuildManager builder, @SuppressWarnings("unchecked") Collection collection ) {
		if( value == null ) collection.add( "(null)" );
		else if( value instanceof Browsable ) {
			((Browsable)value).browse( builder, collection );
		}
		else if( value instanceof Collection ) {
			collection.add( new NamedCollection(key.toString(),(Collection)value) );
		}
		else {
			collection.add( value );
		}
	}
	

	@Override
	public final String toString() {
		return key.toString();
	}

	
	private int compareKey( NamedValue nv ) {
		return key.toString().compareTo( nv.key.toString() );
	}

	
	@Override
	public final int hashCode() {
		return key.hashCode();
	}

	
	@Override
	public final boolean equals( Object o ) {
		return o instanceof NamedValue && compareKey((NamedValue)o)==0;
	}

	
	public final int compareTo( Object o ) {
		return compareKey( (NamedValue)o );
	}
}
