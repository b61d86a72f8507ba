/*
 * Writes app.properties and an empty plug.conf into a temporary dir, then checks PropertyReader's
 * typed getters, key enumeration, object creation from a class property, and refusal of files it
 * can't read.
 */
package com.meltatra.xslui.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyReaderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Created by getObjectProperty; init succeeds when its config file exists. */
  public static class Plugin
  {
    public File _configPath;

    public boolean init(File configPath)
    {
      _configPath = configPath;
      // init fails when the config file does not exist, which is true for bad.configpath,
      // missing.conf.
      return configPath.isFile();
    }
  }

  private PropertyReader _reader;

  @Before
  public void readConfig() throws Exception
  {
    File file = tmp.newFile("app.properties");
    tmp.newFile("plug.conf");
    // Values with extra spaces, a count that is not a number, a list with an empty element, and
    // relative paths.
    Files.write(file.toPath(), ("app.name =  xslui  \napp.count = many\napp.list = a, b,,c\n" +
      "app.log = logs/a.log\nplug.class = " + Plugin.class.getName() + "\nplug.configpath = plug.conf\n" +
      "bad.class = " + Plugin.class.getName() + "\nbad.configpath = missing.conf\n" +
      "a.x.class = X\na.y.class = Y\n").getBytes("UTF-8"));
    _reader = new PropertyReader(file);
  }

  private String sorted(Enumeration keys)
  {
    return new TreeSet(Collections.list(keys)).toString();
  }

  @Test
  public void gettersReadTheFile() throws Exception
  {
    // The spaces around the value are expected to be trimmed.
    assertEquals("xslui", _reader.getStringProperty("app.name", null));
    // "many" is not an int, so the default 7 comes back.
    assertEquals(7, _reader.getIntProperty("app.count", 7));
    // The empty element is expected to be dropped, and the space before b kept.
    assertArrayEquals(new String[] { "a", " b", "c" }, _reader.getStringArrayProperty("app.list", null));
    // A relative path is expected to resolve against the properties file's directory.
    assertEquals(new File(tmp.getRoot(), "logs/a.log"), _reader.getFileProperty("app.log", null));
    // Gives the part between prefix and suffix: a.x.class yields x.
    assertEquals("[x, y]", sorted(_reader.getKeyProperty("a", ".class")));
    // Only keys with one part before ".class" are expected, so a.x.class and a.y.class are left
    // out.
    assertEquals("[bad, plug]", sorted(_reader.getKeyPropertyBySuffix(".class")));
  }

  @Test
  public void objectPropertyIsCreatedAndInitialized() throws Exception
  {
    Plugin plugin = (Plugin)_reader.getObjectProperty("plug", true);
    // The configpath is expected to resolve against the properties file's directory before init
    // gets it.
    assertEquals(new File(tmp.getRoot(), "plug.conf"), plugin._configPath);
    try
    {
      // Plugin.init returns false here, which is expected to raise IOException.
      _reader.getObjectProperty("bad", true);
      fail("failed init accepted");
    }
    catch (IOException expected)
    {
    }
  }

  @Test
  public void directoriesAndMissingFilesAreRefused() throws Exception
  {
    // A directory and a file that does not exist must both be refused.
    File[] bad = { tmp.getRoot(), new File(tmp.getRoot(), "missing.properties") };
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        new PropertyReader(bad[i]);
        fail("read " + bad[i]);
      }
      catch (IOException expected)
      {
      }
    }
  }
}
