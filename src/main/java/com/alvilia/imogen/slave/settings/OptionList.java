/*
 * Builds the rows for one option group. It sorts the options, skips "help" and Map-typed options,
 * and keeps those whose group matches. Each row's default is read from the property accessor by
 * option name.
 */
package com.alvilia.imogen.slave.settings;

import com.alvilia.imogen.PropertyAccessor;
import com.alvilia.imogen.CommandOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Contains a list of the options to display.
 * 
 */
public final class OptionList {
  private String title;
  private List entries;

  OptionList(String section, String title, CommandOption[] options, PropertyAccessor properties,
      String groupName) {
    // Example: "Builder Options" and group "General" give "Builder Options - General".
    this.title = title + " - " + groupName;
    entries = new ArrayList();
    // Sorts the caller's array in place, so every group built from the same array sorts it again.
    // CommandOption must be Comparable.
    Arrays.sort(options);
    for (CommandOption option : options) {
      if (option.getName().equals("help") || option.getType() == Map.class) {
        continue;
      }

      Object value = properties.getProperty(option.getName());
      OptionEntry entry = new OptionEntry(section, option, (value == null) ? null : value
          .toString());
      // Options from other groups are dropped after their entry is built.
      if (option.getGroup().equals(groupName)) {
        entries.add(entry);
      }
    }
  }

  @Override
  public final String toString() {
    return title;
  }

  /**
   * @return the entries
   */
  final List getEntries() {
    return entries;
  }
}
