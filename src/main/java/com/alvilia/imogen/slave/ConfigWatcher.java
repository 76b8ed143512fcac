/*
 * Checks every 600000 ms (ten minutes) whether the central configuration has changed. run2 reloads
 * settings from the configuration URL and compares them with the current ones: if equal it
 * schedules itself again, and if different it restarts the slave without rescheduling. With no
 * central configuration, checking stops.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.Settings2;
import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.TimeoutManager;

public final class ConfigWatcher implements Action {

  private Slave slave;

  public ConfigWatcher(Slave slave) {
    final TimeoutManager timeoutManager = TimeoutManager.getInstance();
    timeoutManager.schedule(this, 600000L);
    this.slave = slave;
  }

  public final void run2() {
    final GlobalOptions globalOptions = GlobalOptions.getInstance();
    Settings2 oldOptions = globalOptions.getCentralConfiguration();
    if (oldOptions != null) {
      Settings2 newOptions = new Settings2(globalOptions.getConfigurationURL());
      if (newOptions.equals(oldOptions)) {
        TimeoutManager.getInstance().schedule(this, 600000L);
      } else slave.restart();
    }
  }
}
