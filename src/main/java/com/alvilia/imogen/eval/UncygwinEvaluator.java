/*
 * Implements uncygwin: it evaluates the named variable, turns a leading /cygdrive/x/ prefix into
 * an upper-case drive X:\ and turns every forward slash into a backslash.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * The /cygdrive/c/path represents the path c:\path -- this is the opposite of
 * Cygwin
 */
public final class UncygwinEvaluator implements VariableEvaluator {
    
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        if (args.length != 2) {
            throw new LocatedException("Too many arguments for 'uncygwin'");
        }
        
        Value value;
        
        if ((value = vars.lookup(prefix, args[0])) == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        String lValue;
        lValue = value.evaluate(docParser);
        
        // prelen is the length of "/cygdrive/", so charAt(prelen) is the drive letter and
        // charAt(prelen + 1) must be the slash after it.
        final int prelen = 10;
        
        if ((lValue.length() > prelen + 1)
                && lValue.startsWith("/cygdrive/")
                && Character.isLetter(lValue.charAt(prelen))
                && (lValue.charAt(prelen + 1) == '/')) {
            // For example, /cygdrive/c/src/a.c becomes C:\src/a.c here and C:\src\a.c after the
            // replace below. /cygdrive/c alone, with no trailing slash, fails the length test and
            // is not converted.
            lValue = (Character.toUpperCase(lValue.charAt(prelen)) + ":\\"
                    + lValue.substring(prelen + 2));
        }
        
        return lValue.replace('/', '\\');
    }
    
    public String describe() {
        return "$(var, uncygwin) replaces all UNIX slashes '/' to MS style"
                + " '\\' and changes /cygdrive/c/path to C:\\path.";
    }
    
}
