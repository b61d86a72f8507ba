/*
 * Tests XSLProcessor and XSLProcessorPool: the command-line mains, includes resolved through a
 * pluggable XSLIncludeResolver, a stylesheet replaced while the old one is still being built,
 * error reporting, and XSLTC translets written to a jar. Stylesheets and inputs are written as
 * UTF-8 files in a temporary folder and parsed back. Output is captured in memory as UTF-8 text.
 * The system properties that a translet run sets are cleared after every test so that later tests
 * start from the default factory.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.*;

import com.meltatra.xslui.MainRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XSLProcessorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Text output lets results be compared as bare strings such as [a][b].
   */
  private static final String XSL_HEAD =
    "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
    "<xsl:output method='text'/>";

  /**
   * The name must be unique within one test, since newFile fails when the file already exists.
   */
  private Document parseText(String name, String xml) throws Exception
  {
    File file = tmp.newFile(name);
    Files.write(file.toPath(), xml.getBytes("UTF-8"));
    return new XMLDOMBuilder().parse(file.getPath());
  }

  private String process(XSLProcessorPool pool, Document xml, boolean useTranslets) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pool.process(xml, out, useTranslets);
    return out.toString("UTF-8");
  }

  @After
  public void resetTransformerFactory()
  {
    // process(..., true) selects XSLTC for the whole JVM.
    System.clearProperty("javax.xml.transform.TransformerFactory");
    // Clearing libPath too matters for the test that expects translets to be refused when no
    // libPath is set.
    System.clearProperty("com.sun.iabs.translets.libPath");
  }

  @Test
  public void mainPrintsTheTransformAndFailsOnAnUnreadableFile() throws Exception
  {
    MainRunner run = MainRunner.run(XSLProcessor.class, "examples/catalog.xml", "examples/catalog.xsl");
    assertEquals(run.err, 0, run.exitCode);
    assertTrue(run.out, run.out.contains("<td>Vendredi</td>"));

    run = MainRunner.run(XSLProcessor.class, "examples/missing.xml", "examples/catalog.xsl");
    assertEquals(1, run.exitCode);
    // A missing input file ends with exit code 1 and an error that starts with the file's path.
    assertTrue(run.err, run.err.startsWith("Couldn't parse examples/missing.xml"));
  }

  @Test
  public void poolMainPrintsTheTransform() throws Exception
  {
    MainRunner run = MainRunner.run(XSLProcessorPool.class, "examples/catalog.xml", "examples/catalog.xsl");
    assertEquals(run.err, 0, run.exitCode);
    assertTrue(run.out, run.out.contains("<td>Herbert</td>"));
  }

  @Test
  public void poolResolvesIncludesThroughTheCacheHandler() throws Exception
  {
    final Document included = parseText("inc.xsl", XSL_HEAD +
      "<xsl:template match='item'>[<xsl:value-of select='.'/>]</xsl:template></xsl:stylesheet>");
    final ArrayList asked = new ArrayList();
    XSLProcessorPool pool = new XSLProcessorPool();
    pool.setXSLDoc(parseText("main.xsl", XSL_HEAD + "<xsl:include href='lib/inc.xsl'/>" +
      "<xsl:template match='/'><xsl:apply-templates select='list/item'/></xsl:template></xsl:stylesheet>"));
    // The resolver records each href it is asked for and returns the parsed include in place of
    // reading a file.
    pool.setCacheHandler(new XSLIncludeResolver() {
        public Document getXSLInclude(String url) { asked.add(url); return included; }
      });

    assertEquals("[a][b]", process(pool, parseText("list.xml", "<list><item>a</item><item>b</item></list>"), false));
    // The href is passed on unchanged and asked for only once.
    assertEquals("[lib/inc.xsl]", asked.toString());
  }

  /**
   * The timeout ends the test if the two threads block each other.
   */
  @Test(timeout = 10000)
  public void stylesheetSetWhileTheOldOneIsBuiltReplacesIt() throws Exception
  {
    // building tells the main thread that the old stylesheet's include is being resolved; finish
    // holds that build open until the replacement has been started.
    final CountDownLatch building = new CountDownLatch(1);
    final CountDownLatch finish = new CountDownLatch(1);
    final Document included = parseText("inc.xsl", XSL_HEAD + "</xsl:stylesheet>");
    final Document xml = parseText("a.xml", "<a/>");
    final Document newXsl = parseText("new.xsl", XSL_HEAD + "<xsl:template match='/'>new</xsl:template></xsl:stylesheet>");
    final XSLProcessorPool pool = new XSLProcessorPool();
    pool.setXSLDoc(parseText("old.xsl", XSL_HEAD + "<xsl:include href='inc.xsl'/>" +
      "<xsl:template match='/'>old</xsl:template></xsl:stylesheet>"));
    pool.setCacheHandler(new XSLIncludeResolver() {
        public Document getXSLInclude(String url)
        {
          building.countDown();
          try { finish.await(); } catch (InterruptedException e) { }
          return included;
        }
      });
    Thread first = new Thread() {
        // Errors in the first run are ignored; only the pool's final stylesheet is checked.
        public void run() { try { process(pool, xml, false); } catch (Exception e) { } }
      };
    Thread replace = new Thread() {
        public void run() { pool.setXSLDoc(newXsl); }
      };
    first.start();
    building.await();
    replace.start();
    // The bounded join lets setXSLDoc either finish or block on the build without hanging the test
    // before finish is released.
    replace.join(500);
    finish.countDown();
    first.join();
    replace.join();
    // Once both threads are done, the pool must use the new stylesheet and not the old one whose
    // build was under way.
    assertEquals("new", process(pool, xml, false));
  }

  @Test
  public void stylesheetErrorWithErrorHandlerGivesXSLProcessingException() throws Exception
  {
    XSLProcessorPool pool = new XSLProcessorPool();
    // a[[ is not a valid expression; with an error handler set, processing must throw an exception
    // whose message starts with XSLProcessor: .
    pool.setXSLDoc(parseText("bad.xsl", XSL_HEAD +
      "<xsl:template match='/'><xsl:value-of select='a[['/></xsl:template></xsl:stylesheet>"));
    pool.setErrorHandler(new DefaultXSLXMLLogHandler());
    try
    {
      process(pool, parseText("a.xml", "<a/>"), false);
      fail("stylesheet error not reported");
    }
    catch (XSLProcessingException expected)
    {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("XSLProcessor: "));
    }
  }

  @Test
  public void transletsAreWrittenToTheLibPathJar() throws Exception
  {
    Document xsl = parseText("t.xsl", XSL_HEAD +
      "<xsl:template match='/'>Hello <xsl:value-of select='a/@n'/></xsl:template></xsl:stylesheet>");
    Document xml = parseText("a.xml", "<a n='world'/>");
    XSLProcessorPool pool = new XSLProcessorPool();
    pool.setXSLDoc(xsl);
    // The id becomes the translet class name that is looked up in the jar.
    pool.setId("hello");
    String plain = process(pool, xml, false);

    pool.clear();
    // The pool is cleared and libPath points at the temporary folder before the translet run,
    // which must then write iabs-translets.jar there.
    System.setProperty("com.sun.iabs.translets.libPath", tmp.getRoot().getPath());
    assertEquals("Hello world", plain);
    // Translets must give the same output as the plain transform.
    assertEquals(plain, process(pool, xml, true));
    JarFile jar = new JarFile(new File(tmp.getRoot(), "iabs-translets.jar"));
    assertNotNull(jar.getEntry("com/sun/iabs/translets/hello.class"));
    jar.close();
  }

  @Test
  public void transletsWithoutLibPathAreRefused() throws Exception
  {
    try
    {
      // With useTranslets true and no libPath property, building the processor must fail with a
      // message about the translet destination.
      new XSLProcessor(parseText("t.xsl", XSL_HEAD + "</xsl:stylesheet>"), null, null, "t", true);
      fail("translets accepted without a libPath");
    }
    catch (XSLProcessingException expected)
    {
      assertTrue(expected.getMessage(), expected.getMessage().contains(
        "Unable to determine the destination dir for XSLTC Translets"));
    }
  }
}
