package com.meltatra.xslui.tools;

/**
 * Interface Comparer<p>
 * XSLUI Application Tools Package
 * Contains interface for comparing two records
 *
 */
public interface Comparer {
    /**
     * Used with sort, comparison
     * between two records of a record set
     *
     * @param rs the record set the records belong to
     * @param o1 the first record
     * @param o2 the second record
     *
     * @return the result of the comparison
     */
    public int compare(Object rs, Object o1, Object o2);
}
