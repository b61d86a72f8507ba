/*
 * Tests XMLTranslator, which reads a dictionary of prefixed keys and their translations, collects
 * prefixed texts from a stylesheet and writes them back, and puts translations into a copy of a
 * document. Each test works on dictionary files in a temporary folder, so the example dictionary
 * itself is never written.
 */
package com.meltatra.xslui.xslutil;

import static org.junit.Assert.*;

import com.meltatra.xslui.MainRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class XMLTranslatorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Wraps the given word elements in a dictionary root with prefix $ and a translate entry of th,
   * the element these tests put their texts in, and writes it as UTF-8 to a fresh temporary file.
   */
  private File dictionary(String words) throws Exception
  {
    File file = tmp.newFile();
    Files.write(file.toPath(), ("<dictionary><prefix>$</prefix><translate>th</translate>" +
                                words + "</dictionary>").getBytes("UTF-8"));
    return file;
  }

  @Test
  public void mainAddsNewPrefixedTextsAndKeepsExistingWords() throws Exception
  {
    File dicFile = tmp.newFile();
    // REPLACE_EXISTING is needed because newFile has already created the target file.
    Files.copy(Paths.get("examples/dictionary.xml"), dicFile.toPath(),
               java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    MainRunner run = MainRunner.run(XMLTranslator.class, "examples/catalog.xsl", dicFile.getPath());
    assertEquals(run.err, 0, run.exitCode);

    String written = new String(Files.readAllBytes(dicFile.toPath()), "UTF-8");
    // The whole expected snippet checks entry order and layout: Author is added with its text
    // minus the prefix, and the existing Title word keeps its Book title translation.
    assertTrue(written, written.contains("<word key=\"$Author\">Author</word>\n" +
                                         "  <word key=\"$Title\">Book title</word>"));
    // Reloading gives exactly two words, so no duplicate key was written.
    assertEquals(2, new XMLTranslator(dicFile, null).size());
  }

  @Test
  public void dumpedTextsWithMarkupAndLineBreaksReadBack() throws Exception
  {
    File xsl = tmp.newFile("t.xsl");
    // The text holds an escaped ampersand, quotes, escaped markup, a newline and a tab, which the
    // dump must escape so the file parses again.
    Files.write(xsl.toPath(), "<table><th>$Fish &amp; \"chips\" &lt;b&gt;\n\tto go</th></table>".getBytes("UTF-8"));
    File dicFile = dictionary("");
    XMLTranslator translator = new XMLTranslator(dicFile, null);
    translator.load(xsl);
    translator.dumpToFile(dicFile);

    // A fresh translator reads the dumped file; the expected text is the source text without its $
    // prefix, unescaped and with its whitespace kept.
    Document copy = new XMLTranslator(dicFile, null).translate(new XMLDOMBuilder().parse(xsl.getPath()));
    assertEquals("Fish & \"chips\" <b>\n\tto go", XPathTools.getValueByXPath(copy, "table/th"));
  }

  @Test
  public void translateReplacesDictionaryTextsInACopy() throws Exception
  {
    XMLTranslator translator = new XMLTranslator(dictionary(
      "<word key=\"$Title\">Titre</word><word key=\"$Author\">Auteur</word>"), null);
    Document original = new XMLDOMBuilder().parse("examples/catalog.xsl");

    Document copy = translator.translate(original);
    assertEquals("Titre", XPathTools.getValueByXPath(copy, "xsl:stylesheet/xsl:template/table/tr/th"));
    assertEquals("Auteur", XPathTools.getValuesByXPath(copy, "xsl:stylesheet/xsl:template/table/tr/th")[1]);
    // The original still holds $Title, so translate changed only the copy.
    assertEquals("$Title", XPathTools.getValueByXPath(original, "xsl:stylesheet/xsl:template/table/tr/th"));
  }

  @Test
  public void badDictionariesAreRefused() throws Exception
  {
    // One case repeats a key and one uses an element other than word; each must be refused when
    // the translator is built.
    String[] bad = { "<word key=\"$A\">a</word><word key=\"$A\">b</word>", "<entry/>" };
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        new XMLTranslator(dictionary(bad[i]), null);
        fail("accepted " + bad[i]);
      }
      catch (XMLProcessingException expected)
      {
      }
    }
  }
}
