package com.alvilia.imogen.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ErrorMessages
{
	private static Pattern[] patterns = new Pattern[3];
	private static String[] replacements = new String[3];

	static
	{
		// Each pattern pairs with the replacement at the same index.
		patterns[0] = Pattern.compile("Attribute \"(.*?)\" must be declared for element type \"(.*?)\".");
		patterns[1] = Pattern.compile("Element type \"(.*?)\" must be declared.");
		patterns[2] = Pattern.compile("The document type declaration for root element type \"(.*?)\" must end with \'>\'.");
		
		replacements[0] = "\"$1\" is not a supported attribute of element type <$2>.";
		replacements[1] = "<$1> is not a supported Imogen element type or a declared macro.";
		replacements[2] = "The root element <$1> must not contain any attributes";
	}
	
	
	/**
	 * Rewrites three known parser messages into Imogen's wording; any other message is returned
	 * unchanged.
	 */
	public static String translate(String in)
	{
		for (int i=0; i<patterns.length; i++)
		{
			Matcher m = patterns[i].matcher(in);
			// matches needs the whole message to fit, so text with anything extra falls through
			// unchanged.
			if (m.matches())
			{
				String r = replacements[i];
				for (int j=1; j<=m.groupCount(); j++)
					r = r.replace("$" + j, m.group(j));
				return r;
			}
		}
		return in;
	}
}
