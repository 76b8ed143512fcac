package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Adds target types, parsed from the defining element, to a source location.
 */
public class TargetTypedItem extends SourceLocation {

	TargetTypes targetTypes;

	@Override
	protected void construct( DocumentParser proc, XmlElement e ) throws LocatedException {
		super.construct( proc, e );
		this.targetTypes = TargetTypes.fromAttributes( proc, e );
	}

	
	@Override
	public void browse( BuildManager builder, @SuppressWarnings("unchecked") Collection children ) {
		children.add( "Target Types: " + targetTypes );
	}


	public boolean isApplicable( BuildContext target ) {
		return isApplicable( target.getTargetTypes() );		
	}
	

	/**
	 * Is this item applicable to the target types?
	 * @param targetTypes
	 * @return
	 */
	public boolean isApplicable( TargetTypes targetTypes ) {
		// A tool is applicable to a given target if it is applicable to any of the target's TargetTypes
		return targetTypes.containsAll( this.targetTypes );
	}

	
	/**
	 * Returns true if this tool is the best match for the target type
	 */
	public boolean isBestApplicable( BuildContext context, TargetTypedItem other ) {
		return isBestApplicable( context.getTargetTypes(), other );
	}


	/**
	 * Returns true if this tool is the best match for the target type
	 */
	public boolean isBestApplicable( TargetTypes targetTypes, TargetTypedItem other ) {
		// Find the tool with the highest target generality that is applicable to this
		// target.
		
		// If another tool has a higher targetType specificity and is still applicable, 
		// then we are not the best tool to use
		if( other != null && other.targetTypes.getHitCount() >= this.targetTypes.getHitCount() ) {
			return false;
		}
		
		return isApplicable( targetTypes );
	}
	

	/**
	 * Removes inapplicable items in place, so the list's iterator must support remove.
	 */
	static void filter( List/*<TargetTypedItem>*/ items, Target target ) {
		for( Iterator it=items.iterator(); it.hasNext(); ) {
			TargetTypedItem item = (TargetTypedItem)it.next();
			if( !item.isApplicable(target) ) it.remove();
		}
	}
	
	
	public TargetTypes getTargetTypes() {
		return targetTypes;
	}

}
