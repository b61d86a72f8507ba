/*
 * Parses temporary files with XMLSAXParser, feeding a handler that records element names and a
 * DefaultXSLXMLLogHandler that writes to a file. The tests check a well-formed parse, how a
 * malformed file is logged, and refusal of a null or empty path.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSAXParserTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Records each start tag followed by a space, so <a><b/></a> gives "a b ".
   */
  private final StringBuffer _seen = new StringBuffer();

  private XMLSAXParser parser(File logFile) throws Exception
  {
    return new XMLSAXParser(new DefaultHandler() {
        public void startElement(String uri, String localName, String qName, Attributes atts)
        {
          _seen.append(qName).append(' ');
        }
      }, new DefaultXSLXMLLogHandler(logFile.getPath()));
  }

  private File file(String text) throws Exception
  {
    File file = tmp.newFile();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  @Test
  public void wellFormedFileReachesTheHandler() throws Exception
  {
    parser(tmp.newFile()).parse(file("<a><b/></a>").getPath());
    assertEquals("a b ", _seen.toString());
  }

  @Test
  public void malformedFileIsLoggedWithUriAndLine() throws Exception
  {
    File log = tmp.newFile();
    // The earlier line checks that the log handler appends to the file rather than overwriting it.
    Files.write(log.toPath(), "earlier\n".getBytes("UTF-8"));
    File xml = file("<a>\n<b>\n</a>");
    try
    {
      parser(log).parse(xml);
      fail("malformed file accepted");
    }
    catch (XMLProcessingException expected)
    {
    }
    String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(logged, logged.startsWith("earlier\nERROR ["));
    // The logged error is expected to carry the file's URI and the line number.
    assertTrue(logged, logged.contains("Fatal Error: URI=" + xml.toURI().toURL() + " Line=3: "));
  }

  @Test
  public void nullOrEmptyPathIsRefused() throws Exception
  {
    XMLSAXParser parser = parser(tmp.newFile());
    // Both a null and an empty path must raise XMLProcessingException.
    String[] paths = { null, "" };
    for (int i = 0; i < paths.length; i++)
    {
      try
      {
        parser.parse(paths[i]);
        fail("accepted path " + paths[i]);
      }
      catch (XMLProcessingException expected)
      {
      }
    }
  }
}
