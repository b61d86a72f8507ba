/*
 * Passes SAX parser reports to the log handler, turning each into one message with the document
 * URI, the line number and the parser's text. Warnings are only logged, at the handler's error
 * level, and parsing continues. Recoverable and fatal errors are logged and then thrown as
 * SAXException, which ends the parse.
 */
package com.meltatra.xslui.xslutil;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLErrorHandler implements ErrorHandler
{
    private XSLXMLLogHandler _logHandler;

    XMLErrorHandler(XSLXMLLogHandler logHandler)
    {
        _logHandler = logHandler;
    }

    public void warning(SAXParseException spe) throws SAXException
    {
        _logHandler.error("Warning: " + getParseExceptionInfo(spe));
    }

    public void error(SAXParseException spe) throws SAXException
    {
        String message = "Error: " + getParseExceptionInfo(spe);
        _logHandler.error(message);
        throw new SAXException(message);
    }

    public void fatalError(SAXParseException spe) throws SAXException
    {
        String message = "Fatal Error: " +getParseExceptionInfo(spe);
        _logHandler.error(message);
        throw new SAXException(message);
    }

    private String getParseExceptionInfo(SAXParseException spe)
    {
        String systemId = spe.getSystemId();
        if (systemId == null)
                systemId = "null";

        // When the parser has no system ID this gives, for example, "URI=null Line=3: " followed
        // by the parser's message.
        String info = "URI=" + systemId + " Line=" + spe.getLineNumber() +
                      ": " + spe.getMessage();

        return info;
    }
}
