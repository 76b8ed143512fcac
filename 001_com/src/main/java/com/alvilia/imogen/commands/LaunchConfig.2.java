package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.Repository;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.scanners.ReferenceScanner;

/**
 * A fixed build context named "Launch". Its repository, scanner and workspace are null, so callers
 * must cope with null.
 */
final class LaunchConfig implements BuildContext {
    public final String getName() {
        return "Launch";
    }

    public final TargetTypes getTargetTypes() {
        return TargetTypes.DEFAULT;
    }

    public final Repository getRepository() {
        return null;
    }

    public final String getDescription() {
        return "";
    }

    @Override
    public final String getTitle() {
        return "";
    }

    public final ReferenceScanner getScanner(String id) {
        return null;
    }

    public final Workspace getWorkspace() {
        return null;
    }
}
