package com.alvilia.imogen.builder.slaves;

import com.alvilia.util.Formats;
import com.alvilia.imogen.ToolPackage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Team of machines. A blank name means an undefined team.
 */
final class Team {

    /**
     * Name.
     */
    String name;

    /**
     * Machines in the team.
     */
    Set machines;

    /**
     * Create team.
     */
    Team(String name) {
        this.name = name;
        machines = new HashSet();
    }

    /**
     * Find host with specific name.
     */
    public final ToolPackage findMachine(String name) {
        Iterator iterator = machines.iterator();
        while (iterator.hasNext()) {
            ToolPackage machine;
            // The first machine whose name matches exactly is returned. HashSet order makes the
            // choice among equal names unspecified; null means no match.
            if ((machine = (ToolPackage)iterator.next()).getName().equals(name)) {
                return machine;
            }
        }
        return null;
    }

    public final String toString() {
        // An empty name marks an undefined team; a null name throws NullPointerException here.
        if (name.length() > 0) {
            return "Team " + name + ", " + Formats.collectionToString(machines);
        }
        else {
            return "Undefined team, " + Formats.collectionToString(machines);
        }
    }

}
