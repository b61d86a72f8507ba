/*
 * Prefixes and delimiters for recognising and splitting translation expressions; every db: form
 * also starts with DB, so a DB check alone matches them all.
 */
package com.meltatra.xslui.dbtrans;

/**
 * Misc. Constants for DB translation expressions.
 */
public class DbTransConstants {

    public static final String EXPR_EXPR = "db:expr:";

    public static final String CONF_EXPR = "db:config:";

    public static final String VAR_EXPR = "db:var:";
    
    public static final String PARAM_EXPR = "db:param:";

    public static final String DB = "db:";

    public static final String COUNT_EXPR = "db:count:";

    public static final String XML_EXPR = "db:xml:";
    
    public static final String OC = "oc:";

    public static final String BRACKET_OPEN = "[";

    public static final String BRACKET_CLOSED = "]";

    /**
     * A regex for String.split, where the escaped pipe splits on a literal '|' character.
     */
    public static final String DBVAL_SEPARATOR = "\\|";
}
