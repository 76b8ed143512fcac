/*
 * Reads a solution file and turns it into a Project whose builds follow the projects' dependency
 * order. The read is one pass over the trimmed lines: parseProject and parseProjectDependencies
 * collect one ConfigSection per project, keyed by GUID, with the GUIDs it depends on; parseGlobal
 * then adds each project's configuration mapping and its Build.0 flags. parse then picks, one at a
 * time, an enabled project whose dependencies are all built, resolves it through the Workspace and
 * adds it to the result. All parsing state sits in static fields that parse resets on entry, so
 * only one parse may run at a time, and the helpers work only while parse is reading.
 */
package com.alvilia.imogen.macro.config;

import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.xml.ElementException;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public final class SolutionParser {
    /**
     * Lines not yet read, taken from the front by readLine, and the count of lines read so far.
     * lineNumber is therefore the 1-based number of the line last returned, which the
     * ElementException messages report.
     */
    private static XmlLineList lines;
    private static int         lineNumber;

    /**
     * Maps each built section's getType() value to the output files of its dependencies, and also
     * serves as the set of built sections that isInstantiated checks. parse replaces it on each
     * call.
     */
    static Map                 projectsByGuid       = null;
    static ConfigurationMap    solutionConfigs      = null;
    static Configuration       solutionConfig       = null;

    /**
     * Matches a line such as "{AB-12}.Debug.ActiveCfg = Debug|Win32" with group 1 "{AB-12}", group
     * 2 "Debug", group 3 "Debug" and group 4 "Win32"; parseGlobal uses only the first three
     * groups.
     */
    private static Pattern     activeCfgPattern     = Pattern
                                                            .compile( "^\\s*(\\{.+\\})\\.(.+)\\.ActiveCfg\\s*=\\s*(.+)\\|(.+)$" );
    /**
     * Same form as activeCfgPattern but with the literal ".Build.0" suffix, so a line matches at
     * most one of the two; a match marks the project as built in that configuration.
     */
    private static Pattern     buildPattern         = Pattern
                                                            .compile( "^\\s*(\\{.+\\})\\.(.+)\\.Build\\.0\\s*=\\s*(.+)\\|(.+)$" );

    /**
     * Builds a one-configuration Project for the solution, reads the file into ConfigSections,
     * then adds each enabled project's resolved Project in dependency order; a missing file or
     * malformed text becomes a BuildRuleException.
     */
    public static Project parse(
                                 final Workspace workspace,
                                 final String solutionFile,
                                 final String configuration ) throws BuildRuleException {
        Logger2.getInstance().notifyListener( "Parsing " + solutionFile + ", " + configuration );
        try {
            // Reset the shared static state so that sections built by an earlier parse don't count
            // as instantiated.
            SolutionParser.projectsByGuid = new HashMap();

            SolutionParser.solutionConfigs = new ConfigurationMap();
            {
                SolutionParser.solutionConfig = new Configuration();
                SolutionParser.solutionConfig.setName( configuration );
                SolutionParser.solutionConfig.setVirtual( false );
                SolutionParser.solutionConfigs.put( configuration, SolutionParser.solutionConfig );
            }

            Project project = new Project();
            project.setName( solutionFile );
            project.setWorkspace( workspace );
            project.setDirectory( FileUtil.getParentDirectory( solutionFile ) );
            project.setConfigurations( SolutionParser.solutionConfigs );
            project.setConfiguration( SolutionParser.solutionConfig );

            String projectDir = FileUtil.getParentDirectory( solutionFile );
            // The solution path is taken relative to the workspace directory, while project paths
            // are resolved against projectDir in parseProject.
            SolutionParser.lines = new XmlLineList( workspace.getDirPath() + File.separator + solutionFile );
            SolutionParser.lineNumber = 0;

            final Map projectMap = new HashMap();
            {
                // Only lines starting with "Project" or "Global" begin a block; any other
                // top-level line, including a stray "EndProject", is dropped.
                while (!SolutionParser.lines.isEmpty()) {
                    String line = readLine();
                    if (line.startsWith( "Project" )) {
                        parseProject( line, solutionFile, projectDir, projectMap );
                    } else if (line.startsWith( "Global" )) {
                        parseGlobal( solutionFile, projectMap );
                    }
                }

                // Clearing lines makes any later readLine call outside parse fail, not read stale
                // text.
                SolutionParser.lines = null;
            }

            // Counts the projects that have a Build.0 line for this configuration; projects
            // without one are never built, but depending on one makes canBuild throw.
            int unbuilt = 0;

            for (final Iterator i = projectMap.values().iterator(); i.hasNext();) {
                ConfigSection target = (ConfigSection)i.next();
                if (target.hasFlag( configuration )) {
                    unbuilt++;
                } else {
                    Logger2.getInstance().logVerbose( target + " is disabled in this solution" );
                }
            }

            // Each pass instantiates exactly one project, so the loop runs once per enabled
            // project. For example, if A depends on B, the first pass skips A because B isn't
            // built yet and picks B, and the second pass picks A.
            while (unbuilt > 0) {

                ConfigSection buildable = null;

                for (final Iterator i = projectMap.values().iterator(); i.hasNext();) {
                    final ConfigSection target = (ConfigSection)i.next();

                    if (!target.hasFlag( configuration )) {
                        continue;
                    }

                    if (SolutionParser.isInstantiated( target )) {
                        continue;
                    }

                    if (SolutionParser.canBuild( projectMap, target, configuration )) {
                        buildable = target;
                        break;
                    }
                }

                // Every enabled project still unbuilt has a dependency that is also unbuilt, which
                // happens when they depend on each other in a cycle. The state is printed to
                // stderr before the exception is thrown.
                if (buildable == null) {
                    System.err.println( "Stuck building projects:" );
                    reportUninstantiated( projectMap );
                    throw new BuildException( "Couldn't find buildable project in solution" );
                }

                // Collects the target outputs of every direct dependency. Each dependency is
                // resolved again through workspace.parseProject, so a project used by three others
                // is resolved three times here.
                final List<File> productUseTargets = new LinkedList<File>();
                for (final Iterator<String> i = buildable.getLines().iterator(); i.hasNext();) {
                    final String guid = i.next();
                    final ConfigSection requiredModule = (ConfigSection)projectMap.get( guid );
                    if (requiredModule == null) {
                        throw new BuildRuleException( "Couldn't find project with GUID of " + guid
                                + " in '" + solutionFile + "'" );
                    }

                    Project required = SolutionParser.resolveConfiguration( workspace, requiredModule,
                                                                            configuration );
                    productUseTargets.addAll( required.getTargetOutputs() );
                }

                if (SolutionParser.isInstantiated( buildable )) {
                    throw new BuildException( "Multiple instantances of " + buildable.getType() + "?" );
                }

                // Recording the section before the next pass is what lets its dependents pass
                // canBuild.
                SolutionParser.projectsByGuid.put( buildable.getType(), productUseTargets );
                project.addBuild( SolutionParser.resolveConfiguration( workspace, buildable, configuration ) );

                unbuilt--;
            }

            Logger2.getInstance().notifyListener( "" );

            return project;
        } catch (FileNotFoundException e) {
            throw new BuildRuleException( "Error parsing " + solutionFile + ": " + e.getMessage() );
        } catch (ElementException e) {
            throw new BuildRuleException( e.toString() + "\n... whilst parsing " + solutionFile );
        }
    }

    /**
     * Turns a solution configuration name into the project's own configuration name, taken from
     * the ActiveCfg line, and has the workspace parse the project under that name. For example,
     * "Debug" mapped to "Debug" gives parseProject(type, "Debug", null, false). A configuration
     * with no ActiveCfg line raises an ElementException.
     */
    private static Project resolveConfiguration(
                                                 final Workspace workspace,
                                                 final ConfigSection section,
                                                 final String config ) throws ElementException {

        String sectionConfig = section.getProperty( config );
        if (sectionConfig == null) {
            throw new ElementException( "Couldn't find configuration '" + config + "' mapping for "
                    + section );
        }

        Project result = workspace.parseProject( section.getType(), sectionConfig, null, false );
        return result;
    }

    /**
     * Reads up to "EndGlobal". The SolutionConfiguration section is skipped whole. Each line of
     * the ProjectConfiguration section sets a mapping or adds a flag on an existing section, so
     * every Project block must come before Global. Lines in other sections, or lines matching
     * neither pattern, are ignored.
     */
    private static void parseGlobal(
                                     final String solutionFile,
                                     final Map projects ) throws ElementException {
        while (true) {
            String line = readLine();
            if (line == null) {
                throw new ElementException( "Missing EndGlobal" );
            } else if (line.equals( "EndGlobal" )) {
                break;
            }

            if (line.equals( "GlobalSection(SolutionConfiguration) = preSolution" )) {

                String next;
                do {
                    next = readLine();
                    if (next == null) {
                        throw new ElementException( "Missing EndGlobalSection" );
                    }
                } while (!next.equals( "EndGlobalSection" ));
            } else if (line.equals( "GlobalSection(ProjectConfiguration) = postSolution" )) {
                while (true) {
                    line = readLine();
                    if (line == null) {
                        throw new ElementException( "Missing EndGlobal" );
                    } else if (line.equals( "EndGlobalSection" )) {
                        break;
                    }

                    // A GUID that no Project block declared is an error, not an ignored line, so
                    // configuration lines can't refer to projects that aren't in the file.
                    final Matcher m = SolutionParser.activeCfgPattern.matcher( line );
                    if (m.find()) {
                        final String guid = m.group( 1 );
                        final String cfg = m.group( 2 );
                        final String map = m.group( 3 );

                        ConfigSection target = (ConfigSection)projects.get( guid );
                        if (target == null) {
                            throw new ElementException( "Could not find project with GUID " + guid,
                                                        solutionFile, SolutionParser.lineNumber );
                        }
                        target.setProperty( cfg, map );
                        continue;
                    } else {
                        final Matcher m2 = SolutionParser.buildPattern.matcher( line );
                        if (m2.find()) {
                            final String guid = m2.group( 1 );
                            final String cfg = m2.group( 2 );

                            ConfigSection target = (ConfigSection)projects.get( guid );
                            if (target == null) {
                                throw new ElementException( "Could not find project with GUID " + guid,
                                                            solutionFile, SolutionParser.lineNumber );
                            }
                            target.addFlag( cfg );
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses one Project declaration line and reads the lines of its block. For 'Project("{T}") =
     * "Core", "src\core.vcproj", "{G1}"' the commas become spaces and the text from '=' onward is
     * split, so token 0 is the '=' and tokens 1 to 3 give the name "Core", the canonical path
     * projectDir/src\core.vcproj and the GUID "{G1}". Fewer than four tokens is an error.
     */
    private static void parseProject(
                                      final String decl,
                                      final String solutionFile,
                                      final String projectDir,
                                      final Map projects ) throws ElementException {
        final int equalsIndex = decl.indexOf( '=' );
        if (equalsIndex == -1) {
            throw new ElementException( "Missing '=' in Project", solutionFile, SolutionParser.lineNumber );
        }

        XmlLineList args = XmlLineList.parseArgs( decl.substring( equalsIndex ).replace( ",", " " ) );
        args.normalize();
        if (args.size() < 4) {
            throw new ElementException( "Invalid Project declaration", solutionFile, SolutionParser.lineNumber );
        }

        final String name = XmlLineList.unquote( args.get( 1 ) );
        final String path = FileUtil.canonicalPath( projectDir + '/' + XmlLineList.unquote( args.get( 2 ) ) );
        final String guid = XmlLineList.unquote( args.get( 3 ) ).trim();

        ConfigSection target = new ConfigSection( name, path, guid );
        // A second block with the same GUID replaces the first section, along with any
        // dependencies already read into it.
        projects.put( guid, target );

        while (true) {
            String line = readLine();
            if (line == null) {
                throw new ElementException( "Missing EndProject declaration", solutionFile, SolutionParser.lineNumber );
            } else if (line.startsWith( "EndProject" )) {
                return;
            }

            if (line.startsWith( "ProjectSection(ProjectDependencies) = postProject" )) {
                parseProjectDependencies( solutionFile, target );
            }
        }
    }

    /**
     * Adds the key of each "key = value" line to the section's dependency list, so "{G2} = {G2}"
     * adds "{G2}". A line with no '=', or with '=' as its first character, is skipped.
     */
    private static void parseProjectDependencies(
                                                  final String solutionFile,
                                                  final ConfigSection section ) throws ElementException {
        while (true) {
            String line = readLine();
            if (line == null) {
                throw new ElementException( "Missing EndProjectSection declaration", solutionFile,
                                            SolutionParser.lineNumber );
            } else if (line.startsWith( "EndProjectSection" )) {
                return;
            }

            int equalsIndex = line.indexOf( '=' );
            if (equalsIndex <= 0) {
                continue;
            }

            section.addLine( line.substring( 0, equalsIndex ).trim() );
        }
    }

    /**
     * Prints every section, sorted by ConfigSection's natural ordering through the TreeSet, with
     * either "is instantiated" or the dependencies it still lacks.
     */
    private static void reportUninstantiated( final Map projects ) {
        final SortedSet set = new TreeSet( (Collection) projects.values() );
        for (final Iterator i = set.iterator(); i.hasNext();) {
            ConfigSection target = (ConfigSection)i.next();
            if (isInstantiated( target )) {
                System.err.println( target + " is instantiated" );
                continue;
            }

            final XmlLineList needs = new XmlLineList();
            for (final Iterator<String> j = target.getLines().iterator(); j.hasNext();) {
                final String id = j.next();
                final ConfigSection dependency = (ConfigSection)projects.get( id );
                if (!isInstantiated( dependency )) {
                    needs.add( dependency + " " + dependency.getSource() );
                }
            }

            System.err.println( target + " is not instantiated: Requires " + needs.join( ", " ) );
        }
    }

    /**
     * Returns false at the first dependency that isn't built yet. It throws for a GUID that isn't
     * in the solution or for a dependency with no Build.0 flag for this configuration.
     * Dependencies after the first unbuilt one are checked on later passes.
     */
    private static boolean canBuild(
                                     final Map projectMap,
                                     final ConfigSection section,
                                     final String config ) throws BuildRuleException {
        boolean canBuild = true;
        for (final Iterator<String> i = section.getLines().iterator(); i.hasNext();) {
            final String id = i.next();
            final ConfigSection target = (ConfigSection)projectMap.get( id );
            if (target == null) {
                throw new BuildRuleException( "Couldn't find project with GUID of " + id
                        + " in (dependency of " + section.getName() + ")" );
            } else if (!target.hasFlag( config )) {
                throw new BuildRuleException( "The project " + section + " depends on " + target
                        + ", which is disabled" );
            }

            if (!SolutionParser.isInstantiated( target )) {
                canBuild = false;
                break;
            }
        }

        return canBuild;
    }

    /**
     * Built means the section's getType() value is a key in projectsByGuid, which happens only at
     * the point in parse where the section is instantiated.
     */
    private static boolean isInstantiated( final ConfigSection section ) {
        return SolutionParser.projectsByGuid.containsKey( section.getType() );
    }

    /**
     * Returns null once the input is used up, and every caller treats that as a missing end
     * marker. Lines are trimmed, so the equals and startsWith tests ignore indentation.
     */
    private static String readLine() {
        if (SolutionParser.lines.isEmpty()) {
            return null;
        }
        SolutionParser.lineNumber++;
        return SolutionParser.lines.takeFirst().trim();
    }
}
