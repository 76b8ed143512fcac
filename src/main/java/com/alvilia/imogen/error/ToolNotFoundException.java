/*
 * Builds the message for a rule whose required tool is missing. As a side effect it prints the
 * available tool count and definitions to standard output, and adds a hint when the target carries
 * only the default types.
 */
package com.alvilia.imogen.error;

import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.ToolSet;
import com.alvilia.imogen.error.LocatedException;

/**
 *  Thrown when Imogen is unable to find a tool required by a rule.
 */
public final class ToolNotFoundException extends LocatedException {
	public ToolNotFoundException(String tool, String target, ToolSet toolSet, TargetTypes targetTypes) {
		super("Could not find tool '" + tool + "' required by " + target);

		System.out.println("\n" + toolSet.definitionCount() + " tools available:");
		toolSet.dump(System.out);

		if (targetTypes == TargetTypes.DEFAULT) {
			System.out.println(
					"\nTarget has no types specified: missing 'type=\"...\"'" + " or 'default-type=\"...\"' style attribute from <target>?");
		}
	}
}
