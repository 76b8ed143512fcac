/*
 * Keeps one process-wide table that maps each operation name written after a variable, such as
 * cygwin in $(var, cygwin), to its VariableEvaluator. The private constructor fills the table
 * once, when the static initializer creates the single instance. Callers reach the instance
 * through getInstance, resolve an operation with lookup and list descriptions with describeAll or
 * printHelp.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.Logger2;
import com.alvilia.util.SortedArrayMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Holds references to variable evaluators by their name prefix and allows
 * look-up of said evaluators.
 */
public final class EvaluatorRegistry {
    
    private static final EvaluatorRegistry instance;
    static {
        instance = new EvaluatorRegistry();
    }
    public final static EvaluatorRegistry getInstance() {
        return instance;
    }
    private EvaluatorRegistry() {
        // Fifteen evaluators are registered here, and an operation can be looked up only once it
        // is inserted under its name in this table.
        evaluators = new SortedArrayMap(15);
        evaluators.insertEntry("abspath", new AbsPathEvaluator());
        evaluators.insertEntry("optional", new OptionalEvaluator());
        evaluators.insertEntry("or", new OrEvaluator());
        evaluators.insertEntry("ifdef", new IfdefEvaluator());
        evaluators.insertEntry("ms", new MsEvaluator());
        evaluators.insertEntry("unix", new UnixEvaluator());
        evaluators.insertEntry("cygwin", new CygwinEvaluator());
        evaluators.insertEntry("msys", new MsysEvaluator());
        evaluators.insertEntry("uncygwin", new UncygwinEvaluator());
        evaluators.insertEntry("unmsys", new UnmsysEvaluator());
        evaluators.insertEntry("lowercase", new LowercaseEvaluator());
        evaluators.insertEntry("uppercase", new UppercaseEvaluator());
        evaluators.insertEntry("wrap", new WrapEvaluator());
        evaluators.insertEntry("prefix", new PrefixEvaluator());
        evaluators.insertEntry("replace", new ReplaceEvaluator());
    }
    
    private SortedArrayMap evaluators;
    
    /**
     * Casts the stored object back to VariableEvaluator, which holds because every entry inserted
     * in the constructor is one.
     */
    final VariableEvaluator lookup(String name) {
        return (VariableEvaluator) evaluators.lookup(name);
    }
    
    /**
     * Builds one newline-terminated line per entry, made of the registered name, a colon and the
     * evaluator's description.
     */
    final String describeAll() {
        StringBuilder b = new StringBuilder();
        Map.Entry cur;
        Iterator itr = evaluators.entrySet().iterator();
        while (itr.hasNext()) {
            cur = (Map.Entry) itr.next();
            b.append((String) cur.getKey());
            b.append(": ");
            b.append(((VariableEvaluator) cur.getValue()).describe());
            b.append("\n");
        }
        return b.toString();
    }
    
    /**
     * Unlike describeAll, this logs only each evaluator's description, without its registered
     * name, after a heading line.
     */
    public final void printHelp() {
        Logger2.getInstance().log("\nVariable Evaluators:");
        Iterator evalItr = evaluators.values().iterator();
        VariableEvaluator cur;
        while (evalItr.hasNext()) {
            cur = (VariableEvaluator) evalItr.next();
            Logger2.getInstance().log(cur.describe());
        }
    }
    
}
