package com.alvilia.imogen;

import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

/**
 * Specialised name filter matching target types.
 *
 *
 */
public class TargetTypes extends NameFilter
	{
	/** Default target types, returned when none are specified. */
	public static final TargetTypes DEFAULT=new GenericKind();

	/**
	 * Create a set of target types by parsing a string.
	 *
	 * @param value Space-delimited list of type names or pattern
	 */
	public static TargetTypes parseTargetTypes(String value)
		{
		// DEFAULT is compared by identity, so only a freshly parsed filter has its names walked.
		TargetTypes result=(TargetTypes)NameFilter.parse(value, DEFAULT, TargetTypes.class);
		if (result!=DEFAULT)
			{
			// Each type name is run through the CRC; the results are not kept.
			for (String name:(Iterable<String>)result.values)
				{
				Crc64.updateCrc(0L, name);
				}
			}
		return result;
		}

	/**
	 * Find a set of target types from its name; the same as parseTargetTypes(String).
	 */
	public static TargetTypes find(String name)
		{
		return parseTargetTypes(name);
		}

	/**
	 * Create a target type acceptor from the <target-types> child of a given XmlElement.
	 * @param parser Recursive document parser
	 * @param element Element with children to be scanned
	 */
	public static TargetTypes fromAttributes(DocumentParser parser, XmlElement element) throws LocatedException
		{
		// Build a target types filter, from an optional list of compatibility names.
		String tt=element.getChildText("target-types", null);

		// A child that is present but empty is still parsed; only a missing child returns DEFAULT
		// directly. Variables are resolved before parsing.
		if (tt!=null)
			{
			// Resolve any variables in the value.
			return TargetTypes.parseTargetTypes(parser.resolveValue(null, tt));
			}

		// Fall back to the default.
		return DEFAULT;
		}
	}
