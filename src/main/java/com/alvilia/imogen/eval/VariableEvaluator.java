package com.alvilia.imogen.eval;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

/**
 * Represents an evaluation method (write only, no set).
 * 
 */
public interface VariableEvaluator {
    
    /**
     * args[0] names the variable and args[1] the evaluator; any further entries are its
     * parameters.
     */
    public String evaluate(DocumentParser docParser, java.lang.String prefix,
            String[] args, Variables vars) throws LocatedException;
    
    public String describe();
    
}
