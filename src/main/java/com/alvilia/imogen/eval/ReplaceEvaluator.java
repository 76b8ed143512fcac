/*
 * Replaces every occurrence of one resolved expression with another in a variable's evaluated
 * value, after checking the argument count and that the variable is defined.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

public final class ReplaceEvaluator implements VariableEvaluator {
    
    public ReplaceEvaluator() {
    }
    
    public final String evaluate(DocumentParser docParser, String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        //
        // We require 4 arguments: the variable and the other parameters
        //
        
        if (args.length != 4) {
            throw new LocatedException("Wrong number of arguments, expecting "
                    + " $(var, replace, \"string\", \"string\"");
        }
        
        //
        // Fetch the first variable
        //
        
        Value value;
        
        value = vars.lookup(prefix, args[0]);
        if (value == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        //
        // Get the pattern and the replacement
        //
        
        String pattern = vars.resolve(docParser, prefix, args[2]);
        // Both the pattern and the replacement pass through Variables.resolve before use, in the
        // same way as the expressions of ifdef, prefix and wrap.
        String replacement = vars.resolve(docParser, prefix, args[3]);
        
        //
        // Fetch the first variable and the return the replacement
        //
        
        String lValue = value.evaluate(docParser);
        // String.replace matches literal text, not regular expressions, and scans left to right
        // without overlap, so replacing aa with b in aaa gives ba. An empty pattern inserts the
        // replacement between every character and at both ends.
        return lValue.replace(pattern, replacement);
    }
    
    public final String describe() {
        return "$(var, replace, expr1, expr2) replaces all occurences of"
                + " expr1 with expr2";
    }
    
}
