/*
 * Holds a process-wide set of blocked address strings, loaded once from a file in the platform
 * config directory with one address per line. Adds and removes change only memory and tell
 * Observers when the set actually changed. saveAddresses writes the set back under the same file
 * name.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.utils.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

public final class AddressBlacklist
		extends Observable
{
	/**
	 * Created when the class loads, so the file is read at that moment.
	 */
	private static AddressBlacklist instance = new AddressBlacklist();
	
    /**
     * Unordered set of strings; adding a duplicate changes nothing.
     */
    private final Set addresses;
    private final String configFileName;

    private AddressBlacklist()
    {
        super();
        
        this.addresses = new HashSet();
        // For example, "com.alvilia.imogen.slave.AddressBlacklist.cfg".
        this.configFileName = getClass().getName() + ".cfg";
        this.loadAddresses(Platform.getPlatformInfo().getConfigDir());
    }

    public final boolean addAddress(String address)
    {
    	boolean result;
    	
    	result = addresses.add(address);
    	
    	// A duplicate add returns false and raises no notification.
    	if (result) notifyListeners();
    	
        return result;
    }
    
    private void notifyListeners()
    {
    	// Without setChanged, Observable's notifyObservers does nothing.
    	setChanged();
    	notifyObservers(this);
    }

    public final boolean containsAddress(String address)
    {
        return addresses.contains(address);
    }

    /**
     * Clearing first means a missing file leaves the set empty. A read error is printed and keeps
     * the lines read so far. Observers are notified in every case.
     */
    private void loadAddresses(File dir)
    {
    	File file;
        
    	this.addresses.clear();
        file = new File(dir, this.configFileName);

        if (file.exists())
        {
            try
            {
            	BufferedReader r;
                String address;

                r = new BufferedReader(new FileReader(file));
                
                try
                {
	                while ((address = r.readLine()) != null) addresses.add(address);
                }
                finally
                {
	                // Closing in finally releases the file even if a read fails.
	                r.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        notifyListeners();
    }

    public final boolean removeAddress(String address)
    {
    	boolean result;
    	
    	result = addresses.remove(address);
    	
    	if (result) notifyListeners();
        
        return result;
    }

    public final String toString()
    {
        StringBuilder s;
        
        s = new StringBuilder(64);
        s.append(this.getClass().getSimpleName());
        s.append('[');
        s.append("size=").append(addresses.size());

        s.append(",addresses=");
        boolean any = false;
        for (Object address : addresses) {
            any = true;
            s.append(address).append(',');
        }
        // Drops the trailing comma, so two addresses print as "a,b".
        if (any) s.deleteCharAt(s.length() - 1);
        
        s.append(",file=").append(this.configFileName);
        s.append(']');

        return s.toString();
    }

	/**
	 * Rewrites the whole file with each address ended by '\n', which readLine in loadAddresses
	 * splits on. The order follows HashSet iteration. Unlike loading, a write failure escapes as a
	 * RuntimeException.
	 */
	public final void saveAddresses() {
		File dir;
		File file;
        
    	dir = Platform.getPlatformInfo().getConfigDir();
        file = new File(dir, configFileName);

        try
        {
        	BufferedWriter w;
            
            w = new BufferedWriter(new FileWriter(file));
            
            try
            {
	            Iterator i;
	            
	            i = addresses.iterator();
	            
	            while (i.hasNext())
	            {
		            w.write((String)i.next());
		            w.write('\n');
	            }

	            w.flush();
            }
            finally
            {
	            w.close();
            }
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Could not save the blacklist to " + file, ex);
        }
	}
	
	public static AddressBlacklist getInstance()
	{
		return instance;
	}

	/**
	 * Returns a new array, so callers cannot change the set through it.
	 */
	public final String[] getAddresses() {
		return (String[])addresses.toArray(new String[0]);
	}
}
