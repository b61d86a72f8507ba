/*
 * Lends LDAP connections from a bounded vector of slots, each pairing a connection with an in-use
 * flag. The constructor opens the minimum number of connections, and more are added one at a time,
 * up to the maximum, when no slot is free. getConnection waits on the vector's monitor while the
 * pool is flagged full; getConnectionNoWait returns null instead. close frees the slot and wakes
 * one waiter. A maximum of 0 disables pooling: each request opens its own connection and close
 * disconnects it.
 */
package com.meltatra.xslui.tools;

import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;

public class LDAPPool  {

    private int _poolMin;
    private int _poolMax;
    /**
     * Held in milliseconds; it is also passed as each connection's TIMELIMIT option.
     */
    private long _timeout;
    private String _host;
    private int _port;
    private String _authdn, _authpw;

    private Vector _pool;
    /**
     * Set when a lookup found no free slot and the pool could not grow; cleared by close.
     */
    private boolean _poolIsFull;
    private boolean _noPool;
    private int _ldapVersion;  // ldap protocol version

    /**
     * Create connection pool
     * @param min minimum # connections
     * @param max max # connections, 0 for no pooling
     * @param timeout timeout in seconds, or in milliseconds if negative
     * @exception LDAPException if the sizes are invalid or a connection cannot be established
     */
    public LDAPPool(int min, int max, int timeout, String host,
                        int port, String authdn, String authpw,
                        int ldapVersion) throws LDAPException {

        if (min < 0) { 
            throw new LDAPException("ConnectionPoolSize invalid:" + min);
        }
        // min 0 with max 0 passes and turns pooling off, while min 2 with max 0 is rejected here.
        if (max < min) {
            throw new LDAPException(
                "ConnectionPoolSize invalid: max = " + max +
                                " < min = " + min);
        }

        _poolMin = min;
        _poolMax = max;

        if (_poolMax == 0) {
            _noPool = true;
        }

        // A timeout of 10 becomes 10000 ms; a timeout of -500 becomes 500 ms.
        if (timeout < 0) {
            _timeout = -timeout;
        } else {
            _timeout = timeout * 1000; //making it in milliseconds
        }

        _host = host;
        _port = port;
        _authdn = authdn;
        _authpw = authpw;
        _ldapVersion = ldapVersion;
        _pool = new Vector();
        _poolIsFull = false;
        setUpPool(_poolMin);
    }

    /**
     * Retrieve an pooled connection
     * @return ldap connection
     * @exception LDAPException if cannot establish connection
     */   
    public LDAPConnection getConnection() throws LDAPException {

        LDAPConnection con = null;
        boolean timedout = false;

        if (!_noPool) {
            // Each pass either returns a connection or flags the pool full; the next pass then
            // waits up to _timeout for close to notify. If the pool is still full after that wait,
            // one more lookup is tried, and if it fails the loop ends and null is returned. A
            // timeout of 0 makes wait block until notified.
            while (!timedout) {
                synchronized (_pool) {
                    if (_poolIsFull) {
                        try {
                            _pool.wait(_timeout);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag; if the pool is still full, the
                            // interrupted wait then counts as a timeout.
                            Thread.currentThread().interrupt();
                        }
                        if (_poolIsFull) { // timedout
                            timedout = true;
                        }
                    }

                    if ((con = getConnFromPool()) != null) {
                        return con;
                    }
                    _poolIsFull = true;
                }
            }
        } else {
            // Without pooling, every call opens a new connection, which close disconnects later.
            con = new LDAPConnection();
            con.setOption (LDAPConnection.TIMELIMIT, new Integer ((int) _timeout));
            con.connect(_ldapVersion, _host, _port, _authdn, _authpw);
        }

        return con;
    }

    /**
     * Retrieve a pooled connection without waiting
     * @return ldap connection, or null if none is available
     * @exception LDAPException if cannot establish connection
     */
    public LDAPConnection getConnectionNoWait() throws LDAPException {

        LDAPConnection con = null;
        if (!_noPool) {
            synchronized (_pool) {
                // A pool flagged full returns null at once without scanning; getConnFromPool can
                // also return null.
                if (!_poolIsFull) {
                    con = getConnFromPool();
                }
            }
        } else {
            con = new LDAPConnection();
            con.setOption (LDAPConnection.TIMELIMIT, new Integer ((int) _timeout));
            con.connect(_ldapVersion, _host, _port, _authdn, _authpw);
        }
        return con;
    }

    /**
     * Return a connection back to pool
     * @return none
     * @exception none
     */
    public void close(LDAPConnection ld) {

        if (ld == null) {
            return;
        }
        if (!_noPool) {
            LDAPConnectionObject co = null;
            int index = -1;
            // Matches by identity; a connection not found in the pool, such as one lent before
            // destroy, is disconnected.
            for (int i = 0; i < _pool.size(); i++) {
                co = (LDAPConnectionObject)_pool.elementAt(i);
                if (co.getLDAPConn() == ld) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                try {
                    ld.disconnect();
                } catch (LDAPException le) {
                }
                return;
            } else {
                co = (LDAPConnectionObject)_pool.elementAt(index);
            }
            synchronized (_pool) {
                // Clearing the flag and calling notify under the monitor lets one waiting
                // getConnection thread retry.
                co.setInUse(false);
                _poolIsFull = false;
                // notify if any thread is waiting
                _pool.notify();
            }
        } else {
            try {
                ld.disconnect();
            } catch (LDAPException le) {
            }
        }
    }

    /**
     * Only idle slots are disconnected here; in-use connections just lose their slot when the
     * vector is cleared.
     */
    public void destroy() {
        synchronized (_pool) {
            for (int i=0; i<_pool.size(); i++) {
                disconnect((LDAPConnectionObject)_pool.elementAt(i));
            }
            _pool.removeAllElements();
        }
    }

    /**
     * Callers hold the _pool monitor. The first free slot is taken; if there is none, the pool
     * grows by one slot below _poolMax. Returns null when every slot is busy and the size has
     * reached the maximum.
     */
    private LDAPConnection getConnFromPool() throws LDAPException {

        LDAPConnection con = null;
        LDAPConnectionObject ldapconnobj = null;
        int pSize = _pool.size();

        for (int i = 0; i < pSize; i++) {
            LDAPConnectionObject co = (LDAPConnectionObject)_pool.elementAt(i);
            if (co.isAvailable()) {
                ldapconnobj = co;
                break;
            }
        }

        // With max 4 and three busy slots, addConnection opens a fourth.
        if ((ldapconnobj == null) && (pSize < _poolMax)) {
            int i = addConnection();
            if (i >= 0) {
                ldapconnobj = (LDAPConnectionObject)_pool.elementAt(i);
            }
        }

        if (ldapconnobj != null) {  // found one connection
            ldapconnobj.setInUse(true);
            con = ldapconnobj.getLDAPConn();
        }

        // reconnect if the connection was dropped; if that fails, the slot is free again
        if (con != null && !con.isConnected()) {
            try {
                con.connect(_ldapVersion, _host, _port, _authdn, _authpw);
            } catch (LDAPException le) {
                // Freeing the slot before rethrowing keeps a failed reconnect from leaving it
                // marked in use forever.
                ldapconnobj.setInUse(false);
                throw le;
            }
        }
        return con;
    }

    private void disconnect(LDAPConnectionObject ldapconnObject) {
        // In-use slots are skipped; idle ones are disconnected and their reference set to null.
        if ((ldapconnObject != null) && (ldapconnObject.isAvailable())) {
            LDAPConnection ld = ldapconnObject.getLDAPConn();
            if ((ld != null) && (ld.isConnected())) {
                try {
                   ld.disconnect();
                } catch (LDAPException e) {}
            }
            ldapconnObject.setLDAPConn(null);
        }
    }

    private int addConnection() throws LDAPException {

        int index=-1;
        // setUpPool either adds exactly one slot or throws, so a current size of 2 targets 3 and
        // returns index 2.
        int size = _pool.size()+1;
        setUpPool(size);
        if (size == _pool.size()) {
            index = size-1;
        }
        return index;
    }

    private void setUpPool(int size) throws LDAPException {

        // Each connection is connected before its slot is added, so a failed connect throws and
        // keeps only the slots already added.
        while (_pool.size() < size) {
            LDAPConnectionObject co = new LDAPConnectionObject();
            LDAPConnection newConn = new LDAPConnection();
            // pass the timeout in milliseconds
            newConn.setOption (LDAPConnection.TIMELIMIT, new Integer ((int) _timeout));
            newConn.connect(_ldapVersion, _host,
                            _port, _authdn, _authpw);
            co.setLDAPConn(newConn);
            co.setInUse(false);
            _pool.addElement(co);
        }
    }

    /**
     * Slots start with inUse false, so a new slot is available until getConnFromPool marks it.
     */
    class LDAPConnectionObject {
        private LDAPConnection ld;
        private boolean inUse; 

        LDAPConnection getLDAPConn() {
            return ld;
        }

        void setLDAPConn(LDAPConnection ld) {
            this.ld = ld;
        }

        void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

        boolean isAvailable() {
            return !inUse;
        }
    }
}
