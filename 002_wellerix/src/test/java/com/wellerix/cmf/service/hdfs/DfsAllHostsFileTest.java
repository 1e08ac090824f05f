/*
 * Tests how the NameNode's generated configuration reports DataNode admin states. Each test builds
 * a five-host mock HDFS cluster and sets the release and the two offline-command feature flags. It
 * may then mark hosts as decommissioned, in maintenance, named in the all-hosts safety valve, or
 * given upgrade domains. checkFiles renders the NameNode configuration zip and checks which host
 * files and hdfs-site keys appear. checkCombinedHostFile and checkSafetyValve then parse the
 * combined file line by line and tally each host's admin state against the expected lists.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.service.config.CombinedDfsHostsConfigEvaluator.AdminState.IN_MAINTENANCE;
import static com.wellerix.cmf.version.CdhReleases.CDH5_10_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_11_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_12_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_14_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_0_0;
import static com.wellerix.enterprise.JsonUtil2.valueFromString;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.service.OfflineCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.CombinedDfsHostsConfigEvaluator.AdminState;
import com.wellerix.cmf.service.config.CombinedDfsHostsConfigEvaluator.NNHostInfo;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams.BlockPlacementPolicy;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Relies on the base class for the sdp and shr fields and for createConfig, which the helpers
 * below use to build and read configuration.
 */
public class DfsAllHostsFileTest extends MockBaseTest {

  /**
   * Empty immutable lists passed when a test expects no host in that state, so the matching
   * counter must stay at zero.
   */
  private final List<String> NONE_DECOMISSIONED = ImmutableList.of();
  private final List<HdfsMaintenanceStateHost> NONE_MAINTENANCE = ImmutableList.of();
  /**
   * Raw empty map whose get returns null for every host, so checkCombinedHostFile then requires
   * every line to carry a null upgrade domain.
   */
  private final Map NO_UPGRADE_DOMAINS = Collections.emptyMap();

  /**
   * Create a mock cluster with HDFS.
   *
   * The configuration on the NameNode is set to have a name directory list.
   */
  private MockTestCluster createCluster(final Release release) {
    // host1 carries only the NameNode and SecondaryNameNode, and hosts 2 to 5 are DataNodes. That
    // is why the combined file checked below always holds four host lines, for example 4 normal,
    // or 2 decommissioned plus 2 normal.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(5)
        .services("HDFS")
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT,
            MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2",
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host3",
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host4",
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host5",
            MockTestCluster.DN_RT)
        .cdhVersion(release)
        .build();

    // Set the DFS_NAME_DIR_LIST on the NameNode
    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    // Set on the NameNode role itself, not its config group, before any test asks for generated
    // configuration.
    createConfig(role, HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/data"));

    return cluster;
  }

  /**
   * Stubs the feature manager so OFFLINE_CMD reports the given value; the cluster argument is not
   * read.
   */
  private void toggleOfflineCommand(final MockTestCluster cluster,
      final boolean enable) {
    Mockito.when(sdp.getFeatureManager()
        .hasFeature(ProductState.Feature.OFFLINE_CMD))
        .thenReturn(enable);
  }

  /**
   * Same stub for OFFLINE_CMD_5_14; tests set both flags explicitly so neither keeps a value from
   * an earlier stub.
   */
  private void toggleOfflineCommand_5_14(final MockTestCluster cluster,
      final boolean enable) {
    Mockito.when(sdp.getFeatureManager()
        .hasFeature(ProductState.Feature.OFFLINE_CMD_5_14))
        .thenReturn(enable);
  }

  /**
   * Mark the given hosts as decommissioned.  This is done by modifying the
   * dfs_hosts_decommission parameter on the NN roles config group.
   *
   * @return the IP addresses of the given hosts, which is how they appear in
   *    dfs_all_hosts.txt.  Callers pass these to checkCombinedHostFile().
   */
  private List<String> decommissionedHosts(MockTestCluster cluster,
      String... hosts)
      throws ParamParseException {
    // The lists go on the NameNode's role config group, not the role, unlike the name directory
    // list set in createCluster.
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    List<String> value = new ArrayList<String>();
    for (String host : hosts) {
      // The configuration stores host names, while the returned list holds IP addresses, because
      // hosts appear in the generated file by IP.
      value.add(cluster.getHost(host).getName());
    }
    createConfig(nn.getRoleConfigGroup(), HdfsParams.DFS_HOSTS_DECOMMISSION,
        value);

    // Built in the same order as the arguments, so the result lines up with the hosts passed in.
    List<String> ipHosts = new ArrayList<String>();
    for (String host : hosts) {
      ipHosts.add(cluster.getHost(host).getIpAddress());
    }
    return ipHosts;
  }

  /**
   * Mark the given hosts as in maintenance.  This is done by modifying the
   * dfs_hosts_maintenance parameter on the NN roles config group.
   *
   * @return the list of hosts as they appear in dfs_all_hosts.txt, that is
   *    with the IP address as returned by host.getIpAddress().  Callers pass
   *    these to checkCombinedHostFile().
   */
  private List<HdfsMaintenanceStateHost> offlineHosts(MockTestCluster cluster, List<HdfsMaintenanceStateHost> maintenanceHosts)
      throws ParamParseException {
    // Callers pass entries keyed by cluster host id such as "host3"; each is translated twice,
    // once to a name for the config and once to an IP for the check.
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    List<HdfsMaintenanceStateHost> hosts = new ArrayList<HdfsMaintenanceStateHost>();
    for (HdfsMaintenanceStateHost host : maintenanceHosts) {
      // The expire time is copied unchanged, so the value the caller chose must match the NameNode
      // entry exactly in checkCombinedHostFile.
      hosts.add(new HdfsMaintenanceStateHost(cluster.getHost(host.getHost()).getName(), host.getExpireTime()));
    }
    createConfig(nn.getRoleConfigGroup(), HdfsParams.DFS_HOSTS_MAINTENANCE,
        hosts);

    // The returned list keeps the caller's expire times, only swapping the host key for the IP
    // address.
    List<HdfsMaintenanceStateHost> ipHostsList = new ArrayList<HdfsMaintenanceStateHost>();
    for (HdfsMaintenanceStateHost host : maintenanceHosts) {
      ipHostsList.add(new HdfsMaintenanceStateHost(cluster.getHost(host.getHost()).getIpAddress(), host.getExpireTime()));
    }
    return ipHostsList;
  }

  /**
   * Renders the NameNode configuration as a real start would, then checks that exactly one layout
   * was produced: the combined file when enabled is true, or the allow/exclude pair otherwise.
   * Returns the combined file text, or null when not enabled.
   */
  private String checkFiles(final MockTestCluster cluster, final boolean enabled)
      throws IOException {
    DbService hdfs = cluster.getService("hdfs1");
    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    RoleHandler rh = shr.getRoleHandler(hdfs, MockTestCluster.NN_RT);
    // generateConfiguration needs the prepared configuration from prepareConfiguration for the
    // same role, so the two calls are chained here.
    byte[] zipbuf = rh.generateConfiguration(role, rh.prepareConfiguration(role));

    // Keys of the unzipped map are file names inside the archive, which the containsKey checks
    // below rely on.
    Map<String, String> zipData = ZipUtil.unzip(zipbuf);

    // Either dfs_all_hosts.txt or the allow/exclude pair is generated,
    // never both.
    Assert.assertEquals(enabled, zipData.containsKey("dfs_all_hosts.txt"));
    Assert.assertEquals(!enabled, zipData.containsKey("dfs_hosts_allow.txt"));
    Assert.assertEquals(!enabled, zipData.containsKey("dfs_hosts_exclude.txt"));

    // Stays null when disabled, which testNotEnabled asserts directly.
    String data = null;
    if (enabled) {
      data = zipData.get("dfs_all_hosts.txt");
    }

    // dfs.hosts points at whichever file was generated, and the provider class and
    // dfs.hosts.exclude are checked so that keys from the other layout cannot slip through.
    HadoopConfParser hdfsSite = new HadoopConfParser(
        zipData.get("hdfs-site.xml"));
    if (enabled) {
      Assert.assertEquals("{{CMF_CONF_DIR}}/dfs_all_hosts.txt",
          hdfsSite.getRaw("dfs.hosts"));
      Assert.assertEquals(
          "org.apache.hadoop.hdfs.server.blockmanagement.CombinedHostFileManager",
          hdfsSite.getRaw("dfs.namenode.hosts.provider.classname"));
      Assert.assertNull(hdfsSite.getRaw("dfs.hosts.exclude"));
    } else {
      Assert.assertEquals("{{CMF_CONF_DIR}}/dfs_hosts_allow.txt",
          hdfsSite.getRaw("dfs.hosts"));
      Assert.assertEquals("{{CMF_CONF_DIR}}/dfs_hosts_exclude.txt",
          hdfsSite.getRaw("dfs.hosts.exclude"));
      Assert.assertNull(hdfsSite.getRaw("dfs.namenode.hosts.provider.classname"));
    }
    return data;
  }

  /**
   * Overload for tests that use no upgrade domains; every parsed line must then have a null
   * upgrade domain.
   */
  private void checkCombinedHostFile(String data,
      List<String> decommissioned, List<HdfsMaintenanceStateHost> maintenance,int expectedNormal) {
    checkCombinedHostFile(data, decommissioned, maintenance, expectedNormal,
        NO_UPGRADE_DOMAINS);
  }

  /**
   * Each line of data is one host record and lands in exactly one bucket. With the three final
   * count checks, the file must have decommissioned.size() + maintenance hosts + expectedNormal
   * lines; in testMixture that is 1 + 1 + 2 = 4.
   */
  private void checkCombinedHostFile(String data,
                                     List<String> decommissioned, List<HdfsMaintenanceStateHost> maintenance, int expectedNormal,
                                     Map upgradeDomains) {
    Assert.assertNotNull(data);
    // Keyed by IP address; a host listed twice in maintenance collapses into one entry and is
    // counted once.
    Map<String, Long> maintenanceTimeouts = new HashMap<String, Long>();
    for (HdfsMaintenanceStateHost maintHost : maintenance) {
      maintenanceTimeouts.put(maintHost.getHost(), maintHost.getExpireTime());
    }
    int countDecomissioned = 0;
    int countMaintenance = 0;
    int countNormal = 0;
    String[] lines = data.split("\n");
    for (String line : lines) {
      NNHostInfo host = valueFromString(NNHostInfo.class, line);
      // Decommissioned is tested first, so a host in both lists is expected as DECOMMISSIONED and
      // is not counted as maintenance.
      if (decommissioned.contains(host.getHostName())) {
        Assert.assertEquals(AdminState.DECOMMISSIONED, host.getAdminState());
        countDecomissioned++;
      } else if (maintenanceTimeouts.keySet().contains(host.getHostName())) {
        Assert.assertEquals(IN_MAINTENANCE, host.getAdminState());
        // The expire time must equal the caller's value exactly, so no rounding or recomputation
        // is tolerated.
        Assert.assertEquals(maintenanceTimeouts.get(host.getHostName()), host.getMaintenanceExpireTimeInMs());
        countMaintenance++;
      } else {
        Assert.assertEquals(AdminState.NORMAL, host.getAdminState());
        countNormal++;
      }
      // Runs for every line regardless of state; a host missing from upgradeDomains must have a
      // null upgrade domain.
      Assert.assertEquals(upgradeDomains.get(host.getHostName()), host.getUpgradeDomain());
    }
    // Each expected decommissioned or maintenance host must appear exactly once, so a missing or
    // duplicated line fails here.
    Assert.assertEquals(decommissioned.size(), countDecomissioned);
    Assert.assertEquals(maintenanceTimeouts.size(), countMaintenance);
    Assert.assertEquals(expectedNormal, countNormal);

  }

  /**
   * Check that the host appears before the last line of the combined dfs hosts
   * file with firstState, and that the last line, which comes from the safety
   * valve, names the host with lastState.
   */
  private void checkSafetyValve(String data, String host,
      AdminState firstState, AdminState lastState) {
    // Expects the safety valve entry to be the final line of the file, with the generated entries
    // before it.
    String[] lines = data.split("\n");
    boolean foundFirst = false;
    // Stops short of the last line so the safety valve entry is not mistaken for the generated
    // one.
    for (int i = 0; i < lines.length - 1; i++) {
      String line = lines[i];
      NNHostInfo hostInfo = valueFromString(NNHostInfo.class, line);
      if (host.equals(hostInfo.getHostName())) {
        Assert.assertEquals(firstState, hostInfo.getAdminState());
        foundFirst = true;
      }
    }
    // Fails when the host had no generated line ahead of the safety valve entry.
    if (!foundFirst) {
      Assert.assertTrue(foundFirst);
    }
    // The last line must name the same host with the state given in the safety valve.
    String line = lines[lines.length - 1];
    NNHostInfo hostInfo = valueFromString(NNHostInfo.class, line);
    Assert.assertEquals(host, hostInfo.getHostName());
    Assert.assertEquals(lastState, hostInfo.getAdminState());
  }

  /**
   * Drops only the last line, leaving the generated entries for checkCombinedHostFile. For
   * example, five lines become the four DataNode lines.
   */
  private String removeSafetyValve(String data) {
    String[] lines = data.split("\n");
    return StringUtils.join(Arrays.copyOf(lines, lines.length - 1), "\n");
  }

  @Test
  public void testAllCommissioned()
      throws IOException {
    // With CDH 5.11 and both flags on, the combined file is produced and all four DataNodes read
    // NORMAL.
    MockTestCluster cluster = createCluster(CDH5_11_0);
    toggleOfflineCommand(cluster, true);
    toggleOfflineCommand_5_14(cluster, true);

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, NONE_DECOMISSIONED, NONE_MAINTENANCE, 4);
  }

  @Test
  public void testTwoDecommissioned()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_11_0);
    toggleOfflineCommand(cluster, true);
    toggleOfflineCommand_5_14(cluster, false);
    // host2 and host4 are decommissioned, leaving host3 and host5 as the 2 normal hosts expected
    // below.
    List<String> decommissioned = decommissionedHosts(cluster, "host2", "host4");

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, decommissioned, NONE_MAINTENANCE, 2);
  }

  @Test
  public void testTwoInMaintenance()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_11_0);
    toggleOfflineCommand(cluster, true);
    toggleOfflineCommand_5_14(cluster, true);
    // The expire times are absolute: now plus 10800000 ms (three hours) for host3, and now plus
    // the default offline timeout for host5.
    List<HdfsMaintenanceStateHost> hosts = offlineHosts(cluster,
        ImmutableList.of(new HdfsMaintenanceStateHost("host3", System.currentTimeMillis() + 10800000L),
                         new HdfsMaintenanceStateHost("host5", System.currentTimeMillis() + OfflineCommand.DEFAULT_OFFLINE_TIMEOUT)));

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, NONE_DECOMISSIONED, hosts, 2);
  }

  @Test
  public void testMixture()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_11_0);
    toggleOfflineCommand(cluster, true);
    toggleOfflineCommand_5_14(cluster, false);
    List<HdfsMaintenanceStateHost> hosts = offlineHosts(cluster,
        ImmutableList.of(new HdfsMaintenanceStateHost("host3", System.currentTimeMillis() + 10800000L)));
    // host3 in maintenance and host4 decommissioned leave host2 and host5 normal, hence
    // expectedNormal 2.
    List<String> decommissioned = decommissionedHosts(cluster, "host4");

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, decommissioned, hosts, 2);
  }

  @Test
  public void testAllCommissioned_5_14()
      throws IOException {
    // On CDH 5.14 only the 5.14 flag is on, and the combined file must still be generated.
    MockTestCluster cluster = createCluster(CDH5_14_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, true);

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, NONE_DECOMISSIONED, NONE_MAINTENANCE, 4);
  }

  @Test
  public void testTwoDecommissioned_5_14()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_14_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, true);
    List<String> decommissioned = decommissionedHosts(cluster, "host2", "host4");

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, decommissioned, NONE_MAINTENANCE, 2);
  }

  @Test
  public void testTwoInMaintenance_5_14()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_14_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, true);
    List<HdfsMaintenanceStateHost> hosts = offlineHosts(cluster,
        ImmutableList.of(new HdfsMaintenanceStateHost("host3", System.currentTimeMillis() + 10800000L),
                         new HdfsMaintenanceStateHost("host5", System.currentTimeMillis() + OfflineCommand.DEFAULT_OFFLINE_TIMEOUT)));

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, NONE_DECOMISSIONED, hosts, 2);
  }

  @Test
  public void testMixture_5_14()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_14_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, true);
    List<HdfsMaintenanceStateHost> hosts = offlineHosts(cluster,
        ImmutableList.of(new HdfsMaintenanceStateHost("host3", System.currentTimeMillis() + 10800000L)));
    List<String> decommissioned = decommissionedHosts(cluster, "host4");

    String data = checkFiles(cluster, true);
    checkCombinedHostFile(data, decommissioned, hosts, 2);
  }

  @Test
  public void testNotEnabled()
      throws IOException, ParamParseException {
    // Offline command features disabled on an older release.
    MockTestCluster cluster = createCluster(CDH5_10_0);
    // Four cases that must all fall back to the allow/exclude pair: both flags off on three
    // releases, and only the 5.14 flag on with CDH 5.12.
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, false);

    String data = checkFiles(cluster, false);
    Assert.assertNull(data);

    // Offline command features disabled on CDH 5.11.
    cluster = createCluster(CDH5_11_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, false);

    data = checkFiles(cluster, false);
    Assert.assertNull(data);

    // Offline command features disabled on CDH 5.14.
    cluster = createCluster(CDH5_14_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, false);

    data = checkFiles(cluster, false);
    Assert.assertNull(data);

    // Only the 5.14 feature enabled, but on CDH 5.12.
    cluster = createCluster(CDH5_12_0);
    // Shows that the 5.14 flag alone does not enable the combined file on 5.12, while it does on
    // 5.14 in the tests above.
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, true);

    data = checkFiles(cluster, false);
    Assert.assertNull(data);
  }

  /**
   * Builds one JSON host line in the same shape as generated entries, with port fixed at 50010. An
   * expire time is added only for IN_MAINTENANCE with a nonzero timeout, as now plus timeout.
   */
  private String buildSafetyValve(String host, AdminState state, Long timeout) {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"hostName\":");
    sb.append("\"").append(host).append("\",");
    sb.append("\"port\":50010,");
    sb.append("\"adminState\":");
    sb.append("\"").append(state.toString()).append("\"");
    // The state check runs first, so a null timeout is only allowed for states other than
    // IN_MAINTENANCE; there it would be unboxed for the comparison.
    if (state == IN_MAINTENANCE && timeout != 0l) {
      sb.append(",\"maintenanceExpireTimeInMS\":");
      sb.append(String.valueOf(System.currentTimeMillis() +  timeout));
    }
    sb.append("}");
    return sb.toString();
  }

  @Test
  public void testSafetyValveDecommissioned()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_14_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, true);
    // host3 goes into maintenance and host4 is decommissioned before the safety valve names host5,
    // so the three mechanisms meet in one file.
    List<HdfsMaintenanceStateHost> hosts = offlineHosts(cluster,
        ImmutableList.of(new HdfsMaintenanceStateHost("host3", System.currentTimeMillis() + 10800000L)));
    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    List<String> decommissioned = decommissionedHosts(cluster, "host4");
    // The safety valve names the host by IP, as in the generated lines, so checkSafetyValve can
    // match both entries.
    String safetyValvedHost = cluster.getHost("host5").getIpAddress();

    // Set the safety valve and check that host5 is appended as decommissioned
    // after its normal entry.
    createConfig(role,
        HdfsParams.NAMENODE_ALL_HOSTS_SAFETY_VALVE,
        buildSafetyValve(safetyValvedHost, AdminState.DECOMMISSIONED, null));

    // Expected file: four generated lines, with host5 NORMAL among them, then the safety valve
    // line with host5 DECOMMISSIONED.
    String data = checkFiles(cluster, true);
    checkSafetyValve(data, safetyValvedHost, AdminState.NORMAL, AdminState.DECOMMISSIONED);
    data = removeSafetyValve(data);
    // After the safety valve line is removed, the generated part must still show host4
    // decommissioned, host3 in maintenance and 2 normal.
    checkCombinedHostFile(data, decommissioned, hosts, 2);
  }

  @Test
  public void testSafetyValveOffline()
      throws IOException, ParamParseException {
    MockTestCluster cluster = createCluster(CDH5_14_0);
    toggleOfflineCommand(cluster, false);
    toggleOfflineCommand_5_14(cluster, true);
    List<HdfsMaintenanceStateHost> hosts = offlineHosts(cluster,
        ImmutableList.of(new HdfsMaintenanceStateHost("host3", System.currentTimeMillis() + 10800000L)));
    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    List<String> decommissioned = decommissionedHosts(cluster, "host4");
    String safetyValvedHost = cluster.getHost("host5").getIpAddress();

    // Set the safety valve and check that host5 is appended as in-maintenance
    // after its normal entry.
    createConfig(role,
        HdfsParams.NAMENODE_ALL_HOSTS_SAFETY_VALVE,
        buildSafetyValve(safetyValvedHost, IN_MAINTENANCE, 46800000L));

    // The safety valve line here has IN_MAINTENANCE with an expire time of now plus 46800000 ms.
    // checkSafetyValve checks only the state, not that time.
    String data = checkFiles(cluster, true);
    checkSafetyValve(data, safetyValvedHost, AdminState.NORMAL, IN_MAINTENANCE);
    data = removeSafetyValve(data);
    checkCombinedHostFile(data, decommissioned, hosts, 2);
  }

  @Test
  public void testUpgradeDomains()
      throws IOException {
    // No feature flag is toggled for CDH 6.0, yet the combined file is expected.
    MockTestCluster cluster = createCluster(CDH6_0_0);
    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    String data = checkFiles(cluster, true);
    // The default block placement policy leaves every upgrade domain null.
    checkCombinedHostFile(data, NONE_DECOMISSIONED, NONE_MAINTENANCE, 4, NO_UPGRADE_DOMAINS);
    createConfig(role, HdfsParams.BLOCK_PLACEMENT_POLICY,
        BlockPlacementPolicy.UPGRADE_DOMAINS);

    // If there are no upgrade domains defined on the hosts, the host is
    // assigned the rack name as its upgrade domain.
    Map<String, String> racks = Maps.newHashMap();
    racks.put(cluster.getHost("host2").getIpAddress(), "/rack1");
    racks.put(cluster.getHost("host3").getIpAddress(), "/rack1");
    racks.put(cluster.getHost("host4").getIpAddress(), "/rack1");
    racks.put(cluster.getHost("host5").getIpAddress(), "/rack1");
    data = checkFiles(cluster, true);
    checkCombinedHostFile(data, NONE_DECOMISSIONED, NONE_MAINTENANCE, 4, racks);

    // Assign different upgrade domains to various hosts
    createConfig(cluster.getHost("host1"), HostParams.UPGRADE_DOMAIN, "unusedDomain");
    // host1 is given a domain but runs no DataNode, so it never appears in the file or the
    // expected map.
    createConfig(cluster.getHost("host2"), HostParams.UPGRADE_DOMAIN, "foo");
    createConfig(cluster.getHost("host3"), HostParams.UPGRADE_DOMAIN, "bar");
    createConfig(cluster.getHost("host5"), HostParams.UPGRADE_DOMAIN, "foo");
    Map<String, String> upgradeDomains = Maps.newHashMap();
    upgradeDomains.put(cluster.getHost("host2").getIpAddress(), "foo");
    upgradeDomains.put(cluster.getHost("host3").getIpAddress(), "bar");
    // host4 hasn't been given an upgrade domain, so we'll use the host's rack.
    upgradeDomains.put(cluster.getHost("host4").getIpAddress(), "/rack1");
    upgradeDomains.put(cluster.getHost("host5").getIpAddress(), "foo");
    // Expected mix: explicit domains for host2, host3 and host5, and the rack for host4.
    data = checkFiles(cluster, true);
    checkCombinedHostFile(data, NONE_DECOMISSIONED, NONE_MAINTENANCE, 4, upgradeDomains);

    // Finally, re-set the block placement policy, forcing upgrade domains to
    // be ignored, and assert that the upgrade domains are empty again.
    createConfig(role, HdfsParams.BLOCK_PLACEMENT_POLICY,
        BlockPlacementPolicy.DEFAULT);
    // Going back to the DEFAULT policy must drop every upgrade domain, even though the host
    // settings remain.
    data = checkFiles(cluster, true);
    checkCombinedHostFile(data, NONE_DECOMISSIONED, NONE_MAINTENANCE, 4, NO_UPGRADE_DOMAINS);
  }
}
