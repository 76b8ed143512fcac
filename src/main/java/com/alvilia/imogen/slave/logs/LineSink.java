package com.alvilia.imogen.slave.logs;

/**
 * Callback that receives text one line at a time through write.
 */
public abstract interface LineSink
{
  public abstract void write(String line);
}
