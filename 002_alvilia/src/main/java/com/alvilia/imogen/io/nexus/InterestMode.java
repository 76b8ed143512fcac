/*
 * Names three selector interest states, each holding an int interest-ops value that getInterestOps
 * returns.
 */
package com.alvilia.imogen.io.nexus;

public enum InterestMode {

  Reading(1), Writing(4), Blocked(0);

   private int interestOps;

   private InterestMode(int interestOps) {
     this.interestOps = interestOps;
   }

   public final int getInterestOps() {
     return this.interestOps;
   }

}
