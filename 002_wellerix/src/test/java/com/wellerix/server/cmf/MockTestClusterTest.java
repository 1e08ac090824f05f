/*
 * Exercises MockTestCluster, a builder-driven fake cluster, by checking that hosts, services and
 * roles get predictable case-insensitive keys such as host1, hdfs1 and hdfs1-host1-namenode, and
 * that ids and names differ across clusters. Bad input is expected to fail with
 * IllegalArgumentException. Each test builds one or more clusters through
 * MockTestCluster.builder(this), often adds more objects after build, then checks them through the
 * cluster's lookups and through handlers reached via the inherited shr field. Further tests cover
 * role config group placement, start state, automatic and explicit dependency wiring, and
 * Kerberos. The static setup runs once before any builder, and resetIds runs before each test.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MockTestClusterTest extends MockBaseTest {

  /**
   * Holds the four parts that parseRoleKey recovers from a role key, so verifyRoles can compare
   * each part with the role the key resolves to.
   */
  private static class RoleKeyInfo {
    private final String serviceKey;
    private final String serviceType;
    private final String roleType;
    private final String hostKey;

    private RoleKeyInfo(String serviceKey, String serviceType,
        String roleType, String hostKey) {
      this.serviceKey = serviceKey;
      this.serviceType = serviceType;
      this.roleType = roleType;
      this.hostKey = hostKey;
    }
  }

  @BeforeClass
  public static void setup() throws Exception {
    // The Ranger bundle is handed to the shared base setup once for the class; the dependency
    // tests later add a RANGER service, and this is the only place a bundle is supplied.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getRangerBundle()));
  }

  @Before
  public void setupTest() {
    // Resets the id counters kept by MockTestCluster before each test, so results do not depend on
    // which tests ran earlier in the same run.
    MockTestCluster.resetIds();
  }

  @Test
  public void testCdhVersion() {
    // A builder with no options is expected to give the latest release; the second cluster shows
    // that cdhVersion overrides it.
    MockTestCluster latestCdh5 = MockTestCluster.builder(this).build();
    assertEquals(CdhReleases.LATEST_CDH_RELEASE,
        latestCdh5.getCluster().getCdhVersion());

    MockTestCluster cdh_old = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE)
        .build();
    assertEquals(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE,
        cdh_old.getCluster().getCdhVersion());
  }

  @Test
  public void testCreateHosts() {
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .hostCount(3).build();

    // With hostCount(3) the builder makes host1 to host3, so the host added next is expected under
    // key host4, giving four keys in all.
    testCluster.addHost();
    Set<String> expectedKeys = ImmutableSet.of("host1", "host2", "host3", "host4");
    Collection<DbHost> hosts = testCluster.getAllHosts();
    assertEquals(expectedKeys.size(), hosts.size());
    for (DbHost host : hosts) {
      // The key-to-host mapping is checked in both directions: the host's key must be expected,
      // and looking that key up must return the very same object.
      String hostKey = testCluster.getHostKey(host);
      assertTrue(expectedKeys.contains(hostKey));
      assertSame(host, testCluster.getHost(hostKey));
    }
  }

  @Test
  public void testCreateServices() {
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .services(ImmutableList.of("HDFS", "YARN", "HDFS", "MGMT")).build();

    testCluster.addService("HUE");
    DbService hdfs1 = testCluster.getService("hdfs1");
    assertEquals("HDFS", hdfs1.getServiceType());

    // Lookups ignore case: HDFS2 is expected to resolve to the same service as hdfs2.
    DbService hdfs2 = testCluster.getService("HDFS2");
    assertEquals("HDFS", hdfs2.getServiceType());

    DbService yarn1 = testCluster.getService("yarn1");
    assertEquals("YARN", yarn1.getServiceType());

    DbService hue1 = testCluster.getService("hue1");
    assertEquals("HUE", hue1.getServiceType());

    DbService mgmt1 = testCluster.getService("mgmt1");
    assertEquals("MGMT", mgmt1.getServiceType());

    // mgmt1 resolves through getService above, yet it is left out here and the size check expects
    // four, so getAllServices is expected to leave out the MGMT service.
    Set<String> expectedKeys = ImmutableSet.of("hdfs1", "hdfs2",
        "yarn1", "hue1");
    Collection<DbService> services = testCluster.getAllServices();
    assertEquals(expectedKeys.size(), services.size());
    for (DbService service : services) {
      String serviceKey = testCluster.getServiceKey(service);
      assertTrue(expectedKeys.contains(serviceKey));
      assertSame(service, testCluster.getService(serviceKey));
    }
  }

  @Test
  public void testCreateRoles() {
    // Keys are given in mixed case (HOST1, HBASE1, Hdfs1, Host2) to show they reach the same
    // objects as their lower-case forms; roles may be passed as a list or as varargs.
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS", "HBASE", "HBASE")
        .roles("hdfs1", "HOST1", ImmutableList.of(
            MockTestCluster.NN_RT, MockTestCluster.JN_RT))
        .roles("HBASE1", "host1", ImmutableList.of(
            MockTestCluster.HBMASTER_RT, MockTestCluster.RS_RT))
        .roles("Hdfs1", "Host2", MockTestCluster.DN_RT, MockTestCluster.NN_RT)
        .roles("hbase2", "host2", MockTestCluster.RS_RT)
        .build();

    DbHost host3 = testCluster.addHost();
    DbService yarn1 = testCluster.addService("YARN");
    testCluster.addRole(testCluster.getServiceKey(yarn1),
        testCluster.getHostKey(host3), MockTestCluster.RM_RT);

    // Role keys take the form serviceKey-hostKey-roleType in lower case; for example RM_RT for
    // yarn1 on host3 gives yarn1-host3-resourcemanager.
    Set<String> expectedKeys = ImmutableSet.of("hdfs1-host1-namenode",
        "hdfs1-host1-journalnode", "hbase1-host1-master",
        "hbase1-host1-regionserver", "hdfs1-host2-datanode",
        "hdfs1-host2-namenode", "hbase2-host2-regionserver",
        "yarn1-host3-resourcemanager");
    verifyRoles(testCluster, expectedKeys, testCluster.getAllRoles());
  }

  @Test
  public void testCreateRolesUnknownType() {
    // Verify roles specified in setup with unknown types are not permitted
    try {
      MockTestCluster.builder(this)
          .services("HDFS")
          .roles("hdfs1", "host1", "bogus")
          .build();
      // fail sits inside the try, so it is reached only if build accepted the bad role; the
      // expected exception jumps past it to the message check.
      fail("No IllegalArgumentException thrown for unsupported role type");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("bogus is not a supported"));
    }

    // Verify multiple roles of the same type are not permitted
    try {
      // Listing NN_RT twice for one service and host is refused, since a single role key would
      // then name two roles.
      MockTestCluster.builder(this)
          .services("HDFS")
          .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.NN_RT)
          .build();
      fail("No IllegalArgumentException thrown for multiple roles of same type on host");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("multiple roles in same service of same type on same host not allowed"));
    }

    // Verify roles specified after setup with unknown types are not permitted
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
    try {
      testCluster.addRole("hdfs1", "host1", "bogus");
      fail("No IllegalArgumentException thrown for unsupported role type");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("bogus is not a supported"));
    }

    // Verify unknown roles can be specified when "unsafe" is specified
    DbRole role = testCluster.addRoleUnsafe(
        "hdfs1", "host1", "bogus", null, false);
    // The unsafe path skips the type check, so the returned role keeps the raw type string bogus.
    assertEquals("bogus", role.getRoleType());

    // Verify multiple roles of the same type are not permitted after setup
    try {
      // hdfs1 on host1 already has a NAMENODE from the builder, so adding another after build
      // fails with the same message the builder gives.
      testCluster.addRole("hdfs1", "host1", MockTestCluster.NN_RT);
      fail("No IllegalArgumentException thrown for multiple roles of same type on host");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains(
          "multiple roles in same service of same type on same host not allowed"));
    }
  }

  @Test
  public void testCreateRolesInDefaultRcgs() {
    // Runs the same checks with group creation on and then off; each run builds its own cluster,
    // so the two do not affect each other.
    verifyCreateRolesInDefaultRcgs(true);
    verifyCreateRolesInDefaultRcgs(false);
  }

  private void verifyCreateRolesInDefaultRcgs(boolean createRolesInRcgs) {
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.ZKFC_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .createRolesInDefaultRcgs(createRolesInRcgs).build();

    // The HBASE service added after build gets the same group setting as the builder, so the
    // checks below apply to it and to its region server too.
    testCluster.addService("HBASE", createRolesInRcgs,
        MockTestCluster.AutoDependencyLevel.ALL, false);
    testCluster.addRole("hbase1", "host1", MockTestCluster.RS_RT);

    // Verify base RCGs exist for all role types of all services only when requested
    for (DbService service : testCluster.getAllServices()) {
      // Every role type the service's handler declares is checked, not only types that have roles,
      // so with the flag on each type needs a base group and with it off none may exist.
      ServiceHandler sh = shr.get(service);
      for (RoleHandler rh : sh.getRoleHandlers()) {
        DbRoleConfigGroup rcg = service.getBaseRoleConfigGroup(rh.getRoleName());
        if (createRolesInRcgs) {
          assertNotNull(rcg);
          assertEquals(rh.getRoleName(), rcg.getRoleType());
        } else {
          assertNull(rcg);
        }
      }
    }

    // Verify the roles were placed in the default RCGs only when requested
    for (DbRole role : testCluster.getAllRoles()) {
      // Each role, including those added after build, must sit in a base group of its own type
      // when enabled, and in no group at all otherwise.
      DbRoleConfigGroup rcg = role.getRoleConfigGroup();
      if (createRolesInRcgs) {
        assertNotNull(rcg);
        assertEquals(role.getRoleType(), rcg.getRoleType());
        assertTrue(rcg.isBase());
      } else {
        assertNull(rcg);
      }
    }
  }

  @Test
  public void testCreateRoleInNonDefaultRcg() {
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .services("MGMT").build();
    DbService mgmt1 = testCluster.getService("mgmt1");

    // The id is only read back and compared after the call, so any value works as long as it comes
    // back unchanged.
    Long rcgId = 0xDEADBEEFL;
    DbRoleConfigGroup rcg = createGroup(rcgId, MockTestCluster.SMON_RT,
        mgmt1, /*base*/false);
    // Passing an explicit group puts the role in it instead of a base group; the assertions check
    // each field createGroup set, including base being false.
    DbRole smon = testCluster.addRole("mgmt1", "host1",
        MockTestCluster.SMON_RT, rcg, false);
    DbRoleConfigGroup actualRcg = smon.getRoleConfigGroup();
    assertEquals(rcgId, actualRcg.getId());
    assertEquals(MockTestCluster.SMON_RT, actualRcg.getRoleType());
    assertEquals(mgmt1, actualRcg.getService());
    assertEquals(Boolean.FALSE, actualRcg.isBase());
  }

  @Test
  public void testCreateRolesInSortedOrder() {
    // Roles are listed out of sorted order on purpose: yarn1 before hdfs1, and host2 before host1.
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("YARN", "HDFS")
        .roles("yarn1", "host1", MockTestCluster.RM_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.JN_RT)
        .build();

    // Verify that roles have increasing ids in sorted key order, which implies
    // the roles are created and inserted in that order
    ImmutableList<String> orderedRoleKeys = ImmutableList.of(
        "hdfs1-host1-datanode", "hdfs1-host1-namenode",
        "hdfs1-host2-journalnode", "hdfs1-host2-namenode",
        "yarn1-host1-resourcemanager");
    // The check relies on ids being positive, so a start of 0 lets the first role pass; each next
    // id must be strictly larger, e.g. datanode 5 then namenode 6 passes, while 6 then 6 fails.
    long lastId = 0;
    for (String roleKey : orderedRoleKeys) {
      DbRole role = testCluster.getRole(roleKey);
      assertTrue(lastId < role.getId());
      lastId = role.getId();
    }
  }

  @Test
  public void testGetRolesOnHost() {
    // Both hosts carry the same pair of role types, so getRolesOnHost has to filter by host, not
    // by service or role type.
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("IMPALA", "OOZIE")
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .build();

    Set<String> expectedHost1Keys = ImmutableSet.of(
        "impala1-host1-impalad", "oozie1-host1-oozie_server");
    verifyRoles(testCluster, expectedHost1Keys,
        testCluster.getRolesOnHost("host1"));

    Set<String> expectedHost2Keys = ImmutableSet.of(
        "impala1-host2-impalad", "oozie1-host2-oozie_server");
    verifyRoles(testCluster, expectedHost2Keys,
        testCluster.getRolesOnHost("host2"));
  }

  /**
   * Checks the count, that each role's key is expected, that the key's parts match the role's own
   * service type, role type and host, and that both forms of getRole return that same role.
   */
  private void verifyRoles(MockTestCluster testCluster,
      Set<String> expectedRoleKeys, Collection<DbRole> roles) {
    assertEquals(expectedRoleKeys.size(), roles.size());
    for (DbRole role : roles) {
      String roleKey = testCluster.getRoleKey(role);
      assertTrue(expectedRoleKeys.contains(roleKey));

      // The key is parsed back into parts and each part compared with the role itself, so a key
      // string that merely looks right cannot pass.
      RoleKeyInfo keyInfo = parseRoleKey(roleKey);
      assertEquals(keyInfo.serviceType, role.getService().getServiceType());
      assertEquals(keyInfo.roleType, role.getRoleType());
      assertEquals(keyInfo.hostKey, testCluster.getHostKey(role.getHost()));

      assertSame(role, testCluster.getRole(roleKey));
      assertSame(role, testCluster.getRole(
          keyInfo.serviceKey, keyInfo.hostKey, keyInfo.roleType));
    }
  }

  private RoleKeyInfo parseRoleKey(String roleKey) {
    // Splitting on the hyphen must give exactly three parts; a service, host or role type that
    // contained a hyphen would fail this precondition.
    List<String> tokens = Lists.newArrayList(Splitter.on("-").split(roleKey));
    Preconditions.checkArgument(tokens.size() == 3);

    String serviceKey = tokens.get(0);
    // Service type is the service key with all trailing digits stripped, then upper-cased: hdfs12
    // becomes HDFS and mapreduce1 becomes MAPREDUCE.
    String serviceType = CharMatcher.inRange('0', '9').
        trimTrailingFrom(tokens.get(0)).toUpperCase();
    String hostKey = tokens.get(1);
    // Upper-casing the last part yields the role type as stored, e.g. oozie_server becomes
    // OOZIE_SERVER and namenode becomes NAMENODE.
    String roleType = tokens.get(2).toUpperCase();

    return new RoleKeyInfo(serviceKey, serviceType, roleType, hostKey);
  }

  @Test
  public void testStartHostsAndRoles() {
    // By default the builder starts all hosts and roles
    MockTestCluster healthy = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .hostCount(2)
        .services("MAPREDUCE")
        .roles("mapreduce1", "host1", MockTestCluster.TT_RT)
        .roles("mapreduce1", "host2", MockTestCluster.TT_RT)
        .build();
    // The host and JobTracker added after build are expected to follow the same start setting, so
    // the checks cover them along with the built ones.
    healthy.addHost();
    healthy.addRole("mapreduce1", "host1", MockTestCluster.JT_RT);
    verifyHostsRunning(healthy, true);
    verifyRolesRunning(healthy, true);

    MockTestCluster unhealthy = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .hostCount(2)
        .services("MAPREDUCE")
        .roles("mapreduce1", "host1", MockTestCluster.TT_RT)
        .roles("mapreduce1", "host2", MockTestCluster.TT_RT)
        .startAllHosts(false)
        .startAllRoles(false)
        .build();
    // With starting turned off in the builder, hosts and roles added later are expected to stay
    // stopped as well.
    unhealthy.addHost();
    unhealthy.addRole("mapreduce1", "host1", MockTestCluster.JT_RT);
    verifyHostsRunning(unhealthy, false);
    verifyRolesRunning(unhealthy, false);
  }

  private void verifyHostsRunning(MockTestCluster testCluster,
      boolean expectedToBeRunning) {
    HostHandler hh = shr.getHostHandler();
    for (DbHost host : testCluster.getAllHosts()) {
      // Same as asserting that health equals the expected value: with expected true and a healthy
      // host, !healthy is false, which differs from true, so it passes.
      assertNotEquals(expectedToBeRunning, !hh.isHostHealthy(host));
    }
  }

  private void verifyRolesRunning(MockTestCluster testCluster,
      boolean expectedToBeRunning) {
    for (DbRole role : testCluster.getAllRoles()) {
      // Only the configured status is compared; any state other than RUNNING counts as not
      // running.
      assertEquals(expectedToBeRunning,
          role.getConfiguredStatusEnum() == RoleState.RUNNING);
    }
  }

  @Test
  public void testGloballyUniqueNames() {
    // Verify multiple clusters built from MockTestCluster have globally unique
    // ids and names
    Set<Long> clusterIds = Sets.newHashSet();
    Set<Long> hostIds = Sets.newHashSet();
    Set<Long> serviceIds = Sets.newHashSet();
    Set<Long> rcgIds = Sets.newHashSet();
    Set<Long> roleIds = Sets.newHashSet();
    Set<String> clusterNames = Sets.newHashSet();
    Set<String> hostStrIds = Sets.newHashSet();
    Set<String> serviceNames = Sets.newHashSet();
    Set<String> roleNames = Sets.newHashSet();

    // The sets live outside the loop, so they gather values from both clusters, and resetIds runs
    // only before the test; any repeat between the first and second cluster fails.
    for (int i = 0; i < 2; ++i) {
      MockTestCluster testCluster = MockTestCluster.builder(this)
          .hostCount(2)
          .services("HUE", "HUE", "HDFS")
          .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
          .roles("hue2", "host2", MockTestCluster.HUESERVER_RT)
          .roles("hdfs1", "host1", MockTestCluster.DN_RT)
          .roles("hdfs1", "host2", MockTestCluster.DN_RT).build();
      testCluster.addHost();
      testCluster.addService("HIVE");
      testCluster.addRole("hive1", "host3", MockTestCluster.HS2_RT);

      DbCluster cluster = testCluster.getCluster();
      // Cluster name and display name are expected to match.
      assertEquals(cluster.getName(), cluster.getDisplayName());
      assertTrue("Duplicate cluster ids found", clusterIds.add(cluster.getId()));
      assertTrue("Duplicate cluster names found", clusterNames.add(cluster.getName()));

      for (DbHost host : testCluster.getAllHosts()) {
        assertTrue("Duplicate host ids found", hostIds.add(host.getId()));
        // getId is numeric and getHostId is a string, so both host identifiers are checked for
        // repeats separately.
        assertTrue("Duplicate hostIds found", hostStrIds.add(host.getHostId()));
      }
      for (DbService service : testCluster.getAllServices()) {
        assertTrue("Duplicate service ids found", serviceIds.add(service.getId()));
        assertTrue("Duplicate service names found", serviceNames.add(service.getName()));

        // Group ids are checked across every service of both clusters, not only within one
        // service.
        for (DbRoleConfigGroup rcg : service.getRoleConfigGroups()) {
          assertTrue("Duplicate role config group ids found", rcgIds.add(rcg.getId()));
        }
      }
      for (DbRole role : testCluster.getAllRoles()) {
        assertTrue("Duplicate role ids found", roleIds.add(role.getId()));
        assertTrue("Duplicate role names found", roleNames.add(role.getName()));
      }
    }
  }

  @Test
  public void testBadKeys() {
    // A default cluster has host1 (other tests put roles there without hostCount) but no host2 and
    // no services, so all three lookups below are expected to miss.
    MockTestCluster testCluster = MockTestCluster.builder(this).build();
    try {
      testCluster.getHost("host2");
      fail("No IllegalArgumentException thrown for bad host key");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("No such host: host2"));
    }

    try {
      testCluster.getService("hdfs1");
      fail("No IllegalArgumentException thrown for bad service key");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("No such service: hdfs1"));
    }

    try {
      testCluster.getRole("hdfs1-host1-namenode");
      fail("No IllegalArgumentException thrown for bad host key");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("No such role: hdfs1-host1-namenode"));
    }
  }

  @Test
  public void testAutoSatisfyAllDependencies() throws Exception {
    // At the default level each dependency whose target service exists is filled in; no RANGER
    // service exists yet, so those links stay null.
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .services(ImmutableList.of("HDFS", "HBASE", "HIVE", "YARN", "ZOOKEEPER"))
        .build();
    DbService hdfs1 = testCluster.getService("hdfs1");
    DbService hbase1 = testCluster.getService("hbase1");
    DbService hive1 = testCluster.getService("hive1");
    DbService yarn1 = testCluster.getService("yarn1");
    DbService zk1 = testCluster.getService("zookeeper1");

    verifyDependency(hdfs1, HdfsParams.ZOOKEEPER, zk1);

    verifyDependency(hbase1, HbaseParams.DFS_CONNECTOR, hdfs1);
    verifyDependency(hbase1, HbaseParams.ZOOKEEPER, zk1);
    verifyDependency(hbase1, HbaseParams.RANGER, null);

    verifyDependency(hive1, HiveParams.ZOOKEEPER, zk1);
    verifyDependency(hive1, HiveParams.HBASE, hbase1);
    verifyDependency(hive1, HiveParams.MAPREDUCE_YARN, yarn1);
    verifyDependency(hive1, HiveParams.RANGER, null);

    verifyDependency(yarn1, YarnParams.DFS_CONNECTOR, hdfs1);
    verifyDependency(yarn1, YarnParams.RANGER, null);

    // Add RANGER service and verify optional dependencies are now set
    DbService ranger1 = testCluster.addService("RANGER");
    verifyDependency(hbase1, HbaseParams.RANGER, ranger1);
    verifyDependency(hive1, HiveParams.RANGER, ranger1);
    verifyDependency(yarn1, YarnParams.RANGER, ranger1);
  }

  @Test
  public void testAutoSatisfyRequiredDependencies() throws Exception {
    // REQUIRED_ONLY leaves optional links empty: HDFS and Oozie to ZooKeeper stay null, while
    // HBase to ZooKeeper is set, so that link is treated as required.
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .services(ImmutableList.of("HDFS", "HBASE", "YARN", "ZOOKEEPER"))
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .build();
    // OOZIE is added after build and still gets its YARN link under the cluster's level.
    DbService oozie1 = testCluster.addService("OOZIE");
    DbService hdfs1 = testCluster.getService("hdfs1");
    DbService hbase1 = testCluster.getService("hbase1");
    DbService yarn1 = testCluster.getService("yarn1");
    DbService zk1 = testCluster.getService("zookeeper1");

    verifyDependency(hdfs1, HdfsParams.ZOOKEEPER, null);
    verifyDependency(hbase1, HbaseParams.DFS_CONNECTOR, hdfs1);
    verifyDependency(hbase1, HbaseParams.ZOOKEEPER, zk1);
    verifyDependency(yarn1, YarnParams.DFS_CONNECTOR, hdfs1);
    verifyDependency(oozie1, OozieParams.MAPREDUCE_YARN, yarn1);
    verifyDependency(oozie1, OozieParams.ZOOKEEPER, null);
  }

  @Test
  public void testAutoSatisfyNoDependencies() throws Exception {
    // At level NONE every link stays unset, including those of OOZIE added after build.
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .services(ImmutableList.of("HDFS", "HBASE", "YARN", "ZOOKEEPER"))
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.NONE)
        .build();
    DbService oozie1 = testCluster.addService("OOZIE");
    DbService hdfs1 = testCluster.getService("hdfs1");
    DbService hbase1 = testCluster.getService("hbase1");
    DbService yarn1 = testCluster.getService("yarn1");

    verifyDependency(hdfs1, HdfsParams.ZOOKEEPER, null);
    verifyDependency(hbase1, HbaseParams.DFS_CONNECTOR, null);
    verifyDependency(hbase1, HbaseParams.ZOOKEEPER, null);
    verifyDependency(yarn1, YarnParams.DFS_CONNECTOR, null);
    verifyDependency(oozie1, OozieParams.MAPREDUCE_YARN, null);
    verifyDependency(oozie1, OozieParams.ZOOKEEPER, null);
  }

  @Test
  public void testAutoSatisfyYarnMr1Dependency() throws Exception {
    // When both YARN and MAPREDUCE exist, Hive's MAPREDUCE_YARN link goes to yarn1; the second
    // cluster, without YARN, shows it falling back to mapreduce1.
    MockTestCluster yarnPresentCdh5 = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE)
        .services(ImmutableList.of("HDFS", "HIVE", "YARN", "MAPREDUCE", "ZOOKEEPER"))
        .build();
    DbService hdfs1 = yarnPresentCdh5.getService("hdfs1");
    DbService hive1 = yarnPresentCdh5.getService("hive1");
    DbService yarn1 = yarnPresentCdh5.getService("yarn1");
    DbService mr1 = yarnPresentCdh5.getService("mapreduce1");
    DbService zk1 = yarnPresentCdh5.getService("zookeeper1");

    verifyDependency(hdfs1, HdfsParams.ZOOKEEPER, zk1);
    verifyDependency(hive1, HiveParams.MAPREDUCE_YARN, yarn1);
    verifyDependency(hive1, HiveParams.ZOOKEEPER, zk1);
    verifyDependency(yarn1, YarnParams.DFS_CONNECTOR, hdfs1);
    verifyDependency(mr1, MapReduceParams.DFS_CONNECTOR, hdfs1);

    MockTestCluster yarnAbsent = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE)
        .services(ImmutableList.of("HDFS", "HIVE", "MAPREDUCE", "ZOOKEEPER"))
        .build();
    hdfs1 = yarnAbsent.getService("hdfs1");
    hive1 = yarnAbsent.getService("hive1");
    mr1 = yarnAbsent.getService("mapreduce1");
    zk1 = yarnAbsent.getService("zookeeper1");

    verifyDependency(hdfs1, HdfsParams.ZOOKEEPER, zk1);
    verifyDependency(hive1, HiveParams.MAPREDUCE_YARN, mr1);
    verifyDependency(hive1, HiveParams.ZOOKEEPER, zk1);
    verifyDependency(mr1, MapReduceParams.DFS_CONNECTOR, hdfs1);
  }

  @Test
  public void testSatisfyDependency() throws Exception {
    // satisfyDependency makes Hive use mapreduce1 even though yarn1 exists and, as the previous
    // test shows, would otherwise be picked.
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .services(ImmutableList.of("HIVE", "YARN", "MAPREDUCE"))
        .satisfyDependency("hive1", "mapreduce1")
        .build();
    DbService hive1 = testCluster.getService("hive1");
    DbService mr1 = testCluster.getService("mapreduce1");

    verifyDependency(hive1, HiveParams.MAPREDUCE_YARN, mr1);
  }

  @Test
  public void testUnsatisfiedDependency() throws Exception {
    // Verify dependency to null works
    MockTestCluster autoSatisfy = MockTestCluster.builder(this)
        .services(ImmutableList.of("HIVE", "ZOOKEEPER")).build();
    DbService hive1 = autoSatisfy.getService("hive1");
    DbService zk1 = autoSatisfy.getService("zookeeper1");
    // No YARN or MAPREDUCE service exists, so the link is left null instead of failing the build.
    verifyDependency(hive1, HiveParams.MAPREDUCE_YARN, null);
    verifyDependency(hive1, HiveParams.ZOOKEEPER, zk1);

    // Verify dependency to non-existent service is not permitted
    try {
      // Naming a service key the cluster lacks fails at build time, with a message that names that
      // key.
      MockTestCluster.builder(this)
          .services(ImmutableList.of("HIVE", "ZOOKEEPER"))
          .satisfyDependency("hive1", "yarn1")
          .build();
      fail("No IllegalArgumentException thrown for missing dependency.");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("yarn1"));
    }

    // Verify dependency on a service of a type the dependent cannot use is not permitted
    try {
      // hue1 exists but Hive cannot use a HUE service, so here the message names the type instead.
      MockTestCluster.builder(this)
          .services(ImmutableList.of("HIVE", "HUE"))
          .satisfyDependency("hive1", "hue1")
          .build();
      fail("No IllegalArgumentException thrown for non-existent dependency.");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("HUE"));
    }
  }

  private void verifyDependency(DbService dependent, ServiceParamSpec ps,
      DbService expectedDependency) throws ParamParseException {
    // The dependency is parsed back from the dependent's stored config map for its service
    // version, so the check covers what was actually written.
    DbService dependency = ps.extractFromStringMap(
        dependent.getServiceConfigsMap(), dependent.getServiceVersion());
    // Three cases: nothing set passes only if nothing was expected; something set while nothing
    // was expected fails and names what was found; otherwise names are compared rather than object
    // identity.
    if (dependency == null) {
      assertNull(String.format(
          "Expected %s dependency for %s to be set, but dependency is not set",
          ps.getDisplayName(), dependent.getName()), expectedDependency);
    } else if (expectedDependency == null) {
      fail(String.format(
          "Expected %s dependency for %s not to be set, but dependency is set to %s",
          ps.getDisplayName(), dependent.getName(), dependency.getName()));
    } else {
      assertEquals(expectedDependency.getName(), dependency.getName());
    }
  }

  @Test
  public void testKerberosEnabled() throws Exception {
    // Verify both scenarios where kerberos is enabled after construction and
    // where it is enabled during construction
    List<String> serviceTypes = ImmutableList.of("HBASE", "HDFS", "HIVE", "HUE", "IMPALA",
        "MGMT", "MAPREDUCE", "OOZIE", "YARN", "ZOOKEEPER");
    // The same ten service types are used with Kerberos off and then turned on, and again with it
    // on from the start.
    MockTestCluster enabledAfterConstruction = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .services(serviceTypes)
        .build();
    verifyKerberosEnabled(enabledAfterConstruction, /*enabled*/false);
    enabledAfterConstruction.enableKerberos();
    verifyKerberosEnabled(enabledAfterConstruction, /*enabled*/true);

    MockTestCluster enabled = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .services(serviceTypes)
        .enableKerberos(true)
        .build();
    verifyKerberosEnabled(enabled, /*enabled*/true);

    // Verify both scenarios where kerberos is enabled after a new service is
    // added and where it is enabled during construction
    //
    // Note: Kerberos may not be added to all services, but we'll use a service
    // that is supported here.
    MockTestCluster addedNotEnabled = MockTestCluster.builder(this).build();
    // SOLR is added after build to check that a service added later follows the cluster's current
    // Kerberos setting and is switched along when enableKerberos runs afterwards.
    addedNotEnabled.addService("SOLR");
    verifyKerberosEnabled(addedNotEnabled, /*enabled*/false);
    addedNotEnabled.enableKerberos();
    verifyKerberosEnabled(addedNotEnabled, /*enabled*/true);

    MockTestCluster addedEnabled = MockTestCluster.builder(this)
        .enableKerberos(true).build();
    addedEnabled.addService("SOLR");
    verifyKerberosEnabled(addedEnabled, /*enabled*/true);
  }

  private void verifyKerberosEnabled(MockTestCluster testCluster, boolean enabled)
      throws Exception {
    // Both the cluster-wide flag and each service's own handler are checked, so a single service
    // that kept the old setting would be caught.
    assertEquals(enabled, testCluster.kerberosIsEnabled());
    for (DbService service : testCluster.getAllServices()) {
      // The handler for each service is taken from shr, and its requiresCredentials answer must
      // match the expected setting.
      assertEquals(enabled, shr.get(service).requiresCredentials(em, service));
    }
  }
}
