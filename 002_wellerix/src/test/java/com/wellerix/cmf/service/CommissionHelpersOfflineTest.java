/*
 * Exercises CommissionHelpers against a mocked HDFS HA cluster, checking how the exclude
 * (decommission) list and the maintenance (offline) list kept in NameNode role config groups
 * change when DataNodes are taken offline, decommissioned or recommissioned. Each test builds a
 * cluster with createCluster, may seed either list by writing config directly, then calls
 * mockOperationsManager so that setConfig and deleteConfigIfFound write into the same config
 * store. It then runs one helper call and reads both lists back from each NameNode role. The
 * scenarios run for two release constants with different offline feature flag combinations.
 * NN_ROLES is static state that each createCluster call rewrites and the seeding and verify
 * helpers read.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.OFFLINE_CMD_SINCE_5_11;
import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.OFFLINE_CMD_SINCE_5_14;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyObject;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsMaintenanceStateHost;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.server.cmf.components.OperationsManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;

public class CommissionHelpersOfflineTest extends MockBaseTest {

  /**
   * Its length of two sets how many DataNodes createCluster adds, how many NameNode roles are kept
   * and how many setConfig calls verifySet expects; the entries also serve as host keys for the
   * NameNode roles.
   */
  private static final String[] NN_HOSTS = new String[] { "host1", "host2" };

  /**
   * Filled by createCluster, so createCluster must run before any seeding or verify helper in a
   * test.
   */
  private static DbRole[] NN_ROLES = null;

  @Before
  public void init() {
    MockitoAnnotations.initMocks(this);
  }

  /**
   * Returns the cluster with the two offline feature flags stubbed as given, the SCM offline
   * command timeout set to 600, and NN_ROLES pointing at the NameNode roles on host1 and host2.
   */
  private MockTestCluster createCluster(AbstractMockBaseTest test,
                                        Release release,
                                        boolean oldFeatureEnabled,
                                        boolean newFeatureEnabled) {
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this,
                                                                      release,
                                                                      true);


    // Add a couple DataNodes
    for (int i = 0; i < NN_HOSTS.length; i++) {
      // Each pass adds a fresh host carrying a DataNode role of hdfs1; the pass count comes from
      // NN_HOSTS, giving two extra DataNodes.
      String hostKey = cluster.getHostKey(cluster.addHost());
      cluster.addRole("hdfs1", hostKey, MockTestCluster.DN_RT);
    }

    // Enable commands
    Mockito.when(sdp.getFeatureManager().hasFeature(ProductState.Feature.OFFLINE_CMD))
        .thenReturn(oldFeatureEnabled);

    // The flags are stubbed independently, so a test can turn on only the older flag, only the
    // newer one, or both.
    Mockito.when(sdp.getFeatureManager().hasFeature(ProductState.Feature.OFFLINE_CMD_5_14))
    .thenReturn(newFeatureEnabled);

    // Set timeout property
    createScmConfig(ScmParams.OFFLINE_COMMAND_TIMEOUT, 600L);

    // save reference to NameNode roles
    NN_ROLES = new DbRole[NN_HOSTS.length];
    // These lookups expect the HA cluster to already hold NameNode roles on host keys host1 and
    // host2.
    NN_ROLES[0] = cluster.getRole("hdfs1", NN_HOSTS[0], MockTestCluster.NN_RT);
    NN_ROLES[1] = cluster.getRole("hdfs1", NN_HOSTS[1], MockTestCluster.NN_RT);

    return cluster;
  }

  /**
   * Called after any seeding, so the new mock has recorded nothing yet and the never() and times()
   * checks count only calls made by the helper under test.
   */
  private void mockOperationsManager() {
    // Replaces the shared operationsManager field and makes sdp return this mock.
    operationsManager = mock(OperationsManagerImpl.class);
    Mockito.when(sdp.getOperationsManager()).thenReturn(operationsManager);

    // Writes the requested value straight into the role config group, so a later extract on a
    // NameNode sees what the helper set; argument 1 is the spec, 2 the value and 5 the group.
    doAnswer(invocation -> {
      ParamSpec ps = invocation.getArgumentAt(1, ParamSpec.class);
      Object value = invocation.getArgumentAt(2, Object.class);
      DbRoleConfigGroup rcg = invocation.getArgumentAt(5, DbRoleConfigGroup.class);
      // Fails the test if the helper sets the config without a role config group.
      assertNotNull(rcg);

      createConfig(rcg, ps, value);
      return null;
    }).when(operationsManager)
      .setConfig(eq(em), any(ParamSpec.class), anyObject(), any(DbService.class),
                 any(DbRole.class), any(DbRoleConfigGroup.class),
                 any(DbConfigContainer.class), any(DbHost.class));

    // Argument positions shift by one compared with setConfig because there is no value argument;
    // the spec is written as null, and verifyDeleted then expects getConfig to return null for its
    // template.
    doAnswer(invocation -> {
      ParamSpec ps = invocation.getArgumentAt(1, ParamSpec.class);
      DbRoleConfigGroup rcg = invocation.getArgumentAt(4, DbRoleConfigGroup.class);
      assertNotNull(rcg);

      createConfig(rcg, ps, null);
      return null;
    }).when(operationsManager)
      .deleteConfigIfFound(eq(em), any(ParamSpec.class), any(DbService.class),
                           any(DbRole.class), any(DbRoleConfigGroup.class),
                           any(DbConfigContainer.class), any(DbHost.class));
  }

  /**
   * Stores host names, not keys, because the exclude list holds names. Only NN_ROLES[0]'s group is
   * written, so the checks on both NameNodes pass only if the two roles share that group.
   */
  private void setExcludeHosts(MockTestCluster cluster, String... hostKeys) {
    List<String> hosts = new ArrayList<>();
    for (String hostKey : hostKeys) {
      hosts.add(cluster.getHost(hostKey).getName());
    }

    createConfig(NN_ROLES[0].getRoleConfigGroup(), HdfsParams.DFS_HOSTS_DECOMMISSION, hosts);
  }

  /**
   * Seeds the maintenance list with one entry per host, each expiring 999999 ms after the current
   * time.
   */
  private void setOfflineHosts(MockTestCluster cluster, String... hostKeys) {
    List<HdfsMaintenanceStateHost> list = new ArrayList<>();
    for (String host : hostKeys) {
      list.add(new HdfsMaintenanceStateHost(
          cluster.getHost(host).getName(), System.currentTimeMillis() + 999999));
    }

    createConfig(NN_ROLES[0].getRoleConfigGroup(), HdfsParams.DFS_HOSTS_MAINTENANCE, list);
  }

  /**
   * Returns the hdfs1 DataNode roles on the given host keys, in argument order; these are the
   * roles handed to CommissionHelpers.
   */
  private List<DbRole> getDnRoles(MockTestCluster cluster, String...hostKeys) {
    List<DbRole> roles = new ArrayList<>();
    for (String hostKey : hostKeys) {
      roles.add(cluster.getRole("hdfs1", hostKey, MockTestCluster.DN_RT));
    }
    return roles;
  }

  /**
   * Despite the name, collects host names, which is what both stored lists contain and what the
   * verify helpers compare against.
   */
  private Set<String> getHostKeysSet(MockTestCluster cluster, String... hostKeys) {
    Set<String> hostKeysSet = new HashSet<>();
    for (String hostKey : hostKeys) {
      hostKeysSet.add(cluster.getHost(hostKey).getName());
    }
    return hostKeysSet;
  }

  /**
   * Passes only if setConfig was never called on the mock with this spec, whatever the other
   * arguments.
   */
  private <T> void verifyNeverSet(ParamSpec<T> ps) {
    verify(operationsManager, never()).setConfig(
        eq(em), eq(ps), anyObject(), any(DbService.class), any(DbRole.class),
        any(DbRoleConfigGroup.class), any(DbConfigContainer.class), any(DbHost.class));
  }

  /**
   * Passes only if deleteConfigIfFound was never called on the mock with this spec.
   */
  private <T> void verifyNeverDeleted(ParamSpec<T> ps) {
    verify(operationsManager, never()).deleteConfigIfFound(
        eq(em), eq(ps), any(DbService.class), any(DbRole.class), any(DbRoleConfigGroup.class),
        any(DbConfigContainer.class), any(DbHost.class));
  }

  /**
   * Asserts the helper left the exclude list entirely alone, neither writing nor removing it.
   */
  private void verifyDecommissionedNever(MockTestCluster cluster) {
    verifyNeverSet(HdfsParams.DFS_HOSTS_DECOMMISSION);
    verifyNeverDeleted(HdfsParams.DFS_HOSTS_DECOMMISSION);
  }

  /**
   * Asserts the helper left the maintenance list entirely alone.
   */
  private void verifyOfflineNever(MockTestCluster cluster) {
    verifyNeverSet(HdfsParams.DFS_HOSTS_MAINTENANCE);
    verifyNeverDeleted(HdfsParams.DFS_HOSTS_MAINTENANCE);
  }

  /**
   * Checks the config store, not mock calls, so it passes whether the entry was removed through
   * deleteConfigIfFound or was never present.
   */
  private <T> void verifyDeleted(ParamSpec<T> ps, DbService service,
                                 DbRoleConfigGroup rcg) {
    DbConfig config = rcg.getConfig(ps.getTemplateName());
    assertNull(config);
  }

  /**
   * Expects exactly NN_HOSTS.length (two) setConfig calls for this spec on the given service and
   * group, with null container and host, and captures each value written.
   */
  private <T> void verifySet(ParamSpec<T> ps, ArgumentCaptor<T> captor,
      DbService service, DbRoleConfigGroup rcg) {
    verify(operationsManager, times(NN_HOSTS.length)).setConfig(
        eq(em), eq(ps), captor.capture(), eq(service), any(DbRole.class),
        eq(rcg), isNull(DbConfigContainer.class), isNull(DbHost.class));
  }

  /**
   * For each NameNode, either checks the exclude list holds exactly the given hosts or, with no
   * hosts given, that the list config is absent.
   */
  private void verifyDecommissioned(MockTestCluster cluster, String...hostKeys)
                                                  throws ParamParseException {
    DbService service = cluster.getService("hdfs1");

    Set<String> hostKeysSet = getHostKeysSet(cluster, hostKeys);

    for (DbRole nn : NN_ROLES) {
      DbRoleConfigGroup rcg = nn.getRoleConfigGroup();
      // Size equality plus membership pins down the set: expecting host6 and host5, a stored
      // [host6, host5] passes, [host6] fails on size and [host6, host4] fails on membership.
      if (hostKeys.length > 0) {
        List<String> val = HdfsParams.DFS_HOSTS_DECOMMISSION.extract(nn);
        assertEquals(HdfsParams.DFS_HOSTS_DECOMMISSION.getTemplateName() + " should have " +
          hostKeys.length + " entries", hostKeys.length, val.size());
        for (String item : val) {
          assertTrue(item + " should not be deommissioned", hostKeysSet.contains(item));
        }
      } else {
        // An empty expectation means the list must be gone from the group, not stored as an empty
        // list.
        verifyDeleted(HdfsParams.DFS_HOSTS_DECOMMISSION, service, rcg);
      }
    }
  }

  /**
   * timeout is an absolute lower bound in epoch milliseconds, compared with each stored expire
   * time, not a duration.
   */
  private void verifyOffline(MockTestCluster cluster, Long timeout,
                             String...hostKeys) throws ParamParseException {
    DbService service = cluster.getService("hdfs1");
    Set<String> hostKeysSet = getHostKeysSet(cluster, hostKeys);

    for (DbRole nn : NN_ROLES) {
      DbRoleConfigGroup rcg = nn.getRoleConfigGroup();
      // Same rule as verifyDecommissioned: with no hosts given, the maintenance config must be
      // absent from each NameNode's group.
      if (hostKeys.length > 0) {
        List<HdfsMaintenanceStateHost> val = HdfsParams.DFS_HOSTS_MAINTENANCE.extract(nn);
        assertEquals(HdfsParams.DFS_HOSTS_MAINTENANCE.getTemplateName() + " should have " +
          hostKeys.length + " entries", hostKeys.length, val.size());
        for (HdfsMaintenanceStateHost item : val) {
          assertTrue(item.getHost() + " should not be offline",
                     hostKeysSet.contains(item.getHost()));
          // Passes when an entry expires at or after the given bound; in testOfflineHosts the
          // bound is taken before the helper runs, so an expiry of the call time plus the same
          // timeout meets it.
          assertTrue(item.getHost() + " has wrong timeout",
                     timeout <= item.getExpireTime());
        }
      } else {
        verifyDeleted(HdfsParams.DFS_HOSTS_MAINTENANCE, service, rcg);
      }

    }
  }

  /**
   * Returns the absolute expire time recorded for dnHost, after checking both NameNodes hold an
   * entry for it and that the two values match.
   */
  private Long getOfflineTimeout(MockTestCluster cluster, String dnHost)
                                                 throws ParamParseException {
    Map<String, Long> timeouts = new HashMap<>();
    DbRole dn = cluster.getRole("hdfs1", dnHost, MockTestCluster.DN_RT);
    for (String nnHost : NN_HOSTS) {
      DbRole nn = cluster.getRole("hdfs1", nnHost, MockTestCluster.NN_RT);
      List<HdfsMaintenanceStateHost> val = HdfsParams.DFS_HOSTS_MAINTENANCE.extract(nn);
      for (HdfsMaintenanceStateHost item : val) {
        // Entries are matched by host name; if one NameNode listed the host twice, the later entry
        // would overwrite the earlier one in the map.
        if (item.getHost().equals(dn.getHost().getName())) {
          timeouts.put(nnHost, item.getExpireTime());
        }
      }
    }

    // One map slot per NameNode host key, so a missing entry on either NameNode drops the count
    // below two.
    assertEquals("Should have timeout on both name nodes", NN_HOSTS.length, timeouts.size());
    Long last = null;
    for (Long timeout : timeouts.values()) {
      // The first value read becomes the reference; comparing it with itself passes, and each
      // later value must equal it.
      if (last == null) {
        last = timeout;
      }
      assertEquals("All timeouts should be the same", last, timeout);
    }

    return last;
  }

  @Test
  public void testOfflineHosts() throws ParamParseException {
    // Older release constant with only the older offline flag enabled.
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    Long timeout = 5555555L;
    // Taken before the helper call, so it stays a valid lower bound for the expiry the helper
    // stores.
    Long expiration = System.currentTimeMillis() + timeout;

    mockOperationsManager();

    // Add hosts to offline
    CommissionHelpers.updateOfflineList((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5"), true, timeout);

    // Both NameNodes must list exactly host6 and host5, and the exclude list must be untouched.
    verifyOffline(cluster, expiration, "host6", "host5");
    verifyDecommissionedNever(cluster);
  }

  @Test
  public void testOfflineHostsWithNewFlag() throws ParamParseException {
    // Same scenario as testOfflineHosts but with both flags on, expecting the same result.
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, true);
    Long timeout = 5555555L;
    Long expiration = System.currentTimeMillis() + timeout;

    mockOperationsManager();

    // Add hosts to offline
    CommissionHelpers.updateOfflineList((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5"), true, timeout);

    verifyOffline(cluster, expiration, "host6", "host5");
    verifyDecommissionedNever(cluster);
  }

  @Test
  public void testAddOfflineHosts() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    setOfflineHosts(cluster, "host4", "host6");
    // This is host4's absolute expiry read from the seeded list; it is passed to the helper as its
    // timeout and reused as the lower bound in verifyOffline.
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Add hosts to offline
    CommissionHelpers.updateOfflineList((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host5"), true, timeout);

    // The seeded host4 and host6 are kept and host5 is added, giving three entries per NameNode.
    verifyOffline(cluster, timeout, "host6", "host5", "host4");
    verifyDecommissionedNever(cluster);
  }

  @Test
  public void testDecommissionOneOfflineHost() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    setOfflineHosts(cluster, "host4", "host6");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Decommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5"), true);

    // Verify one host removed and two decommissioned
    verifyOffline(cluster, timeout, "host4");
    // Traced: offline {host4, host6} and decommission {host6, host5} leave offline {host4},
    // because decommissioning host6 takes it off the maintenance list, and the exclude list
    // becomes {host6, host5}.
    verifyDecommissioned(cluster, "host6", "host5");
  }

  @Test
  public void testDecommissionAllOfflineHosts() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    setOfflineHosts(cluster, "host4", "host6");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Decommission all hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5", "host4"), true);

    // Verify all hosts removed from offline
    verifyOffline(cluster, timeout);
    // Every offline host is also decommissioned, so the maintenance config must be deleted
    // outright while the exclude list holds all three hosts.
    verifyDecommissioned(cluster, "host6", "host5", "host4");
  }

  @Test
  public void testDecommissionNoOfflineHosts() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    // No expiry is read here because verifyOfflineNever needs no bound.
    setOfflineHosts(cluster, "host4", "host6");

    mockOperationsManager();

    // Decommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host3", "host5"), true);

    // Verify hosts decommissioned and not offline
    verifyOfflineNever(cluster);
    // Neither host3 nor host5 is offline, so the maintenance list must see no set or delete calls.
    verifyDecommissioned(cluster, "host3", "host5");
  }

  @Test
  public void testRecommissionOneOfflineHost() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    setOfflineHosts(cluster, "host4", "host6");
    // Seeds both lists so recommissioning can be checked against each.
    setExcludeHosts(cluster, "host3", "host5");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Recommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5"), false);

    // Verify one host removed, the other host still decommissioned
    verifyOffline(cluster, timeout, "host4");
    // Traced: recommissioning host6 and host5 drops host6 from offline {host4, host6} and host5
    // from excluded {host3, host5}, leaving host4 offline and host3 decommissioned.
    verifyDecommissioned(cluster, "host3");
  }

  @Test
  public void testRecommissionAllOfflineHosts() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    setOfflineHosts(cluster, "host4", "host6");
    setExcludeHosts(cluster, "host3", "host5");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Recommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5", "host4"), false);

    // Verify all hosts removed
    verifyOffline(cluster, timeout);
    // All offline hosts are recommissioned, so the maintenance config must be gone, while host3,
    // not in the request, stays excluded.
    verifyDecommissioned(cluster, "host3");
  }

  @Test
  public void testRecommissionNoneOfflineHosts() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_11, true, false);
    setOfflineHosts(cluster, "host4", "host6");
    setExcludeHosts(cluster, "host3", "host5");

    mockOperationsManager();

    // Recommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_11),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host3", "host5"), false);

    // Verify offline list untouched and no hosts left decommissioned
    verifyOfflineNever(cluster);
    // Both excluded hosts are recommissioned, so the exclude list config must be deleted, and the
    // maintenance list is not touched because neither host was offline.
    verifyDecommissioned(cluster);
  }

  @Test
  public void testOfflineHosts_5_14() throws ParamParseException {
    // Newer release constant with only the newer offline flag enabled; the tests below repeat the
    // earlier scenarios under this setup.
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    Long timeout = 5555555L;
    Long expiration = System.currentTimeMillis() + timeout;

    mockOperationsManager();

    // Add hosts to offline
    CommissionHelpers.updateOfflineList((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5"), true, timeout);

    // Same expectation as the older-release case: exactly host6 and host5 offline and no exclude
    // list change.
    verifyOffline(cluster, expiration, "host6", "host5");
    verifyDecommissionedNever(cluster);
  }

  @Test
  public void testAddOfflineHosts_5_14() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    setOfflineHosts(cluster, "host4", "host6");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Add hosts to offline
    CommissionHelpers.updateOfflineList((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host5"), true, timeout);

    // Seeded host4 and host6 plus the added host5 give three entries.
    verifyOffline(cluster, timeout, "host6", "host5", "host4");
    verifyDecommissionedNever(cluster);
  }

  @Test
  public void testDecommissionOneOfflineHost_5_14() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    setOfflineHosts(cluster, "host4", "host6");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Decommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5"), true);

    // Verify one host removed and two decommissioned
    verifyOffline(cluster, timeout, "host4");
    // Leaves host4 offline and host6 and host5 excluded, as in the older-release trace.
    verifyDecommissioned(cluster, "host6", "host5");
  }

  @Test
  public void testDecommissionAllOfflineHosts_5_14() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    setOfflineHosts(cluster, "host4", "host6");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Decommission all hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5", "host4"), true);

    // Verify all hosts removed from offline
    verifyOffline(cluster, timeout);
    // Maintenance config must be deleted and all three hosts excluded.
    verifyDecommissioned(cluster, "host6", "host5", "host4");
  }

  @Test
  public void testDecommissionNoOfflineHosts_5_14() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    setOfflineHosts(cluster, "host4", "host6");

    mockOperationsManager();

    // Decommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host3", "host5"), true);

    // Verify hosts decommissioned and not offline
    verifyOfflineNever(cluster);
    // Maintenance list untouched because neither host was offline.
    verifyDecommissioned(cluster, "host3", "host5");
  }

  @Test
  public void testRecommissionOneOfflineHost_5_14() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    setOfflineHosts(cluster, "host4", "host6");
    setExcludeHosts(cluster, "host3", "host5");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Recommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5"), false);

    // Verify one host removed, the other host still decommissioned
    verifyOffline(cluster, timeout, "host4");
    // Leaves host4 offline and only host3 excluded.
    verifyDecommissioned(cluster, "host3");
  }

  @Test
  public void testRecommissionAllOfflineHosts_5_14() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    setOfflineHosts(cluster, "host4", "host6");
    setExcludeHosts(cluster, "host3", "host5");
    Long timeout = getOfflineTimeout(cluster, "host4");

    mockOperationsManager();

    // Recommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host6", "host5", "host4"), false);

    // Verify all hosts removed
    verifyOffline(cluster, timeout);
    // Maintenance config must be deleted while host3 stays excluded.
    verifyDecommissioned(cluster, "host3");
  }

  @Test
  public void testRecommissionNoneOfflineHosts_5_14() throws ParamParseException {
    MockTestCluster cluster = createCluster(this, OFFLINE_CMD_SINCE_5_14, false, true);
    setOfflineHosts(cluster, "host4", "host6");
    setExcludeHosts(cluster, "host3", "host5");

    mockOperationsManager();

    // Recommission hosts
    CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) shr.get("HDFS", OFFLINE_CMD_SINCE_5_14),
        sdp, em, "test", cluster.getService("hdfs1"),
        getDnRoles(cluster, "host3", "host5"), false);

    // Verify offline list untouched and no hosts left decommissioned
    verifyOfflineNever(cluster);
    // Exclude list config must be deleted and the maintenance list never touched.
    verifyDecommissioned(cluster);
  }
}
