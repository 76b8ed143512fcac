/*
 * Parses one project XML file into a tree of XmlElement objects, and turns tree elements into
 * Constructible objects through createElement. loadConfig is the entry point: it caches one
 * processor per path and configuration, prepares the configuration, then runs parseDocument. At
 * each end tag, parseDocument expands include, parse, macro and handler elements before attaching
 * what remains to the parent. Variables live on a stack of PropertyMap scopes read by
 * expandVariables and resolvePath. The cache, parsed-file set, id counter, global configurations
 * and lock flag are static, so a file included from several places is reused from the cache.
 */
package com.alvilia.imogen.error;

import com.alvilia.collect.PathUtils;
import com.alvilia.collect.SingletonList;
import com.alvilia.imogen.ConfigurationMap;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.NamedValue2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.properties.DirFunction;
import com.alvilia.imogen.functions.EncodedListFunction;
import com.alvilia.imogen.functions.EscapedListFunction;
import com.alvilia.imogen.properties.LeafFunction;
import com.alvilia.imogen.functions.ListValue;
import com.alvilia.imogen.functions.LiteralValue;
import com.alvilia.imogen.properties.NoExtFunction;
import com.alvilia.imogen.functions.PropertyMap;
import com.alvilia.imogen.properties.PropertyValue;
import com.alvilia.imogen.functions.QuotedFunction;
import com.alvilia.imogen.builder.BuildCommand;
import com.alvilia.imogen.builder.OutputFormatter;
import com.alvilia.imogen.exceptions.BuildCancelledException;
import com.alvilia.imogen.exceptions.WrappedBuildException;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.XmlSupport;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlProcessor {

    private Workspace project;
    private MXParser parser;
    private String relativePath;
    private XmlElement root;
    private ElementStack elements;
    private Map handlers;
    /**
     * Every path given to the constructor is added here as passed, not normalized; the set is
     * shared by all processors.
     */
    private static Set parsedFiles = new HashSet();
    /**
     * Stack of PropertyMap scopes; the bottom one is made in the constructor, and lookups,
     * expansion and puts all work on the top one.
     */
    private Stack scopes;
    private static List pending = new LinkedList();
    /**
     * Reused holder for getTextCharacters: index 0 receives the start offset and index 1 the
     * length within the returned array.
     */
    private int[] offsets = new int[2];
    /**
     * When set, loadConfig builds the named configuration before parsing; when null, a top-level
     * parse without a target registers a ConfigurationsHandler instead.
     */
    static ConfigurationMap globalConfigs;
    private String configuration;
    private String elementPath;
    /**
     * Macros by tag name, filled at macro end tags and by includeFile, which merges an included
     * file's macros over existing ones.
     */
    private Map macros;
    /**
     * Shared flag; while true, createElement throws BuildCancelledException before instantiating
     * anything.
     */
    private static boolean locked = false;
    private static int nextId = 1;

    /**
     * Finished processors keyed by the lowercased "path,configuration" string.
     */
    private static Map cache = new HashMap();
    /**
     * Outermost element excluded by ifconfig or ifos; while set, condition tests and end-tag
     * dispatch are skipped, so its whole subtree is dropped.
     */
    private XmlElement skipped;
    /**
     * One shared instance, registered for inject on every processor that loadConfig creates.
     */
    private static ElementHandler injectHandler = new InjectHandler();

    /** If the supplied path is not absolute, it will be combined with
     * 'basePath' to make it absolute. This contains a path to use for
     * relative paths.
     */
    private String basePath;

    private static String globalBasePath;

    /** Token derived from 'basePath', substituted into expanded strings.
     */
    private String parentDir;

    /**
     * Sets up the parser, stacks and maps, then fills the bottom scope with project defines,
     * configuration.name, configuration.directory and the this.* variables.
     * configuration.directory joins the config dir and the name with no separator added. Nothing
     * is read from disk here.
     */
    private XmlProcessor(Workspace project, String relativePath,
                         String configuration) {
        this.parser = XmlSupport.newParser();
        this.elements = new ElementStack();
        this.relativePath = PathUtils.normalizePath(relativePath);

        this.project = project;
        this.configuration = configuration;
        scopes = new Stack();
        macros = new HashMap();
        handlers = new HashMap();
        elementPath = "/";

        // The base path is the file's directory with a trailing slash, used by resolvePath for
        // relative paths.
        setBasePath(PathUtils.directoryWithSlash(relativePath));

        parsedFiles.add(relativePath);

        PropertyMap vars = new PropertyMap(project.getDefines());
        vars.putString("configuration.name", configuration);
        vars.putString("configuration.directory",
                       project.getConfigDir() + configuration);
        // The scope must be pushed before the putString calls below, since putValue writes to the
        // stack's top and peeking an empty Stack throws.
        scopes.push(vars);

        putString(null, "this.quoted", "\"" + relativePath + "\"");
        putString(null, "this.noext", PathUtils.stripExtension(relativePath));
        putString(null, "this.name", PathUtils.baseName(relativePath));
        putString(null, "this.base",
                  PathUtils.stripExtension(PathUtils.baseName(relativePath)));
        putString(null, "this.leaf", PathUtils.baseNameWithoutExtension(relativePath));
        putString(null, "this.dir", PathUtils.directoryName(relativePath));
    }

    /** Return the XML element corresponding to the root of the tree
     * being parsed.
     */
    public final XmlElement getRoot() {
        return root;
    }

    /** Instantiate the class specified in 'cls' and call
     * "construct()" on it with "owner" and "element".
     */
    public final Constructible createElement(
        Class cls, Object owner, XmlElement element)
        throws LocatedException {

        if (locked) {
            throw new BuildCancelledException();
        }

        Constructible obj = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; all setup happens in
            // construct.
            obj = (Constructible) cls.newInstance();
            try {
                obj.construct(this, owner, element);
            } catch (LocatedException e) {
                // With no element there is no location to add, so the exception passes unchanged.
                // Otherwise a "... whilst transforming <name>" line with file and line is
                // appended, and nested createElement calls stack one such line per level.
                if (element == null) {
                    throw e;
                }
                String msg = e.getMessage() +
                             "\n" + OutputFormatter.forCurrentMode()
                             .format("... whilst transforming <" + element.getName() + ">",
                                     project.getWorkspacePath() + File.separator + element.getFile(),
                                     element.getLine());
                throw new LocatedException(msg);
            }
        } catch (InstantiationException e) {
            throw new WrappedBuildException(e);
        } catch (IllegalAccessException e) {
            throw new WrappedBuildException(e);
        }
        return obj;
    }

    public final List createElements(
        Class cls, Object owner, List list) throws LocatedException {

        List result = new ArrayList(list.size());
        for (Iterator i = list.iterator(); i.hasNext();) {
            result.add(
                createElement(cls, owner, (XmlElement) i.next()));
        }
        return result;
    }

    /** Return a path 'p' such that
     *
     * <ul><li>if 'p' is relative, it has been combined with 'basePath' to
     *                             make it absolute with respect to the
     *                             project workspace.
     *     <li>"${...}" in the path has been expanded.</ul>
     */
    public final String resolvePath(String p) throws LocatedException {
        // Expansion comes before the relative check, so a variable that yields an absolute path is
        // left unprefixed. Example: basePath "conf/" and p "lib/a.xml" give "conf/lib/a.xml"
        // before normalization.
        String expanded = expandVariables(null, p);
        String full = PathUtils.isRelative(expanded) ? basePath + expanded : expanded;
        return PathUtils.normalizePath(full);
    }

    public final String evaluate(String expr) throws LocatedException {
        return expandVariables(null, expr);
    }

    /** Replace all "${...}" occurrences in 'str' with their object model
     * values when processing the element named 'tag'. */
    public final String expandVariables(String tag, String str) throws LocatedException {
        // Scope expansion is skipped when there is no '$', but placeholder substitution with
        // parentDir always runs.
        if (str.indexOf('$') != -1) {
            str = getScope().expand(this, tag, str);
        }
        str = PathUtils.substitutePlaceholders(str, parentDir);
        return str;
    }

    /* *************************** Private methods *********************** */

    private void parseDocument(MXParser parser) throws LocatedException {
        // Handles the event already in 'event', then repeats until the value assigned at the
        // loop's end is 1, the end-of-document code; the element stack mirrors the open tags.
        try {
            int event = parser.f();
            do {
                switch (event) {
                    case 0: // start of document
                        break;

                    case 2: // start tag
                        String name = parser.d();
                        // elementPath starts as "/", so a first start tag <project> makes it
                        // "//project"; its end tag cuts at the last '/', back to "/".
                        elementPath += "/" + name;

                        XmlElement element = newElement(name, relativePath, parser.b(), elementPath);

                        // Elements without attributes skip the ifconfig and ifos tests entirely.
                        if (parser.e() > 0) {
                            Map map = new HashMap();
                            for (int i = 0; i < parser.e(); i++) {
                                map.put(parser.a(i), parser.b(i));
                            }
                            element.setAttributes(map);

                            // Conditions are tested only while nothing is excluded, so only the
                            // outermost excluded element is recorded.
                            if (skipped == null) {
                                String ifconfig = element.getAttribute("ifconfig", null);
                                if (ifconfig != null) {
                                    boolean invert = ifconfig.startsWith("!");
                                    boolean value;
                                    if (invert) {
                                        ifconfig = ifconfig.substring(1);
                                    }
                                    // Case-insensitive substring test: with configuration
                                    // "Debug-x64", ifconfig="debug" keeps the element (false ^
                                    // false) and "!debug" excludes it (true ^ false).
                                    value = configuration.toLowerCase()
                                            .contains(ifconfig.toLowerCase());
                                    if (invert ^ !value) {
                                        skipped = element;
                                    }
                                }

                                String ifos = element.getAttribute("ifos", null);
                                if (ifos != null) {
                                    boolean invert = ifos.startsWith("!");
                                    if (invert) {
                                        ifos = ifos.substring(1);
                                    }
                                    // ifos must equal the whole platform name, ignoring case; when
                                    // both attributes are present, either one can exclude the
                                    // element.
                                    boolean value = Platform.getPlatformName().equalsIgnoreCase(ifos);
                                    if (invert ^ !value) {
                                        skipped = element;
                                    }
                                }
                            }
                        }

                        new StringBuilder("<").append(element.getName()).append(">").toString();
                        // Excluded elements are still pushed, so later end tags pop in step and
                        // text still lands in them.
                        elements.add(element);
                        // root is the first element pushed with no exclusion active; if the
                        // outermost element is excluded, its descendants arrive while skipped is
                        // set and root stays null.
                        if (root == null && skipped == null) {
                            root = peekElement();
                        }
                        break;

                    case 3: // end tag
                        elementPath = elementPath.substring(0, elementPath.lastIndexOf('/'));

                        // Popped before dispatch, so elements.top() and peekElement() in the
                        // branches below return the parent.
                        element = (XmlElement) elements.pop();
                        name = element.getName();

                        boolean wasProcessed = false;
                        // Inside an excluded subtree nothing is dispatched or attached, so that
                        // content never reaches the tree.
                        if (skipped == null) {
                            Macro macro;
                            // Order matters: include, parse and macro are checked before macro
                            // lookup, and macros before handlers. A macro named after a handler's
                            // tag therefore shadows that handler, and one named include, parse or
                            // macro is never applied.
                            if (name.equals("include")) {
                                wasProcessed = handleInclude(parser, element);
                            } else if (name.equals("parse")) {
                                // The parse wrapper is dissolved: its children and text move into
                                // the parent and the wrapper is dropped.
                                XmlElement parent = elements.top();
                                parent.addChildren(element.getChildren());
                                parent.appendText(element.getText());
                                wasProcessed = true;

                            } else if (name.equals("macro")) {
                                // A later macro with the same name replaces the earlier one; only
                                // end tags after this point can use it.
                                String macroName = element.getRequiredAttribute("name");
                                macros.put(macroName, (Macro) createElement(
                                                          Macro.class, this, element));
                                wasProcessed = true;

                            } else if ((macro = (Macro) macros.get(name)) != null) {
                                try {
                                    // The expansion goes into the invoking element's parent, and
                                    // the invoking element is consumed.
                                    macro.apply(this, element, peekElement());
                                    wasProcessed = true;
                                } catch (LocatedException e) {
                                    // The rethrown exception keeps only the message text, plus the
                                    // file and line where the macro was defined.
                                    throw new LocatedException(
                                        e.getMessage() + "\n... whilst instantiating macro '" + name +
                                        "' defined in " + macro.getName() +
                                        " line " + macro.getLine());
                                }

                            } else {
                                ElementHandler handler = (ElementHandler) handlers.get(name);
                                if (handler != null) {
                                    wasProcessed = handler.handle(this, element);
                                }
                            }

                            // Unconsumed elements join their parent; the outermost one has no
                            // parent left on the stack and stays unattached.
                            if (!wasProcessed && !elements.empty()) {
                                peekElement().appendChild(element);
                            }
                        }

                        new StringBuilder("</").append(name).append(">").toString();

                        // Identity check: exclusion ends only when the element that began it
                        // closes, not at a nested element with the same name.
                        if (element == skipped) {
                            skipped = null;
                        }

                        break;

                    case 1: // end of document
                        System.out.println("End document");
                        break;

                    case 4: // text
                        char chars[] = parser.getTextCharacters(offsets);
                        int start = offsets[0];
                        int count = offsets[1];
                        peekElement().appendChars(chars, start, count);
                        break;
                }
            } while ((event = parser.g()) != 1);
        } catch (Exception e) {
            // Any exception from the loop, LocatedException included, is rewrapped with the path
            // workspace/relativePath.
            StringBuilder sb = new StringBuilder(String.valueOf(project.getWorkspacePath())).append('/');
            sb.append(relativePath);
            throw new LocatedException(e, sb.toString(), parser.b());
        }
    }

    private XmlElement peekElement() {
        if (elements.empty()) {
            return null;
        }
        return (XmlElement) elements.peek();
    }

    /**
     * Under a target or includes parent this returns false, so the include stays as an ordinary
     * child of that parent. Elsewhere the element's text is resolved as a path and that file is
     * spliced into the parent, with any failure becoming an XmlPullParserException.
     */
    private boolean handleInclude(MXParser parser,
                                  XmlElement element)
    throws XmlPullParserException {
        if (elements.empty()) {
            throw new XmlPullParserException("Cannot have <include> as root element");
        }
        boolean wasProcessed = false;
        XmlElement parent = elements.top();
        XmlElement enclosing = findEnclosingElement();

        if (!parent.getName().equals("target") &&
            !parent.getName().equals("includes")) {
            try {
                includeFile(parent, enclosing, resolvePath(element.getText()));
                wasProcessed = true;
            } catch (Exception e) {
                throw new XmlPullParserException(e.getMessage(), parser, e);
            }
        }
        return wasProcessed;
    }

    /**
     * Skips parse wrappers to reach the nearest real container: with the stack project, parse,
     * parse it returns project, and it fails if no element below is anything but parse.
     */
    final XmlElement findEnclosingElement()
    throws XmlPullParserException {
        XmlElement enclosing = elements.top();
        while (enclosing.getName().equals("parse")) {
            enclosing = findParent(enclosing);
            if (enclosing == null) {
                throw new XmlPullParserException("No non-<parse> parent found");
            }
        }
        return enclosing;
    }

    /** When the other xml file is included at 'parent', it is expected
     * to create a new element of type 'expected' between itself and the
     * parent section. */
    final void includeFile(XmlElement parent,
                           XmlElement expected, String pathname) throws LocatedException {
        new StringBuilder("# ").append(pathname).toString();
        // Loaded as non-top-level, so the cache applies and a configuration is built only when
        // global configurations exist.
        XmlProcessor other = loadConfig(project, pathname,
                                        configuration, null, false);
        XmlElement child = other.root;
        // The included root must share the tag of 'expected'; for example, a file spliced into
        // <project> must itself have a <project> root.
        if (!child.getName().equals(expected.getName())) {
            throw new LocatedException(
                "Included file '" + pathname +
                "' root element is <" + child.getName() +
                ">, not <" + expected.getName() + ">");
        }

        parent.appendText(child.getText());
        ElementIterator iter = new ElementIterator(child);
        while (iter.hasNext()) {
            XmlElement e = (XmlElement) iter.next();
            // This processor's handlers, such as inject, run on the yielded elements; their return
            // values are ignored here.
            ElementHandler handler = (ElementHandler) handlers.get(e.getName());
            if (handler != null) {
                handler.handle(this, e);
            }
        }
        parent.addChildren(child.getChildren());
        // Macros from the included file become usable here and override same-named ones.
        macros.putAll(other.macros);
    }

    /* ********************* Public static methods *************************** */

    public static Project parseFile(Workspace project, String relativePath,
                                    String configuration, Target context)
    throws LocatedException {
        // A directory path is extended with its own base name, the processor is loaded with
        // top=true, and its root is built as a Project owned by 'context'. Failures gain a "...
        // whilst parsing" line that uses the adjusted path.
        try {
            File file = new File(project.getWorkspacePath() + "/" + relativePath);
            if (file.isDirectory()) {
                String name = PathUtils.baseName(relativePath);
                relativePath = relativePath + '/' + name;
            }
            Logger2.getInstance().forward("Parsing " + relativePath + ", " + configuration);
            Project result;
            XmlProcessor proc = loadConfig(project, relativePath, configuration,
                                              context, true);
            result = (Project) proc.createElement(Project.class, context, proc.root);
            Logger2.getInstance().forward("");
            return result;
        } catch (LocatedException e) {
            throw new LocatedException(e,
                "... whilst parsing " + relativePath + ", " + configuration);
        }
    }

    private void addHandler(String tagName, ElementHandler handler) {
        // Only a non-null handler is checked for duplicates, so passing null clears a
        // registration, as loadConfig does after parsing.
        if (handler != null && handlers.get(tagName) != null) {
            throw new WrappedBuildException("Duplicate handlers for '" + tagName + "'");
        }
        handlers.put(tagName, handler);
    }

    public static void clearCache() {
        // After clearing, every loadConfig call parses again; System.gc is only a request to the
        // runtime.
        cache.clear();
        System.gc();
    }

    public static XmlProcessor loadConfig(Workspace project, String relativePath,
                                          String configuration, Target context, boolean top)
    throws LocatedException {
        // Paths must arrive fully expanded; any '$' is rejected before the cache is consulted.
        if (relativePath.contains("$")) {
            throw new LocatedException("Unevaluated variable in " + relativePath);
        }

        // Lowercased key, so "Main.xml,Debug" and "main.xml,debug" share one processor.
        String key = (relativePath + "," + configuration).toLowerCase();
        XmlProcessor cachedProc = (XmlProcessor) cache.get(key);
        if (cachedProc == null) {
            XmlProcessor proc = new XmlProcessor(project, relativePath, configuration);
            ConfigurationsHandler handler = null;
            proc.addHandler("inject", injectHandler);

            /* If this is a top level processor, we may have to build a
             * configuration before completing its parse
             */
            if (top) {
                // Top level without a target: if no global configurations exist yet, the handler
                // builds the configuration when the file's configurations element closes.
                // Otherwise the named configuration must already exist and is built before
                // parsing.
                if (context == null) {
                    if (globalConfigs == null) {
                        handler = new ConfigurationsHandler(configuration);
                        proc.addHandler("configurations", handler);
                    } else {
                        Configuration config = (Configuration) globalConfigs.get(configuration);
                        if (config == null) {
                            throw new LocatedException("The configuration '" + configuration +
                                                       "' was not found");
                        }
                        config.build(proc);
                    }
                } else {
                    // With a target, the target's workspace is built into the processor instead.
                    context.getWorkspace().build(proc);
                }
            } else {
                // Included files build the configuration only if global configurations already
                // exist; otherwise they parse without one, and no error is raised.
                if (globalConfigs != null) {
                    Configuration config = (Configuration) globalConfigs.get(configuration);
                    if (config == null) {
                        throw new LocatedException("Unknown configuration '" + configuration + "'");
                    }
                    config.build(proc);
                }
            }

            Reader reader = null;
            try {
                try {
                    MXParser parser = proc.parser;
                    // relativePath itself is rewritten here, with the drive letter stripped and
                    // the path normalized; relative paths are then read under the workspace path.
                    proc.relativePath = PathUtils.stripDriveLetter(proc.relativePath);
                    proc.relativePath = PathUtils.normalizePath(proc.relativePath);
                    String p;
                    if (PathUtils.isRelative(proc.relativePath)) {
                        p = proc.project.getWorkspacePath() + "/" + proc.relativePath;
                    } else {
                        p = proc.relativePath;
                    }
                    reader = new FileReader(p);
                    parser.setInput(reader);
                } catch (Exception e) {
                    throw new LocatedException(e.getMessage());
                }
                proc.parseDocument(proc.parser);
            } finally {
                try {
                    proc.parser.setInput((Reader) null);
                } catch (XmlPullParserException e) {
                    // ignored
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }

            // The parse must have left global configurations set; the handler is then
            // unregistered, so includeFile no longer runs it for this processor.
            if (handler != null) {
                if (globalConfigs == null) {
                    throw new LocatedException("No <configurations> found in " +
                                               relativePath);
                }
                proc.addHandler("configurations", null);
            }
            // Stored only after a successful parse; any exception above leaves the cache
            // untouched, so the next call tries again.
            cache.put(key, proc);
            cachedProc = proc;
        }
        return cachedProc;
    }

    public final Workspace getProject() {
        return project;
    }

    public static void unlock() {
        locked = false;
    }

    /** Return a path such that, given a relative path X in the project,
     * the absolute path of X can be obtained by concatenating basePath
     * and X.
     */
    public final String getBasePath() {
        return basePath;
    }

    public final String getConfiguration() {
        return configuration;
    }

    public final String getRelativePath() {
        return relativePath;
    }

    public final void warnDeprecated(XmlElement element, String message) {
        BuildCommand command = new BuildCommand("Warning: Use of deprecated syntax: " + message,
                project.getWorkspacePath() + '/' + element.getFile(),
                element.getLine());
        System.out.println(command.toString());
    }

    private static int nextId() {
        return nextId++;
    }

    /** Return a newly created XmlElement at the specified 'path' in the project.
     *
     * @param name the name of the element
     * @param relativePath the path of the element in the project
     * @param lineNumber the line number within the file the element resides at
     * @param path the path of the element within the document
     */
    public final XmlElement newElement(String name, String relativePath,
                                       int lineNumber, String path) {
        String fullPath = project.getWorkspacePath() + '/' + relativePath;
        return new XmlElement(nextId(), name, relativePath, fullPath,
                              lineNumber, path);
    }

    /** Return the value of variable 'name' at 'context'. */
    public final String evaluateVariable(String context, String name) {
        // Returns null for an undefined name; a found value is evaluated against this processor at
        // call time.
        PropertyValue prop = getScope().lookup(context, name);
        String result = null;
        if (prop != null) {
            result = prop.evaluate(this);
        }
        return result;
    }

    /** Set the variable 'name' to 'value' in the current scope,
     * prefixed with 'context' when one is given.
     */
    public final void putString(String context, String name,
                                String value) {
        putValue(context, name, new LiteralValue(value));
    }

    public final void putValue(String context,
                               String name, PropertyValue value) {
        // With a context the key is prefixed, so putString("src", "x", v) stores "src.x"; either
        // way it goes into the top scope.
        if (context == null) {
            getScope().put(name, value);
        } else {
            getScope().put(context + "." + name, value);
        }
    }

    public final void pushScope() {
        // The new scope is built from the current one. Each pushScope needs a matching popScope,
        // and popping the constructor's bottom scope leaves getScope throwing.
        scopes.push(new PropertyMap(getScope()));
    }

    public final void popScope() {
        scopes.pop();
    }

    public final void defineProperty(String name, String value) {
        getScope().define(name, value);
    }

    public static XmlProcessor newProcessor(Workspace project,
                                            String relativePath, String configName) {
        return new XmlProcessor(project, relativePath, configName);
    }

    public final void removeVariable(String name) {
        getScope().remove(name);
    }

    public final XmlElement copyElement(XmlElement elem) {
        // Deep copy with fresh ids: attribute maps are new HashMaps and children are copied
        // recursively, so attribute edits on the copy, as in macro expansion, do not reach the
        // source.
        XmlElement newElement = newElement(elem.getName(), elem.getFile(), elem.getLine(), elem.getNamespace());
        newElement.appendContent(elem);
        Map map = elem.getAttributes();
        if (map != null) {
            newElement.setAttributes(new HashMap(map));
        }
        List children = elem.getChildren();
        for (Iterator it = children.iterator(); it.hasNext();) {
            XmlElement child = (XmlElement) it.next();
            newElement.appendChild(copyElement(child));
        }
        return newElement;
    }

    public static ConfigurationMap getGlobalConfigs() {
        return globalConfigs;
    }

    public static void setGlobalConfigs(ConfigurationMap globalConfigs) {
        Logger2.getInstance().verbose("Set global configurations");
        XmlProcessor.globalConfigs = globalConfigs;
    }

    /** Mark XML parsing as locked; element creation is cancelled
     * until unlock() is called.
     */
    public static void lock(boolean forever) {
        // Only createElement checks the flag; it stays set until unlock().
        locked = true;
    }

    public static Set getParsedFiles() {
        return parsedFiles;
    }

    /** Put a series of zero or more NamedValues into the
     * Object Model. */
    public final void putResources(String prefix, String defaultTag,
                                   List fileResources) {
        // defaultTag is required even for an empty list, because this check comes first.
        if (defaultTag.length() == 0) {
            throw new WrappedBuildException("No default name for file resources");
        }

        if (fileResources.isEmpty()) {
            /* It's okay to have no resources */
        } else if (fileResources.size() == 1) {
            NamedValue2 nv = (NamedValue2) fileResources.get(0);
            putResourceVariants(prefix, nv.getName(), defaultTag,
                                new SingletonList(nv.getValue()));
        } else {
            // Group the values by name
            Map resources = new HashMap();
            for (Iterator it = fileResources.iterator(); it.hasNext();) {
                NamedValue2 nv = (NamedValue2) it.next();
                List list = (List) resources.get(nv.getName());
                if (list == null) {
                    list = new LinkedList();
                    resources.put(nv.getName(), list);
                }
                list.add(nv.getValue());
            }
            for (Iterator it = resources.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                putResourceVariants(prefix, (String) entry.getKey(), defaultTag,
                                    (List) entry.getValue());
            }
        }
    }

    /** Register 'value' as prefix.tag and its derived forms (.quoted,
     * .noext, .name, .base, .leaf, .dir); an empty tag falls back to
     * 'defaultTag'.
     */
    private void putResourceVariants(String prefix, String tag, String defaultTag,
                                     List value) {
        if (tag == null || tag.length() == 0) {
            tag = defaultTag;
        }

        PropertyMap scope = getScope();

        // With prefix files and tag src, seven keys from files.src to files.src.dir are written to
        // the top scope, replacing earlier values.
        scope.put(prefix + "." + tag, new ListValue(value));
        scope.put(prefix + "." + tag + ".quoted", new QuotedFunction(value));
        scope.put(prefix + "." + tag + ".noext", new NoExtFunction(value));
        scope.put(prefix + "." + tag + ".name", new EncodedListFunction(value));
        scope.put(prefix + "." + tag + ".base", new EscapedListFunction(value));
        scope.put(prefix + "." + tag + ".leaf", new LeafFunction(value));
        scope.put(prefix + "." + tag + ".dir", new DirFunction(value));
    }

    public final PropertyMap getScope() {
        // Throws EmptyStackException if more scopes were popped than pushed.
        return (PropertyMap) scopes.peek();
    }

    public final ElementStack getElements() {
        return elements;
    }

    /**
     * Scans the stack from bottom to top and returns the element just below 'child', or null when
     * child is the bottom element or absent.
     */
    private XmlElement findParent(XmlElement child) {
        XmlElement result = null;
        XmlElement current = null;
        for (Iterator it = elements.iterator(); it.hasNext();) {
            XmlElement next = (XmlElement) it.next();
            if (next == child) {
                result = current;
                break;
            }
            current = next;
        }
        return result;
    }

    public final void setBasePath(String basePath) {
        // Ensures a trailing slash: "conf" becomes "conf/" and "" becomes "/"; parentDir is
        // recomputed from the result.
        if (basePath.length() == 0 || basePath.charAt(basePath.length() - 1) != '/') {
            basePath += '/';
        }
        this.basePath = basePath;
        this.parentDir = PathUtils.relativePrefix(basePath);
    }

    public static List getPending() {
        return pending;
    }

    public static String getGlobalBasePath() {
        return globalBasePath;
    }

    public static void setGlobalBasePath(String basePath) {
        // Once set, the global base path is never null.
        if (basePath == null) {
            basePath = "";
        }

        globalBasePath = basePath;
    }

}
