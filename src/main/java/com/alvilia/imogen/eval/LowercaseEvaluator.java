/*
 * Looks up the variable named in the first argument, evaluates it and returns the result in lower
 * case. It throws UnknownVariableException when the name is not defined.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * Converts the value to lower case.
 */
public final class LowercaseEvaluator implements VariableEvaluator {
    
    public LowercaseEvaluator() {
    }
    
    public final String evaluate(DocumentParser docParser, String prefix,
            String[] args, Variables vars) throws LocatedException {
        // Only $(var, lowercase) is valid, so exactly two arguments must be present and any other
        // count is rejected.
        if (args.length != 2) {
            throw new LocatedException("Too many arguments for 'lowercase'");
        }
        
        Value value;
        
        //
        // We fetched the first one
        //
        
        value = vars.lookup(prefix, args[0]);
        if (value == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        // toLowerCase() without a locale argument uses the JVM default locale.
        return value.evaluate(docParser).toLowerCase();
    }
    
    public final String describe() {
        return "$(var, lowercase) converts the variable to lower case.";
    }
    
}
