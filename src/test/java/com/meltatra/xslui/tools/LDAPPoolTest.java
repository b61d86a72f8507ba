/*
 * Starts an in-memory UnboundID directory on a loopback port chosen by the OS, with one bind
 * credential and two entries. A property file with keys prefixed "dir." points LDAPConfigReader at
 * it, and the tests check pool caching, lending and returning, a failed reconnect, a missing
 * server, and pooling turned off. After each test the shared pool is destroyed before the server
 * stops, so the next test builds a new pool.
 */
package com.meltatra.xslui.tools;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the pool against UnboundID's in-memory directory server on a loopback port.
 */
public class LDAPPoolTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private InMemoryDirectoryServer _server;

  @Before
  public void startServer() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
    // Port 0 lets the OS pick a free port, which the tests read back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
      "default", InetAddress.getLoopbackAddress(), 0, null));
    _server = new InMemoryDirectoryServer(config);
    // The base entry has to exist before the entry below it can be added.
    _server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    _server.add("dn: uid=ann,dc=example,dc=com", "objectClass: inetOrgPerson",
                "uid: ann", "cn: Ann", "sn: Lee");
    _server.startListening();
  }

  @After
  public void stopServer()
  {
    // getLDAPPool hands back the same pool on later calls, so it is destroyed here or the next
    // test would get a pool bound to a stopped server.
    LDAPConfigReader.destroyPool();
    _server.shutDown(true);
  }

  private PropertyReader config(int port, int poolMin, int poolMax) throws Exception
  {
    File file = tmp.newFile();
    // The keys carry the "dir." prefix that is passed to getLDAPPool.
    Files.write(file.toPath(), ("dir.ldaphost=127.0.0.1\ndir.ldapport=" + port +
      "\ndir.ldapbinddn=cn=admin,dc=example,dc=com\ndir.ldapbindcred=secret" +
      "\ndir.ldappoolmin=" + poolMin + "\ndir.ldappoolmax=" + poolMax + "\n").getBytes("UTF-8"));
    return new PropertyReader(file);
  }

  @Test
  public void pooledConnectionsSearchAndAreLentBack() throws Exception
  {
    PropertyReader config = config(_server.getListenPort(), 1, 2);
    LDAPPool pool = LDAPConfigReader.getLDAPPool(config, "dir.");
    // The same config and prefix give back the cached pool object.
    assertSame(pool, LDAPConfigReader.getLDAPPool(config, "dir."));

    LDAPConnection first = pool.getConnection();
    LDAPSearchResults results = first.search("dc=example,dc=com", LDAPConnection.SCOPE_SUB,
                                             "(uid=ann)", null, false);
    assertEquals("uid=ann,dc=example,dc=com", results.next().getDN());

    LDAPConnection second = pool.getConnection();
    assertNotSame(first, second);
    // With poolMax 2 and both connections lent, getConnectionNoWait is expected to return null
    // rather than wait.
    assertNull(pool.getConnectionNoWait());
    pool.close(second);
    // The connection given back is the one lent next.
    assertSame(second, pool.getConnectionNoWait());

    LDAPConfigReader.destroyPool();
    // After destroyPool a new pool is built.
    assertNotSame(pool, LDAPConfigReader.getLDAPPool(config, "dir."));
  }

  @Test
  public void aFailedReconnectGivesTheSlotBack() throws Exception
  {
    LDAPPool pool = LDAPConfigReader.getLDAPPool(config(_server.getListenPort(), 1, 1), "dir.");
    LDAPConnection con = pool.getConnection();
    pool.close(con);
    _server.shutDown(true);
    // Polls up to 500 times at 10 ms, about 5 seconds, until the client sees the connection
    // closed.
    for (int wait = 0; con.isConnected() && wait < 500; wait++)
      Thread.sleep(10);
    // the second call finds the slot free and tries again, rather than finding the pool full
    for (int i = 0; i < 2; i++)
    {
      try
      {
        pool.getConnectionNoWait();
        fail("connection lent while the server is down");
      }
      catch (LDAPException expected)
      {
      }
    }
  }

  @Test(expected = LDAPException.class)
  public void noServerAtThePortIsAnLDAPException() throws Exception
  {
    // Binding port 0 and closing the socket right away gives a port that very likely has no server
    // listening.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    int freePort = socket.getLocalPort();
    socket.close();
    // The LDAPException is expected from getLDAPPool itself, so building the pool already
    // connects.
    LDAPConfigReader.getLDAPPool(config(freePort, 1, 2), "dir.");
  }

  @Test
  public void withoutPoolingEachConnectionIsItsOwn() throws Exception
  {
    // With min and max 0, each getConnection is expected to open a new connection.
    LDAPPool pool = LDAPConfigReader.getLDAPPool(config(_server.getListenPort(), 0, 0), "dir.");
    LDAPConnection first = pool.getConnection();
    LDAPConnection second = pool.getConnection();
    assertNotSame(first, second);
    assertTrue(second.isConnected());
    pool.close(first);
    // close is expected to disconnect the connection given back, not keep it, and to leave the
    // other one connected.
    assertFalse(first.isConnected());
    assertTrue(second.isConnected());
  }
}
