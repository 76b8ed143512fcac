package com.alvilia.imogen.solution;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One project declared in a solution file: its name, path and GUID, the GUIDs of the projects it
 * depends on, the project configuration each solution configuration maps to (ActiveCfg lines) and
 * the solution configurations that build it (Build.0 lines).
 */
final class SolutionProject implements Comparable {
  private final String name;
  private final String path;
  private final String guid;
  private final List dependencies = new LinkedList();
  private final Map configMappings = new HashMap();
  private final Set enabledConfigs = new HashSet();

  SolutionProject( String name, String path, String guid ) {
    this.name = name;
    this.path = path;
    this.guid = guid;
  }

  final String getName() {
    return name;
  }

  final String getPath() {
    return path;
  }

  final String getGuid() {
    return guid;
  }

  /**
   * Dependencies are kept in the order of the solution's ProjectDependencies section.
   */
  final void addDependency( String dependencyGuid ) {
    dependencies.add( dependencyGuid );
  }

  final List getDependencies() {
    return dependencies;
  }

  final void setConfigMapping( String solutionMode, String projectMode ) {
    configMappings.put( solutionMode, projectMode );
  }

  /**
   * The project configuration for a solution configuration, or null when no ActiveCfg line maps it.
   */
  final String getMappedConfig( String solutionMode ) {
    return (String)configMappings.get( solutionMode );
  }

  final void enableBuild( String solutionMode ) {
    enabledConfigs.add( solutionMode );
  }

  final boolean isEnabled( String solutionMode ) {
    return enabledConfigs.contains( solutionMode );
  }

  /**
   * Ordered by name, then by GUID, so that the diagnostic listing is sorted by project name.
   */
  public int compareTo( Object o ) {
    SolutionProject other = (SolutionProject)o;
    int result = name.compareTo( other.name );
    return result != 0 ? result : guid.compareTo( other.guid );
  }

  public String toString() {
    return name;
  }
}
