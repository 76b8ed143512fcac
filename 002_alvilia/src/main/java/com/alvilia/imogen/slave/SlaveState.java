/*
 * Enumerates the twelve whole-machine states, steady and in transition.
 */
package com.alvilia.imogen.slave;

/**
 * Whole machine state
 */
enum SlaveState {
  Initialising, Ready, Asleep, Paused, Disabled, Working, Pausing, Sleeping, Disabling, Switching, Restarting, Closing
}
