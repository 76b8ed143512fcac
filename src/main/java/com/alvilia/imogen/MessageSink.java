package com.alvilia.imogen;

/**
 * A piece of application code that accepts messages.
 */
public interface MessageSink {

   /**
    * Accepts the provided message.
    */
   public void accept(String message);
}
