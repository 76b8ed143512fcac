/*
 * Holds one shared instance, replaced by reset(), through which every DocumentParser is loaded.
 * load caches parsers by lowercased path and configuration name and refuses a key whose load is
 * still running, which catches cyclic includes. Before reading a file, load registers the inject
 * handler and then, depending on whether this is a top-level resource load and whether global
 * configurations are known, either registers a temporary configurations handler or builds the
 * matching Configuration into the parser. The registry also hands out element ids, keeps the file
 * checksums, and holds a lock flag that makes DocumentParser.createElement cancel the build.
 */
package com.alvilia.imogen.xml;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Workspace;
import com.alvilia.util.SortedArrayMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An instance of this class acts as a singleton to co-ordinate the 
 * instantiation of parsers.
 *
 * This instance remembers those documents that have
 * previously been parsed.
 */
public final class ParserRegistry
{
  private static ParserRegistry instance;

  /**
   * Runs reset once, so getInstance returns an instance even before any caller resets it.
   */
  static
  {
    reset();
  }

  /**
   * Package-private; when load has registered the temporary handler, this must be set while the
   * file is being parsed, otherwise load fails.
   */
  ConfigurationMap globalConfigurations;

  private boolean locked;
  /**
   * Starts at 1 and only grows; reset starts the count again with a new registry.
   */
  private int nextId;
  private Map cache;
  private Set loading;
  private String name;
  private List pending;
  private ElementHandler injectHandler;

  public static void reset()
  {
    ParserRegistry.instance = new ParserRegistry();
  }

  public static ParserRegistry getInstance()
  {
    return ParserRegistry.instance;
  }

  private SortedArrayMap properties;

  ParserRegistry()
  {
    this.locked = false;
    this.properties = new SortedArrayMap();
    this.nextId = 1;
    this.cache = new HashMap();
    this.loading = new HashSet();
    this.pending = new LinkedList();
    this.injectHandler = new InjectHandler();
  }

  public final boolean isLocked()
  {
    return this.locked;
  }

  public final DocumentParser load(Workspace workspace, String dir, String configName, Target program, boolean isResource) throws LocatedException
  {
    if (dir.contains("$")) {
      throw new LocatedException("Unevaluated variable in " + dir);
    }
    // Lowercasing makes paths and configuration names that differ only in case share a key; for
    // example "Src/App.xml" with "Debug" gives "src/app.xml,debug".
    String key = (dir + "," + configName).toLowerCase();

    // A key is in loading only while its own load is running, so meeting it again means a file
    // includes itself directly or through others.
    if (this.loading.contains(key))
    {
      throw new LocatedException("Cyclical reference to " + dir + ", " + configName);
    }
    
    // cached?
    DocumentParser parser = (DocumentParser) this.cache.get(key);

    if (parser != null)
    {
      // A cached parser is returned as it is, without applying isResource or program again.
      return parser;
    }

    this.loading.add(key);
    try
    {
      parser = new DocumentParser(workspace, dir, configName);
      // All configurations, where configurations not yet imported, and 
      // single configuration where not at top level
      parser.addHandler("inject", this.injectHandler);

      ConfigurationTask tempHandler = null;

      // Resource loads use the target's configuration when a target is given, the global one when
      // known, or else a temporary handler that reads <configurations>; non-resource loads apply
      // the global configuration only when it is known.
      if (isResource)
      {
        if (program == null)
        {
          if (this.globalConfigurations == null)
          {
            // All configurations not yet defined
            tempHandler = new ConfigurationTask(this, configName);
            parser.addHandler("configurations", tempHandler);
          }
          else
          {
            // Specific configuration at root level
            Configuration configuration = (Configuration) this.globalConfigurations.get(configName);

            if (configuration == null)
            {
              throw new LocatedException
                ("The configuration '" + configName +
                 "' was not found.\nThe configurations in scope are: " +
                 this.globalConfigurations.activeConfigurations().join(", "));
            }
            else
            {
              configuration.build(parser);
            }
          }
        }
        else
        {
          // Specific configuration at target level
          Configuration configuration = (Configuration) program.getTools().get(configName);

          if (configuration == null)
          {
            throw new LocatedException("Unknown configuration '" + configName + "'");
          }
          else
          {
            configuration.build(parser);
          }
        }
      }
      else if (this.globalConfigurations != null)
      {
        Configuration configuration = (Configuration) this.globalConfigurations.get(configName);

        if (configuration == null)
        {
          throw new LocatedException("Unknown configuration '" + configName + "'");
        }
        else
        {
          configuration.build(parser);
        }
      }

      // Handlers and configuration must be in place first, because handlers run at end tags while
      // the file is parsed.
      parser.loadFile();

      if (tempHandler != null)
      {
        if (this.globalConfigurations == null)
        {
          throw new LocatedException("No <configurations> found in " + dir);
        }

        // Passing null removes the temporary handler, which addHandler always accepts.
        parser.addHandler("configurations", null);
      }

      // Only successful loads are cached, and the finally block frees the key even after a
      // failure, so a later load can retry.
      this.cache.put(key, parser);
      return parser;
    }
    finally
    {
      this.loading.remove(key);
    }
  }

  public final SortedArrayMap getProperties()
  {
    return this.properties;
  }

  public final List getPending()
  {
    return this.pending;
  }

  public final int nextId()
  {
    // Post-increment: the first call returns 1, the next 2, and so on.
    return this.nextId++;
  }

  public final ConfigurationMap getGlobalConfigurations()
  {
    return this.globalConfigurations;
  }

  public final void setGlobalConfigurations(ConfigurationMap globalConfigurations)
  {
    Logger2.getInstance().logVerbose("Set global configurations");
    this.globalConfigurations = globalConfigurations;
  }

  public final void lock(boolean lock)
  {
    this.locked = lock;
  }

  public final String getName()
  {
    return this.name;
  }

  public final void setName(String name)
  {
    // A null name is stored as an empty string, so getName never returns null once a name has been
    // set.
    if (name == null) name = "";

    this.name = name;
  }
}
