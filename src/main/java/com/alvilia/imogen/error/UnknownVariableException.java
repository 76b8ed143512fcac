/*
 * Reports a reference to a variable that is not in scope. Callers use the static factories, which
 * pick a short message unless the logger's verbose-errors flag is on. In that case the message
 * first lists every variable in scope, sorted by name, with its evaluated value.
 */
package com.alvilia.imogen.error;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

import java.util.Map;
import java.util.TreeMap;

/**
          *  Thrown when a variable reference is made to a variable that's not currently in scope.
          */
public final class UnknownVariableException extends LocatedException {
	private UnknownVariableException(String text) {
		super("'" + text + "' was not found");
	}

	private UnknownVariableException(String message, String variable) {
		// The verbose prefix already ends in a blank line, so the usual quoted-name text follows
		// directly after the listing.
		super(message + "'" + variable + "' was not found");
	}

	private static String dumpVariables(DocumentParser parser, Variables variables) {
		// A null scope falls back to the parser's own variables.
		if (variables == null) {
			variables = parser.getVariables();
		}

		final StringBuilder result = new StringBuilder();

		// Copying into a TreeMap sorts the listing by variable name. A null value prints as
		// <undefined> instead of being evaluated.
		for (final Map.Entry entry : new TreeMap<String, Value>(variables.getValues()).entrySet()) {
			final Value value = (Value)entry.getValue();
			if (value != null) {
				result.append(entry.getKey() + "=" + value.evaluate(parser) + "\n");
			}
			else {
				result.append(entry.getKey() + "=<undefined>\n");
			}
		}

		return result.toString();
	}

	public static UnknownVariableException createWithVariables(String variable, DocumentParser parser,
													 Variables variables) {
		if (!Logger2.getInstance().isVerboseErrors()) {
			return new UnknownVariableException(variable);
		}
		else {
			return new UnknownVariableException("Variables in scope:\n" + dumpVariables(parser, variables) + "\n",
											variable);
		}
	}

	public static UnknownVariableException create(String variable, DocumentParser parser) {
		return createWithVariables(variable, parser, parser.getVariables());
	}
}
