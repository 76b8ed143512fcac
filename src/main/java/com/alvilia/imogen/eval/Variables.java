/*
 * Holds Value objects keyed by a bare name or by 'namespace.name', and expands $(...) references
 * inside text. Both expand methods scan the text with expandInto, which hands each outermost term
 * to evaluateTerm. That method either looks up a name, trying the namespace-qualified key first,
 * or splits a term that has commas and passes it to an evaluator from EvaluatorRegistry. The
 * strict flag and the set of names already warned about are static, so every instance shares them.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.XmlLineList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stores variables for properties and macros to reference
 */
public final class Variables
{
	/**
	 * When true an undefined reference throws; when false it becomes an empty string after a
	 * warning.
	 */
	private static boolean strict;
	/**
	 * Names already warned about; the set is shared by all instances, so each undefined name is
	 * warned about once.
	 */
	private static XmlLineList warnedNames;

	static {
		new Variables();
		strict = true;
		warnedNames = new XmlLineList();
	}

    public static void setStrict(boolean b) {
        strict = b;
    }

    private Map _values;

	public Variables() {
		_values = new HashMap();
	}

    public Variables(Map values) {
        this();
        _values.putAll(values);
    }

    /**
     * Copies the other map's entries into a new map; the Value objects themselves are shared.
     */
    public Variables(Variables other) {
        this(other._values);
    }

    /**
     * Returns a resolution of all variables in value
     * @param parser The document parser operating on our behalf
     * @param namespace The namespace to resolve unqualified variables in
     * @param value The string to resolve all variables inside
     */
    public final String expand(DocumentParser parser, String namespace,String value)
        throws LocatedException
    {
        if (value == null)
            throw new NullPointerException();

        try
        {
            // Text with no '$' holds no reference, so it is returned without scanning.
            if (value.indexOf('$') == -1) {
                return value;
            }

            StringBuilder expanded = new StringBuilder();
            expandInto(parser, expanded, namespace, value, false);
            return expanded.toString();
        }
        catch(LocatedException e)
        {
            // Rewraps the error with the text being expanded, and the namespace when there is one,
            // so nested failures show each level.
            if (namespace != null)
                throw new LocatedException(e.getMessage() + "\n... whilst evaluating '" + value + "' in namespace '" + namespace + "'");
            else
                throw new LocatedException(e.getMessage() + "\n... whilst evaluating '" + value + "'");
        }
    }

    /**
     * Like expand, but references outside namespace that are not defined in it are left as written.
     */
    public final String expandKeepingUndefined(DocumentParser parser, String namespace, String value) throws LocatedException
    {
        if (value == null || namespace == null)
            throw new NullPointerException();

        try
        {
            if (value.indexOf('$') == -1) {
                return value;
            }

            StringBuilder expanded = new StringBuilder();
            expandInto(parser, expanded, namespace, value, true);
            return expanded.toString();
        }
        catch(LocatedException e)
        {
            throw new LocatedException(e.getMessage() + "\n... whilst evaluating '" + value + "' in namespace '" + namespace + "'");
        }
    }

    /**
     * Example 'x$(a)y': at '(' the 'x' is copied and the term starts at 3; at ')' the term 'a' is
     * evaluated and mark moves to 5; the trailing 'y' is copied after the loop.
     */
    private void expandInto(DocumentParser parser, StringBuilder buffer, String namespace, String text, boolean keepUndefined) throws LocatedException {
        int termStart = -1;
        int mark = 0;
        int nest = 0;
        boolean isVariable = false;
        boolean justAppended = false;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '(') {
                // A '(' opens a term only right after '$'; a nested $( just deepens the count, so
                // the inner reference stays in the outer term's text.
                if (justAppended) {
                    if (nest++ == 0) {
                        termStart = i + 1;
                        // Copies the plain text since the last term, stopping before the '$'.
                        buffer.append(text.substring(mark, i - 1));
                    }
                    isVariable = true;
                }
            } else if (c == ')' && nest > 0) {
                if (--nest == 0 && isVariable) {
                    String evalString = text.substring(termStart, i);
                    String evaluated = evaluateTerm(parser, namespace, evalString, keepUndefined);
                    if (evaluated == null) {
                        evaluateTerm(parser, namespace, evalString, keepUndefined);
                    }
                    buffer.append(evaluated);
                    mark = i + 1;
                }
            }
            justAppended = c == '$';
        }
        // A term still open at the end of the text is an error.
        if (nest > 0) {
            throw new LocatedException("Mismatched $( and ) in '" + text + "'");
        }
        if (mark < len) {
            buffer.append(text.substring(mark, len));
        }
    }

    private String evaluateTerm(DocumentParser parser, String namespace, String evalString, boolean keepUndefined) throws LocatedException {
        String value;
        // With keepUndefined, a term that does not start with the namespace and has no
        // 'namespace.term' key is written back unchanged as $(term).
        if (keepUndefined && !evalString.startsWith(namespace) && !_values.containsKey(namespace + "." + evalString)) {
            value = "$(" + evalString + ")";
        } else {
            String[] command = splitArguments(evalString);
            // With no comma outside quotes the term is a plain variable name.
            if (command.length == 1) {
                Value v = lookup(namespace, evalString);
                if (v != null) {
                    value = v.evaluate(parser);
                } else if (strict) {
                    lookup(namespace, evalString);
                    throw UnknownVariableException.createWithVariables(evalString, parser, this);
                } else {
                    // In non-strict mode the warning is logged only the first time a name is seen.
                    if (!warnedNames.contains(evalString)) {
                        Logger2.getInstance().warn("$(" + evalString + ") is undefined, ignoring");
                        warnedNames.add(evalString);
                    }
                    value = EMPTY_STR;
                }
            } else {
                // The second field names the evaluator; the whole argument array, with the
                // variable name at index 0, goes to it.
                String evaluatorName = command[1].trim();
                VariableEvaluator evaluator = EvaluatorRegistry.getInstance().lookup(evaluatorName);
                if (evaluator == null) {
                    String error = "Evaluators available:\n" + EvaluatorRegistry.getInstance().describeAll();
                    throw new LocatedException(error + "\n\nEvaluator '" + evaluatorName + "' not found ");
                }
                value = evaluator.evaluate(parser, namespace, command, this);
            }
        }
        return value;
    }

    private static final String EMPTY_STR = "";
	/**
	 * Splits at commas that are not inside double quotes; the quote characters stay in the fields,
	 * e.g. 'v,"a,b"' gives 'v' and '"a,b"'.
	 */
	private static String[] splitArguments(String commandString)
	{
		XmlLineList out = new XmlLineList();
		int fieldStart = 0;
		int pos;
		boolean quoted = false;
		for(pos = 0; pos < commandString.length(); pos++)
		{
			char c = commandString.charAt(pos);
			if(c == ',' && !quoted)
			{
				out.add(commandString.substring(fieldStart, pos));
				fieldStart = pos + 1;
			}
			else
			if(c == '"')
			{
				quoted = !quoted;
			}
		}

		out.add(commandString.substring(fieldStart, pos));
		out.normalize();
		String arr[] = new String[out.size()];
		out.toArray(arr);
		return arr;
	}

    /**
     * With namespace 'app' and variable 'src', tries 'app.src' first and falls back to 'src'.
     */
    public final Value lookup(String namespace, String variable) {
        Value v = null;
        if (namespace != null)
            v = (Value) _values.get(namespace + "." + variable);
        if (v != null)
            return v;
        return (Value) _values.get(variable);
    }

    /**
     * Splits input into alternating plain text and the contents of %(...) markers.
     * @param input The string to split
     * @param marker not used; the marker is always '%'
     */
    public static XmlLineList splitMarkers(String input, char marker) throws LocatedException {
        // Example 'a%(b)c' gives 'a', 'b', 'c': the plain text pieces sit at even positions and
        // the marker contents at odd ones.
        if (input == null)
            throw new NullPointerException("String to split cannot be null");
        StringBuilder buf = new StringBuilder(input);
        XmlLineList output = new XmlLineList();
        int start = 0;
        boolean done = false;
        do {
            int mark = buf.indexOf('%' + "(", start);
            if (mark != -1) {
                // Takes the first ')' after the marker, so a marker cannot contain parentheses.
                int markerEnd = buf.indexOf(")", mark);
                if (markerEnd == -1) {
                    throw new LocatedException("Missing ) in '" + input + "'");
                }
                output.add(buf.substring(start, mark));
                output.add(buf.substring(mark + 2, markerEnd));
                start = markerEnd + 1;
            } else {
                done = true;
            }
        } while (!done);
        // The text after the last marker is always added, even when it is empty.
        output.add(buf.substring(start, buf.length()));
        return output;
    }

    public final void putString(String key, String value) {
        put(key, new ConstantValue(value));
    }

    public final void put(String key, Value value) {
        _values.put(key, value);
    }

    /**
     * Copies every variable under oldPrefix to the same name under newPrefix; the originals stay.
     */
    public final void renamePrefix(String oldPrefix, String newPrefix) {
        // An empty oldPrefix matches every key, and each gets newPrefix plus a dot in front.
        if (oldPrefix.length() > 0)
            oldPrefix += '.';
        // Matches are collected first because putting into the map while iterating its entries
        // would break the iteration.
        LinkedList toFix = new LinkedList();
        for (Iterator i = _values.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            if (key.startsWith(oldPrefix))
                toFix.add(entry);
        }
        for (Iterator i = toFix.iterator(); i.hasNext();) {
            Map.Entry toFixEntry = (Map.Entry) i.next();
            // Example: oldPrefix 'a' and newPrefix 'b' copy 'a.x' to 'b.x'.
            _values.put(newPrefix + '.' + ((String)toFixEntry.getKey()).substring(oldPrefix.length()), toFixEntry.getValue());
        }
    }

    public final String resolve(DocumentParser parser, String namespace, String expressionString)
            throws LocatedException
    {
        String expr = expressionString.trim();
        if (expr.length() == 0)
            throw new LocatedException("Empty variable expression");
        // A quoted expression is treated as text and expanded; anything else must name a variable.
        if (expr.charAt(0) == '"' && expr.charAt(expr.length() - 1) == '"')
            return expand(parser, namespace, expr.substring(1, expr.length() - 1));
        Value value = lookup(namespace, expr);
        if (value != null)
            return value.evaluate(parser);

        // Unlike evaluateTerm, an unknown name here throws whatever the strict setting is.
        throw UnknownVariableException.createWithVariables(expr, parser, this);
    }

    public final void removePrefix(String prefix) {
        // The added dot keeps prefix 'a' from removing keys such as 'ab.x'.
        String actualPrefix = prefix + ".";
        for (Iterator i = _values.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            // Removing through the iterator is what allows deletion while the key set is being
            // walked.
            if (key.startsWith(actualPrefix))
                i.remove();
        }
    }

    public final void putAll(Variables variables) {
        // Entries from the other instance replace any of ours with the same key.
        _values.putAll(variables._values);
    }

    public final Map getValues() {
        // Returns the live map, so changes made through it change these variables.
        return _values;
    }
}
