/*
 * Returns the value of the first defined variable among the first argument and the arguments after
 * the evaluator name, and throws when none of them is defined.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.XmlLineList;

/**
 * Evaluates to the first of the given variables that exists.
 */
public final class OrEvaluator implements VariableEvaluator {
    
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        if (args.length < 3) {
            throw new LocatedException("Insufficient arguments to 'or'");
        }
        
        Value value;
        value = vars.lookup(prefix, args[0].trim());
        // Index 1 holds the evaluator name, so the search continues from index 2; for example,
        // $(a, or, b, c) tries a, then b, then c and stops at the first one found.
        int argIndex = 2;
        while ((value == null) && (argIndex < args.length)) {
            value = vars.lookup(prefix, args[argIndex++].trim());
        }
        
        if (value == null) {
            XmlLineList names;
            // The error message lists every name tried, which is the arguments minus index 1, for
            // example a, b, c.
            names = new XmlLineList(args);
            names.remove(1);
            throw new LocatedException("None of " + names.join(", ") + " are"
                    + " defined in 'or' evaluation");
        } else {
            return value.evaluate(docParser);
        }
    }
    
    public String describe() {
        return "$(var1, or, var2 [,.. varN]) evaluates to the"
                + " value of 'var1' or the first trailing parameter that exists"
                + " if var1 does not exist."
                + " If no values are defined, an error occurs.";
    }
    
}
