/*
 * The states a slave can be in, from initialising through to closed.
 */
package com.alvilia.imogen.slave;

enum SlaveState
{
	Initialising,
	Ready,
	Asleep,
	Paused,
	Disabled,
	Working,
	Pausing,
	Sleeping,
	Disabling,
	Switching,
	Restarting,
	Closing,
	Closed
}
