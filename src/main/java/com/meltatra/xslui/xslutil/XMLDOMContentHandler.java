/*
 * Base class for DOM callbacks whose hooks all do nothing, so a subclass overrides only the ones
 * it needs; SkipElementHandler returns false unless overridden.
 */
package com.meltatra.xslui.xslutil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// ABSTRACT CLASSES

public abstract class XMLDOMContentHandler
{
  public void preElementHandler(Element newElement, Document document)
  {
  }

  public void elementHandler(Element newElement, Document document)
  {
  }

  public void attributeHandler(Attr newAttribute, Document document)
  {
  }

  public boolean SkipElementHandler(Node elementNode)
  {
    return false;
  }
}
