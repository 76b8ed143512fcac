/*
 * Implements unmsys: it evaluates the named variable, converts a leading /x/ into an upper-case
 * drive X:\ and turns every remaining forward slash into a backslash.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * The /c/path represents the path c:\path -- this is the opposite of msys
 */
public final class UnmsysEvaluator implements VariableEvaluator {
    
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        if (args.length != 2) {
            throw new LocatedException("Too many arguments for 'unmsys'");
        }
        
        Value value;
        
        if ((value = vars.lookup(prefix, args[0])) == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        String lValue = value.evaluate(docParser);
        
        if ((lValue.length() > 2) && (lValue.charAt(0) == '/')
                && Character.isLetter(lValue.charAt(1))
                && (lValue.charAt(2) == '/')) {
            lValue = (Character.toUpperCase(lValue.charAt(1)) + ":\\" + lValue
                    .substring(3));
        }
        
        return lValue.replace('/', '\\');
    }
    
    public String describe() {
        return "$(var, unmsys) replaces all UNIX slashes '/' to MS style"
                + " '\\' and changes /c/path to C:\\path.";
    }
    
}
