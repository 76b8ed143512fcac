/*
 * Splits a variable's value into items with XmlLineList.parseArgs, prepends a resolved expression
 * to each item and joins the items back with single spaces.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.XmlLineList;

/**
 * For each template value, prepend expression passed to it.
 */
public final class PrefixEvaluator implements VariableEvaluator {
    
    public final String evaluate(DocumentParser docParser, String prefix,
            String[] args, Variables vars) throws LocatedException {
        
        // Exactly three arguments are required: the variable, the evaluator name and the prefix
        // expression.
        if (args.length != 3) {
            throw new LocatedException("Incorrect number of arguments for"
                    + " 'prefix'");
        }
        
        Value value;
        
        if ((value = vars.lookup(prefix, args[0])) == null) {
            throw UnknownVariableException.create(args[0], docParser);
        }
        
        // The prefix is resolved once and reused for every item. For example, if parseArgs yields
        // the items a.c and b.c and the prefix resolves to -I, the result is -Ia.c -Ib.c.
        String prefixExpr = vars.resolve(docParser, prefix, args[2]);
        String valueStr = value.evaluate(docParser);
        XmlLineList template = XmlLineList.parseArgs(valueStr);
        int i;
        
        for (i = 0; i < template.size(); i++) {
            template.set(i, prefixExpr + template.get(i));
        }
        
        return template.join(" ");
    }
    
    public final String describe() {
        return "$(var, prefix, expression) Prefixes each member of the"
                + " contents of the variable with the expression passed.";
    }
    
}
