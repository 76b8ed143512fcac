package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildContext;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.xml.DocumentParser;

import java.util.List;

final class LaunchFileList extends Job {

    LaunchFileList(DocumentParser parser,
                   Workspace workspace,
                   List files,
                   List inputs,
                   Tool tool) {
        super(files, inputs, tool);
    }

    /**
     * Returns the build context field inherited from Job; the parser and workspace arguments are
     * not kept.
     */
    @Override
    public final BuildContext getTarget() {
        return buildContext;
    }

}
