/*
 * Checked exception carrying a numeric reason code. Its message starts with the text from a static
 * table at that code's index, optionally followed by " : " and caller detail. The stored reason,
 * returned by getReason, falls back to UNKNOWN_REASON when the given code lies outside
 * UNKNOWN_REASON..LAST_ERROR.
 */
package com.meltatra.xslui.dbtrans;

/**
 * Error Wrapper for DB Translation stuff
 *
 */
public class DbTransException extends Exception {
    
    /**
     * Set once by a constructor; it is always a code in the accepted range, never the raw argument
     * when that is out of range.
     */
    private int _reason;

    public static final int UNKNOWN_REASON = 0;
    public static final int CANT_READ_XLATE_FILE = 1;
    public static final int IMPROPER_FORMAT_IN_XLATE = 2;
    public static final int DOM_ERROR = 3;
    public static final int DB_XML_ERROR = 4;
    public static final int DB_READ_FORMAT_ERROR = 5;
    public static final int DB_READ_ERROR = 6;
    public static final int DB_TYPE_ERROR = 7;
    public static final int NO_FIELD_MATCH = 8;
    public static final int TOO_MANY_CONSTANT_ATTR = 9;
    public static final int INVALID_PARAMETER = 10;
    public static final int XML_NOT_IN_ORDER = 11;

    /**
     * Upper bound shared by both constructors' range checks and table lookups.
     */
    private static final int LAST_ERROR = 12;

    public DbTransException(int reason, String reasonStr) {
        // Codes above LAST_ERROR take entry 0; e.g. reason 2 with "x.xml" gives "Improper format
        // in Translation File. : x.xml".
        super ( _messageTable[((reason <= LAST_ERROR)?reason:UNKNOWN_REASON)] + " : " + reasonStr);
        if((reason >= UNKNOWN_REASON) && (reason <= LAST_ERROR)) {
            _reason = reason;
        } else {
            _reason = UNKNOWN_REASON;
        }
    }
    public DbTransException(int reason) {
        // The message is the table entry alone, with no " : " suffix.
        super ( _messageTable[reason <= LAST_ERROR?reason:UNKNOWN_REASON]);
        if((reason >= UNKNOWN_REASON) && (reason <= LAST_ERROR)) {
            _reason = reason;
        } else {
            _reason = UNKNOWN_REASON;
        }
    }

    // get the reason ID issued.
    public int getReason() {
        return _reason;
    }

    // a static error message list.
    static String[] _messageTable = { "Unknown reason.",
                                      "Cannot read Translation File.",
                                      "Improper format in Translation File.",
				      "DOM or XPathTool error processing xlate table.",
                                      "Improper XML format in DB field.",
                                      "Invalid DbRead class name.",
                                      "Error instantiating DbRead class.",
                                      "Attempted DB read from incorrect Object type.",
                                      "No field matched dictionnary.",
                                      "Too many constant attributes in xlate doc.",
				      "Invalid parameter.",
				      "XML is not in xlate Order"
                                      };

}
