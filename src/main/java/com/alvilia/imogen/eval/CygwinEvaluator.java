/*
 * Implements the cygwin operation: it looks up the variable named by the first argument and
 * evaluates it. It then rewrites a leading drive prefix into the /cygdrive form and turns every
 * backslash into a forward slash.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * The /cygdrive/c/path represents the path c:\path -- this is the opposite of
 * uncygwin.
 */
public final class CygwinEvaluator implements VariableEvaluator {
    
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        // Only the form $(var, cygwin) is accepted, with args[0] as the variable and args[1] as
        // the evaluator name, so any other count is rejected.
        if (args.length != 2) {
            throw new LocatedException("Too many arguments for 'cygwin'");
        }
        
        Value value;
        
        if ((value = vars.lookup(prefix, args[0])) == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        String lValue = value.evaluate(docParser);
        // The drive test needs at least three characters: a letter, a colon and a slash of either
        // kind. For example, C:\src\a.c becomes /cygdrive/c/src\a.c here and /cygdrive/c/src/a.c
        // after the final replace, while a bare C: is left unconverted.
        if ((lValue.length() > 2) && Character.isLetter(lValue.charAt(0))
                && (lValue.charAt(1) == ':')
                && ((lValue.charAt(2) == '/') || (lValue.charAt(2) == '\\'))) {
            lValue = ("/cygdrive/" + Character.toLowerCase(lValue.charAt(0))
                    + "/" + lValue.substring(3));
        }
        
        return lValue.replace('\\', '/');
    }
    
    public String describe() {
        return "$(var, cygwin) replaces all MS slashes '\\' to Unix style"
                + " '/' and changes C:\\path to /cygdrive/c/path.";
    }
    
}
