/*
 * Tests TwoWayDbTranslation against the inetOrgPerson template copied from examples into a
 * temporary dir, with a file that is not a template next to it. Each test writes its data XML to a
 * file, parses it, and reverse-translates its root into an Entry that records what the translation
 * sets and removes. The other tests check error reasons and the dump trace written through Logging
 * to stderr.
 */
package com.meltatra.xslui.dbtrans;

import static org.junit.Assert.*;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class TwoWayDbTranslationTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The caller's entry: records what the translation sets and removes. */
  static class Entry implements XML2DbTranslatable
  {
    String _dbType;
    /**
     * Keyed by DB attribute; each value is the list's toString, so {"a@x", "ann@y"} is stored as
     * "[a@x, ann@y]".
     */
    TreeMap _values = new TreeMap();

    public void setDbType(String dbType) { _dbType = dbType; }
    public void setDbValues(String key, String[] value) { _values.put(key, Arrays.asList(value).toString()); }
    /**
     * The "removed" marker lets a test tell a removed attribute apart from one that was never
     * touched, which reads as null.
     */
    public void removeDbValues(String key) { _values.put(key, "removed"); }
  }

  private TwoWayDbTranslation _translation;

  @Before
  public void readTemplates() throws Exception
  {
    Files.copy(new File("examples/xlate-inetOrgPerson.xml").toPath(),
               new File(tmp.getRoot(), "xlate-inetOrgPerson.xml").toPath());
    // Its text is not well-formed XML, so setup only succeeds if the constructor does not parse
    // this file as a template.
    write("notes.txt", "not a template <");
    _translation = new TwoWayDbTranslation(tmp.getRoot());
  }

  private File write(String name, String text) throws Exception
  {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  private Element data(String xml) throws Exception
  {
    // Each call overwrites data.xml, so only the latest data document is on disk.
    return new XMLDOMBuilder().parse(write("data.xml", xml).getPath()).getDocumentElement();
  }

  private Entry translate(String xml, boolean orderCheck) throws Exception
  {
    Entry entry = new Entry();
    _translation.reverseTranslate(data(xml), entry, orderCheck);
    return entry;
  }

  @Test
  public void reverseTranslateFillsTheEntry() throws Exception
  {
    Entry entry = new Entry();
    // The data holds repeated, attributed, nested and blank elements, so one call checks each kind
    // of mapping.
    _translation.reverseTranslate(data("<person objectclass='inetOrgPerson'><name>Ann</name>" +
      "<mail>a@x</mail><mail>ann@y</mail><phone kind='work'>555</phone><im service='jabber'>ann@j</im>" +
      "<notes><b>bold</b><i/></notes><address><street>Main St</street><city> </city></address></person>"), entry);

    assertEquals("inetOrgPerson", entry._dbType);
    assertEquals("[Ann]", entry._values.get("cn"));
    assertEquals("[a@x, ann@y]", entry._values.get("mail"));
    assertEquals("[555]", entry._values.get("telephoneNumber"));
    // The phone with kind 'work' is expected to fill only telephoneNumber.
    assertNull(entry._values.get("homePhone"));
    // The value is expected to join the service attribute and the element text with "|".
    assertEquals("[jabber|ann@j]", entry._values.get("im"));
    // The markup inside notes is expected as text, with the elements separated by a newline.
    assertEquals("[<b>bold</b>\n<i/>]", entry._values.get("description"));
    assertEquals("[inetOrgPerson]", entry._values.get("objectclass"));
    assertEquals("[Main St]", entry._values.get("street"));
    // The city holds only a space, so "l" is expected to be removed, not set.
    assertEquals("removed", entry._values.get("l"));
  }

  @Test
  public void orderCheckRefusesDataOutOfTemplateOrder() throws Exception
  {
    // name comes before mail here, which the order check accepts.
    assertEquals("[m]", translate("<person><name>Ann</name><mail>m</mail></person>", true)._values.get("mail"));
    try
    {
      // The same elements swapped must be refused with XML_NOT_IN_ORDER.
      translate("<person><mail>m</mail><name>Ann</name></person>", true);
      fail("out of order data accepted");
    }
    catch (DbTransException expected)
    {
      assertEquals(DbTransException.XML_NOT_IN_ORDER, expected.getReason());
    }
  }

  /**
   * The timeout turns a hang in any of these cases into a failure.
   */
  @Test(timeout = 10000)
  public void unknownTypesBadDirsAndCommentsBetweenData() throws Exception
  {
    try
    {
      // No template has the root tag group, so DB_TYPE_ERROR is expected.
      translate("<group><name>g</name></group>", false);
      fail("unknown type accepted");
    }
    catch (DbTransException expected)
    {
      assertEquals(DbTransException.DB_TYPE_ERROR, expected.getReason());
    }
    try
    {
      // A regular file given as the dir: File.listFiles returns null for it, and the test expects
      // CANT_READ_XLATE_FILE.
      new TwoWayDbTranslation(new File(tmp.getRoot(), "notes.txt"));
      fail("a file accepted as xlate dir");
    }
    catch (DbTransException expected)
    {
      assertEquals(DbTransException.CANT_READ_XLATE_FILE, expected.getReason());
    }
    // An unclosed root element is written only after setup, so only the constructor below reads
    // this broken template.
    write("xlate-broken.xml", "<person>");
    try
    {
      new TwoWayDbTranslation(tmp.getRoot());
      fail("a broken template accepted");
    }
    catch (DbTransException expected)
    {
      assertEquals(DbTransException.IMPROPER_FORMAT_IN_XLATE, expected.getReason());
    }
    // A comment node between data elements must not stop mail from being read.
    Entry entry = translate("<person><name>Ann</name><!-- c --><mail>m</mail></person>", false);
    assertEquals("[m]", entry._values.get("mail"));
  }

  @Test
  public void dumpTracesThroughLoggingFromLevel32() throws Exception
  {
    PrintStream stderr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Autoflush makes each traced line reach the buffer before it is read.
    System.setErr(new PrintStream(err, true));
    try
    {
      Element person = data("<person kind='x'/>");
      TwoWayDbTranslation.dump(person, 0);
      // Without the property the trace level is 0, so the dump prints nothing.
      assertEquals("", err.toString());
      // Logging reads the property on each call, so the next dump already sees level 32.
      System.setProperty(Logging.TRACE_LEVEL_PROPERTY, "32");
      TwoWayDbTranslation.dump(person, 0);
    }
    finally
    {
      System.setErr(stderr);
      // The property is cleared in finally so other tests run with trace off.
      System.clearProperty(Logging.TRACE_LEVEL_PROPERTY);
    }
    assertTrue(err.toString(), err.toString().contains("] node:(0)Name> person"));
    assertTrue(err.toString(), err.toString().contains("] node:(2)Attr> kind"));
  }
}
