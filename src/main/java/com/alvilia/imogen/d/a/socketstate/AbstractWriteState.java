/*
 * Base for states that run while the machine waits for writability.
 */
package com.alvilia.imogen.d.a.socketstate;

import com.alvilia.imogen.io.nexus.InterestMode;

public abstract class AbstractWriteState extends State {

  protected AbstractWriteState() {
    super(InterestMode.Writing);
  }

}
