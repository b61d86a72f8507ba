package com.meltatra.xslui.dbtrans;

/**
 * Interface for an object contonaing DB Entry.
 */
public interface DbTranslatable {
    /**
     * lookup a String db field and return its value.
     */
    public String[] getDbValue(String fieldToFetch);

    /**
     * return an array of String containning the available field names
     */
    public String[] getDbTypes();
}
