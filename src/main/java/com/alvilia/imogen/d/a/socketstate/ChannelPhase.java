/*
 * Registration stages of a channel with the nexus, moved on by setMode, register and close.
 */
package com.alvilia.imogen.d.a.socketstate;

enum ChannelPhase {
  Unopened,
  Opening,
  Opened,
  Closed,
  Blocked;
}
