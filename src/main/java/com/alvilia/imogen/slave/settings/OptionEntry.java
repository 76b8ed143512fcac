/*
 * Pairs one command option with its section and default value. The storage key is the section and
 * option name joined by a dot, for example "slave.port".
 */
package com.alvilia.imogen.slave.settings;

import com.alvilia.imogen.CommandOption;

public final class OptionEntry {
  /**
   * The default taken from the property accessor; it may be null.
   */
  String value;
  String section;
  CommandOption option;

  public OptionEntry(String section, CommandOption option, String value) {
    this.section = section;
    this.option = option;
    this.value = value;
  }

  /**
   * @return String to use to store this option.
   */
  public final String getKey() {
    return section + "." + option.getName();
  }

  @Override
  public final String toString() {
    return getKey() + "=" + value;
  }
}
