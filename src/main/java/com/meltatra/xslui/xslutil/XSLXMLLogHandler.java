package com.meltatra.xslui.xslutil;

/**
 * Interface to log and debug messages.
 */
public interface XSLXMLLogHandler {
    
    /**
     * Write a message out to the log.
     *
     * @param message message to write as an error
     */
    public void error(String message);
    
    
    /**
     * Write a message out as a debug message.
     *
     * @param message message to write
     */
    public void debug(String message);
    
    /**
     * Get whether logging is enabled.
     *
     * @return true if logging is enabled
     */
    public boolean isLogEnabled();
}
