/*
 * Tests for EnableOozieHACommand built on mocked cluster model objects. setupService creates a
 * cluster with hdfs1, yarn1 and oozie1. populateCluster then adds hosts, an Oozie server, a
 * running ZooKeeper, a MapReduce service with optional Kerberos, and a Hive and a Hue that depend
 * on Oozie. Each construct-work test builds arguments, calls constructWork and passes the result
 * to checkConstructedWork, which walks the expected sequence of steps with one index and checks
 * each step's type and target. testCheckAvailabilityImpl adds one prerequisite at a time and
 * checks which message the availability check returns at each stage.
 */
package com.wellerix.cmf.service.oozie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.EnableOozieHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class EnableOozieHACommandTest extends MockBaseTest {

  /**
   * Shared by setupService and populateCluster; setupService must run first, because every other
   * helper and test adds to the cluster it assigns here.
   */
  private DbCluster cluster;

  private static final String HDFS = "HDFS";
  private static final String YARN = "YARN";
  private static final String OOZIE = "OOZIE";
  /**
   * Role type name used both to create the Oozie server role and to stub lookups of roles by type.
   */
  private static final String OS = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();
  private static final String ZK = "ZOOKEEPER";
  private static final String ZKS = ZooKeeperServiceHandler.RoleNames.SERVER.name();
  /**
   * OOZIE_ID is the service id of oozie1 and is expected on the stop, start and ZooKeeper steps;
   * the tests that configure ZooKeeper through the arguments pass 2L, the same value as ZK_ID.
   */
  private static final long OOZIE_ID = 1;
  private static final long ZK_ID = 2;
  private static final long HUE_ID = 3;
  /**
   * Load balancer values the checks expect; the tests pass the same values as literals, and the
   * HTTPS port is expected only in secure cases.
   */
  private static final String LOAD_BALANCER = "foo.loadbal.test";
  private static final long LOAD_BALANCER_HTTP = 5000;
  private static final long LOAD_BALANCER_HTTPS = 5043;
  /**
   * OS_ID is the id of the existing Oozie server role, expected on keytab deletion and on the
   * role-level plugin write; OS_RCG_ID is the id stubbed on its base role config group, expected
   * on the group-level plugin write.
   */
  private static final long OS_ID = 2;
  private static final long OS_RCG_ID = 99;

  private DbService hdfs;
  private DbService yarn;
  private DbService oozie;

  /**
   * Built in field initializers from shr and sdp inherited from MockBaseTest, so the command
   * exists before any service is set up.
   */
  private OozieServiceHandler sh =
      (OozieServiceHandler)shr.get(OOZIE, 5L);
  private EnableOozieHACommand ch = new EnableOozieHACommand(sh, sdp);

  /**
   * Must run before populateCluster and before any command call, since it assigns cluster and
   * oozie, which they use; clusterVersion sets the cluster release.
   */
  public void setupService(Release clusterVersion) {
    cluster = createCluster(1L, "cluster", clusterVersion);

    hdfs = createService(1L, "hdfs1", HDFS, cluster);
    yarn = createService(1L, "yarn1", YARN, cluster);
    createConfig(yarn, YarnParams.DFS_CONNECTOR, hdfs);

    oozie = createService(OOZIE_ID, "oozie1", OOZIE, cluster);
    createConfig(oozie, OozieParams.MAPREDUCE_YARN, yarn);
  }

  /**
   * With secure true, Kerberos is enabled on the HDFS under mr1, and checkConstructedWork then
   * expects keytab deletion and credential generation steps. setZkDependencyForOozie decides
   * whether oozie1 already depends on zk1; when it does, no ZooKeeper config step is expected.
   */
  private void populateCluster(boolean secure, boolean setZkDependencyForOozie) {
    DbHost h = createHost(1L, "h1", "h1", cluster);
    startHost(h);
    createHost(1L, "h2", "h2", cluster);

    createRole(OS_ID, OS, h, oozie);
    // Together with hue's stub below, this marks exactly the two services, oozie1 and hue1, that
    // the expected stop and start steps carry.
    when(oozie.hasRunningRoles()).thenReturn(true);

    // The base group is a mock with no configs and id OS_RCG_ID, so the group-level plugin write
    // can be checked against id 99.
    DbRoleConfigGroup baseOozieRcg = mock(DbRoleConfigGroup.class);
    when(baseOozieRcg.getConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    when(oozie.getBaseRoleConfigGroup(OS)).thenReturn(baseOozieRcg);
    when(baseOozieRcg.getId()).thenReturn(OS_RCG_ID);

    DbService zk = createService(ZK_ID, "zk1", ZK, cluster);
    DbRole zks = createRole(1L, ZKS, h, zk);
    // Started on a started host, so the ZooKeeper service has a running server.
    startRole(zks);

    // Set yarn's dependency
    DbService hdfs = createService(5L, "hdfs1", HDFS, cluster);
    if (secure) {
      createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    }
    DbService mr = createService(4L, "mr1", "MAPREDUCE", cluster);
    createConfig(mr, MapReduceParams.DFS_CONNECTOR, hdfs);
    // Repoints oozie1's MAPREDUCE_YARN dependency, set to yarn1 in setupService, at mr1, so Oozie
    // reaches the hdfs created here, the one that may carry Kerberos.
    createConfig(oozie, OozieParams.MAPREDUCE_YARN, mr);
    if (setZkDependencyForOozie) {
      createConfig(oozie, OozieParams.ZOOKEEPER, zk);
    }

    // Also create a hive for the test
    DbService hive = createService(6L, "hive1", "HIVE", cluster);
    createConfig(hive, HiveParams.MAPREDUCE_YARN, mr);

    // Also create a hue for the test
    DbService hue = createService(HUE_ID, "hue1", "HUE", cluster);
    when(hue.hasRunningRoles()).thenReturn(true);
    // Hue depends on oozie1, so hue1 is expected to be stopped and started along with it.
    createConfig(hue, HueParams.OOZIE, oozie);
    createConfig(hue, HueParams.HIVE, hive);
  }

  /**
   * Service and group ids must match exactly, null included, while the role id is compared only
   * when given; in that case the role getter must be a CmdWorkRoleGetterById or the cast fails.
   */
  private void checkSetConfigCmdWork(CmdStep step, Long serviceId, Long rcgId, Long roleId,
      ParamSpec<?> ps, String value) {
    SetConfigCmdWork scWork = (SetConfigCmdWork)step.getWork();
    assertEquals(serviceId, scWork.getServiceId());
    assertEquals(rcgId, scWork.getRcgId());
    if (roleId != null) {
      assertEquals(roleId.longValue(), ((CmdWorkRoleGetterById)scWork.getRoleGetter()).getRoleId());
    }
    assertEquals(ps.getTemplateName(), scWork.getTemplateName());
    assertEquals(value, scWork.getValue());
  }

  /**
   * Expects the writes in order: hostname, HTTP port, then the HTTPS port only when one is given.
   */
  private void checkSetLBConfigs(CmdStep cmdStep, Long serviceId, Long rcgId,
      Long roleId, String expectedHostname, String expectedPort, String expectedSslPort) {
    SeqCmdWork seqWork = (SeqCmdWork)cmdStep.getWork();
    List<CmdStep> seqSteps = seqWork.getSteps();
    // A stray HTTPS write with a null expectedSslPort fails here on size, before any value is
    // compared.
    assertEquals(expectedSslPort == null ? 2 : 3, seqSteps.size());

    Iterator<CmdStep> iterator = seqSteps.iterator();
    checkSetConfigCmdWork(iterator.next(), serviceId, rcgId, roleId,
        OozieParams.OOZIE_LOAD_BALANCER, expectedHostname);
    checkSetConfigCmdWork(iterator.next(), serviceId, rcgId, roleId,
        OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT, expectedPort);
    if (expectedSslPort != null) {
      checkSetConfigCmdWork(iterator.next(), serviceId, rcgId, roleId,
          OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT, expectedSslPort);
    }

  }

  /**
   * Consumes steps in order with index i and takes each optional step only when its flag is set,
   * so the index stays aligned; the final assert confirms every step was visited.
   */
  private void checkConstructedWork(CmdWork cmdWork,
      boolean secure, boolean addZk) {

    SeqCmdWork work = (SeqCmdWork)cmdWork;

    // Example: secure and addZk both true give 5 + 2 + 1 = 8 steps; both false give 5.
    int steps = 5; // stop + setLB + createRoles + setupPlugin + start
    if (secure) {
      steps += 2;
    }
    if (addZk) {
      steps++;
    }
    assertEquals(steps, work.getSteps().size());

    int i = 0;
    List<String> depNames = ImmutableList.of("oozie1", "hue1");

    // Stop
    TestUtils.verifyParallelServicesStopWork(work.getSteps().get(i++).getWork(), OOZIE_ID,
        depNames);

    // ZK
    if (addZk) {
      // The ZooKeeper dependency is set to the name zk1 on the service itself, with no group or
      // role.
      checkSetConfigCmdWork(work.getSteps().get(i++), OOZIE_ID, null,
          null, OozieParams.ZOOKEEPER, "zk1");
    }

    // Sets LB.
    checkSetLBConfigs(work.getSteps().get(i++), 1L, null, null, LOAD_BALANCER,
        Long.toString(LOAD_BALANCER_HTTP), secure ? Long.toString(LOAD_BALANCER_HTTPS) : null);

    if (secure) {
      // In the secure case, the keytab of the existing server role OS_ID is deleted before the new
      // role is created.
      DeleteKeytabCmdWork delKeytabWork =
          (DeleteKeytabCmdWork)work.getSteps().get(i++).getWork();
      assertEquals(OS_ID, delKeytabWork.getRoleId());
    }

    // Creates the Oozie role
    ScatterCmdWork createWorks =
        (ScatterCmdWork)(work.getSteps().get(i++)).getWork();
    // Exactly one role creation is expected, because only one new host, h2, is requested.
    assertTrue(Iterables.getOnlyElement(createWorks.getWorks()) instanceof CreateRoleCmdWork);

    // Generate credentials
    if (secure) {
      // Expected after role creation: a GlobalWait command whose only argument is
      // GenerateCredentials.
      ExecGlobalCmdWork genCred = (ExecGlobalCmdWork)work.getSteps().get(i++).getWork();
      assertEquals("GlobalWait", genCred.getCommandName());
      assertEquals("GenerateCredentials", Iterables.getOnlyElement(genCred.getArgs().getArgs()));
    }
    // Set Oozie HA plugins.
    SeqCmdWork ooziePluginsWork =
        (SeqCmdWork)(work.getSteps().get(i++)).getWork();
    assertEquals(2, ooziePluginsWork.getSteps().size());

    List<String> pluginsHa = null;
    // The CDH5_3_0 test stubs a version that takes the first branch and the CDH5_4_0 test stubs
    // one that takes the second, so both plugin lists are covered.
    if (oozie.getServiceVersion().lessThan(CdhReleases.CDH5_4_0)) {
      pluginsHa = OozieParams.OOZIE5_TO_5_3_HA_PLUGINS;
    } else {
      pluginsHa = OozieParams.OOZIE_HA_PLUGINS;
    }
    // Plugins are written twice as one comma-joined list: first on the base group (id 99), then on
    // the existing server role (id 2).
    checkSetConfigCmdWork(ooziePluginsWork.getSteps().get(0),
        null, 99L, null, OozieParams.OOZIE_PLUGINS, Joiner.on(',').join(pluginsHa));
    checkSetConfigCmdWork(ooziePluginsWork.getSteps().get(1),
        null, null, 2L, OozieParams.OOZIE_PLUGINS, Joiner.on(',').join(pluginsHa));

    // Start
    TestUtils.verifyParallelServicesStartWork(work.getSteps().get(i++).getWork(), OOZIE_ID, depNames);
    // Confirms that every step counted above was actually checked.
    assertEquals(steps, i);
  }

  @Test
  public void testConstructWorkUnsecureNoZk()  {
    setupService(CdhReleases.CDH5_0_0);
    populateCluster(false, false);
    EnableOozieHaCmdArgs args = new EnableOozieHaCmdArgs();
    args.setNewOozieServerHostIds(ImmutableList.of("h2"));
    args.setZkServiceId(2L);
    args.setLoadBalancerHostname("foo.loadbal.test");
    args.setLoadBalancerPort(5000L);
    // oozie1 has no ZooKeeper dependency, so the zkServiceId in the arguments is expected to
    // produce the ZooKeeper step (addZk true).
    checkConstructedWork(ch.constructWork(oozie, args), false, true);
  }

  @Test
  public void testConstructWorkSecureNoZk()  {
    setupService(CdhReleases.CDH5_0_0);
    populateCluster(true, false);
    EnableOozieHaCmdArgs args = new EnableOozieHaCmdArgs();
    args.setNewOozieServerHostIds(ImmutableList.of("h2"));
    args.setZkServiceId(2L);
    args.setLoadBalancerHostname("foo.loadbal.test");
    args.setLoadBalancerPort(5000L);
    args.setLoadBalancerSslPort(5043L);
    // The secure case also passes an HTTPS port, which the expected load balancer step must
    // include.
    checkConstructedWork(ch.constructWork(oozie, args), true, true);
  }

  @Test
  public void testConstructWorkUnsecureWithZk()  {
    setupService(CdhReleases.CDH5_0_0);
    populateCluster(false, true);
    EnableOozieHaCmdArgs args = new EnableOozieHaCmdArgs();
    args.setNewOozieServerHostIds(ImmutableList.of("h2"));
    args.setLoadBalancerHostname("foo.loadbal.test");
    args.setLoadBalancerPort(5000L);
    // oozie1 already depends on zk1 and no zkServiceId is given, so no ZooKeeper step is expected.
    checkConstructedWork(ch.constructWork(oozie, args), false, false);
  }

  @Test
  public void testConstructWorkSecureWithZk()  {
    setupService(CdhReleases.CDH5_0_0);
    populateCluster(true, true);
    EnableOozieHaCmdArgs args = new EnableOozieHaCmdArgs();
    args.setNewOozieServerHostIds(ImmutableList.of("h2"));
    args.setLoadBalancerHostname("foo.loadbal.test");
    args.setLoadBalancerPort(5000L);
    args.setLoadBalancerSslPort(5043L);
    checkConstructedWork(ch.constructWork(oozie, args), true, false);
  }

  @Test
  public void testConstructWorkUnsecureNoZkCDH53()  {
    setupService(CdhReleases.CDH5_3_0);
    populateCluster(false, false);
    // Stubbed directly because checkConstructedWork picks the plugin list from
    // oozie.getServiceVersion(), not from the cluster release.
    when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_3_0);
    EnableOozieHaCmdArgs args = new EnableOozieHaCmdArgs();
    args.setNewOozieServerHostIds(ImmutableList.of("h2"));
    args.setZkServiceId(2L);
    args.setLoadBalancerHostname("foo.loadbal.test");
    args.setLoadBalancerPort(5000L);
    checkConstructedWork(ch.constructWork(oozie, args), false, true);
  }

  @Test
  public void testConstructWorkUnsecureNoZkCDH54()  {
    setupService(CdhReleases.CDH5_4_0);
    populateCluster(false, false);
    // Version 5.4.0 makes checkConstructedWork expect OOZIE_HA_PLUGINS instead of the older list.
    when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_4_0);
    EnableOozieHaCmdArgs args = new EnableOozieHaCmdArgs();
    args.setNewOozieServerHostIds(ImmutableList.of("h2"));
    args.setZkServiceId(2L);
    args.setLoadBalancerHostname("foo.loadbal.test");
    args.setLoadBalancerPort(5000L);
    checkConstructedWork(ch.constructWork(oozie, args), false, true);
  }

  @Test
  public void testCheckAvailabilityImpl() {
    // Only setupService runs, so there is no ZooKeeper, host or Oozie server yet; each stage below
    // adds one of them and expects the next message.
    setupService(CdhReleases.CDH5_0_0);
    MessageWithArgs msg = ch.checkAvailabilityImpl(oozie);
    assertEquals("message.command.enableHA." +
            "dependentServiceNotFound", msg.messageId);
    DbService zk = createService(ZK_ID, "zk1", ZK, cluster);
    msg = ch.checkAvailabilityImpl(oozie);
    assertEquals("message.command.enableHA." +
            "dependencyNotSufficientRunningRoles", msg.messageId);
    DbHost h = createHost(1L, "h1", "h1", cluster);
    startHost(h);
    DbRole zks = createRole(1L, ZKS, h, zk);
    startRole(zks);
    // Confirms the ZooKeeper handler now reports no problem, so the next message comes from the
    // Oozie-side checks.
    assertNull(shr.get(zk).hasSufficientRunningRoles(zk));

    msg = ch.checkAvailabilityImpl(oozie);
    assertEquals("message.command.service.oozie." +
        "enableHA.noOozieServersPresent", msg.messageId);

    // Two servers on the same service produce the already-HA message.
    DbRole os1 = createRole(2L, OS, h, oozie);
    createRole(3L, OS, h, oozie);
    msg = ch.checkAvailabilityImpl(oozie);
    assertEquals("message.command.service.oozie." +
        "enableHA.oozieAlreadyHA", msg.messageId);

    // Stubbing the lookup to return a single server gets past the HA check; with no database type
    // set on os1 yet, the derby message follows.
    when(oozie.getRolesWithType(OS)).thenReturn(ImmutableSet.of(os1));
    msg = ch.checkAvailabilityImpl(oozie);
    assertEquals("message.command.service.oozie." +
        "enableHA.derbyNotAllowed", msg.messageId);
    // Setting the database type to MySQL clears the last check, so a null message means the
    // command is available.
    when(os1.getConfigsMap()).thenReturn(ImmutableMap.of(
        OozieParams.OOZIE_DATABASE_TYPE.getTemplateName(),
        DatabaseParamSpecs.DBType.MYSQL.getConfigName()));
    msg = ch.checkAvailabilityImpl(oozie);
    assertNull(msg);
  }

  @Test
  public void testI18nKeys() {
    setupService(CdhReleases.CDH5_0_0);
    // Each key of the command's I18nKeys enum is passed to the helper.
    for (I18nKey k : EnableOozieHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
