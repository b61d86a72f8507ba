/*
 * Builds LDAP connection pools from configuration properties, or reuses them, keeping them in a
 * static table keyed by host, port and bind DN. getLDAPPool reads the settings under a
 * caller-supplied prefix, then returns the pool already stored for that key or creates and stores
 * a new one. destroyPool shuts down every stored pool and empties the table. Both methods are
 * synchronized on the class, so a lookup and a teardown never interleave.
 */
package com.meltatra.xslui.tools;

import com.meltatra.xslui.ui.Logging;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

public class LDAPConfigReader {

    public static final String LDAPHOST = "ldaphost";
    public static final String LDAPPORT = "ldapport";
    public static final String LDAPBINDDN = "ldapbinddn";
    public static final String LDAPBINDCRED = "ldapbindcred";
    public static final String LDAPVERSION = "ldapversion";
    public static final String LDAPPOOLMIN = "ldappoolmin";
    public static final String LDAPPOOLMAX = "ldappoolmax";
    public static final String LDAPPOOLTIMEOUT = "ldappooltimeout";//in seconds
    private static int _port = LDAPConnection.DEFAULT_PORT;
    private static Hashtable _poolTable = null;

    /**
     * Reads the ldap config details given the propertyreader
     * handle
     */
    public static synchronized LDAPPool getLDAPPool (PropertyReader prop_reader,
                                        String ldapPrefix)
        throws LDAPException {

        // Each property name is the prefix plus a suffix constant, so the prefix "auth." reads
        // "auth.ldappoolmin". The second argument is the fallback value.
        int ldapPoolMin =
            prop_reader.getIntProperty (ldapPrefix + LDAPPOOLMIN, 1);
        int ldapPoolMax =
            prop_reader.getIntProperty (ldapPrefix + LDAPPOOLMAX, 4);
        int ldapPoolTimeOut =
            prop_reader.getIntProperty (ldapPrefix + LDAPPOOLTIMEOUT, 10);
        String ldapHost =
            prop_reader.getStringProperty (ldapPrefix + LDAPHOST, "localhost");
        int ldapPort =
            prop_reader.getIntProperty (ldapPrefix + LDAPPORT, _port);
        int ldapVersion =
            prop_reader.getIntProperty (ldapPrefix + LDAPVERSION, 3);
        String ldapBindDN =
            prop_reader.getStringProperty (ldapPrefix + LDAPBINDDN,
                                           "anonymous");
        String ldapBindCred =
            prop_reader.getStringProperty (ldapPrefix + LDAPBINDCRED, "");

        // The key leaves out pool sizes, timeout, version and credential, so configurations that
        // differ only in those share whichever pool was created first. For example, host ldap1
        // with port 389 and DN anonymous gives the key ldap1:389:anonymous.
        String poolLookupKey =
            ldapHost + ":" + ldapPort + ":" + ldapBindDN;
        if ((_poolTable != null) && (_poolTable.containsKey(poolLookupKey))) {
            Logging.trace(1,
                          "Pool exists for -> " + poolLookupKey);
            return (LDAPPool)_poolTable.get(poolLookupKey);
        } else {
            Logging.trace(1,
                          "Pool doesn't exists for -> " +
                          poolLookupKey + " so creating a new one");
            // The constructor opens the minimum number of connections at once, so a connect
            // failure throws here and nothing is stored.
            LDAPPool l_pool = new LDAPPool(ldapPoolMin,
                                           ldapPoolMax,
                                           ldapPoolTimeOut,
                                           ldapHost,
                                           ldapPort,
                                           ldapBindDN,
                                           ldapBindCred,
                                           ldapVersion);
            if (_poolTable == null) {
                _poolTable = new Hashtable();
            }

            _poolTable.put(poolLookupKey, l_pool);
            return l_pool;
        }

    }

    /**
     * Only pools created after this call use the new fallback port; existing pools keep theirs.
     */
    public static void setDefaultPort (int port) {
        _port = port;
    }

    public static synchronized void destroyPool() {
        if (_poolTable == null) {
            return;
        }
        Set keys = _poolTable.keySet();
        Iterator itor = keys.iterator();
        while (itor.hasNext()) {
            String key = (String) itor.next();
            LDAPPool l_pool = (LDAPPool)_poolTable.get(key);
            if (l_pool != null) {
                l_pool.destroy();
            }
            // Removing through the iterator empties the table, so a later getLDAPPool builds a
            // fresh pool instead of returning a destroyed one.
            itor.remove();
        }
    }
}
