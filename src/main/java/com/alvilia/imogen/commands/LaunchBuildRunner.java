/*
 * Build job that passes its targets, flags and source tool to BuildJob and returns the inherited
 * options field as its project context.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildTool;
import com.alvilia.imogen.ProjectContext;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.error.XmlProcessor;

import java.util.List;

final class LaunchBuildRunner extends BuildJob {
	LaunchBuildRunner(XmlProcessor xmlProcessor, Workspace repository, List targets, List flags, BuildTool source) {
		super(targets, flags, source);
	}
	
	@Override
	public final ProjectContext getContext() {
		return options;
	}
}
