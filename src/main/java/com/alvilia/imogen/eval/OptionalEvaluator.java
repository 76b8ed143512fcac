/*
 * Returns the value of the variable named by the trimmed first argument, or the empty string when
 * it is not defined, so an undefined name never raises an error here.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.xml.DocumentParser;

/**
 * If the variable exists, output its value, else output ""
 */
public final class OptionalEvaluator implements VariableEvaluator {
    
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) {
        
        Value value;
        
        if ((value = vars.lookup(prefix, args[0].trim())) == null) {
            return "";
        } else {
            return value.evaluate(docParser);
        }
    }
    
    public String describe() {
        return "$(var, optional) evaluates to the value of 'var'"
                + " or the empty string if var does not exists.";
    }
    
}
