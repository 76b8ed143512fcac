/*
 * Starts a coordinator from the command line. The switches are parsed into CoordinatorOptions, and
 * help is printed when asked for; otherwise a Coordinator is built and shown in a CoordinatorTabs
 * window.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.CommandOption;
import com.alvilia.imogen.coordinator.Coordinator;
import com.alvilia.imogen.coordinator.CoordinatorOptions;
import com.alvilia.imogen.coordinator.view.CoordinatorTabs;

import java.io.IOException;

@SuppressWarnings({"PMD.SystemPrintln"})
public class StartCoordinator extends Command {

    // Only the help switch and maxSlavesPerClient are accepted.
    private static CommandOption[] switches = {
        helpOption,
        new CommandOption("maxSlavesPerClient",
                          Integer.class,
                          "Set the most slaves this coordinator will assign.",
                          "Sets the maximum number for slaves that this coordinator will assign to a single client. " +
                              "The client may use more slaves than this, as it may use more than one coordinator as well as peer-to-peer." +
                              " Too high a value will swamp the client.",
                          "General")
    };

    public static void main(String[] args) throws IOException {

        CoordinatorOptions options = new CoordinatorOptions();
        parseSwitches(args, switches, options);

        // When help was asked for, the usage for that topic is printed and no coordinator is
        // created.
        if (options.getHelp() != null) {
            Command.printHelp("ImogenCoordinator", switches, options.getHelp());
            return;
        }

        Coordinator coordinator = new Coordinator(options);

        CoordinatorTabs tabs = new CoordinatorTabs(coordinator);

        // Blocking is set before open() is called, since the setting applies to that call.
        tabs.setBlockOnOpen(true);

        tabs.open();
    }
}
