/*
 * Reads build-wide properties from the imogen.properties resource once, at class load. It also
 * reads the version recorded inside another archive file.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.BuildException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImogenProperties
{
    public static final String VERSION;
    /**
     * True when the property imogen.hdk is present, whatever its value.
     */
    public static final boolean HDK;

    /**
     * Runs once, when the class is loaded. A missing or unreadable resource makes class
     * initialisation fail with BuildException.
     */
    static
    {
        Properties properties = new Properties();
        try
        {
            String resourceName = "/imogen.properties";
            InputStream stream = ImogenProperties.class.getResourceAsStream(resourceName);
            if(stream == null)
                throw new IOException("'" + resourceName + "' " +
                        "was not found on the classpath");
            properties.load(stream);
        }
        catch(IOException e)
        {
            throw new BuildException("Cannot load imogen.properties: " + e);
        }

        // VERSION is null when the resource has no imogen.version key.
        VERSION = properties.getProperty("imogen.version");
        HDK = properties.getProperty("imogen.hdk") != null;
    }

    /**
     * Never throws. It returns "Unknown" when the archive has no imogen.properties entry at its
     * root, the imogen.version value (possibly null) when it does, and the exception's text on any
     * failure.
     */
    public static String readVersion(File file)
    {
        try(ZipFile zipFile = new ZipFile(file))
        {
            ZipEntry versionEntry = zipFile.getEntry("imogen.properties");

            if(versionEntry == null)
                return "Unknown";
            else
            {
                InputStream in = zipFile.getInputStream(versionEntry);
                Properties properties = new Properties();
                properties.load(in);
                zipFile.close();
                return properties.getProperty("imogen.version");
            }
        }
        catch(Exception ex)
        {
            return ex.toString();
        }
    }
}
