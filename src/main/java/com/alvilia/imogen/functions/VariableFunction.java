package com.alvilia.imogen.functions;

import com.alvilia.imogen.eval.Variables;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.xml.DocumentParser;

/**
 * In every implementation shown, args[0] is the variable name and args[1] the function name.
 */
public interface VariableFunction {
  //@Params
  //scopeProcessor  The applying processor.
  //namespace       Scope to resolve against.
  //args            Arguments provided.
  //properties      Variable table.
  //@Description
  //Called during variable expansion with any arguments.
  String evaluate( DocumentParser scopeProcessor, String namespace, String[] args, Variables properties ) throws LocatedException;

  /**
   * One-line usage text that FunctionRegistry prints as help.
   */
  String describe();
}
