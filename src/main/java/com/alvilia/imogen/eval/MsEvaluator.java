/*
 * Implements the "ms" variable evaluator, which looks up the named variable, evaluates its value
 * and turns every forward slash into a backslash; describe supplies the help text.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * Changes / to \
 */
public final class MsEvaluator implements VariableEvaluator {
    
    /**
     * Only the separators change; no drive prefix is rewritten, so "/c/x" becomes "\c\x".
     */
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        // args holds the variable name and "ms" itself, so any other count, fewer or more, is
        // rejected.
        if (args.length != 2) {
            throw new LocatedException("Too many arguments for 'ms'");
        }
        
        Value value;
        
        // An undefined name fails here rather than yielding an empty string.
        if ((value = vars.lookup(prefix, args[0])) == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        return value.evaluate(docParser).replace('/', '\\');
    }
    
    public String describe() {
        return "$(var, ms) replaces all UNIX slashes '/' to MS style '\\'.";
    }
    
}
