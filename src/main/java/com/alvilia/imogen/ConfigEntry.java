package com.alvilia.imogen;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;

import java.util.Collection;

/**
 * An entry in the user configuration file.
 */
public final class ConfigEntry implements Constructible, Browsable {

    private String name;

    private BuildFile setting;

    /**
     * No-args constructor.
     */
    public ConfigEntry() { }

    /**
     * Construct a new setting.
     * @param name the name by which it is referenced
     * @param setting the data for the setting
     */
    public ConfigEntry(String name, BuildFile setting) {
        this.name = name;
        this.setting = setting;
    }

    /**
     * Get the name of the setting entry.
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * Get the value of the setting.
     * @return the value
     */
    public final BuildFile getSetting() {
        return setting;
    }

    /**
     * Get the title.
     * @return the title
     */
    public final String getTitle() {
        // Each accessor from here on delegates to the wrapped BuildFile.
        return setting.getFullPath();
    }

    /**
     * Get the help text.
     * @return the help
     */
    public final String getHelp() {
        return setting.getName();
    }

    /**
     * Is the setting enabled?
     * @return true if the setting is enabled
     */
    public final boolean isEnabled() {
        return setting.isEnabled();
    }

    /**
     * Get the string representation of the setting.
     * @return a string describing the setting
     */
    public final String toString() {
        return name + ": " + setting.getFullPath(); //$NON-NLS-1$
    }

    public final void browse(BuildManager buildManager, Collection descendants) {
        // The name is shown in reference form, e.g. "Name: $(foo)".
        descendants.add("Name: $(" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        descendants.add(setting);
    }

    public final Long getTimeout() {
        return setting.getOffset();
    }

    public final String getPath() {
        return setting.getParentPath();
    }

    public final void reset() {
        setting.invalidate();
    }

    public final boolean isDefault() {
        return setting.exists();
    }

    public final boolean delete() {
        return setting.delete();
    }

    public final long getCount() {
        return setting.getTimestamp();
    }

    public final long getOffset() {
        return setting.getFileSize();
    }

    public final Long getId() {
        return setting.getLimit();
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Long getDefaultValue() {
        return setting.getCachedTimestamp();
    }

    public final void setLimit(Long value) {
        setting.setCachedTimestamp(value);
    }

    /**
     * {@inheritDoc}
     */
    public final void construct(DocumentParser parser, Object object, XmlElement element)
        throws LocatedException {
        try {
            Workspace document = parser.getProject();
            String dir = parser.getBasePath();
            String versionSelector = element.getText();
            // The element text is resolved, then registered with the workspace relative to the
            // parser's directory; setting is assigned before name, so a failure here leaves name
            // unchanged.
            setting = document.addResource(dir, parser.resolveValue((String) null, versionSelector));
            // A missing name attribute yields an empty name rather than null.
            name = element.getAttribute("name", ""); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (BuildException exception) {
            // Wrapped so the error is reported against the element being parsed.
            throw new LocatedException(exception, element);
        }
    }

}
