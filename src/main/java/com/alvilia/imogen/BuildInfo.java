/*
 * Loads build details once, as the class initialises, from the imogen.properties resource at the
 * classpath root into three constants. A missing or unreadable resource makes class initialisation
 * fail with a BuildException, so any code touching these constants fails too. readVersion
 * separately reads the version from the imogen.properties entry inside a given jar and reports
 * problems as its return value instead of throwing.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.io.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provide version and other details about this build of Imogen.
 */
public class BuildInfo
{
    public static final String VERSION;
    
    public static final String BASE_VERSION;
    
    public static final boolean HDK;

    static {
        Properties info = new Properties();

        InputStream in = null;
        try {
            String name = "/imogen.properties";
            
            in = BuildInfo.class.getResourceAsStream(name);
            if (in == null) {
                throw new IOException("'" + name + "' was not " +
                        "found on the classpath");
            }
            
            info.load(in);
        }
        catch (IOException e) {
            throw new BuildException("Cannot load imogen.properties: " + e);
        }
        finally {
            if (in != null) {
                IoUtils.closeQuietly(in);
            }
        }

        VERSION = info.getProperty("imogen.version");
        BASE_VERSION = info.getProperty("imogen.base_version");
        // HDK only tests that the imogen.hdk key exists, so any value, even an empty one, turns it
        // on.
        HDK = (info.getProperty("imogen.hdk") != null);
    }
    
    public static String readVersion(File jar)
    {
        try {
            ZipFile zip = new ZipFile(jar);
            try {
                ZipEntry entry = zip.getEntry("imogen.properties");

                if (entry == null) {
                    return "Unknown";
                }

                InputStream in = zip.getInputStream(entry);
                Properties props = new Properties();
                props.load(in);

                return props.getProperty("imogen.version");
            }
            finally {
                zip.close();
            }
        }
        catch (Exception e) {
            // Any failure, such as an unreadable jar, comes back as the exception text, so the
            // caller gets a string either way; a missing imogen.version key gives null.
            return e.toString();
        }
    }

}
