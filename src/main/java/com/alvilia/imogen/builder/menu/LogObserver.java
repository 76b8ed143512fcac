/*
 * Forwards observed messages to a WatchConsole. A String is logged as it is, a Job is logged as
 * its label in brackets, such as [compile], and null or other types are ignored.
 */
package com.alvilia.imogen.builder.menu;

import com.alvilia.imogen.builder.jobs.Job;

import java.util.Observable;
import java.util.Observer;

final class LogObserver implements Observer {
   private WatchConsole console;

   LogObserver(WatchConsole console) {
      this.console = console;
   }

   public final void update(Observable observable, Object message) {
      if(message != null) {
         if(message instanceof String) {
            this.console.log((String)message);
         } else if(message instanceof Job) {
            Job job = (Job)message;
            this.console.log("[" + job.getLabel() + "]");
         }

      }
   }
}
