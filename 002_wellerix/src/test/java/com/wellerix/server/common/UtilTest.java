package com.wellerix.server.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetter;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.auth.AuthServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Unit test for {@link Util}
 */
public class UtilTest extends MockBaseTest {

  /**
   * Tests {@link Util#partitionRoles}
   */
  @Test
  public void testGroupRolesOnHosts() {
    // Create a few clusters
    DbCluster c1 = new DbCluster("cluster1", 4L);
    DbCluster c2 = new DbCluster("cluster2", 4L);

    // Create a few hosts
    DbHost h1 = new DbHost("h1", "h1", "1.1.1.1", "/default");
    DbHost h2 = new DbHost("h2", "h2", "2.2.2.2", "/default");
    DbHost h3 = new DbHost("h3", "h3", "3.3.3.3", "/default");
    DbHost h4 = new DbHost("h4", "h4", "4.4.4.4", "/default");

    // Create Zookeeper roles for cluster c1
    DbService zk1 = new DbService(c1, "zk1", "ZOOKEEPER");
    DbRole zks1 = new DbRole("zks1", h1, ZooKeeperServiceHandler.RoleNames.SERVER.name());
    zk1.addRole(zks1);

    // Create HDFS roles for cluster c1
    DbService hdfs1 = new DbService(c1, "hdfs1", "HDFS");
    DbRole nn1 = new DbRole("nn1", h1, HdfsServiceHandler.RoleNames.NAMENODE.name());
    DbRole dn1 = new DbRole("dn1", h1, HdfsServiceHandler.RoleNames.DATANODE.name());
    DbRole dn2 = new DbRole("dn2", h2, HdfsServiceHandler.RoleNames.DATANODE.name());
    hdfs1.addRole(nn1);
    hdfs1.addRole(dn1);
    hdfs1.addRole(dn2);

    // Create Mapreduce roles for cluster c1
    DbService mr1 = new DbService(c1, "mr1", "MAPREDUCE");
    DbRole jt1 = new DbRole("jt1", h1, MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    DbRole tt1 = new DbRole("tt1", h1, MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    DbRole tt2 = new DbRole("tt2", h2, MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    mr1.addRole(jt1);
    mr1.addRole(tt1);
    mr1.addRole(tt2);

    // Create Zookeeper roles for cluster c2
    DbService zk1_2 = new DbService(c2, "zk1_2", "ZOOKEEPER");
    DbRole zks1_2 = new DbRole("zks1_2", h3, ZooKeeperServiceHandler.RoleNames.SERVER.name());
    zk1_2.addRole(zks1_2);

    // Create HDFS roles for cluster c2
    DbService hdfs1_2 = new DbService(c2, "hdfs1_2", "HDFS");
    DbRole nn1_2 = new DbRole("nn1_2", h3, HdfsServiceHandler.RoleNames.NAMENODE.name());
    DbRole dn1_2 = new DbRole("dn1_2", h3, HdfsServiceHandler.RoleNames.DATANODE.name());
    DbRole dn2_2 = new DbRole("dn2_2", h4, HdfsServiceHandler.RoleNames.DATANODE.name());
    hdfs1_2.addRole(nn1_2);
    hdfs1_2.addRole(dn1_2);
    hdfs1_2.addRole(dn2_2);

    // Create Mapreduce roles for cluster c2
    DbService mr1_2 = new DbService(c2, "mr1_2", "MAPREDUCE");
    DbRole jt1_2 = new DbRole("jt1_2", h3, MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    DbRole tt1_2 = new DbRole("tt1_2", h3, MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    DbRole tt2_2 = new DbRole("tt2_2", h4, MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    mr1_2.addRole(jt1_2);
    mr1_2.addRole(tt1_2);
    mr1_2.addRole(tt2_2);

    // Create Mgmt roles (Not a part of any cluster)
    DbService mgmt = new DbService(null, "mgmt1", "MGMT");
    DbRole smon1  = new DbRole("smon1", h1, MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());
    DbRole amon1 = new DbRole("amon1", h2, MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name());
    DbRole rman1 = new DbRole("rman1", h3, MgmtServiceHandler.RoleNames.REPORTSMANAGER.name());
    DbRole hmon1 = new DbRole("hmon1", h4, MgmtServiceHandler.RoleNames.HOSTMONITOR.name());
    mgmt.addRole(smon1);
    mgmt.addRole(amon1);
    mgmt.addRole(rman1);
    mgmt.addRole(hmon1);

    // Create Auth roles (Not a part of any cluster)
    DbService auth = new DbService(null, "auth1", "AUTH");
    DbRole auth1 = new DbRole("auth1", h1, AuthServiceHandler.RoleNames.AUTHSERVER.name());
    auth.addRole(auth1);

    Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities = Maps.newHashMap();
    Set<DbRole> mgmtRoles = Sets.newHashSet();
    // Only some roles go in: the test checks that partitionRoles keeps just the given roles, not
    // every role of their services.
    Set<DbRole> inputRoles = ImmutableSet.of(tt2, dn2, jt1_2, tt1_2, nn1_2, dn1_2, zks1_2, amon1,
        rman1, auth1);
    // Results come back through the two maps passed in, so both must be created empty and mutable
    // beforehand.
    Util.partitionRoles(inputRoles, cdhEntities, mgmtRoles);

    // A cluster key appears only if one of its roles was passed in. zk1 and the c1 roles on h1
    // were left out, so c1 holds only mr1 and hdfs1.
    Map<DbCluster, Multimap<DbService, DbRole>> expectedCdhEntities = Maps.newHashMap();
    expectedCdhEntities.put(c1, HashMultimap.<DbService, DbRole>create());
    Multimap<DbService, DbRole> clusterEntities = expectedCdhEntities.get(c1);
    clusterEntities.put(mr1, tt2);
    clusterEntities.put(hdfs1, dn2);

    expectedCdhEntities.put(c2, HashMultimap.<DbService, DbRole>create());
    clusterEntities = expectedCdhEntities.get(c2);
    clusterEntities.put(mr1_2, jt1_2);
    clusterEntities.put(mr1_2, tt1_2);
    clusterEntities.put(hdfs1_2, nn1_2);
    clusterEntities.put(hdfs1_2, dn1_2);
    clusterEntities.put(zk1_2, zks1_2);

    assertEquals(expectedCdhEntities, cdhEntities);

    // MGMT and AUTH services have a null cluster, so their roles go into mgmtRoles rather than
    // under any cluster key.
    assertEquals(ImmutableSet.of(amon1, rman1, auth1), mgmtRoles);
  }

  @Test
  public void testIsParent() {
    // The root is a parent of every path, and a path counts as its own parent.
    assertTrue(Util.isParent("/", "/foo/bar"));
    assertTrue(Util.isParent("/foo", "/foo"));
    assertTrue(Util.isParent("/foo", "/foo/bar"));
    assertTrue(Util.isParent("/foo", "/foo/bar/baz"));
    // The match follows path segments, not raw string prefixes: "/fo" is a prefix of "/foo/bar"
    // but is not its parent.
    assertFalse(Util.isParent("/fo", "/foo/bar"));
  }

  @Test
  public void testGroupHostsInBatchesByRack() {
    DbHost h1 = new DbHost("h1", "h1", "1.1.1.1", "/default");
    DbHost h2 = new DbHost("h2", "h2", "1.1.1.2", "/default");
    DbHost h3 = new DbHost("h3", "h3", "1.1.1.3", "/default");
    DbHost h4 = new DbHost("h4", "h4", "1.1.1.4", "/default/r1");
    DbHost h5 = new DbHost("h5", "h5", "1.1.1.5", "/default/r1");
    DbHost h6 = new DbHost("h6", "h6", "1.1.1.6", "/default/r2");
    DbHost h7 = new DbHost("h7", "h7", "1.1.1.7", null);
    DbHost h8 = new DbHost("h8", "h8", "1.1.1.8", null);

    // With a batch size of 2 and no datanode hosts, grouping is by rack only. The three "/default"
    // hosts and the two null-rack hosts give five hosts, which split into batches of 2, 2 and 1.
    // Rack "/default/r1" gives one batch of 2, and "/default/r2" gives one batch of 1.
    List<List<DbHost>> actual = Util.groupHostsInBatchesByUpgradeDomainAndRack(
        ImmutableSet.of(h1, h2, h3, h4, h5, h6, h7, h8), 2, null);

    List<List<DbHost>> expected = Lists.newArrayList();
    expected.add(ImmutableList.of(h1, h2));
    expected.add(ImmutableList.of(h3, h7));
    // Each batch holds at most the batch size, and the leftover from a rack group stays in its own
    // batch rather than being merged with the next rack.
    expected.add(ImmutableList.of(h8));
    expected.add(ImmutableList.of(h4, h5));
    expected.add(ImmutableList.of(h6));
    assertEquals(expected, actual);
  }

  @Test
  public void testGroupHostsInBatchesByUpgradeDomainAndRack() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(7)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("hdfs1", "host5", MockTestCluster.DN_RT)
        .roles("hdfs1", "host6", MockTestCluster.DN_RT)
        .roles("hdfs1", "host7", MockTestCluster.DN_RT)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .build();

    // Rack IDs start with "/". For example:
    //   /default
    //   /default/r1
    // Those two IDs have a parent-child relationship.
    // Hosts are mocks, so any rack ID that is not stubbed here comes back as null.
    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    // The NameNode needs a name directory configured so that the mock HDFS cluster is valid for
    // the grouping call.
    createConfig(role,  HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));

    DbHost h1 = cluster.getHost("host1");
    DbHost h2 = cluster.getHost("host2");
    DbHost h3 = cluster.getHost("host3");
    DbHost h4 = cluster.getHost("host4");
    DbHost h5 = cluster.getHost("host5");
    DbHost h6 = cluster.getHost("host6");
    DbHost h7 = cluster.getHost("host7");
    // This set controls whether upgrade domains are used: only these datanode hosts are grouped by
    // domain.
    Set<DbHost> dnHosts = Sets.newHashSet(h3, h4, h5, h6, h7);

    // Set upgrade domains on some hosts.
    // "unusedDomain" is only assigned to a non-datanode.
    createConfig(h2, HostParams.UPGRADE_DOMAIN, "unusedDomain");
    createConfig(h3, HostParams.UPGRADE_DOMAIN, "foo");
    createConfig(h4, HostParams.UPGRADE_DOMAIN, "foo");
    createConfig(h5, HostParams.UPGRADE_DOMAIN, "bar");
    // h6, h7 are not set

    // Set rack IDs on some hosts.
    // h1 and h6 are in the same rack.
    when(h1.getRackId()).thenReturn("/default/r2");
    // h3, h4 and h5 are not stubbed, so their rack ID is null. In case 2 they end up together in
    // the last batch.
    when(h2.getRackId()).thenReturn("/default/r1");
    when(h6.getRackId()).thenReturn("/default/r2");
    when(h7.getRackId()).thenReturn("/default");

    // case 1: we use upgrade domains, as the datanode hosts are passed in.
    List<List<DbHost>> actualWithUpgradeDomains =
        Util.groupHostsInBatchesByUpgradeDomainAndRack(Sets.newHashSet(cluster.getAllHosts()), 5, dnHosts);

    // Expected order: upgrade-domain groups among the datanode hosts come first, then rack groups
    // for the rest. This holds even for h2, whose domain is set but which is not a datanode, so it
    // is grouped by its rack.
    List<List<DbHost>> expectedWithUpgradeDomains = Lists.newArrayList();
    // h5 from domain "bar" is alone first.
    expectedWithUpgradeDomains.add(ImmutableList.of(h5));
    // Hosts with domain "foo".
    expectedWithUpgradeDomains.add(ImmutableList.of(h3, h4));
    // Host with no upgrade domain in the default rack.
    expectedWithUpgradeDomains.add(ImmutableList.of(h7));
    // Host with the unused upgrade domain.
    expectedWithUpgradeDomains.add(ImmutableList.of(h2));
    // Remaining hosts in rack r2.
    expectedWithUpgradeDomains.add(ImmutableList.of(h1, h6));

    assertEquals(expectedWithUpgradeDomains, actualWithUpgradeDomains);

    // case 2: we don't use upgrade domains, as no datanode hosts are passed in.
    List<List<DbHost>> actualWithNoUpgradeDomains =
        Util.groupHostsInBatchesByUpgradeDomainAndRack(Sets.newHashSet(cluster.getAllHosts()), 5, null);

    // Without upgrade domains, hosts with a rack come first in rack order, and null-rack hosts
    // come last as one group. That group of three fits because the batch size is 5.
    List<List<DbHost>> expectedWithNoUpgradeDomains = Lists.newArrayList();
    // First grouping is in the default rack.
    expectedWithNoUpgradeDomains.add(ImmutableList.of(h7));
    // Second grouping is in a different rack.
    expectedWithNoUpgradeDomains.add(ImmutableList.of(h2));
    // Third grouping, h1 and h6 share a rack.
    expectedWithNoUpgradeDomains.add(ImmutableList.of(h1, h6));
    // Fourth grouping, for all remaining hosts.
    expectedWithNoUpgradeDomains.add(ImmutableList.of(h3, h4, h5));
    assertEquals(expectedWithNoUpgradeDomains, actualWithNoUpgradeDomains);
  }

  @Test
  public void testCreateBlanketSetConfigCmdWork() throws ParamParseException {
    DbService s = mock(DbService.class);
    StringParamSpec ps = mock(StringParamSpec.class);
    when(ps.getTemplateName()).thenReturn("fooTemplate");
    String value = "fooValue";
    // The mock returns the value unchanged, so the expected work values equal the input string.
    when(ps.toConfigFileString(value)).thenReturn(value);
    String roleType = "fooRoleType";

    // Two RCG Ids
    DbRoleConfigGroup rcg1 = mock(DbRoleConfigGroup.class);
    when(rcg1.getId()).thenReturn(1L);
    DbRoleConfigGroup rcg2 = mock(DbRoleConfigGroup.class);
    when(rcg2.getId()).thenReturn(2L);
    // The RCG ids fix the order of the expected works: rcg1, then rcg2, then the role.
    when(s.getRoleConfigGroups(roleType)).thenReturn(ImmutableSet.of(rcg1, rcg2));

    // One role id
    DbRole r1 = mock(DbRole.class);
    when(r1.getId()).thenReturn(3L);
    when(r1.getRoleType()).thenReturn(roleType);

    // One role specific config
    DbConfig c1 = mock(DbConfig.class);
    when(c1.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE);
    // c1 is a role-level override of the same template, so one role-scoped work is expected for
    // r1. c2 uses a different template and adds no work.
    when(c1.getAttr()).thenReturn("fooTemplate");
    when(c1.getRole()).thenReturn(r1);

    // One non-component specific role config
    DbConfig c2 = mock(DbConfig.class);
    when(c2.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE);
    when(c2.getAttr()).thenReturn("barTemplate");
    when(c2.getRole()).thenReturn(r1);

    when(s.getImmutableConfigs()).thenReturn(ImmutableSet.of(c1, c2));

    // We expect 3 SetConfigCmdWork, one for each RCG id, and one for the role
    List<CmdWork> works = Util.createBlanketSetConfigCmdWork(s, roleType, ps, value,
        MessageWithArgs.of("fooMessage"));
    checkBlanketSetWork(works, value, true);

    // Now an RCG specific override for RCG 1
    Map<String, String> rcg1ConfigsMap = Maps.newHashMap();
    // rcg1 already holds the target value. With ensureUniform set to true, rcg1 is skipped and no
    // work is made for it.
    rcg1ConfigsMap.put(ps.getTemplateName(), value);
    when(rcg1.getConfigsMap()).thenReturn(rcg1ConfigsMap);
    // The service version must match the one stubbed on extractFromStringMap, otherwise the mock
    // returns null and rcg1 would not look up to date.
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    when(ps.extractFromStringMap(rcg1ConfigsMap, CdhReleases.CDH5_0_0)).thenReturn(value);

    // should only expect SetConfigCmdWork for RCG 2 and the role
    works = Util.createBlanketSetConfigCmdWork(s, roleType, ps, value,
        MessageWithArgs.of("fooMessage"), true);
    checkBlanketSetWork(works, value, false);

    // ensureUniform is false; we expect all three again
    works = Util.createBlanketSetConfigCmdWork(s, roleType, ps, value,
        MessageWithArgs.of("fooMessage"), false);
    // With ensureUniform false, existing RCG values are not checked, so all three works are
    // produced again.
    checkBlanketSetWork(works, value, true);
  }

  // Checks the commands created off the blanket set config work
  private void checkBlanketSetWork(List<CmdWork> works, String value, boolean expectRCG1Work) {
    // The index moves past the rcg1 work only when that work is expected, so the rcg2 and role
    // checks read the right positions.
    int step = 0;
    SetConfigCmdWork w;
    if (expectRCG1Work) {
      assertEquals(3, works.size());
      w = (SetConfigCmdWork) works.get(step++);
      assertEquals(1, w.getRcgId().longValue());
      assertEquals(value, w.getValue());
    } else {
      assertEquals(2, works.size());
    }
    w = (SetConfigCmdWork) works.get(step++);
    assertEquals(2, w.getRcgId().longValue());
    assertEquals(value, w.getValue());

    w = (SetConfigCmdWork) works.get(step);
    CmdWorkRoleGetter rGetter = w.getRoleGetter();
    assertEquals(3, ((CmdWorkRoleGetterById)rGetter).getRoleId());
    // The role work has a null value: it clears the role override so the role takes the RCG value
    // instead of setting it again.
    assertNull(w.getValue());
  }

  @Test
  public void testToDisplayNames() {
    // Here we want to create a cluster with two hosts and make sure the display names of the
    // given roles will have the host in the string in the right cluster host order. For example,
    // "NameNode (host1), NameNode (host2)".
    MockTestCluster cluster1 = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.ZKFC_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT)
        .build();

    List<DbRole> roles = ImmutableList.of(
        cluster1.getRole("hdfs1-host1-namenode"),
        cluster1.getRole("hdfs1-host1-journalnode"),
        cluster1.getRole("hdfs1-host1-failovercontroller"),
        cluster1.getRole("hdfs1-host2-namenode"),
        cluster1.getRole("hdfs1-host2-journalnode"),
        cluster1.getRole("hdfs1-host2-failovercontroller"),
        cluster1.getRole("yarn1-host1-resourcemanager"));

    // Display names follow the input list order, each with its host name. "NameNode (c-host1)"
    // uses the host name built from the cluster name.
    String displayNames = Util.toDisplayNames(roles);
    String host1Name =
        String.format("%s-host1", cluster1.getCluster().getName());
    String host2Name =
        String.format("%s-host2", cluster1.getCluster().getName());
    String expectedDisplayNames = String.format("NameNode (%s), JournalNode (%s), Failover " +
       "Controller (%s), NameNode (%s), JournalNode (%s), Failover Controller (%s), ResourceManager (%s)",
        host1Name, host1Name, host1Name, host2Name, host2Name, host2Name, host1Name);
    assertEquals(expectedDisplayNames, displayNames);
  }

  @Test
  public void testToServiceNames() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .services("HDFS", "YARN")
        .build();

    String clusterName = cluster.getCluster().getName();
    // Service names carry the cluster name as a prefix, in input order.
    List<String> expectedNames = ImmutableList.of(clusterName + "-hdfs1", clusterName + "-yarn1");
    assertEquals(expectedNames, ImmutableList.copyOf(Util.toServiceNames(
        ImmutableList.of(cluster.getService("hdfs1"), cluster.getService("yarn1")))));
  }

  @Test
  public void testServicesToDisplayNames() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .services("ZOOKEEPER", "HDFS")
        .build();

    DbService zk = cluster.getService("zookeeper1");
    DbService hdfs = cluster.getService("hdfs1");
    // The names are joined with ", " and keep the order of the input list.
    assertEquals(zk.getDisplayName() + ", " + hdfs.getDisplayName(),
        Util.servicesToDisplayNames(ImmutableList.of(zk, hdfs)));
  }
}
