/*
 * Project context with the fixed root directory "Launch", default target types, and an empty name
 * and output directory. Its project, scanner and repository are all null, so callers must not rely
 * on them.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.Project;
import com.alvilia.imogen.ProjectContext;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.scanners.ReferenceScanner;

final class LaunchCommand implements ProjectContext {
	public final String getRootDirectory() {
		return "Launch";
	}

	public final TargetTypes getTargetTypes() {
		return TargetTypes.DEFAULT;
	}
	
	public final Project getProject() {
		return null;
	}
	
	public final String getName() {
		return "";
	}
	
	public final String getOutputDirectory() {
		return "";
	}
	
	public final ReferenceScanner getScanner(String file) {
		return null;
	}
	
	public final Workspace getRepository() {
		return null;
	}
}
