/*
 * Looks up the variable named in the first argument, evaluates it and returns the result in upper
 * case. It throws UnknownVariableException when the name is not defined.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * Converts the value to upper case.
 */
public final class UppercaseEvaluator implements VariableEvaluator {
    
    public UppercaseEvaluator() {
    }
    
    public final String evaluate(DocumentParser docParser, String prefix,
            String[] args, Variables vars) throws LocatedException {
        // Only $(var, uppercase) is valid, so exactly two arguments must be present and any other
        // count is rejected.
        if (args.length != 2) {
            throw new LocatedException("Too many arguments for 'uppercase'");
        }
        
        Value value;
        
        //
        // We fetched the first one
        //
        
        value = vars.lookup(prefix, args[0]);
        if (value == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        // toUpperCase() without a locale argument uses the JVM default locale.
        return value.evaluate(docParser).toUpperCase();
    }
    
    public final String describe() {
        return "$(var, uppercase) converts the variable to upper case.";
    }
    
}
