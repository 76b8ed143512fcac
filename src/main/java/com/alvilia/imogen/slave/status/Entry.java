package com.alvilia.imogen.slave.status;

/**
 * A name and value pair of strings used as one row of the status table. The int and long
 * constructors convert with String.valueOf, and the no-argument constructor leaves both fields as
 * empty strings.
 */
public final class Entry
{
  private String name = "";
  private String value = "";

  public Entry(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public Entry(String name, int value) {
    this(name, String.valueOf(value));
  }

  public Entry(String name, long value) {
    this(name, String.valueOf(value));
  }

  public Entry()
  {
  }

  public final String getName() {
    return this.name;
  }

  public final String getValue() {
    return this.value;
  }
}
