/*
 * Wraps a JAXP SAX XMLReader that the constructor sets up once with the caller's content handler
 * and, optionally, an error handler that reports through the log handler. parse(String) checks the
 * path and turns it into a File; parse(File) turns that into a file URL and runs the reader, which
 * drives the content-handler callbacks. Each failure, from building the reader to I/O or SAX
 * errors during parsing, comes out as XMLProcessingException carrying the cause's message.
 */
package com.meltatra.xslui.xslutil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLSAXParser
{
  public  XMLSAXParser(ContentHandler contentHandler, XSLXMLLogHandler errorHandler)
    throws XMLProcessingException
  {
    if (contentHandler == null)
    {
      throw new XMLProcessingException ("XMLSAXParser: no content Handler");
    }

    // Ask the SAXParserFactory to build a new non-validating,
    // non-namespace-aware parser.

    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setValidating(false);
    spf.setNamespaceAware(false);
    try
    {
        // Turns off fetching of external general and parameter entities where the implementation
        // supports these standard SAX features.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (Exception ex)
    {
        // feature not supported by this parser implementation
    }
    try
    {
        SAXParser saxParser = spf.newSAXParser();
        _xmlReader = saxParser.getXMLReader();
    }
     catch (Exception ex)
    {
      throw new XMLProcessingException ("XMLSAXParser: can't get reader (" +
                                        ex.getMessage() + ")");
    }

    // The content handler is fixed here, so every later parse call feeds the same handler.
    _xmlReader.setContentHandler(contentHandler);
    if (errorHandler != null)
    {
      // Warnings are logged through the given handler, while errors are logged and abort the
      // parse.
      _xmlReader.setErrorHandler(new XMLErrorHandler(errorHandler));
    }
  }

  public void parse(File xmlFile)
    throws XMLProcessingException
  {
    if (xmlFile == null)
    {
      throw new XMLProcessingException ("File is null");
    }

    String uri = null;
    try
    {
        // A file URL gives the reader a system ID, so relative references in the document resolve
        // against the file's directory.
        uri = xmlFile.toURL().toString();
    }
    catch(MalformedURLException mue)
    {
          throw new XMLProcessingException ("XMLSAXParser: bad file name (" +
                                        mue.getMessage() + ")");
    }

    try
    {
      // Content-handler callbacks run during this call, and a SAXException they throw surfaces as
      // a parsing error.
      _xmlReader.parse(uri);
    }
    catch(SAXException se)
    {
      throw new XMLProcessingException ("XMLSAXParser: parsing error:" +
                                        se.getMessage());
    }
    catch(IOException ioe)
    {
        throw new XMLProcessingException ("XMLSAXParser: io error:" + ioe.getMessage());
    }
  }

  public void parse(String path)
    throws XMLProcessingException
  {
    File  xmlFile = null;

    if (path == null)
    {
      throw new XMLProcessingException ("path is null");
    }

    if (path.length() == 0)
    {
      throw new XMLProcessingException ("path is empty");
    }

    // A relative path resolves against the process's working directory.
    xmlFile = new File(path);
    parse(xmlFile);
  }

  private XMLReader _xmlReader = null;
}
