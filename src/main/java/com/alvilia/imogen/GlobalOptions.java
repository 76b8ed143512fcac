/*
 * Holds the process-wide settings for mail, multicast networking, slave handling and
 * temporary-file cleanup in one shared instance. The constructor first sets hard-coded defaults,
 * then lets a local Settings2 apply its "global" values. If that local configuration names a
 * configurationURL, a second Settings2 loaded from that URL applies its values last, so central
 * values win over local ones. getOptions describes the same settable properties as CommandOption
 * entries with help text and a category. getDefaults builds a detached object holding only the
 * defaults, while reinitialize swaps the shared instance for a freshly read one.
 */
package com.alvilia.imogen;

import java.net.InetAddress;

public class GlobalOptions extends PropertyAccessor
{
    private InetAddress     networkAdaptor;
    private String          smtp;
    private String          emailAddress;
    private boolean         emailBugReports;
    private boolean         local;
    private boolean         autoUpdateSlave;
    private int             multicastTTL;
    private String          broadcastAddress;
    private String          monitorAddress;
    private String          configurationURL;

    private boolean         configureBuilder;
    
    /**
     * Settings2 built from the configuration URL; it stays null when no URL is configured.
     */
    private Settings2        centralConfiguration;
    
    private boolean     deleteTemps;
    
    /**
     * The shared instance is built when the class loads, so reading the configuration, including
     * any fetch from the URL, happens during class initialisation.
     */
    private static GlobalOptions instance;
    static {
        instance = new GlobalOptions(new Settings2());
    }
    
    private GlobalOptions(Settings2 config)
    {
        // Reading BuildInfo.HDK forces BuildInfo to load, so a missing imogen.properties makes
        // construction fail here.
        smtp = BuildInfo.HDK ? "smtp" : "mailserver.example";
        // Defaults are a TTL of 5 and two comma-separated monitor groups; either configuration
        // source below may override each of them.
        multicastTTL = 5;
        monitorAddress = "227.0.0.1,224.0.0.1";
        broadcastAddress = "227.0.0.2";
        deleteTemps = true;
        
        // A null config, as passed by getDefaults, skips both configuration sources and keeps only
        // the defaults above.
        if (config != null) {
            // The URL is read straight from the local settings before anything is applied, because
            // the central source must exist before either is applied; an empty string counts as no
            // URL.
            String url = config.getValue("global.configurationURL");
            if (url != null && url.length() > 0) {
                centralConfiguration = new Settings2(url);
            }
            
            // Order matters: local values go in first and central values second, so a key set in
            // both ends with the central value.
            config.applyTo(this, "global");
            
            if (centralConfiguration != null) {
                centralConfiguration.applyTo(this, "global");
            }
        }
    }
    
    /**
     * Replaces the shared instance with one read afresh; references taken earlier from getInstance
     * keep pointing at the old object.
     */
    public static void reinitialize()
    {
        instance = new GlobalOptions(new Settings2());
    }
    
    /**
     * Each option name matches a property with a getter and setter in this class, for example
     * multicastTTL with setMulticastTTL. The array is built anew on each call, and only local is
     * in the Debugging category.
     */
    public static CommandOption[] getOptions()
    {
        return new CommandOption[] {
            new CommandOption("configurationURL", String.class, 
                    "URL of configuration script.",
                    "URL of configuration script to read options from. " +
                    "This should be a publicly accessible address with " +
                    "var=val pairs as they appear in user.settings. " +
                    "Any other content in the file is ignored, so that it " +
                    "is fine for this to be an HTML wiki page, for example.",
                    "General"),
            new CommandOption("configureBuilder", Boolean.class,
                    "Use configuration URL to set builder options.",
                    "Allow the configuration URL settings to affect " +
                    "builder-specific options.",
                    "General"),
            new CommandOption("monitorAddress", String.class,
                    "The multicast group(s) for monitor messages.",
                    "The multicast group(s) for monitor messages, may be comma " +
                    "separated.", 
                    "General"),
            new CommandOption("broadcastAddress", String.class,
                    "The multicast group(s) for command messages.",
                    "The multicast group(s) used for command messages, may be " +
                    "comma separated.", 
                    "General"),
            new CommandOption("networkAdaptor", InetAddress.class, 
                    "NIC to use to talk to peers.",
                    "The network adaptor to use to communicate to peers and " +
                    "the cache.",
                    "General"),
            new CommandOption("multicastTTL", Integer.class, 
                    "Set multicast TTL.",
                    "Set the 'Time To Live' for UDP packets. May need " +
                    "to be increased to reach multiple sub-LANs.",
                    "General"),
            new CommandOption("emailAddress", String.class, 
                    "<From> email address.",
                    "The \"from\" email address to use when sending " +
                    "automatically generated emails.",
                    "General"),
            new CommandOption("smtp", String.class, 
                    "SMTP server.",
                    "The SMTP email server to route autmatically generated " +
                    "emails through.", 
                    "General"),
            new CommandOption("emailBugReports", Boolean.class, 
                    "Send bug reports.",
                    "Send crashes (including stack trace) automatically to " +
                    "bugs@support.example.",
                    "General"),
            new CommandOption("local", Boolean.class, 
                    "Build via local slave.",
                    "Use a slave running on the local machine. Useful for " +
                    "debugging.",
                    "Debugging"),
            new CommandOption("deleteTemps", Boolean.class, 
                    "Delete common temporary files.",
                    "Delete common temporary files that GCC (c*.s) and MSVC " +
                    "(_CL_*) seem to leave in the temporary directory.",
                    "General"),
            new CommandOption("autoUpdateSlave", Boolean.class, 
                    "Automatically update slave service.",
                    "Attempt to automatically update slave. Requires " +
                    "a 'Slave.jar' located in the same location as Imogen.jar",
                    "General")
        };
    }
    
    /**
     * Returns the shared GlobalOptions instance.
     */
    public static GlobalOptions getInstance()
    {
        return instance;
    }
    
    /**
     * Returns a GlobalOptions object with only the default values set.
     */
    public static GlobalOptions getDefaults()
    {
        // Returns a new object on each call, separate from the shared instance, so changing it
        // does not affect getInstance.
        return new GlobalOptions(null);
    }
    
    public void setSmtp(String smtp)
    {
        this.smtp = smtp;
    }
    
    public String getSmtp()
    {
        return this.smtp;
    }
    
    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }
    
    public String getEmailAddress()
    {
        return this.emailAddress;
    }
    
    public void setEmailBugReports(boolean emailBugReports)
    {
        this.emailBugReports = emailBugReports;
    }
    
    public boolean isEmailBugReports()
    {
        return this.emailBugReports;
    }
    
    public void setLocal(boolean local)
    {
        this.local = local;
    }
    
    public boolean isLocal()
    {
        return this.local;
    }
    
    public boolean isAutoUpdateSlave()
    {
        return this.autoUpdateSlave;
    }
    
    public void setAutoUpdateSlave(boolean autoUpdateSlave)
    {
        this.autoUpdateSlave = autoUpdateSlave;
    }
    
    public InetAddress getNetworkAdaptor()
    {
        return this.networkAdaptor;
    }
    
    public void setNetworkAdaptor(InetAddress networkAdaptor)
    {
        this.networkAdaptor = networkAdaptor;
    }
    
    public int getMulticastTTL()
    {
        return this.multicastTTL;
    }
    
    public void setMulticastTTL(int multicastTTL)
    {
        this.multicastTTL = multicastTTL;
    }
    
    public String getBroadcastAddress()
    {
        return this.broadcastAddress;
    }
    
    public void setBroadcastAddress(String broadcastAddress)
    {
        this.broadcastAddress = broadcastAddress;
    }
    
    public String getMonitorAddress()
    {
        return this.monitorAddress;
    }
    
    public void setMonitorAddress(String monitorAddress)
    {
        this.monitorAddress = monitorAddress;
    }
    
    public void setConfigurationURL(String configurationURL)
    {
        this.configurationURL = configurationURL;
    }
    
    public String getConfigurationURL()
    {
        return this.configurationURL;
    }
    
    /**
     * Setting this after construction does not re-apply its values; in this class only the
     * constructor calls applyTo.
     */
    public void setCentralConfiguration(Settings2 centralConfiguration)
    {
        this.centralConfiguration = centralConfiguration;
    }
    
    public Settings2 getCentralConfiguration()
    {
        return this.centralConfiguration;
    }

    public boolean isDeleteTemps()
    {
        return this.deleteTemps;
    }
    
    public void setDeleteTemps(boolean deleteTemps)
    {
        this.deleteTemps = deleteTemps;
    }

    public boolean isConfigureBuilder()
    {
        return this.configureBuilder;
    }

    public void setConfigureBuilder(boolean configureBuilder)
    {
        this.configureBuilder = configureBuilder;
    }
}
