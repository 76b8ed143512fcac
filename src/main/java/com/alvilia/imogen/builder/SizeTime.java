/*
 * Plain mutable holder pairing an int count with a long timestamp.
 */
package com.alvilia.imogen.builder;

public final class SizeTime {
  int count;
  long timestamp;
  
  public SizeTime() {
  }
}
