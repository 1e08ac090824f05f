/*
 * Tests the heartbeat checker against mocked hosts and a mocked entity manager, which the checker
 * reaches through a mocked application context. Each test stubs a host lookup by name or by
 * address list, then fixes the heartbeat's last-seen instant. It asserts whether the host counts
 * as heartbeated after a given instant. The polling tests wrap the checker in a spy whose sleep
 * does nothing, so retries run at once and the sleeps can be counted.
 */
package com.wellerix.server.cmf.node.components;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.node.HeartbeatChecker;
import com.google.common.collect.ImmutableList;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.context.ApplicationContext;

/**
 * Unit tests for class {@link HeartbeatChecker}.
 */
@RunWith(MockitoJUnitRunner.class)
public class HeartbeatCheckerTest {

  @Mock private DbHostHeartbeat hostHb;
  @Mock private DbHost host;
  /**
   * Its getHeartbeat is never stubbed, so this Mockito mock returns null for it.
   */
  @Mock private DbHost hostNoHb;
  @Mock private ApplicationContext appCtx;
  @Mock private CmfEntityManager em;
  /**
   * Mockito builds the checker and injects the mocks above into it.
   */
  @InjectMocks HeartbeatCheckerImpl checker;

  @Before
  public void before() {
    when(host.getHeartbeat()).thenReturn(hostHb);

    // A lookup of the entity manager through the context yields the mock em, which each test stubs
    // for host queries.
    when(appCtx.getBean(CmfEntityManager.class))
        .thenReturn(em);
  }

  @Test
  public void testHasHeartbeated() {
    String hostname = "bar.foo.com";
    when(em.findHostByHostName(hostname)).thenReturn(host);

    Instant now = Instant.now();
    when(hostHb.getLastSeen()).thenReturn(now);

    // Only a last-seen strictly after the instant counts, so one millisecond before now passes
    // while now and one millisecond after fail.
    assertTrue(checker.hasHeartbeated(hostname, now.minus(1)));
    assertFalse(checker.hasHeartbeated(hostname, now));
    assertFalse(checker.hasHeartbeated(hostname, now.plus(1)));
  }

  @Test
  public void testHasHeartbeatedNoHb() {
    String hostname = "bar.foo.com";
    when(em.findHostByHostName(hostname)).thenReturn(hostNoHb);
    assertFalse(checker.hasHeartbeated(hostname, Instant.now()));
  }

  @Test
  public void testHasHeartbeatedByAddress() {
    String address = "1.2.3.4";
    when(em.findHostsByAddresses(ImmutableList.of(address)))
        .thenReturn(ImmutableList.of(host));

    Instant now = Instant.now();
    when(hostHb.getLastSeen()).thenReturn(now);

    assertTrue(checker.hasHeartbeatedByAddress(address, now.minus(1)));
    assertFalse(checker.hasHeartbeatedByAddress(address, now));
    assertFalse(checker.hasHeartbeatedByAddress(address, now.plus(1)));
  }

  @Test
  public void testHasHeartbeatedByAddressMultipleHosts() {
    String address = "1.2.3.4";
    // If we have multiple hosts, one will have null HB. We should skip that.
    when(em.findHostsByAddresses(ImmutableList.of(address)))
        .thenReturn(ImmutableList.of(hostNoHb, host));

    Instant now = Instant.now();
    when(hostHb.getLastSeen()).thenReturn(now);
    assertTrue(checker.hasHeartbeatedByAddress(address, now.minus(1)));
  }

  @Test
  public void testCheckFail() throws InterruptedException {
    String hostname = "bar.foo.com";
    when(em.findHostByHostName(hostname)).thenReturn(host);

    Instant now = Instant.now();
    when(hostHb.getLastSeen()).thenReturn(now);

    checker = spy(checker);
    // With sleep stubbed, polling runs without delay, and last-seen never moves past now. So all
    // five attempts of 100 fail and five sleeps are expected.
    doNothing().when(checker).sleep(anyLong());
    assertFalse(checker.check(hostname, false, now, 100, 5, null));
    verify(checker, times(5)).sleep(100);
  }

  @Test
  public void testCheckSuccess() throws InterruptedException {
    // After 3 attempts, we should get a heartbeat.
    String hostname = "bar.foo.com";
    when(em.findHostByHostName(hostname)).thenReturn(host);

    final Instant now = Instant.now();
    when(hostHb.getLastSeen()).thenReturn(now);

    checker = spy(checker);
    doNothing().when(checker).sleep(anyLong());
    assertTrue(checker.check(hostname, false, now, 100, 5,
            new HeartbeatChecker.HeartbeatCheckerCallback() {
      @Override
      public boolean callback(int waitedCount) {
        // On the third callback the stub moves last-seen one millisecond past now, so the next
        // check succeeds and exactly three sleeps occur.
        if (waitedCount == 3) {
          when(hostHb.getLastSeen()).thenReturn(now.plus(1));
        }
        return false;
      }
    }));
    verify(checker, times(3)).sleep(100);
  }
}
