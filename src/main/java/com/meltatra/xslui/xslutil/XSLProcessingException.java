package com.meltatra.xslui.xslutil;

/**
   Class dedicated for handling XSL Exceptions in processing
   Class adds nothing to Exception because it is here just to differentiate "hard" 
   exceptions from "control" exceptions.
*/

public class
XSLProcessingException extends Exception
{
  // -------------------------------- CONSTRUCTORS -------------------------
  /**
	 Constructor
   */
  public
  XSLProcessingException()
  { super(); }

  /**
	 Constructor
	 @param msg Associated message
   */
  public
  XSLProcessingException(String msg)
  { super(msg); }
};
