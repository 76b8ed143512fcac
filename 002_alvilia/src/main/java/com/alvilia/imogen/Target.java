/*
 * Models one build target read from XML. construct parses the file name, type, flags, sources,
 * settings, imports and requires, then asks the rule list to make the BuildJob that produces the
 * file. While doing so it gathers, per namespace, the in and out values of exported targets in the
 * imported projects. It publishes these, with the target's name, dir and file, as "target"
 * variables in a pushed processor scope. The rule list and tool set exist only while construct
 * runs and are cleared at its end. Afterwards the target answers queries about its sources,
 * imports, scanners and project, and acts as a Comparator that orders rule candidates.
 */
package com.alvilia.imogen;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.BuildSession;
import com.alvilia.imogen.builder.jobs.BuildJob;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.XmlProcessor;
import com.alvilia.imogen.exceptions.BuildException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.functions.ListValue;
import com.alvilia.imogen.scanners.ReferenceScanner;
import com.alvilia.imogen.scanners.ReferenceScanners;
import com.alvilia.imogen.source.CompositeSource;
import com.alvilia.imogen.source.DirectorySource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Target
        implements ProjectContext, Constructible, Described2, Browsable,
        Comparator
{
    // Path of the target file, relative to the project directory.
    private String filename;

    private Project project;
    private TargetTypes types;
    private boolean test;
    private boolean precious;
    private boolean export;
    private BuildJob task;
    /**
     * Holds BuildJob entries added through addPreprocess; construct itself adds none.
     */
    private List preprocesses;
    private boolean preservePaths;
    /**
     * Holds NamespaceImport entries; after construct it contains at least one.
     */
    private List imports;

    private FileSet requires;

    /**
     * CompositeSource entries, searched in order by resolveReferences and resolveString.
     */
    private List sources;
    private Settings settings;
    /**
     * Maps extensions to reference scanners; stays null when the project has no tools element.
     */
    private ReferenceScanners scanners;

    // XML parsing variables
    private RuleList locator;
    private ToolSet resolver;

    public Target()
    {
        // Leaves project null; construct later sets it from its owner.
        this(null);
    }

    public Target(Project project)
    {
        this.project = project;
        preprocesses = new ArrayList();
        imports = new ArrayList();
    }

    /**
     * Keeps the values of task outputs whose name is empty or "out" in any case. For outputs named
     * "", "OUT" and "map", the first two are kept. task must already be set, so an imported target
     * must have been constructed before it is read here.
     */
    private List collectOutputs()
    {
        List ret = new LinkedList();
        for(NamedValue2 out : (List<NamedValue2>)task.getOutputs())
        {
            String name = out.getName();
            if(name.length() == 0 || name.equalsIgnoreCase("out"))
                ret.add(out.getValue());
        }
        return ret;
    }

    /**
     * Uses the same selection as collectOutputs, keeping inputs whose name is empty or "in" in any
     * case.
     */
    private List collectInputs()
    {
        List ret = new LinkedList();
        for(NamedValue2 out : (List<NamedValue2>)task.getInputs())
        {
            String name = out.getName();
            if(name.length() == 0 || name.equalsIgnoreCase("in"))
                ret.add(out.getValue());
        }
        return ret;
    }

    public final String getOutputName()
    {
        // Directory and filename are joined with no separator added, so "lib/" and "a.o" give
        // "lib/a.o" before normalization.
        String path = project.getDirectory() + filename;
        return PathUtils.normalizePath(path);
    }

    @Override
    public String toString()
    {
        return filename + " (" + types + ")";
    }

    /**
     * Each source adds its matches for n to one shared list, so matches from earlier sources come
     * first.
     */
    public final StringList resolveReferences(Workspace w, String n)
    {
        StringList ret = new StringList();

        for(CompositeSource d : (List<CompositeSource>)sources)
            d.collectFiles(project, w, n, ret);

        return ret;
    }

    /**
     * The first source that finds n wins; when none finds it, n is returned unchanged.
     */
    public final String resolveString(Workspace w, String n)
    {
        for(CompositeSource source : (List<CompositeSource>)sources)
        {
            String s = source.findFile(project, w, n);

            if(s != null)
                return s;
        }

        return n;
    }

    /**
     * Flattens the exported targets of every project reached through every namespace import.
     */
    public final List getNamespaceFiles()
    {
        List ret = new ArrayList();

        for(Iterator it = imports.iterator(); it.hasNext();)
        {
            NamespaceImport info = (NamespaceImport)it.next();

            for(Project project : (List<Project>)info.getTargets())
                ret.addAll(project.getExportedTargets());
        }

        return ret;
    }

    public final boolean isTest()
    {
        return test;
    }

    public final boolean isPrecious()
    {
        return precious;
    }

    public final boolean isExport()
    {
        return export;
    }

    /**
     * Projects are appended per import without removing repeats, so a project named by two imports
     * appears twice.
     */
    public final List getAllImports()
    {
        List ret = new LinkedList();

        for(NamespaceImport imp : (List<NamespaceImport>)imports)
            ret.addAll(imp.getTargets());

        return ret;
    }

    public final Collection getRequires()
    {
        return requires;
    }

    /**
     * Requires is listed only when non-empty; sources and preprocesses are listed only when
     * non-null.
     */
    public void browse(BuildSession session, Collection b)
    {
        b.add("Filename: " + filename);
        b.add(task);
        b.add("Test: " + test);
        b.add("Precious: " + precious);
        b.add("Export: " + export);
        b.add("Types: " + types);
        if(!imports.isEmpty())
            b.add(new NamedCollection("Imports", imports));
        if(requires != null && !requires.isEmpty())
            b.add(new NamedCollection("Requires", requires));
        if(sources != null)
            b.add(new NamedCollection("Source", sources));
        if(preprocesses != null)
            b.add(new NamedCollection("Preprocesses", preprocesses));
        b.add(settings);
        b.add(locator);
        b.add(resolver);
    }

    /**
     * resolver is non-null only from its creation in construct until the end of construct.
     */
    public final BuildTool resolvePath(String path)
    {
        return resolver.findTool(types, path);
    }

    public final ReferenceScanner getScanner(String extension)
    {
        if(scanners == null)
            return null;

        // The argument is reduced with PathUtils.extensionOf before the lookup, and the result is
        // null for an unknown key.
        String ext = PathUtils.extensionOf(extension);
        return (ReferenceScanner) scanners.get(ext);
    }

    public final Project getProject2()
    {
        return project;
    }

    public final Workspace getRepository()
    {
        return project.getCache();
    }

    public final Configuration getWorkspace()
    {
        return project.getConfiguration();
    }

    public final RuleList getLocator()
    {
        return locator;
    }

    public final Settings getSettings()
    {
        return settings;
    }

    public final String describe2()
    {
        return "target";
    }

    public final BuildJob getTask()
    {
        return task;
    }

    public final boolean isPreserved()
    {
        return preservePaths;
    }

    public final String getName()
    {
        return project.getDirectory();
    }

    public final Project getProject()
    {
        return project;
    }

    public final String getRootDirectory()
    {
        return toString() + " from " + project.getFullName();
    }

    /**
     * <p>Returns the requested type of this target.</p>
     */
    public final TargetTypes getTargetTypes()
    {
        return types;
    }

    public final String getOutputDirectory()
    {
        Configuration workspace = project.getConfiguration();
        return workspace.getName() + " " + types;
    }

    public final ConfigurationMap getEnvironment()
    {
        return project.getConfigurations();
    }

    public final Resource findTarget()
    {
        return project.getCache().resolveFile(this, filename);
    }

    public final ToolSet getResolver()
    {
        return resolver;
    }

    public final void setFilename(String filename)
    {
        this.filename = filename;
    }

    public final void setProject(Project project)
    {
        this.project = project;
    }

    public final void setScanners(ReferenceScanners scanners)
    {
        this.scanners = scanners;
    }

    public final void markExport(boolean export)
    {
        this.export = export;
    }

    /**
     * <p>Sets the requested type of this target.</p>
     *
     * @param types a TargetTypes
     */
    public final void setTypes(TargetTypes types)
    {
        this.types = types;
    }

    public final void setTask(BuildJob task)
    {
        this.task = task;
    }

    public final void addPreprocess(BuildJob preprocess)
    {
        preprocesses.add(preprocess);
    }

    /**
     * Orders Candidate objects so that the one whose rule is best applicable for this target,
     * against the other's rule, comes first. When neither rule beats the other they tie at 0. Both
     * arguments must be Candidate instances.
     */
    public int compare(Object _alpha, Object _beta)
    {
        Candidate alpha = (Candidate)_alpha;
        Candidate beta = (Candidate)_beta;

        // The better applicable candidate sorts first
        if(alpha.getRule().isBestApplicable(this, beta.getRule()))
            return -1;
        else if(beta.getRule().isBestApplicable(this, alpha.getRule()))
            return +1;
        else
            return 0;
    }

    public void construct(XmlProcessor processor, Object owner, XmlElement e)
            throws LocatedException
    {
        // The owner must be the Project that holds this target; its rules and tools elements feed
        // the locator, resolver and scanners below.
        Project project = (Project)owner;

        filename = processor.evaluate(e.getChild("file").getText().trim());
        if(filename.length() == 0)
            throw new LocatedException(
                    "No filename specified in < file> for target.", e);

        String type = e.getAttribute("type", null);
        // Without a type attribute, the project's target types apply, falling back to
        // TargetTypes.DEFAULT.
        if(type == null)
        {
            types = project.getTargetTypes();
            if(types == null)
                types = TargetTypes.DEFAULT;
        }
        else
            types = TargetTypes.find(processor.evaluate(type));
        // The default branch cannot produce null, so this check catches a null from
        // TargetTypes.find.
        if(types == null)
            throw new WrappedBuildException("TargetTypes should never be null");

        // The default-type attribute is read only to issue a deprecation warning and has no other
        // effect.
        String attr = e.getAttribute("default-type", null);
        if(attr != null)
        {
            processor.warnDeprecated(e, "Attribute \"default-type\" ignored");
        }

        this.project = project;
        // Of the four flags, only export defaults to true.
        test = e.getBooleanAttribute("test", false);
        precious = e.getBooleanAttribute("precious", false);
        export = e.getBooleanAttribute("export", true);
        preservePaths = e.getBooleanAttribute("preserve-paths", false);
        sources = processor.createElements(CompositeSource.class, this,
                e.getChildrenNamed("source"));

        // If no source was specified, use the current directory as the source.
        if(sources.size() == 0)
        {
            CompositeSource d = new CompositeSource();
            d.addSource(new DirectorySource(".", false, ""));
            sources.add(d);
        }

        // settings is created even when there is no <settings> child; a null element is then
        // passed.
        settings = (Settings)processor.createElement(Settings.class, this,
                e.findChild("settings", null));

        // An <include> child switches the import mode, and <imports> elements are then not read at
        // all.
        XmlElement includeChild = e.findChild("include", null);

        if(includeChild == null)
        {
            List importElements = e.getChildrenNamed("imports");
            Iterator importIterator = importElements.iterator();
            NamespaceImport info;

            while(importIterator.hasNext())
            {
                XmlElement element = (XmlElement)importIterator.next();

                info = (NamespaceImport)processor.createElement(
                        NamespaceImport.class, this, element);

                String namespace = info.getNamespace();

                // Namespaces must be unique across <imports>; a repeat, compared with equals,
                // raises LocatedException located at the repeated element.
                Iterator imports2 = imports.iterator();
                NamespaceImport found = null;
                while(imports2.hasNext())
                {
                    NamespaceImport info2 = (NamespaceImport)imports2.next();
                    if(namespace.equals(info2.getNamespace()))
                    {
                        found = info2;
                        break;
                    }
                }

                if(found != null)
                {
                    throw new LocatedException(
                            "Error: Multiply defined namespace '"
                                    + info.getNamespace() + "'", element);
                }
                else
                    imports.add(info);
            }

            // With no <imports>, one NamespaceImport over an empty list is added, so the loop
            // below always has a namespace to publish.
            if(imports.size() == 0)
            {
                List depends = Collections.EMPTY_LIST;
                NamespaceImport info2 = new NamespaceImport(depends);
                imports.add(info2);
            }
        }
        else
        {
            // If <include> elements are specified, create a NamespaceImport
            // to include them in the default namespace.  <include> elements
            // inside <includes> are also accepted, with a deprecation warning.
            //
            // Note that the list of configuration references will need to be
            // modifiable so that additional <include> references can be added.

            List includes = processor.createElements(ConfigurationRef.class,
                    this, e.getChildrenNamed("include"));

            XmlElement includesChild = e.findChild("includes", null);
            if(includesChild != null)
            {
                processor.warnDeprecated(includesChild,
                        "Target <include> specifications shouldn't be inside " +
                                "<includes>");

                List moreIncludes = processor.createElements(
                        ConfigurationRef.class, this, includesChild
                        .getChildrenNamed("include"));
                includes.addAll(moreIncludes);
            }

            // Every include, whether direct or nested in <includes>, goes into this single
            // NamespaceImport.
            NamespaceImport info2 = new NamespaceImport(includes);
            imports.add(info2);
        }

        // The <requires> children become the FileSet that getRequires returns.
        requires = new FileSet(processor, this,
                e.getChildrenNamed("requires"));

        // Collect the targets that will be imported for each namespace.
        Map namespaceTargetMap = new HashMap();

        // For each namespace, map the namespace name to a list of files that
        // this target refers to.
        Map namespaceOutputMap = new HashMap();

        // Imports sharing a namespace merge into one pair of lists. If namespace lib imports a
        // project with two exported targets, lib's output list receives both targets' out values
        // and its target list receives both in values. Targets that are not exported add nothing.
        for(Iterator it = imports.iterator(); it.hasNext();)
        {
            NamespaceImport info2 = (NamespaceImport)it.next();

            String namespace = info2.getNamespace();

            List targets = (List)namespaceTargetMap.get(namespace);

            if(targets == null)
            {
                targets = new LinkedList();
                namespaceTargetMap.put(namespace, targets);

                List depends = new LinkedList();
                namespaceOutputMap.put(namespace, depends);
            }

            Iterator it2 = info2.getTargets().iterator();
            while(it2.hasNext())
            {
                Project project2 = (Project)it2.next();

                for(int i = 0; i < project2.targetCount(); i++)
                {
                    Target target = project2.getTarget(i);

                    if(target.export)
                    {
                        List thisDepends = target.collectOutputs();
                        List depends = (List)namespaceOutputMap.get(namespace);
                        depends.addAll(thisDepends);

                        List thisTargets = target.collectInputs();
                        targets.addAll(thisTargets);
                    }
                }
            }
        }

        // Push a namespace onto the stack and populate it with the outputs
        // from the imported namespaces
        processor.pushScope();

        {
            // For namespace lib, this publishes the target variables lib.out and lib.in as
            // ListValues over the collected lists.
            Iterator it = namespaceTargetMap.keySet().iterator();
            while(it.hasNext())
            {
                String namespace = (String)it.next();
                processor.putValue("target", namespace + ".out",
                        new ListValue((List)namespaceOutputMap.get(namespace)));
                processor.putValue("target", namespace + ".in",
                        new ListValue((List)namespaceTargetMap.get(namespace)));
            }
        }

        // Create the local namespace.

        processor.putString("target", "name",
                PathUtils.baseNameWithoutExtension(filename));
        // Together with name above, dir and file expose the pieces of the target's own path to
        // expressions evaluated inside this scope.
        processor.putString("target", "dir",
                PathUtils.directoryWithSlash(filename));
        processor.putString("target", "file", filename);

        // Settings variables go into the same pushed scope, so they are discarded at popScope.
        settings.applyVariables(processor);

        // The locator and resolver are created while the target scope is still pushed.
        locator = (RuleList)processor.createElement(
                RuleList.class, this, project.getRules());

        resolver = (ToolSet)processor.createElement(
                ToolSet.class, this, project.getTools());

        List scannerFactories;
        XmlElement toolsElement = project.getTools();

        // Scanners come from the <scanner> children of the project's tools element.
        scannerFactories = toolsElement == null ? null
                : toolsElement.getChildrenNamed("scanner");

        if(scannerFactories != null)
            scanners = new ReferenceScanners(processor, this, scannerFactories);
        else
            scanners = null;

        try
        {
            boolean referenced = true;
            boolean preserve = false;

            // makeTarget receives fixed flags, referenced true and preserve false. A
            // BuildException is rethrown as LocatedException at this element, after the scope is
            // popped.
            task = locator.makeTarget(processor, this, filename, referenced,
                    preserve);
        }
        catch(BuildException wachaWantDeRest)
        {
            processor.popScope();
            throw new LocatedException(wachaWantDeRest, e);
        }

        // Get rid of the local namespace
        processor.popScope();

        // After this, getLocator and getResolver return null and resolvePath has no resolver.
        locator = null;
        resolver = null;
    }

}
