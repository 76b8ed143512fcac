package com.alvilia.imogen.slave;

import com.alvilia.imogen.Workspace;

/**
 * How a slave worker sees a builder's workspace: the root the builder (client) uses, the local
 * root it is mapped to on this slave, and the slave's workspace index over that local root.
 */
public interface PathMapping {
	String getClientRoot();

	String getLocalRoot();

	Workspace getWorkspace();
}
