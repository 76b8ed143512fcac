package com.alvilia.imogen.slave;

import com.alvilia.imogen.Workspace;

/**
 * The path mapping of one build session: the builder's workspace path, the local path it was
 * mapped to (PathMapper.mapPath) and the workspace opened on the local path. The workers of the
 * session share it.
 */
public final class WorkspaceSession implements PathMapping {
	private final Workspace workspace;
	private final String clientRoot;
	private final String localRoot;

	public WorkspaceSession(Workspace workspace, String clientRoot, String localRoot) {
		this.workspace = workspace;
		this.clientRoot = clientRoot;
		this.localRoot = localRoot;
	}

	public final String getClientRoot() {
		return clientRoot;
	}

	public final String getLocalRoot() {
		return localRoot;
	}

	public final Workspace getWorkspace() {
		return workspace;
	}

	public final String toString() {
		return clientRoot + " -> " + localRoot;
	}
}
