/*
 * Runs a normal build from the command line with the clean option forced on, logs the return code
 * in verbose mode and exits the process with that code.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.BuildInfo;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuilderOptions;
import com.alvilia.imogen.builder.KeyValuePair;

public class Rebuild extends Build {

    public static void main(String[] args) {

        System.out.println("Imogen Rebuilder " + BuildInfo.VERSION + " " + "(c) Example Games 2004-8");
        requireArguments(Rebuild.class, args, optionDefinitions);

        KeyValuePair configuration = createConfiguration(args);
        BuilderOptions options = parseBuildOptions("Rebuild", configuration, args, optionDefinitions);

        // Set after option parsing, so the build is clean whatever the arguments say.
        options.setClean(true);
        int result = runBuild(configuration, options);

        Logger2.getInstance().logVerbose("Return code: " + result);

        System.exit(result);
    }

}
