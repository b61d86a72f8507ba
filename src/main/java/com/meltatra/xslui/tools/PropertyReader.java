/*
 * Loads a Java properties file once at construction and answers typed lookups against it: strings,
 * lower-case strings, comma-separated lists, integers, booleans, files and objects built by
 * reflection. Both constructors require an existing regular file, load it into a Properties table
 * and close the stream, and the getters then read only that table, which is never reloaded.
 * Relative file values are resolved against the directory holding the config file, and
 * getObjectProperty relies on this when it hands a created object its own config path. The
 * key-listing methods scan every property name and pull out a dotted middle or leading segment.
 */
package com.meltatra.xslui.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class PropertyReader
{
    /**
     * Appended to a prefix to form the key that holds a class name, e.g. prefix "renderer" reads
     * "renderer.class".
     */
    public final static String CONFIG_CLASS_SUFFIX = ".class";
    /**
     * Appended to a prefix to form the key that holds the path passed to the created object's
     * init(File).
     */
    public final static String CONFIG_CONFIGPATH_SUFFIX = ".configpath";

    /**
     * Kept so getConfigPath can resolve relative file properties against its parent directory.
     */
    private File _configFile = null;
    private Properties _config = null;

    //
    // constructor
    //
    public PropertyReader(File configFile)
        throws IOException
    {
        // Checked before opening, so a missing path or a directory fails with a message naming it.
        if (! configFile.isFile())
            throw new IOException("PropertyReader: config is not a file: "+
                                  configFile.toString());
        _configFile = configFile;

        FileInputStream configStream = null;
        try
        {
            configStream = new FileInputStream(configFile);
        }
        catch (Exception ex)
        {
            throw new IOException("PropertyReader: couldn't open configuration file" +
                                  configFile.toString() + " : " + ex.getMessage());
        }

        _config = new Properties();

        try
        {
            _config.load(configStream);
        }
        catch (IOException ioe)
        {
            throw new IOException("PropertyReader: cant load config " +
                                  configFile.toString() + " : " + ioe.getMessage());
        }
        finally
        {
            // Runs whether load succeeds or fails, so the file handle is released in both cases.
            configStream.close();
        }
    }

    /**
     * Same loading steps as the single-file constructor, with the file named relative to
     * configPath.
     */
    public PropertyReader(File configPath, String configFileName)
        throws IOException
    {
        _configFile = new File(configPath, configFileName);
        if (! _configFile.isFile())
            throw new IOException("PropertyReader: config is not a file: "+
                                  _configFile.toString());

        FileInputStream configStream = null;
        try
        {
            configStream = new FileInputStream(_configFile);
        }
        catch (Exception ex)
        {
            throw new IOException("PropertyReader: couldn't open configuration file" +
                          _configFile.toString() + " : " + ex.getMessage());
        }

        _config = new Properties();

        try
        {
            _config.load(configStream);
        }
        catch (IOException ioe)
        {
            throw new IOException("PropertyReader: cant load config " +
                          _configFile.toString() + " : " + ioe.getMessage());
        }
        finally
        {
            configStream.close();
        }
    }

    //
    // getters
    //
    public final String getStringProperty(String propertyName,
                                          String defaultValue)
    {
        // Returns the trimmed value, or defaultValue untrimmed when the key is absent; an empty
        // value in the file yields "".
        String prop = _config.getProperty(propertyName);
        if (prop == null)
            return defaultValue;
        return prop.trim();
    }

    public final String getLowerCaseStringProperty(String propertyName,
                                                   String defaultValue)
    {
        // Unlike getStringProperty, the value is not trimmed; the result is null only when the key
        // is absent and defaultValue is null.
        String tmpString = _config.getProperty(propertyName, defaultValue);
        if (tmpString != null)
            return tmpString.toLowerCase();
        return null;
    }

    public final String[] getStringArrayProperty(String propertyName,
                                                 String defaultValue)
    {

        String stringProp = getStringProperty(propertyName, defaultValue);

        if (stringProp == null)
          return null;

        // Splits on commas and drops empty pieces, but does not trim each piece: "a, b,,c" gives
        // ["a", " b", "c"].
        StringTokenizer st = new StringTokenizer(stringProp, ",");

        int nb = st.countTokens();
        // Returns null rather than an empty array when there are no tokens, as with "" or ",,".
        if (nb <= 0)
          return null;

        String[] stringArray = new String[nb];
        int i = 0;
        while (st.hasMoreTokens())
            stringArray[i++] = st.nextToken();
        return stringArray;
    }

    public final int getIntProperty(String propertyName, int defaultValue)
    {
        int value;
        try
        {
            // A missing key yields "", which parseInt rejects, so absence and non-numeric text
            // both fall back to defaultValue: "42" gives 42, while "4.2" gives defaultValue.
            value = Integer.parseInt(getStringProperty(propertyName, ""));
        }
        catch (NumberFormatException nfe)
        {
            value = defaultValue;
        }
        return value;
    }

    public final boolean getBooleanProperty(String propertyName,
                                            String defaultValue)
    {
        // True only for "true" in any letter case; a missing key with a null default gives false.
        return Boolean.valueOf(getStringProperty(propertyName, defaultValue)).booleanValue();
    }

    public final File getFileProperty(String propertyName, String defaultValue)
    {
        String pathString = getStringProperty(propertyName, defaultValue);
        // Returns null for a missing key with a null default and for an empty value.
        if (pathString == null || pathString.length() <= 0)
            return null;

        File path = new File(pathString);

        // A relative value is taken against the config file's directory: with config
        // /etc/app/ui.properties, "logs/a.log" becomes /etc/app/logs/a.log.
        if (path.isAbsolute())
            return path;
        else
            return new File(getConfigPath(), pathString);
    }

    public final Object getObjectProperty(String propertyPrefix, boolean needsInit)
        throws IOException, InvocationTargetException, IllegalAccessException, IllegalArgumentException
    {
        // The object is built from the class named by propertyPrefix + ".class" through its public
        // no-argument constructor; the method returns null when that key is absent.
        String className = getStringProperty(propertyPrefix+CONFIG_CLASS_SUFFIX, null);

        if (className == null)
            return null;

        Object theOne = null;
        Method theMethod = null;

        try
        {
            Class theClass = Class.forName(className);
            theOne = theClass.newInstance();
        }
        catch (Exception ex)
        {
            // Class-lookup and instantiation errors alike are reported as IOException.
            throw new IOException("getObjectProperty: couldn't load " + className+
                                  " : " + ex.getMessage());
        }

        if (!needsInit)
            return theOne;

        try
        {
            // A missing init(File) is not an error; theMethod stays null and the object is
            // returned uninitialized.
            theMethod = theOne.getClass().getMethod("init",
                                                    new Class[] { File.class }
                                                   );
        }
        catch (Exception ex)
        {
            // method is probably not there
        }

        // The path comes from propertyPrefix + ".configpath" and is resolved like any file
        // property; when that key is absent, init is not called even if the method exists.
        File configPath = getFileProperty(propertyPrefix+CONFIG_CONFIGPATH_SUFFIX,
                                          null);

        if (configPath != null && theMethod != null)
        {
            // we invoke the method !
            boolean initialized = false;
            // The cast requires init to return boolean or Boolean, and a false result is treated
            // as a failed setup.
            initialized = ((Boolean)theMethod.invoke(theOne,
                                                     new Object[] { configPath }
                                                    )
                          ).booleanValue();
            if (! initialized)
                throw new IOException("getObject: couldn't init " +
                                       className);
        }
        return theOne;
    }

    public final Enumeration getKeyProperty(String propertyPrefix,
                                            String propertySuffix)
    {
        // The Hashtable serves as a set, so a segment shared by several keys appears once; the
        // order follows the table, not the file.
        Hashtable table = new Hashtable();

        Enumeration enumeration = _config.propertyNames();
        while(enumeration.hasMoreElements())
        {
            String parameter = (String)enumeration.nextElement();
            if (parameter.startsWith(propertyPrefix) &&
                parameter.endsWith(propertySuffix))
            {
                // Takes the text between the first and last dot of the whole key: with prefix "db"
                // and suffix ".url", "db.main.url" gives "main", "db.a.b.url" gives "a.b", and
                // "db.url" has a single dot and is skipped.
                int begining = parameter.indexOf(".");
                int end = parameter.lastIndexOf(".");
                if (begining == end)
                    continue;
                String pattern = parameter.substring(begining + 1,end);
                if (pattern != null && pattern.length() > 0)
                    table.put(pattern,pattern);
            }
        }

        return (table.keys());
    }

    public final Enumeration getKeyPropertyBySuffix(String propertySuffix)
    {
        Hashtable table = new Hashtable();

        Enumeration enumeration = _config.propertyNames();
        while(enumeration.hasMoreElements())
        {
            String parameter = (String)enumeration.nextElement();
            // Only keys with exactly one dot contribute their leading part: with suffix ".class",
            // "renderer.class" gives "renderer" while "db.main.class" is skipped.
            if (parameter.endsWith(propertySuffix))
            {
                int firstDotIndex = parameter.indexOf(".");
                int lastDotIndex = parameter.lastIndexOf(".");
                if (firstDotIndex != lastDotIndex)
                    continue;
                String pattern = parameter.substring(0,firstDotIndex);
                if (pattern != null && pattern.length() > 0)
                    table.put(pattern,pattern);
            }
        }

        return (table.keys());
    }
    public final File getConfigFile()
    {
        return _configFile;
    }

    public final File getConfigPath()
    {
        // This directory is the base for relative file properties.
        return _configFile.getParentFile();
    }

    public final Properties getProperties()
    {
        // Returns the live table, so changes made through it are seen by every getter.
        return _config;
    }
}
