package com.wellerix.cmf.service;

import static com.wellerix.cmf.model.Enums.HostCDHVersion.CDH5;
import static com.wellerix.cmf.service.Enums.ScmHealth.BAD;
import static com.wellerix.cmf.service.Enums.ScmHealth.CONCERNING;
import static com.wellerix.cmf.service.Enums.ScmHealth.GOOD;
import static com.wellerix.cmf.service.Enums.ScmHealth.UNKNOWN;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;

import org.joda.time.Instant;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests host health derived from heartbeat age, hostname mismatch and duplicate-hostname flags,
 * both through getHealthDetails directly and through persisted hosts.
 */
public class HostHandlerTest extends BaseTest {
  @BeforeClass
  public static void setupTest() {
    // The ScmServer topology is wired to return mocked object during testing.
    // Therefore change the hostHandler.isHostHealthy to callRealMethod
    when(hostHandler.isHostHealthy(any(DbHost.class))).thenCallRealMethod();
    // host3 reuses the hostname "host1"; it is only looked up and never initialized, so it serves
    // as the UNKNOWN case.
    TestUtils.interpretCli(sdp, newArrayList(
        "createhost host1 host1 1.1.1.1 /default",
        "createhost host2 host2 2.2.2.2 /default",
        "createhost host3 host1 3.3.3.3 /default",
        "createhost host4 host4 4.4.4.4 /default",
        "createhost host5 host5 5.5.5.5 /default"));
  }

  @Test
  public void getHealthDetails() {
    HostHandler handler = shr.getHostHandler();

    // Thresholds in seconds: GOOD below 5 seconds since heartbeat, CONCERNING from 5 seconds, BAD
    // from the 10-second threshold.
    long hbInterval = 1L;
    long hbBad = 10L;
    long hbConcerning = 5L;
    HostHandler.ScmHealthDetails details;
    // Before setHeartbeatServerStarted, a host with no heartbeat is UNKNOWN with no countdown,
    // because the server cannot tell missing heartbeats from not yet listening.
    details = handler.getHealthDetails(null, hbInterval, hbBad, hbConcerning);
    assertEquals(UNKNOWN, details.health);
    assertEquals(null, details.secondsUntilHealthChange);

    handler.setHeartbeatServerStarted();

    // After the heartbeat server starts, a missing heartbeat is still UNKNOWN but now carries a
    // countdown until the health changes. The thresholds are scaled by 1000 here.
    details = handler.getHealthDetails(null, hbInterval * 1000, hbBad * 1000,
        hbConcerning * 1000);
    assertEquals(UNKNOWN, details.health);
    assertNotNull(details.secondsUntilHealthChange);

    // At 0 seconds since heartbeat, it's GOOD for 5 seconds
    details = handler.getHealthDetails(0L, hbInterval, hbBad, hbConcerning);
    assertEquals(GOOD, details.health);
    // Countdown is the threshold minus elapsed time, for example 5 - 0 = 5 seconds until
    // CONCERNING.
    assertEquals(new Long(hbConcerning - 0), details.secondsUntilHealthChange);

    // At 4 seconds since heartbeat, it's GOOD for 1 more second
    details = handler.getHealthDetails(4L, hbInterval, hbBad, hbConcerning);
    assertEquals(GOOD, details.health);
    assertEquals(new Long(hbConcerning - 4), details.secondsUntilHealthChange);

    // At 5 seconds since heartbeat, it's CONCERNING for 5 more seconds
    details = handler.getHealthDetails(5L, hbInterval, hbBad, hbConcerning);
    assertEquals(CONCERNING, details.health);
    // At exactly 5 seconds the host is already CONCERNING, so the concerning boundary is
    // inclusive. The countdown to BAD is 10 - 5 = 5.
    assertEquals(new Long(hbBad - 5), details.secondsUntilHealthChange);

    // At 11 seconds since heartbeat, it's BAD indefinitely
    details = handler.getHealthDetails(11L, hbInterval, hbBad, hbConcerning);
    assertEquals(BAD, details.health);
    // BAD has no later state, so the countdown is null.
    assertNull(details.secondsUntilHealthChange);

    // Test hostname mismatch
    details = handler.getHealthDetails(null, 0L, hbInterval, hbBad,
        hbConcerning, true, false, false, "", null);
    assertEquals(BAD, details.health);
    assertNull(details.secondsUntilHealthChange);

    // Test duplicate hostname
    details = handler.getHealthDetails(null, 0L, hbInterval, hbBad,
        hbConcerning, false, true, false, "", null);
    assertEquals(BAD, details.health);
    assertNull(details.secondsUntilHealthChange);

    // Test regular health check
    details = handler.getHealthDetails(null, 0L, hbInterval, hbBad,
        hbConcerning, false, false, false, "", null);
    assertEquals(GOOD, details.health);
    assertEquals(new Long(hbConcerning - 0), details.secondsUntilHealthChange);

    // The start time is stubbed 5000 ms in the past, so the elapsed duration must be positive.
    when(handler.getHeartbeatServerStartTime())
        .thenReturn(new Instant().minus(5000L));
    assertTrue(handler.getDurationSinceHeartbeatServerStarted()
        .getMillis() > 0);
  }

  @Test
  public void testBadHealthHost() {
    // Put a heartbeat in the past a host to make the ScmServer health report BAD
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // Each test rolls back its transaction, so host state changes do not leak between tests that
    // share the class-level hosts.
    cmfEM.begin();

    try {
      // Initialize and set host1 to be Bad
      TestUtils.initHost(cmfEM, "host1", CDH5);
      TestUtils.badHost(cmfEM, "host1");

      DbHost host = cmfEM.findHostByHostId("host1");
      // The heartbeat of this host is not updated and the health is bad
      assertEquals(hostHandler.health(host), BAD);
      assertFalse(hostHandler.isHostHealthy(host));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHostNameMismatchBadHealth() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      TestUtils.initHost(cmfEM, "host4", CDH5);
      // Report a different host id
      TestUtils.hostNameSwitch(cmfEM, "host4");

      DbHost host = cmfEM.findHostByHostId("host4");
      // The host id of this host does not match and the health is bad
      assertEquals(hostHandler.health(host), BAD);
      assertFalse(hostHandler.isHostHealthy(host));
      assertEquals(host.getName(), "host4");
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHostNameMismatchConcerningHealth() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      TestUtils.initHost(cmfEM, "host5", CDH5);
      // Report a different host id with the help from the heartbeats
      TestUtils.hostNameSwitchConcerning(cmfEM, "host5");
      DbHost host = cmfEM.findHostByHostId("host5");
      // The host id of this host does not match and the health is concerning
      assertEquals(hostHandler.health(host), CONCERNING);
      // A hostname mismatch that ends up only CONCERNING still counts as healthy, unlike the BAD
      // cases.
      assertTrue(hostHandler.isHostHealthy(host));
      assertEquals(host.getName(), "host5");
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHealthyHost() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      TestUtils.initHost(cmfEM, "host2", CDH5);

      DbHost host = cmfEM.findHostByHostId("host2");
      // The heartbeat is just updated and the health is good
      assertEquals(hostHandler.health(host), GOOD);
      assertTrue(hostHandler.isHostHealthy(host));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testUnknownHealthHost() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      // host3 is created but not initialized.
      DbHost host = cmfEM.findHostByHostId("host3");
      // A host that was never initialized has no heartbeat, so it is UNKNOWN, and UNKNOWN is not
      // healthy.
      assertEquals(hostHandler.health(host), UNKNOWN);
      assertFalse(hostHandler.isHostHealthy(host));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
