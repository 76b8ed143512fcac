package com.alvilia.imogen;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.utils.Crc64;

/**
 * Value set of target types.
 */
public class TargetTypes
    extends    ValueSet
{
	/** The default variant */
	public static final TargetTypes	DEFAULT = new GenericVariant();
	
    /**
     * Find a set of values from its name.
     *
     * @param name the name of the value name.
     *
     * @return the value set with the specified name.
     */
    public static TargetTypes find(
        final String name
    )
    {
        // When parsing yields the default, DEFAULT itself is returned, so callers can compare by
        // identity.
        TargetTypes	result = (TargetTypes)ValueSet.parse(name, DEFAULT, TargetTypes.class);
        
        if (result != DEFAULT)
        {
			for (String s: (Iterable<String>)result.values)
			{
				Crc64.updateString(0L, s);
			}
        }

        return result;
    }
    
	/**
	 * Parse a target type.
	 * @param parser		the parser
	 * @param ownerElement	the owner element
	 * @return target types, or DEFAULT if not specified
	 * @throws LocatedException if parsing failed
	 */
	public static TargetTypes parseTargetTypes(XmlProcessor parser, XmlElement ownerElement) throws LocatedException
	{
		String	shared;
		// An absent target-types child gives DEFAULT. Present text is evaluated before lookup, so
		// variables in it are expanded.
		if ((shared = ownerElement.getChildText("target-types", null)) != null)
        {
            return find(parser.evaluate(shared));
        }
        else
        {
            return DEFAULT;
        }
	}
}
