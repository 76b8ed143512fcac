/*
 * Reads a solution file line by line and records each project's mappings, build flags and
 * dependency GUIDs. It then instantiates the enabled projects in dependency order as builds of one
 * outer project. parse drives the work, while the nested parsers consume lines through readLine,
 * which advances the shared reader and line counter. Project blocks must precede the Global block,
 * since configuration lines look projects up by GUID.
 */
package com.alvilia.imogen.solution;

import com.alvilia.collect.PathUtils;
import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.BuildRuleException;
import com.alvilia.imogen.error.BuildException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SolutionParser {
  /**
   * Maps the GUID of each instantiated project to its dependencies' target outputs. Having a key
   * is exactly what isInstantiated tests.
   */
  static                   Map              projects;
  static                   ConfigurationMap configurations;
  static                   Configuration    variables;
  /**
   * Holds the unread lines, and lineNumber the 1-based number of the last line taken. Both matter
   * only during parse, and reader is cleared once reading ends.
   */
  private static           XmlLineList       reader;
  private static           int              lineNumber;
  private static           Pattern          projectLinePattern;
  private static           Pattern          buildLinePattern;

  static {
    // Matches configuration lines. For {G}.Debug.ActiveCfg = Release|Any the groups are {G},
    // Debug, Release and Any, so group 2 is the solution mode and group 3 the project mode.
    SolutionParser.projectLinePattern = Pattern.compile( "^\\s*(\\{.+\\})\\.(.+)\\.ActiveCfg\\s*=\\s*(.+)\\|(.+)$" );
    // For {G}.Debug.Build.0 = Debug|Any this yields GUID {G} and solution mode Debug, which marks
    // the project as built in that mode.
    SolutionParser.buildLinePattern = Pattern.compile( "^\\s*(\\{.+\\})\\.(.+)\\.Build\\.0\\s*=\\s*(.+)\\|(.+)$" );
  }

  public static Project parse( Workspace cache, String solutionName, String configName ) throws BuildRuleException {
    Logger2.getInstance().forward( "Parsing " + solutionName + ", " + configName );
    try {
      // All shared state is recreated here, so each call replaces what the previous parse left.
      // The one configuration carries the requested name and is not virtual.
      projects = new HashMap();
      configurations = new ConfigurationMap();
      ( variables = new Configuration() ).setName( configName );
      variables.setVirtual( false );
      configurations.put( configName, variables );
      Project outerProject = new Project();
      outerProject.setName( solutionName );
      outerProject.setCache( cache );
      outerProject.setDirectory( PathUtils.directoryWithSlash( solutionName ) );
      outerProject.setConfigurations( configurations );
      outerProject.setConfiguration( variables );
      String solutionRoot = PathUtils.directoryWithSlash( solutionName );
      reader = load( cache.getDirPath() + File.separator + solutionName );
      lineNumber = 0;
      Map guids = new HashMap();
      // The top level acts only on Project and Global lines and discards anything else. The nested
      // parsers consume their own blocks, so this loop resumes after each one.
      while( !reader.isEmpty() ) {
        String line = readLine();
        if( line.startsWith( "Project" ) ) {
          parseProject( line, solutionName, solutionRoot, guids );
        }
        else if( line.startsWith( "Global" ) ) {
          parseGlobalSection( solutionName, guids );
        }
      }
      reader = null;
      // Counts the enabled projects so the next loop knows how many instantiations remain.
      // Disabled projects are only warned about.
      int enabled = 0;
      Iterator it = guids.values().iterator();
      while( it.hasNext() ) {
        SolutionProject prj = (SolutionProject)it.next();
        if( prj.isEnabled( configName ) ) {
          ++ enabled;
        }
        else {
          Logger2.getInstance().warn( prj + " is disabled in this solution" );
        }
      }
      // Each pass instantiates one project and decrements the count, so the loop runs once per
      // enabled project. Because guids is a HashMap, which ready project wins among several is not
      // fixed.
      while( enabled > 0 ) {
        SolutionProject nextBuild = null;
        it = guids.values().iterator();
        while( it.hasNext() ) {
          SolutionProject prj2 = (SolutionProject)it.next();
          // A project is ready when it is enabled, not yet instantiated, and all its dependencies
          // are instantiated. dependenciesBuildable throws rather than returning false for an
          // unknown or disabled dependency.
          if( prj2.isEnabled( configName ) && !isInstantiated( prj2 ) && dependenciesBuildable( guids, prj2, configName ) ) {
            nextBuild = prj2;
            break;
          }
        }
        // If none is ready while some remain, every remaining project waits on another remaining
        // one, which only a dependency cycle can cause.
        if( nextBuild == null ) {
          System.err.println( "Stuck building projects:" );
          reportUninstantiated( guids );
          throw new BuildException( "Couldn't find buildable project in solution" );
        }
        // Each dependency is loaded again through the workspace to collect its target outputs, and
        // these become this project's entry in projects.
        List deps = new LinkedList();
        Iterator dit = nextBuild.getDependencies().iterator();
        while( dit.hasNext() ) {
          String prjName = (String)dit.next();
          SolutionProject dependency = (SolutionProject)guids.get( prjName );
          if( dependency == null ) {
            throw new BuildRuleException( "Couldn't find project with GUID of " + prjName + " in '" + solutionName + "'" );
          }
          Project built = loadProject( cache, dependency, configName );
          deps.addAll( built.getTargetOutputs() );
        }
        if( isInstantiated( nextBuild ) ) {
          throw new BuildException( "Multiple instantances of " + nextBuild.getGuid() + "?" );
        }
        // Recording the entry marks the project instantiated, so projects that depend on it become
        // ready on the next pass.
        SolutionParser.projects.put( nextBuild.getGuid(), deps );
        outerProject.addBuild( loadProject( cache, nextBuild, configName ) );
        -- enabled;
      }
      Logger2.getInstance().forward( "" );
      return outerProject;
    }
    catch( FileNotFoundException fnfe ) {
      throw new BuildRuleException( "Error parsing " + solutionName + ": " + fnfe.getMessage() );
    }
    catch( LocatedException le ) {
      throw new BuildRuleException( le.toString() + "\n... whilst parsing " + solutionName );
    }
  }

  /**
   * Converts the solution mode to the project's own mode via the ActiveCfg mappings, then loads
   * the project by GUID. An unmapped mode is an error.
   */
  private static Project loadProject( Workspace cache, SolutionProject prj, String requestedMode ) throws LocatedException {
    String projectMode = prj.getMappedConfig( requestedMode );
    if( projectMode == null ) {
      throw new LocatedException( "Couldn't find configuration '" + requestedMode + "' mapping for " + prj );
    }
    return cache.loadTargets( prj.getGuid(), projectMode, null );
  }

  private static void parseGlobalSection( String solutionName, Map guids ) throws LocatedException {
    String line;
    // Reads up to EndGlobal, and running out of input first is an error. Only the
    // ProjectConfiguration section is interpreted, while other sections are read and ignored line
    // by line.
    while( true ) {
      line = readLine();
      if( line == null ) {
        throw new LocatedException( "Missing EndGlobal" );
      }
      if( line.equals( "EndGlobal" ) ) {
        return;
      }
      // The solution configuration list is skipped, because modes come from the per-project lines
      // instead.
      if( line.equals( "GlobalSection(SolutionConfiguration) = preSolution" ) ) {
        do {
          line = readLine();
          if( line == null ) {
            throw new LocatedException( "Missing EndGlobalSection" );
          }
        }
        while( !line.equals( "EndGlobalSection" ) );
      }
      else {
        if( line.equals( "GlobalSection(ProjectConfiguration) = postSolution" ) ) {
          while( true ) {
            line = readLine();
            if( line == null ) {
              throw new LocatedException( "Missing EndGlobal" );
            }
            if( line.equals( "EndGlobalSection" ) ) {
              break;
            }
            Matcher configLineMatcher = SolutionParser.projectLinePattern.matcher( line );
            if( configLineMatcher.find() ) {
              String guid = configLineMatcher.group( 1 );
              String solutionMode = configLineMatcher.group( 2 );
              String projectMode = configLineMatcher.group( 3 );
              SolutionProject prj = (SolutionProject)guids.get( guid );
              // The GUID must already have been declared by an earlier Project block.
              if( prj == null ) {
                throw new LocatedException( "Could not find project with GUID " + guid, solutionName, SolutionParser.lineNumber );
              }
              prj.setConfigMapping( solutionMode, projectMode );
            }
            else {
              Matcher buildLineMatcher = SolutionParser.buildLinePattern.matcher( line );
              if( buildLineMatcher.find() ) {
                String guid = buildLineMatcher.group( 1 );
                String solutionMode = buildLineMatcher.group( 2 );
                SolutionProject prj = (SolutionProject)guids.get( guid );
                if( prj == null ) {
                  throw new LocatedException( "Could not find project with GUID " + guid, solutionName, SolutionParser.lineNumber );
                }
                prj.enableBuild( solutionMode );
              }
            }
          }
        }
      }
    }
  }

  private static void parseProject( String line, String solutionName, String solutionRoot, Map guids ) throws LocatedException {
    int equalsIndex = line.indexOf( '=' );
    if( equalsIndex == -1 ) {
      throw new LocatedException( "Missing '=' in Project", solutionName, SolutionParser.lineNumber );
    }
    // The substring starts at the '=' itself, and commas become spaces. Elements 1 to 3 are then
    // read as the name, relative path and GUID.
    XmlLineList declBits = XmlLineList.parseArgs( line.substring( equalsIndex ).replace( ",", " " ) );
    declBits.trimAll();
    if( declBits.size() < 4 ) {
      throw new LocatedException( "Invalid Project declaration", solutionName, SolutionParser.lineNumber );
    }
    String projectName = XmlLineList.unquote( declBits.get( 1 ) );
    // The relative path is joined to the solution's directory and normalised.
    String projectPath = PathUtils.normalizePath( solutionRoot + "/" + XmlLineList.unquote( declBits.get( 2 ) ) );
    String projectGuid = XmlLineList.unquote( declBits.get( 3 ) ).trim();
    SolutionProject prj = new SolutionProject( projectName, projectPath, projectGuid );
    guids.put( projectGuid, prj );
    while( true ) {
      line = readLine();
      if( line == null ) {
        throw new LocatedException( "Missing EndProject declaration", solutionName, SolutionParser.lineNumber );
      }
      if( line.startsWith( "EndProject" ) ) {
        return;
      }
      if( line.startsWith( "ProjectSection(ProjectDependencies) = postProject" ) ) {
        parseProjectDependencies( solutionName, prj );
      }
    }
  }

  private static void parseProjectDependencies( String solutionName, SolutionProject prj ) throws LocatedException {
    while( true ) {
      String line = readLine();
      if( line == null ) {
        throw new LocatedException( "Missing EndProjectSection declaration", solutionName, SolutionParser.lineNumber );
      }
      if( line.startsWith( "EndProjectSection" ) ) {
        break;
      }
      // Dependency lines look like {G} = {G}, and the text left of '=' is the GUID. Lines without
      // '=', or starting with it, are skipped.
      int equalsIndex = line.indexOf( '=' );
      if( equalsIndex > 0 ) {
        prj.addDependency( line.substring( 0, equalsIndex ).trim() );
      }
    }
  }

  private static void reportUninstantiated( Map guids ) {
    // Projects are sorted by SolutionProject's natural ordering so the report is stable. Each
    // blocked project lists only its dependencies that are not yet instantiated, with their paths.
    TreeSet sorted = new TreeSet( guids.values() );
    Iterator it = sorted.iterator();
    while( it.hasNext() ) {
      SolutionProject prj = (SolutionProject)it.next();
      if( isInstantiated( prj ) ) {
        System.err.println( prj + " is instantiated" );
      }
      else {
          XmlLineList msg = new XmlLineList();
          Iterator dit = prj.getDependencies().iterator();
          while( dit.hasNext() ) {
            String guid = (String)dit.next();
            SolutionProject dependency = (SolutionProject)guids.get( guid );
            if( !isInstantiated( dependency ) ) {
              msg.add( dependency + " " + dependency.getPath() );
            }
          }
          System.err.println( prj + " is not instantiated: Requires " + msg.join( ", " ) );
      }
    }
  }

  private static boolean dependenciesBuildable( Map guids, SolutionProject prj, String buildMode ) throws BuildRuleException {
    Iterator it = prj.getDependencies().iterator();
    while( it.hasNext() ) {
      String guid = (String)it.next();
      SolutionProject dependency = (SolutionProject)guids.get( guid );
      if( dependency == null ) {
        throw new BuildRuleException( "Couldn't find project with GUID of " + guid + " in (dependency of " + prj.getName() + ")" );
      }
      // A disabled dependency can never be instantiated, so it is an error rather than a stall.
      if( !dependency.isEnabled( buildMode ) ) {
        throw new BuildRuleException( "The project " + prj + " depends on " + dependency + ", which is disabled" );
      }
      // Returns at the first dependency still waiting, so later dependencies go unchecked on that
      // pass.
      if( !isInstantiated( dependency ) ) {
        return false;
      }
    }
    return true;
  }

  private static boolean isInstantiated( SolutionProject prj ) {
    return SolutionParser.projects.containsKey( prj.getGuid() );
  }

  private static String readLine() {
    if( reader.isEmpty() ) {
      return null;
    }
    // The counter is advanced first, so error messages name the line just read. A null return
    // signals the end of input.
    ++ SolutionParser.lineNumber;
    return reader.takeFirst().trim();
  }

  /**
   * Reads the whole file; a missing file is reported as FileNotFoundException.
   */
  private static XmlLineList load( String fileName ) throws FileNotFoundException {
    return new XmlLineList( fileName );
  }
}
