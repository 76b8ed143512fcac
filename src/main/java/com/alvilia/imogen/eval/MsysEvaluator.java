/*
 * Implements msys: it evaluates the named variable, rewrites a leading drive prefix to the /letter
 * form and turns every backslash into a forward slash.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * The path c:\path is written as /c/path -- this is the opposite of unmsys
 */
public final class MsysEvaluator implements VariableEvaluator {
    
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        // Exactly two arguments, as in $(var, msys), are accepted.
        if (args.length != 2) {
            throw new LocatedException("Too many arguments for 'msys'");
        }
        
        Value value;
        
        if ((value = vars.lookup(prefix, args[0])) == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        String lValue = value.evaluate(docParser);
        // The drive test needs a letter, a colon and a slash of either kind in the first three
        // characters. For example, D:\tools\bin becomes /d/tools\bin here and /d/tools/bin after
        // the replace below.
        if ((lValue.length() > 2) && Character.isLetter(lValue.charAt(0))
                && (lValue.charAt(1) == ':')
                && ((lValue.charAt(2) == '/') || (lValue.charAt(2) == '\\'))) {
            lValue = ("/" + Character.toLowerCase(lValue.charAt(0))
                    + "/" + lValue.substring(3));
        }
        
        return lValue.replace('\\', '/');
    }
    
    public String describe() {
        return "$(var, msys) replaces all MS slashes '\\' to Unix style"
                + " '/' and changes C:\\path to /c/path.";
    }
    
}
