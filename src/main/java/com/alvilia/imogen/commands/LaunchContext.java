package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.scanners.ReferenceScanner;

/**
 * A fixed build context named "Launch". Its repository, configuration, scanner and workspace are
 * null, so callers must cope with null.
 */
final class LaunchContext implements BuildContext {
    public final String getKey() {
        return "Launch";
    }

    public final TargetTypes getTargetTypes() {
        return TargetTypes.DEFAULT;
    }

    public final Project getRoot() {
        return null;
    }

    public final String getWorkingDir() {
        return "";
    }

    @Override
    public final String getDisplayName() {
        return "";
    }

    public final ReferenceScanner getScanner(String id) {
        return null;
    }

    public final Workspace getWorkspace() {
        return null;
    }

    public final Configuration getConfiguration() {
        return null;
    }
}
