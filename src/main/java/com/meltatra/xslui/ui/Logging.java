package com.meltatra.xslui.ui;

import com.meltatra.xslui.xslutil.DefaultXSLXMLLogHandler;
import com.meltatra.xslui.xslutil.XSLXMLLogHandler;

/**
 * Static trace and error log on stderr. Errors are always written; a trace line only when its
 * level is at most the trace level of the system property com.meltatra.xslui.traceLevel (default
 * 0: no trace).
 */
public class Logging {

    public static final String TRACE_LEVEL_PROPERTY = "com.meltatra.xslui.traceLevel";

    public static void trace(int level, String message) {
        // The property is read on each call, so the level can be changed while running.
        if (level <= Integer.getInteger(TRACE_LEVEL_PROPERTY, 0).intValue()) {
            _logHandler.debug(message);
        }
    }

    public static void error(int level, String message) {
        _logHandler.error(message);
    }

    private static XSLXMLLogHandler _logHandler = new DefaultXSLXMLLogHandler();
}
