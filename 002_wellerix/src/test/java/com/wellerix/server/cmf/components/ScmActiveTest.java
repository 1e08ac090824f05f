/*
 * Tests the server-activity check: markScmActive reads the stored hostname and last active time
 * through a mocked version DAO, checkScmActive decides from two host strings, a last active
 * instant and a flag, and matchIp compares host strings. Local names come from
 * InetAddress.getLocalHost().toString(), which gives the same "hostname/ip" form as the fixed host
 * fields. One test requires the killOnError system property not to be set to true.
 */
package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbVersionDao;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.Mock;

public class ScmActiveTest {
  private CmfEntityManager em;
  private DbVersionDao dao;
  private EntityManagerFactory emf;
  private String goodHostname = null;
  private final String badHostname = "badhostname";
  private String hostname = null;
  private Instant goodLastActive = null;
  private Instant badLastActive = null;

  // Host entries in "hostname/ip" form.
  private String hostnameX1 = "host-10-17-81-214.lab.example/10.17.81.214";
  private String hostnameX2 = "host-10-17-81-214/10.17.81.214";
  private String hostnameY  = "host-10-17-81-210.lab.example/10.17.81.210";

  private String hostnameZ1 = "host-A.lab.example/10.17.81.214";
  private String hostnameZ2 = "host-B.lab.example/10.17.81.215";

  @Mock
  private CmServerStateSynchronizer cmServerState;

  @Test
  public void testRunScmActive() throws UnknownHostException {
    em = mock(CmfEntityManager.class);
    dao = mock(DbVersionDao.class);
    when(em.getVersionDao()).thenReturn(dao);

    try {
      // If the local host cannot be resolved, the test returns here and passes without checking
      // anything.
      goodHostname = InetAddress.getLocalHost().toString();
    } catch (UnknownHostException e) { return; }
    new ScmActive(emf, cmServerState);

    // Good host.
    when(dao.getHostname()).thenReturn(goodHostname);
    assertTrue(ScmActive.markScmActive(em, false));

    // Bad host.
    when(dao.getHostname()).thenThrow(UnknownHostException.class);
    try {
      assertTrue(ScmActive.markScmActive(em, false));
    } catch (UnknownHostException e) { }
  }

  @Test
  public void testRunScmActiveAtBootup() throws UnknownHostException {
    em = mock(CmfEntityManager.class);
    dao = mock(DbVersionDao.class);
    when(em.getVersionDao()).thenReturn(dao);

    try {
      goodHostname = InetAddress.getLocalHost().toString();
    } catch (UnknownHostException e) { return; }
    goodLastActive = org.joda.time.Instant.now();
    new ScmActive(emf, cmServerState);

    // Good host.
    when(dao.getHostname()).thenReturn(goodHostname);
    when(dao.getLastActiveTime()).thenReturn(goodLastActive);
    // Same check as testRunScmActive with the flag true and the last active time stubbed to now.
    assertTrue(ScmActive.markScmActive(em, true));

    // Bad host.
    when(dao.getHostname()).thenThrow(UnknownHostException.class);
    try {
      assertTrue(ScmActive.markScmActive(em, true));
    } catch (UnknownHostException e) { }
  }

  @Test
  public void testWildCardAddress() throws UnknownHostException {
    // A boolean network behavior test to verify that InetAddress exposes the right behavior.
    InetAddress ia0 = InetAddress.getByName("0.0.0.0");
    InetAddress ia1 = InetAddress.getByName("127.0.0.1");
    assertTrue (ia0.isAnyLocalAddress());
    assertFalse(ia1.isAnyLocalAddress());
    assertTrue (ia1.isLoopbackAddress());
  }

  @Test
  public void testScmActiveCheck() throws UnknownHostException {
    hostname = InetAddress.getLocalHost().toString();

    goodLastActive = org.joda.time.Instant.now().minus(500L);  //  .5 seconds in the past
    badLastActive  = org.joda.time.Instant.now().minus(30001L); // 30 seconds in the past (+ 1ms)

    // Across these cases equal host strings pass whatever the age and flag; a different host
    // passes only with the flag true and a time 30.001 seconds old, and fails at 0.5 seconds old
    // or with the flag false.
    assertTrue (ScmActive.checkScmActive(hostname, goodLastActive, hostname, true));
    assertTrue (ScmActive.checkScmActive(hostname, badLastActive,  hostname, true));
    assertTrue (ScmActive.checkScmActive(hostname, badLastActive,  badHostname, true));
    assertFalse(ScmActive.checkScmActive(hostname, goodLastActive, badHostname, true));
    assertFalse(ScmActive.checkScmActive(hostname, badLastActive, badHostname, false));
    assertFalse(ScmActive.checkScmActive(hostname, goodLastActive, badHostname, false));

    assertTrue (ScmActive.checkScmActive(hostname, goodLastActive, hostname, false));
    assertTrue (ScmActive.checkScmActive(hostname, badLastActive,  hostname, false));

    // Some network/DNS tests.
    assertTrue (ScmActive.checkScmActive(hostnameX1, goodLastActive, hostnameX2, false));
    assertTrue (ScmActive.checkScmActive(hostnameX2, goodLastActive, hostnameX1, true));
    assertFalse(ScmActive.checkScmActive(hostnameY,  goodLastActive, hostnameX1, true));
    assertFalse(ScmActive.checkScmActive(hostnameY,  goodLastActive, hostnameX2, false));
    assertFalse(ScmActive.checkScmActive(hostnameZ1, goodLastActive, hostnameZ2, false));
    assertFalse(ScmActive.checkScmActive(hostnameX1, goodLastActive, badHostname, false));
  }

  @Test
  public void testSystemProperty() {
    // Boolean.parseBoolean yields false for an unset property or any text other than "true" in any
    // letter case, so only that value fails the test.
    boolean value = Boolean.parseBoolean(System.getProperty(
      "com.wellerix.server.cmf.components.scmActive.killOnError")
    );
    assertFalse(value);
  }

  @Test
  public void testMatchIp() {
    assertTrue(ScmActive.matchIp(hostnameX1, hostnameX2));
    assertFalse(ScmActive.matchIp(hostnameX1, hostnameY));
  }
}
