/*
 * Two message kinds, REPLY and SEND, held as enum constants.
 */
package com.alvilia.imogen.slave.actions;

enum MessageKind
{
  REPLY, SEND;
}
