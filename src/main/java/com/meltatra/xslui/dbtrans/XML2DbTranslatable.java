package com.meltatra.xslui.dbtrans;

/**
 * Interface for an object contonaing DB Entry.
 */
public interface XML2DbTranslatable {
    
    /**
     * Define the db Type for this object.
     */
    public void setDbType(String dbType);

    /**
     * set the db values associated with this key.
     */
    public void setDbValues(String key, String[] value);

    /**
     * remove any db values associated with this key.
     */
    public void removeDbValues(String key);
}
