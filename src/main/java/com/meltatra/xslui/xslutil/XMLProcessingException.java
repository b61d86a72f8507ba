/*
 * Checked exception that XMLSAXParser raises for setup, path and parse failures, carrying only a
 * message.
 */
package com.meltatra.xslui.xslutil;

public class XMLProcessingException extends Exception
{
  public XMLProcessingException ()
  {
      super ();
  }

  public XMLProcessingException (String s)
  {
      super (s);
  }
}
