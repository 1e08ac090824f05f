/*
 * Checks how ParcelsDiffer decides whether a role process or a client config is stale with respect
 * to parcels, and what diff it reports. A subclass replaces the parcel lookups with two fixed
 * sets, actual and expected, so each test only chooses those sets. The mocks are then stubbed as a
 * chain from process or client config down to the host's parcel status. Every case is asked
 * through the role path (handler, role and two processes) and through the client-config path (two
 * client configs), and both must agree. Later tests cut single links of that chain and expect the
 * result to fall back to FRESH.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.model.ConfigStalenessStatus.FRESH;
import static com.wellerix.cmf.model.ConfigStalenessStatus.STALE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ParcelInfo;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for the ParcelsDiffer class.
 */
@RunWith(MockitoJUnitRunner.class)
public class ParcelsDifferTest {

  /**
   * Renders expected diffs, so assertions compare against DiffHelper output rather than a
   * hand-written string.
   */
  private static final DiffHelper DIFF_HELPER = new DiffHelper();
  /**
   * Joins a multi-product set into one string; ImmutableSet keeps insertion order, so the expected
   * text lists CDH50 before SPARK.
   */
  private static final Joiner COMMA_JOINER = Joiner.on(",");

  /**
   * Two versions of one product plus a different product, so the stale case mixes a version change
   * with an extra product.
   */
  private static final ProductVersion CDH50 = new ProductVersion("CDH", "5.0");
  private static final ProductVersion CDH51 = new ProductVersion("CDH", "5.1");
  private static final ProductVersion SPARK = new ProductVersion("SPARK", "1.0");

  @Mock private DbCluster cluster;
  @Mock private DbService service;
  @Mock private DbProcess currentProcess;
  @Mock private DbProcess newProcess;
  @Mock private DbClientConfig currentClientConfig;
  @Mock private DbClientConfig newClientConfig;
  @Mock private DaemonRoleHandler roleHandler;
  @Mock private DbHost host;
  @Mock private DbRole role;
  @Mock private DbHostHeartbeat hhb;
  @Mock private DbClientConfigHeartbeat cchb;
  @Mock private HostStatus hostStatus;
  @Mock private ClientConfigStatus ccStatus;
  /**
   * Only whether this map is null matters here; the overridden lookups in the differ below never
   * read its contents.
   */
  @Mock private Map<String, Map<String, ParcelInfo>> parcelInfo;

  @Mock private AbstractServiceHandler serviceHandler;
  @Mock private ServiceDataProvider sdp;

  /**
   * Links every mock into one complete chain. The process reaches its host and role, and the role
   * and the client config reach the same service. The client config has exactly one host, whose
   * config heartbeat reports exit code 0. That host belongs to a cluster and reports non-null
   * parcel info. With the chain intact, only the two fixed parcel sets decide the outcome.
   */
  @Before
  public void setup() {
    when(host.getCluster()).thenReturn(cluster);
    when(currentProcess.getHost()).thenReturn(host);
    when(currentProcess.getRole()).thenReturn(role);
    when(role.getService()).thenReturn(service);
    when(currentClientConfig.getService()).thenReturn(service);
    when(currentClientConfig.getHosts()).thenReturn(ImmutableSet.of(host));
    when(currentClientConfig.getClientConfigHeartbeat(host)).thenReturn(cchb);
    when(host.getHeartbeat()).thenReturn(hhb);
    when(hhb.getHostStatus()).thenReturn(hostStatus);
    when(cchb.getStatus()).thenReturn(ccStatus);
    when(hostStatus.getParcelInfo()).thenReturn(parcelInfo);
    when(ccStatus.getExitCode()).thenReturn(0);
    when(roleHandler.getServiceHandler()).thenReturn(serviceHandler);
    when(serviceHandler.getServiceDataProvider()).thenReturn(sdp);
  }

  @Test
  public void testFresh() {
    // Both sets are empty, so actual equals expected and neither path reports a diff.
    ParcelsDiffer differ = new MockedParcelsDiffer(ImmutableSet.<ProductVersion>of(),
        ImmutableSet.<ProductVersion>of());
    // Test role config diff.
    assertEquals(FRESH, differ.isStale(roleHandler, role, currentProcess, newProcess));
    assertTrue(differ.diff(roleHandler, role, currentProcess, newProcess).isEmpty());
    // Test client config diff.
    assertEquals(FRESH, differ.isStale(currentClientConfig, newClientConfig));
    assertTrue(differ.diff(currentClientConfig, newClientConfig).isEmpty());
  }

  @Test
  public void testStalePackagesVsParcels() {
    // Nothing actual against CDH51 expected; the empty side appears in the diff as an empty
    // string.
    ParcelsDiffer differ = new MockedParcelsDiffer(ImmutableSet.<ProductVersion>of(),
        ImmutableSet.of(CDH51));
    // Test role config diff.
    assertEquals(STALE, differ.isStale(roleHandler, role, currentProcess, newProcess));
    // Test client config diff.
    assertEquals(STALE, differ.isStale(currentClientConfig, newClientConfig));
    // The diff is keyed by the localized parcels label, so the expected value is built with the
    // same lookup.
    String pLabel = I18n.t("label.parcels");
    List<ConfigDiff> expectedDiffs = ImmutableList.of(
        ConfigDiff.of(pLabel, DIFF_HELPER.generateDiff(pLabel, "", CDH51.toString())));
    assertEquals(expectedDiffs, differ.diff(roleHandler, role, currentProcess, newProcess));
    assertEquals(expectedDiffs, differ.diff(currentClientConfig, newClientConfig));

    // The opposite validation case should also work.
    differ = new MockedParcelsDiffer(ImmutableSet.of(CDH51), ImmutableSet.<ProductVersion>of());
    // Test role config diff.
    assertEquals(STALE, differ.isStale(roleHandler, role, currentProcess, newProcess));
    // Test client config diff.
    assertEquals(STALE, differ.isStale(currentClientConfig, newClientConfig));
    // Sides are swapped: CDH51 is now the old value and the empty string the new one.
    expectedDiffs = ImmutableList.of(
        ConfigDiff.of(pLabel, DIFF_HELPER.generateDiff(pLabel, CDH51.toString(), "")));
    assertEquals(expectedDiffs, differ.diff(roleHandler, role, currentProcess, newProcess));
    assertEquals(expectedDiffs, differ.diff(currentClientConfig, newClientConfig));
  }

  @Test
  public void testStaleParcels() {
    // Actual and expected differ both in version and in product count: {CDH50, SPARK} versus
    // {CDH51}.
    ParcelsDiffer differ = new MockedParcelsDiffer(ImmutableSet.of(CDH50, SPARK),
        ImmutableSet.of(CDH51));
    // Test role config diff.
    assertEquals(STALE, differ.isStale(roleHandler, role, currentProcess, newProcess));
    // Test client config diff.
    assertEquals(STALE, differ.isStale(currentClientConfig, newClientConfig));
    String pLabel = I18n.t("label.parcels");
    // A single ConfigDiff covers the whole set change rather than one per product, with the actual
    // side joined as "CDH50,SPARK" by commas.
    List<ConfigDiff> expectedDiffs = ImmutableList.of(
        ConfigDiff.of(pLabel, DIFF_HELPER.generateDiff(pLabel,
                                                       COMMA_JOINER.join(CDH50, SPARK),
                                                       CDH51.toString())));
    assertEquals(expectedDiffs, differ.diff(roleHandler, role, currentProcess, newProcess));
    assertEquals(expectedDiffs, differ.diff(currentClientConfig, newClientConfig));
  }

  @Test
  public void testSkipHostsWithMissingHeartbeats() {
    // Starts from the same stale baseline as the previous test before removing parts of the chain.
    ParcelsDiffer differ = new MockedParcelsDiffer(ImmutableSet.of(CDH50, SPARK),
        ImmutableSet.of(CDH51));
    // Role config with host status present, has diffs.
    assertEquals(STALE, differ.isStale(roleHandler, role, currentProcess, newProcess));
    // Client config with host status present, has diffs.
    assertEquals(STALE, differ.isStale(currentClientConfig, newClientConfig));

    // From here the stubs accumulate. Each step breaks one more link nearer the host or config,
    // and every earlier break stays in place. Each FRESH assertion therefore runs with all
    // previous gaps as well.
    when(hostStatus.getParcelInfo()).thenReturn(null);
    // Role config with null parcel host status, has no diffs.
    assertEquals(FRESH, differ.isStale(roleHandler, role, currentProcess, newProcess));

    // A non-zero exit code in the client config heartbeat status is expected to make the
    // client-config path skip the host, although the parcel sets still differ.
    when(ccStatus.getExitCode()).thenReturn(33);
    // Client config with non-zero exit code, has no diffs.
    assertEquals(FRESH, differ.isStale(currentClientConfig, newClientConfig));

    when(hhb.getHostStatus()).thenReturn(null);
    // Role config with no host status, has no diffs.
    assertEquals(FRESH, differ.isStale(roleHandler, role, currentProcess, newProcess));

    when(cchb.getStatus()).thenReturn(null);
    // Client config with no host status, has no diffs.
    assertEquals(FRESH, differ.isStale(currentClientConfig, newClientConfig));

    // Removes the host heartbeat itself, the top of the chain the role path follows.
    when(host.getHeartbeat()).thenReturn(null);
    // Role config with no host heartbeat, has no diffs.
    assertEquals(FRESH, differ.isStale(roleHandler, role, currentProcess, newProcess));

    // With no heartbeat for the host, the client-config path has no status to read at all.
    when(currentClientConfig.getClientConfigHeartbeat(host)).thenReturn(null);
    // Client config with no client config heartbeat, has no diff.
    assertEquals(FRESH, differ.isStale(currentClientConfig, newClientConfig));
  }

  @Test
  public void testSkipClusterlessHosts() {
    ParcelsDiffer differ = new MockedParcelsDiffer(ImmutableSet.of(CDH50, SPARK),
        ImmutableSet.of(CDH51));
    // Role config with host having cluster, has diffs.
    assertEquals(STALE, differ.isStale(roleHandler, role, currentProcess, newProcess));
    // Client config with host status present, has diffs.
    assertEquals(STALE, differ.isStale(currentClientConfig, newClientConfig));

    // A host without a cluster is expected to be skipped by both paths, so both report FRESH
    // although the sets still differ.
    when(host.getCluster()).thenReturn(null);
    assertEquals(FRESH, differ.isStale(roleHandler, role, currentProcess, newProcess));
    assertEquals(FRESH, differ.isStale(currentClientConfig, newClientConfig));
  }

  @Test
  public void testSafeWithoutRestart() {
    // The sets differ, so only the safe-without-restart hook decides the result.
    MockedParcelsDiffer differ = new MockedParcelsDiffer(ImmutableSet.of(CDH50), ImmutableSet.of(CDH51));
    // With the hook returning true, the parcel change on the role path counts as FRESH.
    differ.setSafeWithoutRestart(true);
    assertEquals(FRESH, differ.isStale(roleHandler, role, currentProcess, newProcess));

    // With the hook false, the differing sets make the client-config path STALE.
    differ.setSafeWithoutRestart(false);
    assertEquals(STALE, differ.isStale(currentClientConfig, newClientConfig));
  }

  /**
   * A mocked parcelsDiffer that doesn't do the actual parcel diff work
   * and returns predefined actual and expected parcels lists.
   */
  private static class MockedParcelsDiffer extends ParcelsDiffer {

    /**
     * Fixed sets returned by every parcel lookup below, whatever process, config or host is
     * passed. Both role and client-config paths therefore compare the same actual and expected
     * sets.
     */
    private Set<ProductVersion> actualParcels;
    private Set<ProductVersion> expectedParcels;
    private boolean safeWithoutRestart = false;

    public MockedParcelsDiffer(Set<ProductVersion> actualParcels,
                               Set<ProductVersion> expectedParcels) {
      this.actualParcels = actualParcels;
      this.expectedParcels = expectedParcels;
    }

    /**
     * Stands in for reading the parcels a running process uses, the actual side of the role path.
     */
    @Override
    Set<ProductVersion> getParcelsFromProcess(DbProcess process) {
      return actualParcels;
    }

    /**
     * Stands in for predicting the parcels a process should use, the expected side of the role
     * path.
     */
    @Override
    Set<ProductVersion> predictParcelsInUse(DbProcess process) {
      return expectedParcels;
    }

    /**
     * Client-config counterpart of the process lookup; it returns the same actual set.
     */
    @Override
    Set<ProductVersion> getParcelsFromClientConfig(DbClientConfigHeartbeat hb) {
      return actualParcels;
    }

    /**
     * Client-config counterpart of the prediction; it returns the same expected set for any host.
     */
    @Override
    Set<ProductVersion> predictParcelsInUse(DbClientConfig cc, DbHost host) {
      return expectedParcels;
    }

    void setSafeWithoutRestart(boolean safeWithoutRestart) {
      this.safeWithoutRestart = safeWithoutRestart;
    }

    /**
     * Ignores every argument and returns the flag, which starts as false, so tests that never call
     * the setter see the hook return false.
     */
    @Override
    protected boolean safeWithoutRestartOnParcelChange(Set<ProductVersion> expectedParcels,
        Set<ProductVersion> actualParcels, DbService service, ServiceDataProvider sdp) {
      return safeWithoutRestart;
    }
  }
}
