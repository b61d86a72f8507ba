package com.meltatra.xslui.xslutil;

import org.w3c.dom.Document;

/**
   Interface to implement to complete XSL include features.
   That is to give a mechanism to retrieve a Document from its URL.

   This could be used to implement include capabilities or to 
   cache some complex includes
*/

public interface
XSLIncludeResolver
{
  /**
   * Implementations return the parsed include for a URL and report failures as
   * XSLProcessingException.
   */
  public
  Document
  getXSLInclude(String url)
	   throws XSLProcessingException;
}
