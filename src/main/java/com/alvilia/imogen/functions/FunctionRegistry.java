/*
 * Process-wide table from function name to its VariableFunction, filled once when the singleton is
 * created. Callers inside the package resolve a function with lookup. describeAll and printHelp
 * walk the same table to produce help text.
 */
package com.alvilia.imogen.functions;

import com.alvilia.collect.SortedArrayMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class FunctionRegistry {
  /**
   * Eager singleton, so all fourteen functions exist before any caller can reach getInstance.
   */
  private static final FunctionRegistry instance = new FunctionRegistry();
  /**
   * 14 matches the number of functions registered in the constructor.
   */
  private SortedArrayMap functions = new SortedArrayMap( 14 );

  public static FunctionRegistry getInstance() {
    return instance;
  }

  private FunctionRegistry() {
    functions.putValue( "optional", new OptionalFunction() );
    functions.putValue( "or", new OrFunction() );
    functions.putValue( "ifdef", new IfdefFunction() );
    functions.putValue( "ms", new MsFunction() );
    functions.putValue( "unix", new UnixFunction() );
    functions.putValue( "cygwin", new CygwinFunction() );
    functions.putValue( "msys", new MsysFunction() );
    functions.putValue( "uncygwin", new UncygwinFunction() );
    functions.putValue( "unmsys", new UnmsysFunction() );
    functions.putValue( "lowercase", new LowercaseFunction() );
    functions.putValue( "uppercase", new UppercaseFunction() );
    functions.putValue( "wrap", new WrapFunction() );
    functions.putValue( "prefix", new PrefixFunction() );
    functions.putValue( "replace", new ReplaceFunction() );
  }

  final VariableFunction lookup( String target ) {
    return (VariableFunction)functions.lookup( target );
  }

  /**
   * Produces one "name: description" line per entry, in the order the map's entrySet yields them.
   */
  final String describeAll() {
    StringBuilder output = new StringBuilder();
    Set entries = functions.entrySet();
    for( Iterator i = entries.iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry)i.next();
      output.append( (String)entry.getKey() ).append( ": " ).append( ( (VariableFunction)entry.getValue() ).describe() ).append( "\n" );
    }
    return output.toString();
  }

  /**
   * Prints only each function's describe text, without the registry key, under a header line.
   */
  public final void printHelp() {
    System.out.println( "\nVariable Evaluators:" );
    Collection values = functions.values();
    for( Iterator i = values.iterator(); i.hasNext(); ) {
      VariableFunction eval = (VariableFunction)i.next();
      System.out.println( eval.describe() );
    }
  }
}
