/*
 * Checks which CDH releases the first-run detect function reports for a two-host cluster at
 * CDH5_8_0, with each input mocked. The release detector returns a multimap from each release to
 * the hosts reporting it, the host handler returns each host's health, and each host's
 * commissioned flag is stubbed. Each test passes setHrh one entry per host, then compares either
 * the full key set of detectedReleases or, through getDetectedReleases, only the releases mapped
 * to an empty host set. setHrh relies on the detector and host handler mocks that setupTest
 * creates.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.components.ReleaseDetector;
import com.wellerix.cmf.service.upgrade.UpgradedHeartbeatWaitCmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class FirstRunReleaseDetectionTest extends MockBaseTest {
  private DbCluster cluster;
  private DbHost host;
  private DbHost host2;
  private HostHandler hostHandler;
  private ReleaseDetector detector;
  private CmdWorkCtx ctx;

  @Before
  public void setupTest() {
    cluster = createCluster(1L, "test", CdhReleases.CDH5_8_0);
    host = createHost(1L, "foo-1", "foo-1", cluster);
    host2 = createHost(2L, "foo-2", "foo-2", cluster);

    // These stubs route sdp.getReleaseDetector() and shr.getHostHandler() to mocks that setHrh
    // configures for each test; ctx in turn answers getServiceDataProvider with sdp.
    detector = Mockito.mock(ReleaseDetector.class);
    Mockito.when(sdp.getReleaseDetector()).thenReturn(detector);

    hostHandler = Mockito.mock(HostHandler.class);
    Mockito.when(shr.getHostHandler()).thenReturn(hostHandler);

    ctx = Mockito.mock(CmdWorkCtx.class);
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
  }

  /**
   * One host's scenario: the release it reports (null for none), the health the handler returns
   * for it, and whether it is commissioned.
   */
  class HostReleaseHealth {
    private DbHost host;
    private Release release;
    private Enums.ScmHealth health;
    private boolean commissioned;

    public HostReleaseHealth(
        DbHost host, Release release, Enums.ScmHealth health,
        boolean commissioned) {
      this.host = host;
      this.release = release;
      this.health = health;
      this.commissioned = commissioned;
    }
  }

  /**
   * Given list of hosts, releases, and their desired health,
   * sets up mocks to make calls to detect and health work as expected.
   */
  public void setHrh(List<HostReleaseHealth> list) {
    // detectCluster is stubbed only for this test's cluster, returning an info mock whose detected
    // releases are filled in below.
    ReleaseDetector.ReleaseInfo info =
        Mockito.mock(ReleaseDetector.ReleaseInfo.class);
    Mockito.when(detector.detectCluster(cluster)).thenReturn(info);

    Multimap<Release, DbHost> detectedReleases = HashMultimap.create();
    for (HostReleaseHealth hrh : list) {
      // A host with a null release is left out of the multimap, so it appears under no release.
      if (hrh.release != null) {
        detectedReleases.put(hrh.release, hrh.host);
      }
      // A later stub for the same host replaces an earlier one, so each host should appear only
      // once in the list.
      Mockito.when(hostHandler.health(hrh.host)).thenReturn(hrh.health);
      // Stubbing isCommissioned needs hrh.host to be a Mockito mock, which createHost must supply.
      Mockito.when(hrh.host.isCommissioned()).thenReturn(hrh.commissioned);
    }

    // HashMultimap keeps one entry per release and host pair; two hosts reporting CDH5_8_0 put
    // both under that single key.
    Mockito.when(info.getDetectedReleases()).thenReturn(detectedReleases);
  }

  @Test
  public void testPos() {
    // Both hosts report CDH5_8_0 and are GOOD and commissioned, so the key set is expected to be
    // exactly that release.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.GOOD, true),
        new HostReleaseHealth(host2, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.GOOD, true)));

    Assert.assertEquals(
        Sets.newHashSet(CdhReleases.CDH5_8_0),
        UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
            .detectedReleases(cluster, ctx, false).keySet());
  }

  // reporting release + healthy => pos
  // reporting release + bad => neg
  @Test
  public void testHealthyReportingAndBadReporting() {
    // Only releases whose host set is empty are counted here; even with host2 BAD while reporting,
    // CDH5_8_0 is expected to map to no hosts.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.GOOD, true),
        new HostReleaseHealth(host2, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.BAD, true)));

    Assert.assertEquals(Sets.newHashSet(CdhReleases.CDH5_8_0),
        getDetectedReleases());
  }

  // reporting release + not reporting release => neg
  // reporting release + bad => neg
  @Test
  public void testHealthyNotReportingBadReporting() {
    // The GOOD host reports nothing and the BAD host reports CDH5_8_0; no release is expected to
    // map to an empty host set.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, null, Enums.ScmHealth.GOOD, true),
        new HostReleaseHealth(host2, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.BAD, true)));

    Assert.assertEquals(Sets.newHashSet(), getDetectedReleases());
  }

  // not reporting release + not reporting release => neg
  // not reporting release + bad => neg
  @Test
  public void testHealthyNotReportingBadNotReporting() {
    // Neither host reports, so the detector's multimap is empty and no release is expected.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, null, Enums.ScmHealth.GOOD, true),
        new HostReleaseHealth(host2, null, Enums.ScmHealth.BAD, true)));

    Assert.assertEquals(
        Sets.newHashSet(),
        UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
            .detectedReleases(cluster, ctx, false).keySet());
  }

  // reporting release + healthy => pos
  // not reporting release + bad => ignored
  @Test
  public void testHealthReportingAndBadNotReporting() {
    // host2 is BAD but reports no release, and the result is still expected to be CDH5_8_0 alone.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.GOOD, true),
        new HostReleaseHealth(host2, null, Enums.ScmHealth.BAD, true)));

    Assert.assertEquals(
        Sets.newHashSet(CdhReleases.CDH5_8_0),
        UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
            .detectedReleases(cluster, ctx, false).keySet());
  }

  // reporting release + healthy => pos
  // not reporting release + decommissioned => ignored
  @Test
  public void testDecommissionedHostWithGoodHealth() {
    // The decommissioned GOOD host reports nothing and does not change the expected key set.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.GOOD, true),
        new HostReleaseHealth(host2, null, Enums.ScmHealth.GOOD, false)));

    Assert.assertEquals(
        Sets.newHashSet(CdhReleases.CDH5_8_0),
        UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
            .detectedReleases(cluster, ctx, false).keySet());
  }

  // reporting release + healthy => pos
  // not reporting release + bad => ignored
  @Test
  public void testDecommissionedHostWithBadHealth() {
    // A decommissioned BAD host reporting nothing is also expected to leave the result at
    // CDH5_8_0.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.GOOD, true),
        new HostReleaseHealth(host2, null, Enums.ScmHealth.BAD, false)));

    Assert.assertEquals(
        Sets.newHashSet(CdhReleases.CDH5_8_0),
        UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
            .detectedReleases(cluster, ctx, false).keySet());
  }

  // reporting release => pos (if only reporting hosts considered)
  // not reporting release => ignored
  @Test
  public void testAllHostsDecommissionedOneReporting() {
    // Both hosts are decommissioned, yet the reporting one is still expected to yield CDH5_8_0.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, CdhReleases.CDH5_8_0,
            Enums.ScmHealth.GOOD, false),
        new HostReleaseHealth(host2, null, Enums.ScmHealth.BAD, false)));

    Assert.assertEquals(
        Sets.newHashSet(CdhReleases.CDH5_8_0),
        UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
            .detectedReleases(cluster, ctx, false).keySet());
  }

  // not reporting release => neg
  @Test
  public void testAllHostsDecommissionedNoneReporting() {
    // No host reports a release, so the key set is expected to be empty even though host is GOOD.
    setHrh(Lists.newArrayList(
        new HostReleaseHealth(host, null, Enums.ScmHealth.GOOD, false),
        new HostReleaseHealth(host2, null, Enums.ScmHealth.BAD, false)));

    Assert.assertEquals(
        Sets.newHashSet(),
        UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
            .detectedReleases(cluster, ctx, false).keySet());
  }

  // Returns the detected releases whose host set is empty.
  private Set<Release> getDetectedReleases() {
    // Maps.filterEntries returns a filtered view of the function's result, and only its key set is
    // returned.
    return
        Maps.filterEntries(
            UpgradedHeartbeatWaitCmdWork.DetectFunction.DETECT_FOR_FIRST_RUN
                .detectedReleases(cluster, ctx, false),
            new Predicate<Map.Entry<Release, Set<DbHost>>>() {
              @Override
              public boolean apply(Map.Entry<Release, Set<DbHost>> input) {
                return input.getValue().isEmpty();
              }
            })
            .keySet();
  }
}
