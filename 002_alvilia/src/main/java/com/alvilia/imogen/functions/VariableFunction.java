package com.alvilia.imogen.functions;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlProcessor;

/**
 * In every implementation shown, args[0] is the variable name and args[1] the function name.
 */
public interface VariableFunction {
  //@Params
  //scopeProcessor  The applying processor.
  //evidence        Scope to resolve against.
  //args            Arguments provided.
  //properties      Variable table.
  //@Description
  //Called during variable expansion with any arguments.
  String evaluate( XmlProcessor scopeProcessor, String evidence, String[] args, PropertyMap properties ) throws LocatedException;

  /**
   * One-line usage text that FunctionRegistry prints as help.
   */
  String describe();
}
