/*
 * Tests convertPostVersionChange of the Impala 6.1 handler on a mocked CDH 6.0.0 cluster with five
 * hosts, each holding one IMPALAD role in the default role group. Each test stubs every host's
 * physical memory, runs the conversion and checks whether the embedded Java heap size parameter
 * was written for the service. The check goes through the base test's operations manager. In the
 * cases shown, any known host memory leads to one write of 256 MiB, and when no host reports
 * memory the parameter is never written.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class Impala61Test extends MockBaseTest {
  private static final NumericParamSpec IMPALAD_HEAPSIZE =
      ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE;

  private Impala61 upgradeHandler;
  private DbService impalaService;
  private DbHost host1;
  private DbHost host2;
  private DbHost host3;
  private DbHost host4;
  private DbHost host5;

  @Before
  public void init()  {
    // Skips every test, rather than failing it, when CDH 6.1.0 is not in the supported release
    // set.
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(CdhReleases.CDH6_1_0));
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .hostCount(5)
        .services("IMPALA")
        .roles("impala1", "HOST1", ImpalaServiceHandler.RoleNames.IMPALAD.name())
        .roles("impala1", "HOST2", ImpalaServiceHandler.RoleNames.IMPALAD.name())
        .roles("impala1", "HOST3", ImpalaServiceHandler.RoleNames.IMPALAD.name())
        .roles("impala1", "HOST4", ImpalaServiceHandler.RoleNames.IMPALAD.name())
        .roles("impala1", "HOST5", ImpalaServiceHandler.RoleNames.IMPALAD.name())
        .createRolesInDefaultRcgs(true)
        .build();
    impalaService = cluster.getService("impala1");
    host1 = cluster.getHost("HOST1");
    host2 = cluster.getHost("HOST2");
    host3 = cluster.getHost("HOST3");
    host4 = cluster.getHost("HOST4");
    host5 = cluster.getHost("HOST5");
    upgradeHandler = new Impala61(sdp);
  }

  @Test
  public void testConvertPostVersionChange() {
    // The five hosts have 16, 4, 8, 1 and 32 GiB. host4, at 1 GiB, is the smallest, and the
    // expected write is 256 MiB.
    when(host1.getTotalPhysMemBytes()).thenReturn(16L * 1024L * 1024L * 1024L);
    when(host2.getTotalPhysMemBytes()).thenReturn(4L * 1024L * 1024L * 1024L);
    when(host3.getTotalPhysMemBytes()).thenReturn(8L * 1024L * 1024L * 1024L);
    when(host4.getTotalPhysMemBytes()).thenReturn(1L * 1024L * 1024L * 1024L);
    when(host5.getTotalPhysMemBytes()).thenReturn(32L * 1024L * 1024L * 1024L);

    upgradeHandler.convertPostVersionChange(em, impalaService);
    verifyConfigIsUpdated(256L * 1024L * 1024L);
  }

  @Test
  public void testConvertPostVersionChangeUnavailableHostInfo() {
    // Only host4 reports memory, again 1 GiB, and the expected value is again 256 MiB, so hosts
    // with null memory do not change the outcome here.
    when(host1.getTotalPhysMemBytes()).thenReturn(null);
    when(host2.getTotalPhysMemBytes()).thenReturn(null);
    when(host3.getTotalPhysMemBytes()).thenReturn(null);
    when(host4.getTotalPhysMemBytes()).thenReturn(1L * 1024L * 1024L * 1024L);
    when(host5.getTotalPhysMemBytes()).thenReturn(null);

    upgradeHandler.convertPostVersionChange(em, impalaService);
    verifyConfigIsUpdated(256L * 1024L * 1024L);
  }

  @Test
  public void testConvertPostVersionChangeNoHostInfo() {
    when(host1.getTotalPhysMemBytes()).thenReturn(null);
    when(host2.getTotalPhysMemBytes()).thenReturn(null);
    when(host3.getTotalPhysMemBytes()).thenReturn(null);
    when(host4.getTotalPhysMemBytes()).thenReturn(null);
    when(host5.getTotalPhysMemBytes()).thenReturn(null);

    // With every host returning null there is no memory to derive a heap size from, and no write
    // is expected.
    upgradeHandler.convertPostVersionChange(em, impalaService);
    verifyConfigIsNeverUpdated(null);
  }

  /**
   * Every argument goes through a matcher because Mockito rejects calls that mix matchers with
   * plain values. same checks identity, eq checks equality, and anyObject leaves the sixth
   * argument open. times(1) requires exactly one such write.
   */
  private void verifyConfigIsUpdated(Long val) {
    verify(operationsManager, times(1)).setConfig(
        same(em),
        same(IMPALAD_HEAPSIZE),
        eq(val),
        same(impalaService),
        eq(null),
        anyObject(),
        eq(null),
        eq(null));
  }

  private void verifyConfigIsNeverUpdated(Long val) {
    // Matches a write of any value to the heap-size parameter for this service, so no write at all
    // may happen.
    verify(operationsManager, never()).setConfig(
        same(em),
        same(IMPALAD_HEAPSIZE),
        anyObject(),
        same(impalaService),
        eq(null),
        anyObject(),
        eq(null),
        eq(null));
  }
}
