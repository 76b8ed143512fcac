package com.alvilia.imogen;

import com.alvilia.util.XmlLineList;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.utils.Platform;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A package of files that contains tools, together with its team, priority,
 * environment and minimum required version.
 */
public class ToolPackage implements Constructible, Browsable, Comparable {
    /**
     * Returns the name of the package.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the team of the package.
     */
    public final String getTeam() {
        return team;
    }

    /**
     * Returns whether the package's source has checksums.
     */
    public final boolean isLocal() {
        return source.hasChecksums();
    }

    /**
     * Returns the tools in the tool package.
     */
    public final Set getTools() {
        return tools;
    }

    /**
     * Returns the tool package file identifier.
     */
    public final String getIdentifier() {
        return source.getFiles();
    }

    /**
     * Returns the tool package version string line.
     */
    public final String getVersion() {
        return source.getOsName();
    }

    /**
     * Returns the package's environment definitions.
     */
    public final String getEnvironment() {
        return environment;
    }

    /**
     * Returns the minimum version of its tools (and the package itself) that
     * this package requires.
     */
    public final String getRequiredVersion() {
        String version = minVersion;
        for (Iterator toolsIter = tools.iterator(); toolsIter.hasNext();) {
            BuildTool tool = (BuildTool) toolsIter.next();
            String toolVersion = tool.getVersion();
            // Versions compare as plain strings, and the highest one wins; starting from an empty
            // minVersion, tool versions "1.2" and "1.3" give "1.3".
            if (version.compareTo(toolVersion) < 0)
                version = toolVersion;
        }

        return version;
    }

    public String toString() {
        return name;
    }

    /**
     * Returns whether this package is compatible with the running Imogen
     * instance. If it is not, a message can be retrieved using
     * <code>getCompatibilityMessage</code>.
     * @see ToolPackage#getCompatibilityMessage
     */
    public final boolean isCompatible() {
        // An empty minVersion always passes, since VersionUtil codes it as 0.
        return source.isInstalled()
                && VersionUtil.isVersionAtMost(minVersion, BuildInfo.VERSION);
    }

    /**
     * Compare two packages. Packages with a higher priority sort first;
     * packages of equal priority are ordered by name, then by their source
     * files.
     */
    public final int compareWith(ToolPackage rhs) {
        // A higher priority sorts first, so a package with priority 5 comes before one with
        // priority 2.
        if (priority > rhs.priority)
            return -1;
        if (priority < rhs.priority)
            return 1;

        int comparison = name.compareTo(rhs.name);
        // Source files only break ties between packages with the same priority and name.
        if (comparison == 0)
            comparison = source.compareFiles(rhs.source);

        return comparison;
    }

    public int compareTo(Object rhs) {
        return compareWith((ToolPackage) rhs);
    }

    public boolean equals(Object rhs) {
        // Equality follows compareWith, so priority, name and source files all have to match.
        return rhs instanceof ToolPackage && compareWith((ToolPackage) rhs) == 0;
    }

    public int hashCode() {
        // Priority is left out of the hash; equal packages share a name, so they also share that
        // part of the hash.
        return name.hashCode() ^ source.getFiles().hashCode();
    }

    /**
     * Adds a tool that is considered installed in this package.
     * @param tool the tool installed in this package.
     */
    public final void addTool(BuildTool tool) {
        tools.add(tool);
    }

    /**
     * When a package isn't compatible with the current version of Imogen for
     * any reason, this method can provide a human-readable reason why.
     * @see ToolPackage#isCompatible
     */
    public final String getCompatibilityMessage() {
        String message = source.describeMismatch();
        // Version text is appended after any source mismatch, separated by ", ", or stands alone
        // when there is no mismatch.
        if (!VersionUtil.isVersionAtMost(minVersion, BuildInfo.VERSION)) {
            String versionMsg = "This version of Imogen is "
                    + BuildInfo.VERSION
                    + ", but the minimum specified is " + minVersion;
            if (message.length() == 0)
                message = versionMsg;
            else
                message += ", " + versionMsg;
        }

        return message;
    }

    /**
     * Returns whether the package's source is checksummed.
     */
    public final boolean isValid() {
        return source.isChecksummed();
    }

    /**
     * Creates a package.
     * @param name an arbitrary name given to the package.
     * @param baseDir the base directory of the source package files.
     */
    public ToolPackage(String name, String baseDir) {
        this.name = name;
        source = new FileChecksumSet(baseDir, "", false);
        environment = "";
        team = "";
        minVersion = "";
        tools = new HashSet();
    }

    /**
     * Creates a default package.
     */
    public ToolPackage() {
        // Name, team, source and environment stay null until construct or the setters fill them;
        // compareWith, hashCode and browse need name and source to be set.
        tools = new HashSet();
        minVersion = "";
    }

    public void construct(DocumentParser processor, Object creator,
            XmlElement element) throws LocatedException {
        // The creator must be a ToolSet; any other creator throws a ClassCastException.
        ToolSet set = (ToolSet) creator;
        source = (FileChecksumSet) processor.createElement(
                FileChecksumSet.class, this, element);
        name = element.getRequiredAttribute("name");
        // If no team is given, the global base path is used as the team.
        team = element.getAttribute("team", ParserRegistry.getInstance().getName());
        priority = element.getIntAttribute("priority", 0);
        environment = element.getChildText("environment", "");
        minVersion = element.getAttribute("min-version", "");

        TargetTypes buildTypes = set.getContext().getTargetTypes();
        for (Iterator elementsIter = element.getChildren().iterator(); 
                elementsIter.hasNext();) {
            XmlElement child = (XmlElement) elementsIter.next();
            if (child.getName().equals("tool")) {
                TargetTypes toolTypes = TargetTypes.parseTargetTypes(child
                        .getChildText("target-types", ""));
                // Only tools whose target types the owner's build types all match are created here.
                if (buildTypes.containsAll(toolTypes)) {
                    BuildTool tool = (BuildTool) processor
                            .createElement(BuildTool.class, this, child);
                    addTool(tool);
                }
            }
        }

        // The environment is added to every tool held at this point; tools added later through
        // addTool do not receive it.
        for (Iterator toolsIter = tools.iterator(); toolsIter.hasNext();) {
            BuildTool tool = (BuildTool) toolsIter.next();
            tool.addDefinition(environment);
        }
    }

    public void browse(final BuildManager session, Collection container) {
        container.add("Name: " + name);
        source.addDescription(container);
        container.add(new NamedCollection("Environment", new XmlLineList(
                environment.split("\n"))));
        container.add("Team: " + team);
        String required = getRequiredVersion();
        // The minimum version line is left out when neither the package nor its tools give a
        // version.
        if (required.length() > 0)
            container.add("Minimum Version: " + required);
        container.add(new NamedCollection("Tools", tools));
    }

    /**
     * Sets the name of the package.
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the package's environment definitions.
     */
    public final void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Sets the team of the package.
     */
    public final void setTeam(String team) {
        this.team = team;
    }

    /**
     * Returns information about the source directory in the package.
     */
    public final FileChecksumSet getSource() {
        return source;
    }

    /**
     * Sets the source files of the package.
     */
    public final void setSource(FileChecksumSet source) {
        this.source = source;
    }

    /**
     * Returns whether all file system resources referenced by the tool package
     * are present.
     */
    public final boolean isAvailable() {
        return source.filesPresent();
    }

    /**
     * Returns the size of the tool package.
     */
    public final long getSize() {
        return source.getChecksum();
    }

    /**
     * The local package uses the platform name as its base directory.
     */
    public static final ToolPackage LOCAL = new ToolPackage("local", Platform
            .getPlatformName());
    static {
        // This runs after LOCAL is assigned, because static initialisers run in the order they
        // appear in the class.
        LOCAL.source.setState(TriState2.True);
    }

    private String name;
    private String team;
    private FileChecksumSet source;
    private int priority;
    private String environment;
    private String minVersion;
    private Set tools;
}
