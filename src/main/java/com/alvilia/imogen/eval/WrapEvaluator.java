/*
 * Splits a variable's value into items with XmlLineList.parseArgs, surrounds each item with a
 * resolved prefix and suffix and joins the items with single spaces.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.XmlLineList;

/**
 * For each value, prepend the first expression passed to it and append the
 * second expression.
 */
public final class WrapEvaluator implements VariableEvaluator {
    
    public final String evaluate(DocumentParser docParser, String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        // Exactly four arguments are required: the variable, the evaluator name, the prefix
        // expression and the suffix expression.
        if (args.length != 4) {
            throw new LocatedException("Incorrect number of arguments for"
                    + " 'wrap'");
        }
        
        Value value;
        
        if ((value = vars.lookup(prefix, args[0])) == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        // Both expressions are resolved once, before the loop. For example, the items a.c and b.c
        // with a double quote as both prefix and suffix give "a.c" "b.c".
        String prefixExpr = vars.resolve(docParser, prefix, args[2]);
        String suffixExpr = vars.resolve(docParser, prefix, args[3]);
        
        String valueStr = value.evaluate(docParser);
        XmlLineList template = XmlLineList.parseArgs(valueStr);
        
        for (int i = 0; i < template.size(); i++) {
            template.set(i, prefixExpr + template.get(i) + suffixExpr);
        }
        
        return template.join(" ");
    }
    
    public final String describe() {
        return "$(var, wrap, prefix-expr, suffix-expr) Wraps each member of"
                + " the contents of the variable with the expressions passed.";
    }
    
}
