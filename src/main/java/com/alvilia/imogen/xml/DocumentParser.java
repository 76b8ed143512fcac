/*
 * Reads one XML build file into a tree of XmlElement objects and keeps the stack of variable
 * scopes used to expand `$` references while that tree is turned into objects. loadFile opens the
 * file and hands it to parseDocument. parseDocument builds elements from pull-parser events and
 * drops subtrees whose ifconfig or ifos test fails. At each end tag it passes the element to
 * include, parse, macro, a defined macro or a registered handler, then attaches it to its parent
 * if nothing consumed it. Included files are loaded through the shared ParserRegistry, and their
 * root's children are merged into the including element. createElement(Class, ...) then builds
 * Constructible objects from elements, and each construct call must leave the variable stack at
 * the depth it found it.
 */
package com.alvilia.imogen.xml;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.error.Macro;
import com.alvilia.imogen.ConfigEntry;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.Project;
import com.alvilia.imogen.Target;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.BuildError;
import com.alvilia.imogen.builder.MessageFormatter;
import com.alvilia.imogen.error.BuildCancelledException;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.utils.Crc64;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.imogen.utils.XmlUtil;
import com.alvilia.imogen.validation.ValidatingBuffer;
import com.alvilia.imogen.eval.ConstantValue;
import com.alvilia.imogen.eval.ConvertedListValue;
import com.alvilia.imogen.eval.EscapedListValue;
import com.alvilia.imogen.eval.FirstItemValue;
import com.alvilia.imogen.eval.ListValue;
import com.alvilia.imogen.eval.NormalizedListValue;
import com.alvilia.imogen.eval.ProcessedValue;
import com.alvilia.imogen.eval.QuotedListValue;
import com.alvilia.imogen.eval.Value;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.util.FileUtil;
import com.alvilia.util.SingletonCollection;
import com.alvilia.util.SortedArrayMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DocumentParser {
  /**
   * Two-slot buffer that the pull parser fills with the start offset and the length of the current
   * text inside the character array it returns.
   */
  private int[] span;
  private MXParser parser;
  private Workspace project;
  /**
   * Stack of Variables scopes; every lookup, put, rename and expansion uses only the top one, and
   * the bottom one is created in the constructor.
   */
  private Stack contextStack;
  private String configName;
  /**
   * The path as passed in, relative to the workspace directory unless absolute; loadFile replaces
   * it with the drive-stripped, normalized form before opening it.
   */
  private String dir;
  private String absolutePath;
  /**
   * Always ends with '/' (see setBasePath) and is prefixed to paths in evaluate and resolveFile;
   * resolvedBase is derived from it and used for directory substitution in resolveValue.
   */
  private String basePath;
  private String resolvedBase;
  private ElementStack elementStack;
  private XmlElement rootElement;
  private Map handlers;
  private String currentPath;
  /**
   * Outermost open element whose ifconfig or ifos test failed; while it is set, closing elements
   * are neither dispatched nor attached, and it is cleared only when that same element closes.
   */
  private XmlElement skipElement;
  /**
   * Macro name to Macro object, filled by <macro> elements in this file and by copying the macros
   * of included files, where a later name replaces an earlier one.
   */
  private Map macros;

  /**
   * Creates a parser for a file, given relative to the workspace directory,
   * in the given configuration.
   *
   * @param dir The file path relative to the workspace directory
   */
  public DocumentParser(Workspace workspace, String dir, String configName) {
    // This path is used for absolutePath and for the checksum below, while loadFile builds its own
    // path from the normalized dir.
    File dirFile = new File(workspace.getDirPath() + '/' + dir);
    this.span = new int[2];
    this.parser = XmlUtil.newParser();
    this.elementStack = new ElementStack();
    this.dir = FileUtil.normalize(dir);
    this.absolutePath = dirFile.getAbsolutePath();
    this.project = workspace;
    this.configName = configName;
    this.contextStack = new Stack();
    this.macros = new HashMap();
    this.handlers = new HashMap();
    this.currentPath = "/";

    // The base path is the directory part of dir, so names written in this document resolve beside
    // it; an empty directory becomes "./".
    this.setBasePath(FileUtil.directoryWithSlash(dir));

    SortedArrayMap properties = ParserRegistry.getInstance().getProperties();
    // The registry records a CRC-64 checksum once per path string as given; the first parser for a
    // path wins, and a file that does not exist records nothing.
    if (!properties.containsKey(dir) && dirFile.exists()) {
      properties.insertEntry(dir, Long.valueOf(Crc64.checksumFile(0L, dirFile)));
    }

    // The bottom scope starts from the workspace defines, and the configuration variables below
    // are added on top of them.
    Variables variables = new Variables(workspace.getDefines());

    variables.putString("configuration.name", configName);
    variables.putString("configuration.directory", workspace.getMetadataDir() + configName);
    // The scope must be pushed before the setVariable calls, because setVariable writes into
    // whatever scope is on top of the stack.
    this.contextStack.push(variables);
    // For dir "src/app.xml", this.quoted holds the path wrapped in double quotes; the other this.*
    // variables come from the FileUtil helpers applied to the same path.
    this.setVariable(null, "this.quoted", '"' + dir + '"');
    this.setVariable(null, "this.noext", FileUtil.removeExtension(dir));
    this.setVariable(null, "this.name", FileUtil.baseName(dir));
    this.setVariable(null, "this.base", FileUtil.removeExtension(FileUtil.baseName(dir)));
    this.setVariable(null, "this.leaf", FileUtil.baseNameWithoutExtension(dir));
    this.setVariable(null, "this.dir", FileUtil.directoryName(dir));
  }

  public final XmlElement getRootElement() {
    return this.rootElement;
  }

  /**
   * Instantiate the given class and construct it from the element.
   */
  public final Constructible createElement(Class taskClass, Object program, XmlElement element) throws LocatedException {
    // A locked registry cancels the build before any object is instantiated, so a long chain of
    // construct calls stops at the next element.
    if (ParserRegistry.getInstance().isLocked()) throw new BuildCancelledException();
    Constructible transformer;
    // The depth is recorded so that construct is required to pop every scope it pushes; an
    // imbalance is reported after construction.
    int contextCount = this.contextStack.size();

    try {
      // Needs an accessible no-argument constructor; instantiation and access failures are
      // rethrown as BuildException rather than LocatedException.
      transformer = (Constructible) taskClass.newInstance();

      try {
        transformer.construct(this, program, element);
      } catch (LocatedException error) {
        // Without an element there is no location to add, so the error passes through unchanged.
        if (element == null) throw error;

        // Each nested failure adds one "... whilst transforming <name>" line with this element's
        // file and line, so a deep error carries the chain of enclosing elements.
        throw new LocatedException(
          error.getMessage() + "\n" +
          MessageFormatter.getFormatter().format
          ("... whilst transforming <" + element.getName() + ">",
            this.project.getDirPath() + File.separator + element.getFile(),
            element.getLine()));
      }
    } catch (InstantiationException e) {
      throw new BuildException(e);
    } catch (IllegalAccessException e) {
      throw new BuildException(e);
    }

    if (this.contextStack.size() != contextCount) {
      throw new BuildException("Variable stack not cleaned up");
    }

    return transformer;
  }

  /**
   * Converts the elements in list order, so the result has the same size and order as the input;
   * any failure stops the loop and is propagated.
   */
  public final List createElements(Class taskClass, Object program, List elements) throws LocatedException {
    int contextCount = this.contextStack.size();
    List result = new ArrayList(elements.size());

    for (Iterator it = elements.iterator(); it.hasNext();) {
      result.add(this.createElement(taskClass, program, (XmlElement) it.next()));
    }

    if (this.contextStack.size() != contextCount) {
      throw new BuildException("Variable stack not cleaned up");
    }

    return result;
  }

  public final String evaluate(String file) throws LocatedException {
    // Expands the value, then prefixes the base path and normalizes, so a name such as "lib/a.xml"
    // in a document under "src/" becomes a path under "src/".
    return FileUtil.normalize(basePath + resolveValue(null, file));
  }

  public final String resolveValue(String prefix, String value) throws LocatedException {
    // Expansion runs only when a '$' is present and uses the top scope, while the directory
    // substitution against resolvedBase is applied to every value.
    if (value.indexOf('$') != -1) {
      value = ((Variables) this.contextStack.peek()).expand(this, prefix, value);
    }

    return FileUtil.substituteDirectory(value, resolvedBase);
  }

  final void loadFile() throws LocatedException {
    FileInputStream inputStream = null;
    InputStreamReader reader = null;
    BomSkippingInputStream bomInputStream = null;

    try {
      try {
        // Anything before the drive letter is stripped and the path normalized before the
        // relative-path check, so backslash and slash forms are classified alike.
        this.dir = FileUtil.stripDrivePrefix(this.dir);
        this.dir = FileUtil.normalize(this.dir);
        String fn = this.dir;
        // Relative paths are opened under the workspace directory, while absolute paths are opened
        // as they are.
        if (FileUtil.isRelative(fn)) {
          fn = this.project.getDirPath() + "/" + fn;
        }

        inputStream = new FileInputStream(fn);
        bomInputStream = new BomSkippingInputStream(inputStream);
        reader = new InputStreamReader(bomInputStream, "UTF-8");
        this.parser.setInput(reader);
      } catch (Exception e) {
        throw new LocatedException(e.getMessage());
      }
      // Kept outside the inner try, so LocatedExceptions from parsing reach the caller without
      // being wrapped again.
      this.parseDocument(this.parser);
    } finally {
      // All three streams are closed quietly, and the parser is detached from the reader; a
      // failure while detaching is ignored so that it cannot hide an earlier error.
      IoUtils.closeQuietly(inputStream);
      IoUtils.closeQuietly(bomInputStream);
      IoUtils.closeQuietly(reader);
      try {
        this.parser.setInput((Reader) null);
      } catch (Throwable t) {
        // Ignore
      }
    }
  }

  private void parseDocument(MXParser xpp) throws LocatedException {
    try {
      int eventType = xpp.getEventType();

      // Each pass handles the current event and then advances; the loop stops as soon as next()
      // returns END_DOCUMENT.
      do {
        if (eventType == XmlPullParser.START_DOCUMENT) {
          // nothing to do at the start of the document
        } else if (eventType == XmlPullParser.END_DOCUMENT) {
          System.out.println("End document");
        } else if (eventType == XmlPullParser.START_TAG) {
          String name = xpp.getName();
          
          // maintain the XPath like path for the current element
          this.currentPath = currentPath + "/" + name;
          
          XmlElement element = createElement(name, xpp.getLineNumber(), this.currentPath);

          if (xpp.getAttributeCount() > 0) {
            Map attributes = new HashMap();

            for (int i = 0; i < xpp.getAttributeCount(); i++) {
              attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
            }

            element.setAttributes(attributes);
            // The tests run only when nothing is already being skipped, so the outermost failing
            // element is the one remembered and nested tests are ignored.
            if (this.skipElement == null) {
              String value;
              boolean invert;
              boolean ok;

              if ((value = element.getAttribute("ifconfig", null)) != null) {
                invert = false;
                if (value.startsWith("!")) {
                  invert = true;
                  value = value.substring(1);
                }
                // ifconfig is a case-insensitive substring test on the configuration name, and a
                // leading '!' inverts it; with configuration "Debug64", "debug" keeps the element
                // and "!debug" skips it.
                ok = (this.configName.toLowerCase().contains(value.toLowerCase()) ^ invert);
                if (!ok) {
                  this.skipElement = element;
                }
              }

              if ((value = element.getAttribute("ifos", null)) != null) {
                invert = false;
                if (value.startsWith("!")) {
                  invert = true;
                  value = value.substring(1);
                }
                // ifos must match the whole platform name, ignoring case, and a leading '!'
                // inverts the test.
                ok = (Platform.getPlatformName().equalsIgnoreCase(value) ^ invert);
                if (!ok) {
                  this.skipElement = element;
                }
              }
            }
          }

          new StringBuilder().append("<").append(element.getName()).append(">").toString();
          // Skipped elements are still pushed, so every end tag pops the element that matches it.
          this.elementStack.add(element);

          // If the document element itself is skipped, rootElement stays null, which includeFile
          // reports as "has no root element".
          if ((this.rootElement == null) && (this.skipElement == null)) {
            this.rootElement = this.currentElement();
          }
        } else if (eventType == XmlPullParser.END_TAG) {
            // maintain the XPath like path for the current element (strip last node)
            this.currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));

          boolean handled;
          // After this pop, the top of the stack is the parent, which the include, parse and macro
          // branches below rely on.
          XmlElement element = (XmlElement) this.elementStack.pop();
          String name = element.getName();
          
          handled = false;

          if (this.skipElement == null) {
            // The first match wins: the built-in names include, parse and macro are tested before
            // defined macros, and macros before registered handlers of the same name.
            if (name.equals("include")) {
              handled = this.handleInclude(element);
            } else if (name.equals("parse")) {
              // A <parse> wrapper disappears: its children and text are moved into the enclosing
              // element.
              XmlElement parent = this.elementStack.top();

              parent.addChildren(element.getChildren());
              parent.appendText(element.getText());
              handled = true;
            } else if (name.equals("macro")) {
              // The name attribute is required, and a later macro with the same name replaces the
              // earlier one.
              String macroName = element.getRequiredAttribute("name");
              Macro macroTask = (Macro) this.createElement(Macro.class, this, element);

              this.macros.put(macroName, macroTask);
              handled = true;
            } else {
              Macro macroTask = (Macro) this.macros.get(name);

              if (macroTask != null) {
                try {
                  // The macro receives the closing element and its parent; a failure gains a line
                  // naming the macro and the place where it was defined.
                  macroTask.apply(this, element, this.currentElement());
                } catch (LocatedException e) {
                  throw new LocatedException(
                    e.getMessage() +
                    "\n" +
                    "... whilst instantiating macro '" +
                    name +
                    "' defined in " +
                    macroTask.getName() + " line " + macroTask.getLine());
                }
                handled = true;
              } else {
                ElementHandler handler = (ElementHandler) this.handlers.get(name);

                // A handler's return value decides whether the element is still attached to its
                // parent.
                if (handler != null) handled = handler.handle(this, element);
              }
            }

            // Unconsumed elements join their parent; the document element has no parent on the
            // stack, so it stays only in rootElement.
            if (!handled && !this.elementStack.empty()) {
              this.currentElement().appendChild(element);
            }
          }

          new StringBuilder().append("</").append(name).append(">").toString();
          // Skipping ends only when the exact element that failed its test closes, so the elements
          // nested inside it stay skipped.
          if (element == this.skipElement) this.skipElement = null;
        } else if (eventType == XmlPullParser.TEXT) {
          char[] chars = xpp.getTextCharacters(this.span);

          // Text is appended to the innermost open element, including text that lies between its
          // child elements.
          this.currentElement().appendChars(chars, span[0], span[1]);
        }

        eventType = xpp.next();
      } while (eventType != XmlPullParser.END_DOCUMENT);
    } catch (XmlPullParserException e) {
      // Pull-parser errors keep only their message, while any other exception is wrapped with the
      // file path and the current line number.
      throw new LocatedException(e.getMessage());
    } catch (Exception e) {
      throw new LocatedException(
        e,
        this.project.getDirPath() + '/' + this.dir,
        xpp.getLineNumber());
    }
  }

  private XmlElement currentElement() {
    // Returns null when no element is open, for example after the document element has closed.
    return (this.elementStack.empty() ? null : (XmlElement) this.elementStack.peek());
  }

  /**
   * Called after the <include> element has been popped, so the top of the stack is its parent;
   * returns false when the include is left in the tree as an ordinary child.
   */
  private boolean handleInclude(XmlElement element) throws XmlPullParserException {
    boolean handled = false;

    if (this.elementStack.empty()) {
      throw new XmlPullParserException("Cannot have <include> as root element");
    }

    XmlElement parent = this.elementStack.top();
    XmlElement nonParse = this.nonParseAncestor();

    // Inside <target> or <includes>, the include is not expanded here and is attached unchanged;
    // elsewhere its text names the file, resolved relative to this document.
    if (!(parent.getName().equals("target") || parent.getName().equals("includes"))) {
      try {
        this.includeFile(parent, nonParse, this.evaluate(element.getText()));
        handled = true;
      } catch (Exception ex) {
        XmlPullParserException parserException = new XmlPullParserException(
          ex.getMessage() + "\n" +
          MessageFormatter.getFormatter().format(
          "<include>d from here",
            element.getFile(),
            element.getLine()));

        // The wrapper adds the "<include>d from here" location but keeps the original stack trace
        // for debugging.
        parserException.setStackTrace(ex.getStackTrace());
        throw parserException;
      }
    }

    return handled;
  }

  /**
   * Walks down the stack past <parse> wrappers; for example, a stack of [project, parse, parse]
   * yields project. The stack must not be empty.
   */
  final XmlElement nonParseAncestor() throws XmlPullParserException {
    XmlElement parent = this.elementStack.top();

    while (parent.getName().equals("parse")) {
      // find the element directly beneath the current one in the stack
      XmlElement previous = null;
      XmlElement below = null;

      // Iteration over a Stack runs from the bottom to the top, so the element visited just before
      // the parent is the one directly beneath it; elements are compared by identity.
      for (Iterator it = this.elementStack.iterator(); it.hasNext();) {
        XmlElement candidate = (XmlElement) it.next();

        if (candidate == parent) {
          below = previous;
          break;
        }
        previous = candidate;
      }

      parent = below;
      if (parent == null) {
        throw new XmlPullParserException("No non-<parse> parent found");
      }
    }
    return parent;
  }

  final void includeFile(XmlElement parent, XmlElement fromElement, String file) throws LocatedException {
    new StringBuilder().append("# ").append(file).toString();
    // Loaded as a non-resource with no target, so it shares the registry cache and cycle check
    // keyed by file and configuration.
    DocumentParser subparser = ParserRegistry.getInstance().load(this.project, file, this.configName, null, false);
    XmlElement root = subparser.rootElement;

    if (root == null) {
      throw new LocatedException("Included file '" + file + "' has no root element in configuration " + this.configName);
    }
    // The included root must have the same name as the nearest non-<parse> ancestor; for example,
    // an include inside <project> needs a file whose root is <project>.
    if (!root.getName().equals(fromElement.getName())) {
      throw new LocatedException("Included file '" + file + "' root element is <" + root.getName() + ">, not <" + fromElement.getName() + ">");
    }
    parent.appendText(root.getText());

    // Apply the registered handlers to the included elements
    for (Iterator it = new NodeIterator(root); it.hasNext();) {
      XmlElement element = (XmlElement) it.next();
      ElementHandler handler = (ElementHandler) this.handlers.get(element.getName());

      if (handler != null) {
        handler.handle(this, element);
      }
    }

    parent.addChildren(root.getChildren()); // Carry across
    // Macros defined in the included file become usable in the rest of this document and replace
    // any earlier macros of the same name.
    this.macros.putAll(subparser.macros);
  }

  public static Project parse(
    Workspace workspace,
    String file,
    String configName,
    Target target)
    throws LocatedException {
    Project program;

    try {
      DocumentParser documentParser;
      File dirFile = new File(workspace.getDirPath() + "/" + file);

      // A directory is turned into the file inside it that is named after the directory's base
      // name.
      if (dirFile.isDirectory()) {
        file = file + '/' + FileUtil.baseName(file);
      }

      Logger2.getInstance().notifyListener("Parsing " + file + ", " + configName);
      // The top-level load is a resource load with the given target, which decides how the
      // configuration is applied before the file is read.
      documentParser = ParserRegistry.getInstance().load(workspace, file, configName, target, true);
      if (workspace.isValidate()) {
        // Write the document out and validate it
        ValidatingBuffer buffer = new ValidatingBuffer();

        // When validation is on, the whole root tree is written out and validated before any
        // object is constructed from it.
        documentParser.rootElement.writeTo(buffer, true);
        buffer.validate();
      }
      program = (Project) documentParser.createElement(Project.class, target, documentParser.rootElement);
      Logger2.getInstance().notifyListener("");
    } catch (LocatedException error) {
      // The added line names the file and configuration, so an error reports which top-level parse
      // it came from.
      throw new LocatedException(error, "... whilst parsing " + file + ", " + configName);
    }
    return program;
  }

  final void addHandler(String name, ElementHandler handler) {
    // A non-null handler cannot replace an existing one, but null is always accepted and clears
    // the name; ParserRegistry uses this to remove its temporary configurations handler.
    if ((handler != null) && (this.handlers.get(name) != null)) {
      throw new BuildException("Duplicate handlers for '" + name + "'");
    }

    this.handlers.put(name, handler);
  }

  public final Workspace getProject() {
    return this.project;
  }

  public final String getBasePath() {
    return this.basePath;
  }

  public final String getConfigName() {
    return this.configName;
  }

  public final String getDir() {
    return this.dir;
  }

  public final void warnDeprecated(
    XmlElement element,
    String message) {
    BuildError buildError = new BuildError(
      "Warning: Use of deprecated syntax: " + message,
      this.project.getDirPath() + '/' + element.getFile(),
      element.getLine());

    // The warning is only printed and never stops parsing.
    System.out.println(buildError.toString());
  }

  public final XmlElement createElement(String name, int line, String prefix) {
    // Ids come from the registry counter, so they are unique across every parser loaded since the
    // last reset; the file recorded is dir as it is at the moment of the call.
    return new XmlElement(ParserRegistry.getInstance().nextId(), name, this.dir, this.absolutePath, line, prefix);
  }

  public final String getVariable(String prefix, String suffix) {
    Value value = ((Variables) this.contextStack.peek()).lookup(prefix, suffix);

    // Looks up the name in the top scope only and evaluates the value against this parser; returns
    // null when the name is not found.
    return value != null ? value.evaluate(this) : null;
  }

  /**
   * Define a variable in the context of the current module.
   *
   * @param scope  The scope, or null for default
   * @param name   The variable name
   * @param value  The value
   */
  public final void setVariable(String scope, String name, String value) {
    this.setVariable(scope, name, new ConstantValue(value));
  }

  /**
   * Define a value variable in the context of the current module.
   *
   * @param scope  The scope, or null for default
   * @param name   The variable name
   * @param value  The value
   */
  public final void setVariable(String scope, String name, Value value) {
    // A scope becomes a dotted prefix: scope "lib" with name "path" defines "lib.path" in the top
    // scope, which is discarded at the next popVariables.
    if (scope == null) {
      ((Variables) this.contextStack.peek()).put(name, value);
    } else {
      ((Variables) this.contextStack.peek()).put(scope + "." + name, value);
    }
  }

  /**
   * Push a new set of variables, backed by the current one, onto the stack
   */
  public final void pushVariables() {
    // Must be paired with popVariables within one construct call, otherwise createElement reports
    // an uncleaned variable stack.
    this.contextStack.push(new Variables((Variables) this.contextStack.peek()));
  }

  /**
   * Pop the variables for the latest scope
   */
  public final void popVariables() {
    this.contextStack.pop();
  }

  public final void putValue(
    String fromPrefix,
    String toPrefix) {
    ((Variables) this.contextStack.peek()).renamePrefix(fromPrefix, toPrefix);
  }

  public final void removeVariable(String prefix) {
    ((Variables) this.contextStack.peek()).removePrefix(prefix);
  }

  /**
   * A deep copy with fresh ids; the attribute map is copied, so attribute changes to the copy do
   * not reach the original, and the children are copied recursively.
   */
  public final XmlElement copyElement(XmlElement parent) {
    XmlElement copy = new XmlElement(
      ParserRegistry.getInstance().nextId(),
      parent.getName(),
      parent.getFile(),
      parent.getPath(),
      parent.getLine(),
      parent.getNamespace());

    copy.appendContent(parent);

    Map map = parent.getAttributes();

    if (map != null) copy.setAttributes(new HashMap(map));
    for (Iterator it = parent.getChildren().iterator(); it.hasNext();) {
      copy.appendChild(copyElement((XmlElement) it.next()));
    }

    return copy;
  }

  /**
   * Create a set of variables for the file resources.
   *
   * @param group         The prefix of the variable names
   * @param defaultName   The name to use for entries without a name
   * @param values        A list of values
   */
  public final void defineFileResources(
    String group,
    String defaultName,
    List values) {
    // An empty default name is rejected even when the list is empty, and that check runs before
    // the empty-list return.
    if (defaultName.length() == 0) {
      throw new BuildException("No default name for file resources");
    } else {
      if (values.isEmpty()) return;
      if (values.size() == 1) {
        ConfigEntry value = (ConfigEntry) values.get(0);

        this.defineResourceVariables(group, value.getName(), defaultName, new SingletonCollection(value.getSetting()));
      } else {
        // Settings are grouped by entry name, keeping their order within each name; the order in
        // which the groups are defined follows the HashMap.
        Map map = new HashMap();

        for (Iterator it = values.iterator(); it.hasNext();) {
          ConfigEntry value = (ConfigEntry) it.next();
          List list = (List) map.get(value.getName());

          if (list == null) {
            list = new LinkedList();
            map.put(value.getName(), list);
          }

          list.add(value.getSetting());
        }

        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
          Map.Entry entry = (Map.Entry) it.next();

          this.defineResourceVariables(
            group,
            (String) entry.getKey(),
            defaultName,
            (List) entry.getValue());
        }
      }
    }
  }

  private void defineResourceVariables(
    String group,
    String name,
    String defaultName,
    List values) {
    // Entries without a name, null or empty, are defined under the default name.
    if ((name == null) || (name.length() == 0)) {
      name = defaultName;
    }

    Variables variables = (Variables) this.contextStack.peek();

    // Seven variables per group: for group "src" and name "main", these are src.main and
    // src.main.quoted, .noext, .name, .base, .leaf and .dir, all in the top scope.
    variables.put(group + "." + name, new ListValue(values));
    variables.put(group + "." + name + ".quoted", new QuotedListValue(values));
    variables.put(group + "." + name + ".noext", new ProcessedValue(values));
    variables.put(group + "." + name + ".name", new ConvertedListValue(values));
    variables.put(group + "." + name + ".base", new NormalizedListValue(values));
    variables.put(group + "." + name + ".leaf", new EscapedListValue(values));
    variables.put(group + "." + name + ".dir", new FirstItemValue(values));
  }

  public final Variables getVariables() {
    return (Variables) this.contextStack.peek();
  }

  public final ElementStack getElementStack() {
    return this.elementStack;
  }

  /**
   * Set the base path for included elements.  Start at the base of the
   * current document.
   *
   * @param basePath The base path to set
   */
  public final void setBasePath(String basePath) {
    // Examples: "" becomes "./", "a/b" becomes "a/b/", and "a/" is left unchanged; resolvedBase is
    // recomputed on every call.
    if (basePath.length() == 0) {
      basePath = "./";
    } else if (basePath.charAt(basePath.length() - 1) != '/') {
      basePath += '/';
    }

    this.basePath = basePath;
    this.resolvedBase = FileUtil.parentPrefix(this.basePath);
  }

  public final String resolveFile(String path) throws LocatedException {
    // Resolved the same way as evaluate, then made relative to the base path again.
    return FileUtil.relativePath(FileUtil.normalize(this.basePath + resolveValue(null, path)), this.basePath);
  }

  public final int evaluateInt(String string) throws LocatedException {
    try {
      // The string is expanded before parsing, so "42" gives 42, while a non-numeric result such
      // as "4x" becomes a LocatedException carrying the NumberFormatException message.
      return Integer.parseInt(this.resolveValue(null, string));
    } catch (NumberFormatException e) {
      throw new LocatedException(e.getMessage());
    }
  }
}
