/*
 * Writes timestamped DEBUG and ERROR lines to a log file opened for appending, or to standard
 * error when no file was given or it could not be opened. Both levels go through one synchronized
 * writer method, so lines from concurrent threads do not interleave, and each line is flushed at
 * once.
 */
package com.meltatra.xslui.xslutil;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class DefaultXSLXMLLogHandler implements XSLXMLLogHandler
{
  public DefaultXSLXMLLogHandler()
  {
    _printWriter = null;
  }

  public DefaultXSLXMLLogHandler(String logfilename)
  {
    try
    {
      // The true argument opens in append mode, keeping earlier contents; on failure _printWriter
      // stays null and messages go to stderr.
      FileWriter fileWriter = new FileWriter(logfilename, true);
      _printWriter = new PrintWriter(fileWriter);
    }
    catch(Exception e)
    {
      System.err.println("Debug:" + e);
      e.printStackTrace();
    }
  }

  public void debug(String message)
  {
    Date date = new Date();
    writeToFile("DEBUG [" + date.toString() + "] " + message);
  }

  public void error(String message)
  {
    Date date = new Date();
    writeToFile("ERROR [" + date.toString() + "] " + message);
  }

  public boolean isLogEnabled()
  {
    return true;
  }

  private synchronized void writeToFile(String message)
  {
    if (_printWriter == null)
    {
      System.err.println(message);
    }
    else
    {
      _printWriter.println(message);
      _printWriter.flush();
    }
  }

  private PrintWriter _printWriter = null;
}
