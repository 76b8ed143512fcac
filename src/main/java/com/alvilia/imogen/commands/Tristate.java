/*
 * A three-valued setting: False, True or Strict.
 */
package com.alvilia.imogen.commands;

public enum Tristate {
    False,
    True,
    Strict
}
