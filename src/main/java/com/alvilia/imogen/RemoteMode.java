/*
 * Three policies for sending jobs that need a tool to other machines, as each constant's text
 * states.
 */
package com.alvilia.imogen;

public enum RemoteMode {
   Never("Never send this tool to other machines"), 
   Cautious("Send jobs that need this tool to other machines if they are not installed"), 
   Prefer("Send jobs that need this tool to other machines where possible");

   RemoteMode(String name) {
   }
   
   
}
