/*
 * Chooses between two expressions depending on whether a variable is defined, and resolves only
 * the chosen one through Variables.resolve.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * If 'v1' exists, output "arg1", else output "arg2"
 */
public final class IfdefEvaluator implements VariableEvaluator {
    
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        // Three or four arguments are accepted: the variable, the evaluator name, the expression
        // used when the variable is defined and an optional one used when it is not.
        if (args.length < 3) {
            throw new LocatedException("Insufficient arguments for 'ifdef'");
        }
        
        if (args.length > 4) {
            throw new LocatedException("Too many arguments for 'ifdef'");
        }
        
        Value value;
        
        // Only the variable name is trimmed before lookup. With v undefined, $(v, ifdef, a) gives
        // the empty string and $(v, ifdef, a, b) gives b resolved.
        if ((value = vars.lookup(prefix, args[0].trim())) == null) {
            if (args.length == 4) {
                return vars.resolve(docParser, prefix, args[3]);
            } else {
                return "";
            }
        } else {
            return vars.resolve(docParser, prefix, args[2]);
        }
    }
    
    public String describe() {
        return "$(var1, ifdef, expr1 [,expr2]) evaluates to the"
                + " value of 'expr1' if var1 is defined. If it isn't it will"
                + " evaluate to the value of 'expr2' if given, or an empty"
                + " string.";
    }
    
}
