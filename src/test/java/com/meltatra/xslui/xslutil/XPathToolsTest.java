/*
 * Tests XPathTools' path evaluator against examples/catalog.xml, which the constructor parses
 * again for each test instance. The cases cover the command-line main, child and attribute steps,
 * filters on attributes and element values, wildcards, matching that ignores case, and quoted
 * literals.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.*;

import com.meltatra.xslui.MainRunner;

import java.util.ArrayList;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathToolsTest
{
  private final Document catalog;

  public XPathToolsTest() throws Exception
  {
    catalog = new XMLDOMBuilder().parse("examples/catalog.xml");
  }

  /**
   * Joins the string value of each matched node, each followed by a semicolon, so no match gives
   * an empty string.
   */
  private String names(String xpath) throws Exception
  {
    ArrayList nodes = XPathTools.getNodesByXPath(catalog, xpath);
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < nodes.size(); i++)
      names.append(XPathTools.getValueByXPath((Node)nodes.get(i), ".")).append(';');
    return names.toString();
  }

  @Test
  public void mainPrintsTheCountAndTheFirstNodeName() throws Exception
  {
    MainRunner run = MainRunner.run(XPathTools.class, "examples/catalog.xml", "catalog/book/title");
    assertEquals(run.err, 0, run.exitCode);
    // The exact output, line endings included, is compared.
    assertEquals("XML file parsed\n2 matching results\nNode name : title\n", run.out);
  }

  @Test
  public void pathsFiltersWildcardsAndAttributes() throws Exception
  {
    assertEquals("Dune;Vendredi;", names("catalog/book/title"));
    assertEquals("Vendredi;", names("catalog/book[@lang='fr']/title"));
    // 'dune' matches Dune, so filter values are compared without regard to case.
    assertEquals("b1;", names("catalog/book[title='dune']/@id"));
    // Wildcards work inside filter values and in step names, where AUTH* matches author.
    assertEquals("Herbert;", names("catalog/book[@id='*1']/AUTH*"));
    assertEquals("Tournier;", names("catalog/b*k[author='t*r']/author"));
    assertEquals("", names("catalog/book[@lang='de']/title"));
    assertEquals("Dune", XPathTools.getValueByXPath(catalog, "catalog/book/title"));
    assertEquals("b1", XPathTools.getFirstNodeByXPath(catalog, "catalog/book/@id").getNodeValue());
  }

  @Test
  public void quotedLiteralsNeedTheirClosingQuote() throws Exception
  {
    // A quoted literal evaluates to its text without the quotes.
    assertEquals("as is", XPathTools.getValueByXPath(catalog, "'as is'"));
    try
    {
      XPathTools.getValueByXPath(catalog, "'open");
      fail("unclosed literal accepted");
    }
    catch (XSLProcessingException expected)
    {
    }
    try
    {
      // A missing closing quote inside a filter is also refused, not only at the top level.
      XPathTools.getNodesByXPath(catalog, "catalog/book[@lang='fr]/title");
      fail("unclosed literal in a filter accepted");
    }
    catch (XSLProcessingException expected)
    {
    }
  }
}
