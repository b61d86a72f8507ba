package com.meltatra.xslui.xslutil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds namespace-aware DOM documents: parses files, creates empty documents and copies
 * documents through an XMLDOMContentHandler. Failures surface as XMLProcessingException.
 */
public class XMLDOMBuilder
{
  public XMLDOMBuilder()
    throws XMLProcessingException
  {
    this(null);
  }

  /**
   * With a log handler, parse errors are reported through it, as XMLSAXParser does.
   */
  public XMLDOMBuilder(XSLXMLLogHandler errorHandler)
    throws XMLProcessingException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // XSLProcessor compiles stylesheets parsed here from a DOMSource, which needs namespaces.
    dbf.setNamespaceAware(true);
    try
    {
      _documentBuilder = dbf.newDocumentBuilder();
    }
    catch (Exception ex)
    {
      throw new XMLProcessingException ("XMLDOMBuilder: can't get builder (" +
                                        ex.getMessage() + ")");
    }
    if (errorHandler != null)
    {
      _documentBuilder.setErrorHandler(new XMLErrorHandler(errorHandler));
    }
  }

  public Document parse(String path)
    throws XMLProcessingException
  {
    try
    {
      return _documentBuilder.parse(new File(path));
    }
    catch(SAXException se)
    {
      throw new XMLProcessingException ("XMLDOMBuilder: parsing error:" +
                                        se.getMessage());
    }
    catch(IOException ioe)
    {
      throw new XMLProcessingException ("XMLDOMBuilder: io error:" + ioe.getMessage());
    }
  }

  public Document newDocument()
  {
    return _documentBuilder.newDocument();
  }

  /**
   * Copies a document; the original stays unchanged. Elements the handler skips are left out with
   * their subtree, and the handler sees each copied attribute and element.
   */
  public Document newDocument(Document original, XMLDOMContentHandler handler)
    throws XMLProcessingException
  {
    Document newDoc = newDocument();
    try
    {
      copyChildren(original, newDoc, newDoc, handler);
    }
    catch (DOMException de)
    {
      throw new XMLProcessingException ("XMLDOMBuilder: error cloning document:" +
                                        de.getMessage());
    }
    return newDoc;
  }

  private void copyChildren(Node from, Node to, Document newDoc, XMLDOMContentHandler handler)
  {
    for (Node child = from.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        if (!handler.SkipElementHandler(child))
          to.appendChild(copyElement(child, newDoc, handler));
      }
      // A document type can't be imported into another document.
      else if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE)
        to.appendChild(newDoc.importNode(child, true));
    }
  }

  private Element copyElement(Node element, Document newDoc, XMLDOMContentHandler handler)
  {
    // A shallow import copies the element with its attributes, but not its children.
    Element newElement = (Element)newDoc.importNode(element, false);
    NamedNodeMap attributes = newElement.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
      handler.attributeHandler((Attr)attributes.item(i), newDoc);

    handler.preElementHandler(newElement, newDoc);
    copyChildren(element, newElement, newDoc, handler);
    // Runs once the children are copied, so the handler can read the copied text.
    handler.elementHandler(newElement, newDoc);
    return newElement;
  }

  /**
   * Writes a node as XML text. An element that holds elements has its start and end tags each on
   * a line of their own: <a><b/></a> gives "<a>\n<b/>\n</a>\n".
   */
  public static void dumpNode(Node node, OutputStream out, boolean xmlDeclaration)
    throws IOException
  {
    Writer writer = new OutputStreamWriter(out, "UTF-8");
    if (xmlDeclaration)
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    writeNode(node, writer);
    writer.flush();
  }

  private static void writeNode(Node node, Writer writer)
    throws IOException
  {
    switch (node.getNodeType())
    {
    case Node.DOCUMENT_NODE:
      writeNode(((Document)node).getDocumentElement(), writer);
      break;
    case Node.ELEMENT_NODE:
      boolean holdsElements = false;
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        holdsElements |= (child.getNodeType() == Node.ELEMENT_NODE);

      writer.write("<" + node.getNodeName());
      NamedNodeMap attributes = node.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++)
        writer.write(" " + attributes.item(i).getNodeName() + "=\"" +
                     escape(attributes.item(i).getNodeValue()).replace("\"", "&quot;") + "\"");
      if (!node.hasChildNodes())
      {
        writer.write("/>\n");
        break;
      }
      writer.write(holdsElements ? ">\n" : ">");
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        // Whitespace-only text between the element's children would only add empty lines.
        if (!holdsElements || child.getNodeType() != Node.TEXT_NODE ||
            child.getNodeValue().trim().length() > 0)
          writeNode(child, writer);
      }
      writer.write("</" + node.getNodeName() + ">\n");
      break;
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
      writer.write(escape(node.getNodeValue()));
      break;
    case Node.COMMENT_NODE:
      writer.write("<!--" + node.getNodeValue() + "-->");
      break;
    }
  }

  static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private DocumentBuilder _documentBuilder = null;
}
