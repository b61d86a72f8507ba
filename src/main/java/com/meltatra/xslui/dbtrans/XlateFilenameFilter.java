/*
 * Accepts a file only when its name begins with "xlate-", ignoring the directory; "xlate-a.xml"
 * passes, "a.xml" fails.
 */
package com.meltatra.xslui.dbtrans;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter for translation files.
 *
 */
public class XlateFilenameFilter implements FilenameFilter {
    private static final String prefix = "xlate-";

    public boolean accept(File dir, String name) {
        if(name.startsWith(prefix)) {
            return true;
        } else {
            return false;
        }
    }
}
