/*
 * Exercises NameNodeMigrationHandler in two ways: checking the error keys its validation returns
 * for role moves between hosts, and walking the exact ordered list of command steps it builds for
 * a move. Validation tests build small mock clusters, turn on HA, federation or automatic failover
 * by writing per-NameNode configs, and compare the returned message ids with an expected key set
 * through verifyValidation. Migration tests go through the nested MigrationTestCase builder. It
 * builds a four-host HA cluster, stops chosen HDFS roles and writes configs, then checks each step
 * with a running index. countExpectedSteps must match that walk exactly.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.enterprise.I18nKeyTestHelper.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for {@code NameNodeMigrationHandler}.
 */
public class NameNodeMigrationHandlerTest extends MockBaseTest {

  /**
   * Nameservice name that enableHA writes on every NameNode; run also expects it as the first
   * argument of the initial NameNodesFailover command.
   */
  private static final String HA_NAMESERVICE = "nameservice1";

  /**
   * One handler is shared by every test, including the static nested MigrationTestCase, which
   * reads this field directly instead of taking it as a parameter.
   */
  private static NameNodeMigrationHandler nnHandler;

  @BeforeClass
  public static void setupNameNodeMigrationHandlerTest() {
    // sdp comes from MockBaseTest and must be ready before this class-level setup runs.
    nnHandler = new NameNodeMigrationHandler(sdp);
  }

  @AfterClass
  public static void teardownNameNodeMigrationHandlerTest() {
    // Cleared after the class so later test classes do not keep this handler.
    nnHandler = null;
  }

  @Test
  public void testValidateMigrationSuccess() {
    // Reference layout: host1 has NN, JN, ZKFC and the ZooKeeper server; host2 has NN, JN, ZKFC
    // and DN; host3 has JN and DN; host4 has DN. HA and automatic failover are on, and start state
    // comes from the builder defaults.
    MockTestCluster cluster = healthyReferenceCluster();

    // NN, JN and ZKFC can be migrated together.
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host1-namenode",
            "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller"),
        cluster.getHost("host1"), cluster.getHost("host3"),
        ImmutableSet.<I18nKey>of());

    // NN can be migrated to a host with a JN.
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host1-namenode",
            "hdfs1-host1-failovercontroller"),
        cluster.getHost("host1"), cluster.getHost("host3"),
        ImmutableSet.<I18nKey>of());

    // Same request as the case above, moving the host1 NN and ZKFC onto host3, which already runs
    // a JN; an empty key set is expected again.
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host1-namenode",
            "hdfs1-host1-failovercontroller"),
        cluster.getHost("host1"), cluster.getHost("host3"),
        ImmutableSet.<I18nKey>of());
  }

  @Test
  public void testValidateMigrationFederatedFailure() {
    // Two NameNodes, a ZKFC only on host1, and no JournalNode or ZooKeeper roles; enableFederation
    // then gives each NN its own nameservice.
    MockTestCluster cluster1 = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .build();
    // Gives each NameNode a distinct nameservice, which is what makes FEDERATION_NOT_SUPPORTED
    // appear below.
    enableFederation(cluster1, "hdfs1");

    // A separate one-host cluster, so its host1 belongs to a different cluster than cluster1's
    // hosts.
    MockTestCluster cluster2 = MockTestCluster.builder(this)
        .hostCount(1)
        .build();

    // Source and dest in different clusters, failovercontroller roles can't
    // migrate, federation isn't supported.
    verifyValidation(cluster1,
        ImmutableSet.of("hdfs1-host1-failovercontroller"),
        cluster1.getHost("host1"), cluster2.getHost("host1"),
        ImmutableSet.of(
            NameNodeMigrationHandler.I18nKeys.SOURCE_AND_TARGET_HOSTS_IN_DIFFERENT_CLUSTERS,
            NameNodeMigrationHandler.I18nKeys.ROLES_MUST_MIGRATE_TOGETHER,
            NameNodeMigrationHandler.I18nKeys.FEDERATION_NOT_SUPPORTED));
  }

  @Test
  public void testValidateMigrationNonFederatedFailure() {
    // Same two-NN layout as the federated case, but no nameservice config is written yet, so the
    // first check expects HA_NOT_ENABLED.
    MockTestCluster cluster1 = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .build();

    MockTestCluster cluster2 = MockTestCluster.builder(this)
        .hostCount(1)
        .build();

    // Source and dest in different clusters, namenode role from an HA pair,
    // HA isn't enabled.
    verifyValidation(cluster1, ImmutableSet.of("hdfs1-host1-namenode"),
        cluster1.getHost("host1"), cluster2.getHost("host1"),
        ImmutableSet.of(
            NameNodeMigrationHandler.I18nKeys.SOURCE_AND_TARGET_HOSTS_IN_DIFFERENT_CLUSTERS,
            NameNodeMigrationHandler.I18nKeys.HA_NOT_ENABLED));

    // HA and failover are turned on only through config. No ZooKeeper server or JN roles exist, so
    // ZK_REQUIRED and QJ_REQUIRED appear. ROLES_MUST_MIGRATE_TOGETHER appears only now: the
    // identical request just above did not report it before auto failover was enabled.
    enableHA(cluster1, "hdfs1");
    enableAutoFailover(cluster1, "hdfs1");

    // Source and dest in different clusters, namenode role from a
    // config-enabled HA pair, ZK and JN quorums missing.
    verifyValidation(cluster1, ImmutableSet.of("hdfs1-host1-namenode"),
        cluster1.getHost("host1"), cluster2.getHost("host1"),
        ImmutableSet.of(
            NameNodeMigrationHandler.I18nKeys.SOURCE_AND_TARGET_HOSTS_IN_DIFFERENT_CLUSTERS,
            NameNodeMigrationHandler.I18nKeys.ZK_REQUIRED,
            NameNodeMigrationHandler.I18nKeys.ROLES_MUST_MIGRATE_TOGETHER,
            NameNodeMigrationHandler.I18nKeys.QJ_REQUIRED));
  }

  @Test
  public void testValidateMigrationSourceHostUnhealthy() {
    // Nothing is started in this cluster. The loop starts host1, host3 and host4 along with every
    // role on them, so host2 and all its roles stay down.
    MockTestCluster cluster = unhealthyReferenceCluster();
    for (String hostKey : new String[] {"host1", "host3", "host4"}) {
      startHost(cluster.getHost(hostKey));
      for (DbRole role : cluster.getRolesOnHost(hostKey)) {
        startRole(role);
      }
    }

    // host2 stays down. Source host can't be down, except when it's an
    // uncommissioned host.
    DbHost sourceHost = cluster.getHost("host2");
    DbHost destHost = cluster.getHost("host4");
    // Moving the JN off the stopped, commissioned host2 onto the running host4 is expected to
    // yield exactly the unhealthy-source key.
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host2-journalnode"),
        sourceHost, destHost,
        ImmutableSet.of(
            NameNodeMigrationHandler.I18nKeys.SOURCE_HOST_UNHEALTHY_AND_COMMISSIONED));

    // The hosts are Mockito mocks, so stubbing isCommissioned to false makes the same stopped
    // source acceptable, and no errors are expected.
    when(sourceHost.isCommissioned()).thenReturn(false);
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host2-journalnode"),
        sourceHost, destHost,
        ImmutableSet.<I18nKey>of());
  }

  @Test
  public void testValidateMigrationHueWebHdfs() {
    // Three hosts, with host3 empty as the target. Only host1 runs an HTTPFS role, and HA with
    // auto failover is enabled just below.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(3)
        .services("ZOOKEEPER", "HDFS", "YARN", "HIVE", "OOZIE", "HUE")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT, MockTestCluster.HTTPFS_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT)
        .build();
    enableHA(cluster, "hdfs1");
    enableAutoFailover(cluster, "hdfs1");

    // Verify that Hue webhdfs_url has to point to another host when trying to
    // move off the namenode.
    DbService hue1 = cluster.getService("hue1");
    // Points Hue's webhdfs setting at the host1 NameNode, so moving that NameNode away should
    // produce SERVICE_VALIDATION_ISSUE.
    createConfig(hue1, HueParams.WEBHDFS,
        cluster.getRole("hdfs1-host1-namenode").getName());
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host1-namenode",
            "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller"),
        cluster.getHost("host1"), cluster.getHost("host3"),
        ImmutableSet.of(NameNodeMigrationHandler.I18nKeys.
            SERVICE_VALIDATION_ISSUE));
    // But moving just the JN off and having Hue talking to the NN there is ok.
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host1-journalnode"),
        cluster.getHost("host1"), cluster.getHost("host3"),
        ImmutableSet.<I18nKey>of());

    // Have Hue talk to the httpfs instead and moving off the NN
    // should now be ok.
    createConfig(hue1, HueParams.WEBHDFS,
        cluster.getRole("hdfs1-host1-httpfs").getName());
    // Once the webhdfs setting names the HTTPFS role, which stays on host1, the full NN, JN and
    // ZKFC move passes with no errors.
    verifyValidation(cluster, ImmutableSet.of("hdfs1-host1-namenode",
            "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller"),
        cluster.getHost("host1"), cluster.getHost("host3"),
        ImmutableSet.<I18nKey>of());
  }

  @Test
  public void testPickAnn() {
    // All hosts and roles start stopped. Each step below changes one thing, and the test asserts
    // which NameNode pickAnn chooses.
    MockTestCluster cluster = unhealthyReferenceCluster();
    DbRole nn1 = cluster.getRole("hdfs1-host1-namenode");
    DbRole nn2 = cluster.getRole("hdfs1-host2-namenode");
    DbService hdfs = cluster.getService("hdfs1");
    // Fails the test if the registry does not return an HDFS handler for this service.
    HdfsServiceHandler sh = getHdfsServiceHandler(hdfs);

    // Mark both NNs as decommissioned.
    when(nn1.isCommissioned()).thenReturn(false);
    // Both NNs decommissioned and everything down: the expected pick is nn1.
    when(nn2.isCommissioned()).thenReturn(false);

    // All hosts and roles are down.
    DbRole ann = nnHandler.pickAnn(sh, hdfs, shr.getHostHandler());
    // Compared with equals rather than identity, though both sides are roles taken from the same
    // mock cluster.
    assertTrue(ann.equals(nn1));

    // Bring up the second host.
    startHost(cluster.getHost("host2"));

    // Only host2 is up, and the pick moves to nn2 even though both NNs are still decommissioned.
    ann = nnHandler.pickAnn(sh, hdfs, shr.getHostHandler());
    assertTrue(ann.equals(nn2));

    // Recommission the first NN.
    when(nn1.isCommissioned()).thenReturn(true);

    // With nn1 commissioned again, it is expected to win even though its host is still down and
    // nn2's host is up.
    ann = nnHandler.pickAnn(sh, hdfs, shr.getHostHandler());
    assertTrue(ann.equals(nn1));

    // Both NNs commissioned.
    when(nn2.isCommissioned()).thenReturn(true);

    // Both commissioned and only host2 up: the pick returns to nn2.
    ann = nnHandler.pickAnn(sh, hdfs, shr.getHostHandler());
    assertTrue(ann.equals(nn2));

    // Both hosts up and the second NN started.
    startHost(cluster.getHost("host1"));
    // Both hosts are now up, but only nn2's role is started; nn2 is expected.
    startRole(nn2);

    ann = nnHandler.pickAnn(sh, hdfs, shr.getHostHandler());
    // Same answer as before, now with nn2 the only running NameNode.
    assertTrue(ann.equals(nn2));
  }

  @Test
  public void testMigrationBasic() {
    // All three host1 HDFS roles move to the empty-of-HDFS-masters host4 while everything runs.
    // The host2 NN is the expected active NameNode because the host1 NN is leaving. This case
    // yields 25 steps, as counted in countExpectedSteps.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .expectedAnn("hdfs1-host2-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationAnnDown() {
    // The expected active NN is stopped, so run expects Start and NamenodeRpcWait for it before
    // the initial failover.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .hdfsRolesToStop("hdfs1-host2-namenode")
        .expectedAnn("hdfs1-host2-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationSbnnDown() {
    // Only the migrating NN is down. It is neither the expected active NN nor a JN, so no extra
    // recovery steps are expected.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .hdfsRolesToStop("hdfs1-host1-namenode")
        .expectedAnn("hdfs1-host2-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationBothNnsDown() {
    // Both NNs are down, but only the expected active NN's state adds the Start and RPC wait pair;
    // the standby adds nothing.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .hdfsRolesToStop("hdfs1-host1-namenode", "hdfs1-host2-namenode")
        .expectedAnn("hdfs1-host2-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationAllSourceRolesDown() {
    // Every role on host2 is down, including one of three JNs. Since 1 is not greater than 3 / 2 =
    // 1, the JN quorum counts as up and no JN start step is expected.
    MigrationTestCase.builder(this)
        .sourceHost("host2")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host2-namenode", "hdfs1-host2-journalnode",
            "hdfs1-host2-failovercontroller")
        .hdfsRolesToStop("hdfs1-host2-namenode", "hdfs1-host2-journalnode",
            "hdfs1-host2-failovercontroller")
        .expectedAnn("hdfs1-host1-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationAnnZkfcDown() {
    // The ZKFC on the active NN's host is stopped, so run expects an extra Start step for it right
    // after the YARN stop.
    MigrationTestCase.builder(this)
        .sourceHost("host2")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host2-namenode", "hdfs1-host2-journalnode",
            "hdfs1-host2-failovercontroller")
        .hdfsRolesToStop("hdfs1-host1-failovercontroller")
        .expectedAnn("hdfs1-host1-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationAllJnsDown() {
    // Three of three JNs down (3 > 1) counts as a lost quorum. A service Start of those JNs is
    // expected, followed by Start and RPC wait for the active NN.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .hdfsRolesToStop("hdfs1-host1-journalnode", "hdfs1-host2-journalnode",
            "hdfs1-host3-journalnode")
        .expectedAnn("hdfs1-host2-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationMajorityOfJnsDown() {
    // Two of three JNs down (2 > 1) is also a lost quorum, so the same recovery steps as the
    // all-JNs case are expected.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .hdfsRolesToStop("hdfs1-host1-journalnode", "hdfs1-host2-journalnode")
        .expectedAnn("hdfs1-host2-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationMinorityOfJnsDown() {
    // One JN down (1 > 1 is false) leaves the quorum intact, so no JN recovery step is expected.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .hdfsRolesToStop("hdfs1-host1-journalnode")
        .expectedAnn("hdfs1-host2-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationJnOnly() {
    // Only the host3 JN moves, with both NNs stopped. The active NN gets the start-and-wait pair,
    // and the existing host2 NN goes through the non-migrating standby path in
    // verifyActivateNameservice.
    MigrationTestCase.builder(this)
        .sourceHost("host3")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host3-journalnode")
        .hdfsRolesToStop("hdfs1-host3-journalnode", "hdfs1-host1-namenode",
            "hdfs1-host2-namenode")
        .expectedAnn("hdfs1-host1-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationNnAndZkfc() {
    // host3 already runs a JN. No JN moves, so the JN start scatter covers all three existing JNs
    // and no edits clearing is expected.
    MigrationTestCase.builder(this)
        .sourceHost("host2")
        .destHost("host3")
        .rolesToMigrate("hdfs1-host2-namenode", "hdfs1-host2-failovercontroller")
        .expectedAnn("hdfs1-host1-namenode")
        .build()
        .run();
  }

  @Test
  public void testMigrationNnOnly() {
    // With auto failover off, no ZKFC roles are created. The initial failover's last argument
    // becomes "true", and a final NameNodesFailover step is expected.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host3")
        .rolesToMigrate("hdfs1-host1-namenode")
        .expectedAnn("hdfs1-host2-namenode")
        .enableAutofailover(false)
        .build()
        .run();
  }

  @Test
  public void testMigrationNnAndJn() {
    // NN and JN move together without ZKFCs, covering JN edits clearing and shared-edits
    // initialization with no failover controller steps.
    MigrationTestCase.builder(this)
        .sourceHost("host2")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host2-namenode", "hdfs1-host2-journalnode")
        .expectedAnn("hdfs1-host1-namenode")
        .enableAutofailover(false)
        .build()
        .run();
  }

  @Test
  public void testMigrationKerberized() {
    // With Kerberos on, a GlobalWait step for GenerateCredentials is expected right after the
    // role-creation sequence.
    MigrationTestCase.builder(this)
        .sourceHost("host2")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host2-namenode",
            "hdfs1-host2-journalnode",
            "hdfs1-host2-failovercontroller")
        .expectedAnn("hdfs1-host1-namenode")
        .enableKerberos(true)
        .build()
        .run();
  }

  @Test
  public void testMigrationNoClearStaleRoleData() {
    // The false flag reaches both validateMigration and the two directory-validation works checked
    // at the start of run.
    MigrationTestCase.builder(this)
        .sourceHost("host1")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host1-namenode", "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller")
        .expectedAnn("hdfs1-host2-namenode")
        .clearStaleRoleData(false)
        .build()
        .run();
  }

  @Test
  public void testMigrationNoRoleOverrideConfigs() {
    // Without role override configs, the set-config sequence after role creation is not expected
    // and not counted.
    MigrationTestCase.builder(this)
        .sourceHost("host2")
        .destHost("host4")
        .rolesToMigrate("hdfs1-host2-namenode", "hdfs1-host2-journalnode",
            "hdfs1-host2-failovercontroller")
        .expectedAnn("hdfs1-host1-namenode")
        .setRoleOverrideConfigs(false)
        .build()
        .run();
  }

  /**
   * Built only through Builder. The constructor resolves role keys, creates the cluster and writes
   * configs; run then validates and checks each step against that state.
   */
  private static class MigrationTestCase {

    /**
     * Role-level override applied to a migrated role. roleIdKey is the placeholder string that
     * step works are expected to use for the role created on the destination host.
     */
    private static class RoleConfigUpdate {

      private final String roleIdKey;
      private final ParamSpec<?> ps;
      private final String value;

      private RoleConfigUpdate(String roleIdKey, ParamSpec<?> ps,
          String value) {
        this.roleIdKey = roleIdKey;
        this.ps = ps;
        this.value = value;
      }
    }

    /**
     * The quorum journal name joins the JN edits dir when the JN target directory is checked,
     * giving "/jn/rcg/editsdir/test_qj", and it is an argument when stationary JNs clear their
     * edits.
     */
    private static final StringParamSpec QJ_NAME_PS =
        HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME;
    private static final String QJ_NAME = "test_qj";

    private static final PathParamSpec JN_EDITSDIR_PS =
        HdfsParams.DFS_JOURNALNODE_EDITS_DIR;
    private static final String JN_EDITSDIR = "/jn/rcg/editsdir";

    /**
     * Two NameNode name dirs written to the NN base group; the destination host must validate
     * exactly this list when a NN moves.
     */
    private static final PathListParamSpec NN_NAMEDIRS_PS =
        HdfsParams.DFS_NAME_DIR_LIST;
    private static final List<String> NN_NAMEDIRS =
        ImmutableList.of("/nn/rcg/editsdir1", "/nn/rcg/editsdir2");

    /**
     * Written on both NameNodes with each role's own id as its value.
     */
    private static final StringParamSpec NN_ID_PS = HdfsParams.NAMENODE_ID;

    private static final PathParamSpec NN_LOGDIR_PS =
        HdfsParams.NAMENODE_LOG_DIR;
    private static final ParamSpec<String> JN_LOGDIR_PS =
        HdfsParams.JOURNALNODE_LOG_DIR;
    private static final ParamSpec<String> ZKFC_LOGDIR_PS =
        HdfsParams.FAILOVER_CONTROLLER_LOG_DIR;

    // Role config overrides to set up in the test, not set
    // if setRoleOverrideConfigs = false.
    private static final Map<String, RoleConfigUpdate> ROLE_CONFIG_UPDATES =
        ImmutableMap.of(
            MockTestCluster.NN_RT,
            new RoleConfigUpdate("__MIGRATE_NN__", NN_LOGDIR_PS,
                "/nn/roleOverrideConfig"),
            MockTestCluster.JN_RT,
            new RoleConfigUpdate("__MIGRATE_JN__", JN_LOGDIR_PS,
                "/jn/roleOverrideConfig"),
            MockTestCluster.ZKFC_RT,
            new RoleConfigUpdate("__MIGRATE_ZKFC__", ZKFC_LOGDIR_PS,
                "/zkfc/roleOverrideConfig"));

    /**
     * Empty argument list, compared by equality against many role works that take no arguments.
     */
    private static final BasicCmdArgs EMPTY_BASIC_CMDARGS =
        BasicCmdArgs.of(new String[] {});

    private final NameNodeMigrationHandlerTest test;
    private final MockTestCluster cluster;
    private final DbHost sourceHost;
    private final DbHost destHost;

    /**
     * At most one role per type. If two keys of one type are given, the later one in iteration
     * order wins.
     */
    private final DbRole nnToMigrate;
    private final DbRole jnToMigrate;
    private final DbRole zkfcToMigrate;
    /**
     * Always ordered NN, JN, ZKFC, skipping absent types. The creation, config and deletion
     * sequences are expected in this order.
     */
    private final List<DbRole> rolesToMigrate;

    private final Set<String> roleKeysToStop;
    private final DbRole expectedAnn;
    /**
     * Derived as the other of the two NameNodes, host1 or host2.
     */
    private final DbRole expectedSbnn;

    private final boolean clearStaleRoleData;
    private final boolean setRoleOverrideConfigs;
    private final boolean enableAutofailover;
    private final boolean enableKerberos;

    // Builder

    private static class Builder {

      private final NameNodeMigrationHandlerTest test;
      private String sourceHostKey;
      private String destHostKey;
      private Set<String> roleKeysToMigrate;
      /**
       * Defaults to empty, in which case the cluster starts every role at build time.
       */
      private Set<String> roleKeysToStop = Sets.newHashSet();
      private String expectedAnnKey;
      private boolean clearStaleRoleData = true;
      private boolean setRoleOverrideConfigs = true;
      private boolean enableAutofailover = true;
      private boolean enableKerberos = false;

      private Builder(NameNodeMigrationHandlerTest test) {
        this.test = test;
      }

      private Builder sourceHost(String hostKey) {
        this.sourceHostKey = hostKey;
        return this;
      }

      private Builder destHost(String hostKey) {
        this.destHostKey = hostKey;
        return this;
      }

      private Builder rolesToMigrate(String... roleKeys) {
        // copyOf drops duplicate keys. Order does not matter, because the constructor regroups
        // roles by type.
        this.roleKeysToMigrate = ImmutableSet.copyOf(roleKeys);
        return this;
      }

      private Builder clearStaleRoleData(boolean clearData) {
        clearStaleRoleData = clearData;
        return this;
      }

      private Builder hdfsRolesToStop(String... roleKeys) {
        // Only HDFS role keys are accepted; createCluster asserts the service type of each one.
        this.roleKeysToStop = ImmutableSet.copyOf(roleKeys);
        return this;
      }

      private Builder expectedAnn(String roleKey) {
        this.expectedAnnKey = roleKey;
        return this;
      }

      private Builder setRoleOverrideConfigs(boolean setConfigs) {
        this.setRoleOverrideConfigs = setConfigs;
        return this;
      }

      private Builder enableKerberos(boolean enable) {
        this.enableKerberos = enable;
        return this;
      }

      private Builder enableAutofailover(boolean enable) {
        this.enableAutofailover = enable;
        return this;
      }

      private MigrationTestCase build() {
        return new MigrationTestCase(this);
      }
    }

    private static Builder builder(NameNodeMigrationHandlerTest test) {
      return new Builder(test);
    }

    /**
     * Validates the builder before any cluster work. Source and destination must differ, at least
     * one role must move, and an expected active NN is required.
     */
    private MigrationTestCase(Builder builder) {
      assertNotNull(builder.sourceHostKey);
      assertNotNull(builder.destHostKey);
      assertNotEquals(builder.sourceHostKey, builder.destHostKey);
      assertNotNull(builder.roleKeysToMigrate);
      assertFalse(builder.roleKeysToMigrate.isEmpty());
      assertNotNull(builder.expectedAnnKey);

      this.test = builder.test;
      this.clearStaleRoleData = builder.clearStaleRoleData;
      this.setRoleOverrideConfigs = builder.setRoleOverrideConfigs;
      this.enableAutofailover = builder.enableAutofailover;
      this.enableKerberos = builder.enableKerberos;
      this.roleKeysToStop = builder.roleKeysToStop;

      // The cluster must exist before host and role keys can be resolved below.
      this.cluster = createCluster(builder);

      this.sourceHost = cluster.getHost(builder.sourceHostKey);
      this.destHost = cluster.getHost(builder.destHostKey);

      DbRole nn = null;
      DbRole jn = null;
      DbRole zkfc = null;
      // Sorts each requested role into a slot by type. Anything other than NN, JN or ZKFC, such as
      // a DataNode, fails the test at once.
      for (String roleKey : builder.roleKeysToMigrate) {
        DbRole role = cluster.getRole(roleKey);
        if (role.getRoleType().equals(MockTestCluster.NN_RT)) {
          nn = role;
        } else if (role.getRoleType().equals(MockTestCluster.JN_RT)) {
          jn = role;
        } else if (role.getRoleType().equals(MockTestCluster.ZKFC_RT)) {
          zkfc = role;
        } else {
          fail("Invalid role type to migrate: " + role.getRoleType());
        }
      }
      this.nnToMigrate = nn;
      this.jnToMigrate = jn;
      this.zkfcToMigrate = zkfc;
      // addIgnoreNull skips empty slots. A JN-only move gives a one-element list, and the full
      // move gives [NN, JN, ZKFC].
      List<DbRole> roles = Lists.newArrayList();
      CollectionUtils.addIgnoreNull(roles, nnToMigrate);
      CollectionUtils.addIgnoreNull(roles, jnToMigrate);
      CollectionUtils.addIgnoreNull(roles, zkfcToMigrate);
      this.rolesToMigrate = roles;

      this.expectedAnn = cluster.getRole(builder.expectedAnnKey);
      // The standby is the other NameNode.
      assertTrue(this.expectedAnn != nnToMigrate);
      // The cluster has exactly two NameNodes, so the standby is whichever one is not the active.
      // For example, an expected active of the host2 NN makes the host1 NN the standby.
      String sbnnKey = builder.expectedAnnKey.equals("hdfs1-host1-namenode")
          ? "hdfs1-host2-namenode" : "hdfs1-host1-namenode";
      this.expectedSbnn = cluster.getRole(sbnnKey);

      // Runs last because it needs the active and standby NNs and the final rolesToMigrate list.
      setConfigs();
    }

    private MockTestCluster createCluster(Builder builder) {
      // Same layout as referenceClusterBuilder, except ZKFCs are added only with auto failover.
      // Hosts always start. Roles start at build time only when nothing is to be stopped;
      // otherwise they are started one by one below.
      MockTestCluster.Builder clusterBuilder =
          MockTestCluster.builder(test)
          .hostCount(4)
          .services("HDFS", "ZOOKEEPER", "YARN")
          .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT)
          .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
              MockTestCluster.DN_RT)
          .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
          .roles("hdfs1", "host4", MockTestCluster.DN_RT)
          .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
          .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
          .roles("yarn1", "host2", MockTestCluster.NM_RT)
          .roles("yarn1", "host3", MockTestCluster.NM_RT)
          .roles("yarn1", "host4", MockTestCluster.NM_RT)
          .startAllHosts(true)
          .startAllRoles(builder.roleKeysToStop.isEmpty())
          .enableKerberos(builder.enableKerberos);

      if (builder.enableAutofailover) {
        clusterBuilder.roles("hdfs1", "host1", MockTestCluster.ZKFC_RT)
            .roles("hdfs1", "host2", MockTestCluster.ZKFC_RT);
      }

      MockTestCluster testCluster = clusterBuilder.build();

      // HA is always on in migration cases; only auto failover is optional.
      test.enableHA(testCluster, "hdfs1");
      if (builder.enableAutofailover) {
        test.enableAutoFailover(testCluster, "hdfs1");
      }

      // Starts every role not in the stop list, across all services, so YARN and ZooKeeper roles
      // run too.
      if (!builder.roleKeysToStop.isEmpty()) {
        Set<DbRole> rolesToStop = Sets.newHashSet();
        for (String roleKey : builder.roleKeysToStop) {
          DbRole role = testCluster.getRole(roleKey);
          // Restricts the stop list to HDFS, since the step expectations only model down HDFS
          // roles.
          assertEquals("HDFS", role.getService().getServiceType());
          rolesToStop.add(role);
        }
        for (DbRole role : testCluster.getAllRoles()) {
          if (!rolesToStop.contains(role)) {
            test.startRole(role);
          }
        }
      }

      return testCluster;
    }

    /**
     * Writes the base-group and per-role configs that the expected step arguments depend on: name
     * dirs, JN edits dir, QJ name and NameNode ids.
     */
    private void setConfigs() {
      DbService hdfs1 = cluster.getService("hdfs1");
      DbRoleConfigGroup nnRcg =
          hdfs1.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
      assertNotNull(nnRcg);
      DbRoleConfigGroup jnRcg =
          hdfs1.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
      assertNotNull(jnRcg);

      test.createConfig(nnRcg, NN_NAMEDIRS_PS, NN_NAMEDIRS);
      test.createConfig(jnRcg, JN_EDITSDIR_PS, JN_EDITSDIR);

      test.createConfig(nnRcg, QJ_NAME_PS, QJ_NAME);

      // Each NameNode's id config is its own database id, matching the "namenode" plus id
      // arguments expected for the failover command.
      test.createConfig(expectedAnn, NN_ID_PS, expectedAnn.getId().toString());
      test.createConfig(expectedSbnn, NN_ID_PS,
          expectedSbnn.getId().toString());

      // Each migrated role gets its type's log-dir override. verifyCloneRoles expects the same
      // values to be copied to the new roles.
      if (setRoleOverrideConfigs) {
        for (DbRole role : rolesToMigrate) {
          RoleConfigUpdate update = ROLE_CONFIG_UPDATES.get(role.getRoleType());
          createRoleOverrideConfig(role, update.ps, update.value);
        }
      }
    }

    /**
     * Writes the config through the unchecked helper and also stubs the mock role's getConfigs.
     * The stub adds a mocked role-scoped DbConfig to whatever the role already returned, so
     * repeated calls build up a list. A null value gives "" from getValueCoercingNull.
     */
    private void createRoleOverrideConfig(DbRole role, ParamSpec<?> ps,
        String value) {
      test.createConfigUnsafe(role, ps, value);
      DbConfig config = mock(DbConfig.class);
      when(config.getRole()).thenReturn(role);
      when(config.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE);
      when(config.getAttr()).thenReturn(ps.getTemplateName());
      when(config.getValue()).thenReturn(value);
      when(config.getValueCoercingNull()).thenReturn(value == null ? "" : value);
      List<DbConfig> newConfigs = Lists.newArrayList();
      Collection<DbConfig> oldConfigs = role.getConfigs();
      if (oldConfigs != null) {
        newConfigs.addAll(oldConfigs);
      }
      newConfigs.add(config);
      when(role.getConfigs()).thenReturn(newConfigs);
    }

    /**
     * Validation must pass first; any error fails with the translated messages joined one per
     * line. The step list is then walked in order with a running index, and each helper returns
     * the index after the steps it consumed.
     */
    private void run() {
      List<MessageWithArgs> errors = nnHandler.validateMigration(
          test.em, rolesToMigrate, sourceHost, destHost, clearStaleRoleData);
      if (!errors.isEmpty()) {
        List<String> msgStrs = Lists.newArrayList();
        for (MessageWithArgs msg : errors) {
          msgStrs.add(I18n.t(msg));
        }
        fail("Invalid migration test case: " + Joiner.on("\n").join(msgStrs));
      }

      List<CmdStep> steps = nnHandler.getMigrationSteps(test.em,
          rolesToMigrate, sourceHost, destHost, clearStaleRoleData);
      int expectedSteps = countExpectedSteps();
      assertEquals(expectedSteps, steps.size());
      DbService hdfs1 = cluster.getService("hdfs1");

      int step = 0;
      if (nnToMigrate != null) {
        TestUtils.verifyHostValidateWritableEmptyDirsCmdWork(
            steps.get(step++).getWork(), destHost.getId(), "hdfs", "hdfs",
            clearStaleRoleData, NN_NAMEDIRS);
      }
      if (jnToMigrate != null) {
        TestUtils.verifyHostValidateWritableEmptyDirsCmdWork(
            steps.get(step++).getWork(), destHost.getId(), "hdfs", "hdfs",
            clearStaleRoleData, ImmutableList.of(JN_EDITSDIR + "/" + QJ_NAME));
      }
      // YARN is the only dependent service, and it is stopped in one cluster-level step before any
      // HDFS changes.
      step = verifyStartStopDependents(steps, step, "Stop",
          ImmutableList.of(cluster.getService("yarn1")));
      // A stopped ZKFC next to the active NN is expected to be restarted before failover.
      if (enableAutofailover) {
        DbRole annZkfc = getColocatedZkfc(expectedAnn);
        if (roleKeysToStop.contains(cluster.getRoleKey(annZkfc))) {
          assertNotNull(annZkfc);
          TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
              annZkfc.getId(), "Start", EMPTY_BASIC_CMDARGS);
        }
      }
      // Down JNs come only from the stop list. If they form a majority, one service-level Start of
      // exactly those JNs is expected.
      Set<DbRole> downJns = getDownJns();
      boolean jnQuorumDown = jnQuorumIsDown(downJns.size());
      if (jnQuorumDown) {
        TestUtils.verifyExecSvcWork(steps.get(step++).getWork(),
            hdfs1.getId(), "Start", SvcCmdArgs.of(downJns));
      }
      // The active NN needs starting if it was stopped, and also after a JN quorum restart, even
      // when it is running.
      if (roleKeysToStop.contains(cluster.getRoleKey(expectedAnn))
          || jnQuorumDown) {
        step = verifyStartAndWaitForAnn(steps, step);
      }
      // Arguments: nameservice, the standby's id-based name, then the active's, then "true" only
      // when auto failover is off.
      List<String> failoverArgs = ImmutableList.of(
          HA_NAMESERVICE,
          "namenode" + expectedSbnn.getId(),
          "namenode" + expectedAnn.getId(),
          Boolean.toString(!enableAutofailover));
      TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
          expectedAnn.getId(), "NameNodesFailover",
          BasicCmdArgs.of(failoverArgs));

      // Stops every HDFS role except the JNs and the active NN, including DNs, ZKFCs and the
      // standby NN added here.
      Set<DbRole> nonAnnOrJns = getHdfsRolesNotOfType(
          ImmutableSet.of(MockTestCluster.NN_RT, MockTestCluster.JN_RT));
      nonAnnOrJns.add(expectedSbnn);
      TestUtils.verifyExecSvcWork(steps.get(step++).getWork(), hdfs1.getId(),
          "Stop", SvcCmdArgs.of(nonAnnOrJns));

      // Safemode entry must come before saving the namespace, so the image is written while no
      // changes are accepted.
      TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
          expectedAnn.getId(),
          NameNodeSafemodeCommand.Operation.ENTER.getCommandName(),
          EMPTY_BASIC_CMDARGS);
      TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
          expectedAnn.getId(), "NameNodeSaveNamespace",
          EMPTY_BASIC_CMDARGS);

      // Second stop: the active NN and all JNs, leaving HDFS fully down before roles are created
      // and deleted.
      Set<DbRole> annAndJns = getHdfsRolesOfType(
          ImmutableSet.of(MockTestCluster.JN_RT));
      annAndJns.add(expectedAnn);
      TestUtils.verifyExecSvcWork(steps.get(step++).getWork(), hdfs1.getId(),
          "Stop", SvcCmdArgs.of(annAndJns));

      step = verifyCloneRoles(steps, step);
      step = verifyDeleteRoles(steps, step);

      // The new ZKFC is addressed by placeholder, and its znode is initialized with "force".
      if (zkfcToMigrate != null) {
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(), "__MIGRATE_ZKFC__",
            "FailoverControllerInitializeZNodeCommand",
            BasicCmdArgs.of("force"));
      }
      step = verifyActivateQuorumJournal(steps, step);
      step = verifyActivateNameservice(steps, step);
      TestUtils.verifyExecSvcWork(steps.get(step++).getWork(), hdfs1.getId(),
          "Start");
      step = verifyStartStopDependents(steps, step, "Start",
          ImmutableList.of(cluster.getService("yarn1")));
      // Client configs are deployed to the whole cluster as the last step.
      TestUtils.verifyExecClusterWork(steps.get(step++).getWork(),
          cluster.getCluster().getId(), "DeployClusterClientConfig",
          BasicCmdArgs.of());
      // Together with the size check above, this proves every generated step was consumed by some
      // verification.
      assertEquals(step, steps.size());
    }

    /**
     * Checks one cluster-level command whose arguments are the dependent service names in the
     * given order. An empty list consumes no step and returns the index unchanged.
     */
    private int verifyStartStopDependents(List<CmdStep> steps, int step,
        String cmdName, List<DbService> orderedDependents) {
      if (!orderedDependents.isEmpty()) {
        List<String> depNames = Lists.newArrayList();
        for (DbService dep : orderedDependents) {
          depNames.add(dep.getName());
        }
        TestUtils.verifyExecClusterWork(steps.get(step++).getWork(),
            cluster.getCluster().getId(), cmdName,
            BasicCmdArgs.of(depNames));
      }
      return step;
    }

    /**
     * Expects one sequential step creating each migrated role type on the destination host in
     * rolesToMigrate order. Then comes an optional Kerberos credentials wait, then an optional
     * sequence setting each new role's override config by placeholder.
     */
    private int verifyCloneRoles(List<CmdStep> steps, int step) {
      List<CmdStep> createSteps =
        TestUtils.verifySeqWork(steps.get(step++).getWork(),
            rolesToMigrate.size());
      int createStep = 0;
      for (DbRole role : rolesToMigrate) {
        TestUtils.verifyCreateRoleWork(createSteps.get(createStep++).getWork(),
            destHost.getHostId(), role.getRoleType());
      }
      if (cluster.kerberosIsEnabled()) {
        TestUtils.verifyExecGlobalWork(steps.get(step++).getWork(),
            "GlobalWait",
            BasicCmdArgs.of("GenerateCredentials"));
      }
      if (setRoleOverrideConfigs) {
        List<CmdStep> configSteps =
          TestUtils.verifySeqWork(steps.get(step++).getWork(),
              rolesToMigrate.size());
        int configStep = 0;
        for (DbRole role : rolesToMigrate) {
          RoleConfigUpdate update = ROLE_CONFIG_UPDATES.get(role.getRoleType());
          TestUtils.verifySetConfigWorkForRole(
              configSteps.get(configStep++).getWork(),
              update.roleIdKey, update.ps, update.value);
        }
      }
      return step;
    }

    /**
     * A single sequential step deletes each original role by id, in the same NN, JN, ZKFC order.
     */
    private int verifyDeleteRoles(List<CmdStep> steps, int step) {
      List<CmdStep> deleteSteps =
        TestUtils.verifySeqWork(steps.get(step++).getWork(),
            rolesToMigrate.size());
      int deleteStep = 0;
      for (DbRole role : rolesToMigrate) {
        TestUtils.verifyDeleteRoleWork(deleteSteps.get(deleteStep++).getWork(),
            role.getId());
      }
      return step;
    }

    /**
     * Stationary JNs are all current JNs except a migrating one. For example, with three JNs and
     * the host1 JN moving, two stationary JNs clear edits, then a scatter of three starts them
     * plus the new JN, last by placeholder, and finally shared edits are initialized on the active
     * NN.
     */
    private int verifyActivateQuorumJournal(List<CmdStep> steps, int step) {
      Set<DbRole> jns = getHdfsRolesOfType(
          ImmutableSet.of(MockTestCluster.JN_RT));
      Set<Long> stationaryJnIds = Sets.newHashSet();
      for (DbRole jn : jns) {
        stationaryJnIds.add(jn.getId());
      }
      if (jnToMigrate != null) {
        stationaryJnIds.remove(jnToMigrate.getId());
        List<CmdWork> clearEditsWorks =
            TestUtils.verifyScatterWork(steps.get(step++).getWork(),
                stationaryJnIds.size());
        // The clear flag here is always "true" and does not depend on clearStaleRoleData.
        BasicCmdArgs clearEditsArgs = BasicCmdArgs.of(
            Boolean.TRUE.toString(), QJ_NAME);
        verifyApplyCmdToRoleIds(clearEditsWorks, clearEditsWorks.size(),
            stationaryJnIds, "ValidateWritableEmptyDirs", clearEditsArgs);

        List<CmdWork> startJnWorks =
            TestUtils.verifyScatterWork(steps.get(step++).getWork(),
                stationaryJnIds.size() + 1);
        verifyApplyCmdToRoleIds(startJnWorks, stationaryJnIds.size(),
            stationaryJnIds, "Start", EMPTY_BASIC_CMDARGS);
        TestUtils.verifyExecRoleWork(startJnWorks.get(stationaryJnIds.size()),
            "__MIGRATE_JN__", "Start", EMPTY_BASIC_CMDARGS);

        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
            expectedAnn.getId(), "NameNodeInitializeSharedEditsCommand",
            EMPTY_BASIC_CMDARGS);
      } else {
        // With no JN moving, a single scatter starts every existing JN and nothing is cleared or
        // initialized.
        List<CmdWork> startJnWorks =
            TestUtils.verifyScatterWork(steps.get(step++).getWork(),
                stationaryJnIds.size());
        verifyApplyCmdToRoleIds(startJnWorks, startJnWorks.size(),
            stationaryJnIds, "Start", EMPTY_BASIC_CMDARGS);
      }
      return step;
    }

    /**
     * Checks only the first workCount entries, so a trailing work for a new role can be checked
     * separately. Order is free, but each entry must target a role by id from the set with the
     * given command and args, and together they must cover the whole set.
     */
    private void verifyApplyCmdToRoleIds(List<CmdWork> works, int workCount,
        Set<Long> roleIds, String cmdName, CmdArgs args) {
      Set<Long> processedRoleIds = Sets.newHashSet();
      for (int i = 0; i < workCount; ++i) {
        ExecRoleCmdWork roleWork =
            TestUtils.getWorkAs(works.get(i), ExecRoleCmdWork.class);
        long roleId =
            ((CmdWorkRoleGetterById)roleWork.getRoleGetter()).getRoleId();
        assertTrue(roleIds.contains(roleId));
        processedRoleIds.add(roleId);
        assertEquals(cmdName, roleWork.getCmdName());
        assertEquals(args, roleWork.getCmdArgs());
      }
      assertEquals(roleIds, processedRoleIds);
    }

    /**
     * Brings the active NN back, then prepares the standby. A moved NN bootstraps and starts under
     * its placeholder; otherwise the existing standby revalidates its dirs, bootstraps and starts.
     * ZKFC starts and an RPC wait on the standby follow.
     */
    private int verifyActivateNameservice(List<CmdStep> steps, int step) {
      step = verifyStartAndWaitForAnn(steps, step);

      if (nnToMigrate != null) {
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
            "__MIGRATE_NN__", "BootstrapStandbyNameNode",
            EMPTY_BASIC_CMDARGS);
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
            "__MIGRATE_NN__", "Start", EMPTY_BASIC_CMDARGS);
      } else {

        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
            expectedSbnn.getId(), "ValidateWritableEmptyDirs",
            BasicCmdArgs.of(Boolean.toString(Boolean.TRUE)));
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
            expectedSbnn.getId(), "BootstrapStandbyNameNode",
            EMPTY_BASIC_CMDARGS);
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
            expectedSbnn.getId(), "Start",
            EMPTY_BASIC_CMDARGS);
      }

      if (enableAutofailover) {
        DbRole annZkfc = getColocatedZkfc(expectedAnn);
        assertNotNull(annZkfc);
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(), annZkfc.getId(),
            "Start", EMPTY_BASIC_CMDARGS);
      }

      if (nnToMigrate != null) {
        if (zkfcToMigrate != null) {
          TestUtils.verifyExecRoleWork(steps.get(step++).getWork(), "__MIGRATE_ZKFC__",
              "Start", EMPTY_BASIC_CMDARGS);
        }
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(), "__MIGRATE_NN__",
            "NamenodeRpcWait", EMPTY_BASIC_CMDARGS);
      } else {
        if (enableAutofailover) {
          DbRole sbnnZkfc = getColocatedZkfc(expectedSbnn);
          assertNotNull(sbnnZkfc);
          TestUtils.verifyExecRoleWork(steps.get(step++).getWork(), sbnnZkfc.getId(),
              "Start", EMPTY_BASIC_CMDARGS);
        }
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(), expectedSbnn.getId(),
            "NamenodeRpcWait", EMPTY_BASIC_CMDARGS);
      }

      // Without ZKFCs, failover is driven by command again once both NameNodes are up.
      if (!enableAutofailover) {
        TestUtils.verifyExecRoleWork(steps.get(step++).getWork(), expectedAnn.getId(),
            "NameNodesFailover",
            BasicCmdArgs.of(Boolean.toString(Boolean.TRUE)));
      }
      return step;
    }

    /**
     * Two steps on the active NN: start it, then wait until its RPC endpoint responds.
     */
    private int verifyStartAndWaitForAnn(List<CmdStep> steps, int step) {
      TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
          expectedAnn.getId(), "Start", EMPTY_BASIC_CMDARGS);
      TestUtils.verifyExecRoleWork(steps.get(step++).getWork(),
          expectedAnn.getId(), "NamenodeRpcWait",
          EMPTY_BASIC_CMDARGS);
      return step;
    }

    // Verifying exact number is a trick to verify every step is verified
    // correctly.
    private int countExpectedSteps() {
      // Each block mirrors one branch of run and its helpers. For testMigrationBasic the total is
      // 3 + 1 + 1 + 2 + 1 + 3 + 1 + 1 + 2 + 1 + 2 + 2 + 2 + 1 + 3 = 25.
      int count = 0;
      // NN host valiation
      if (nnToMigrate != null) {
        ++count;
      }
      // JN host validation
      if (jnToMigrate != null) {
        ++count;
      }
      // Group yarn stop
      ++count;
      if (enableAutofailover) {
        DbRole annZkfc = getColocatedZkfc(expectedAnn);
        if (roleKeysToStop.contains(cluster.getRoleKey(annZkfc))) {
          ++count;
        }
      }
      boolean jnQuorumDown = jnQuorumIsDown(getDownJns().size());
      if (jnQuorumDown) {
        ++count;
      }
      if (roleKeysToStop.contains(cluster.getRoleKey(expectedAnn))
          || jnQuorumDown) {
        count += 2;
      }
      // Initial NN failover
      ++count;
      // Stop everything but the ANN and JNs
      ++count;
      // Enter safemode and save namespace
      count += 2;
      // Stop ANN and JNs
      ++count;
      // Create roles on destHost
      ++count;
      if (enableKerberos) {
        ++count;
      }
      if (setRoleOverrideConfigs) {
        ++count;
      }
      // Delete old roles
      ++count;
      // ZK
      if (zkfcToMigrate != null) {
        ++count;
      }
      // Clear JN edits and initialize shared edits
      if (jnToMigrate != null) {
        // Stationary JN edits clearing plus shared-edits initialization on the active NN; the
        // combined JN start is counted separately below.
        count += 2;
      }

      // Start JNs
      ++count;
      // Start ANN and wait for its RPC
      count += 2;
      // NN steps for the standby
      count += nnToMigrate != null ? 2 : 3;
      if (enableAutofailover) {
        // Failover controller starts
        count += 2;
      }
      // wait for NN RPC ready after start NN
      ++count;
      // Final failover without automatic failover
      if (!enableAutofailover) {
        ++count;
      }
      // Start HDFS, start dependents, then deploy client config
      count += 3;
      return count;
    }

    /**
     * A strict majority with integer division: with 3 JNs, 3 / 2 = 1, so 2 or 3 down means the
     * quorum is lost and 1 does not.
     */
    private boolean jnQuorumIsDown(int downJnCount) {
      int jnCount = getHdfsRolesOfType(
          ImmutableSet.of(MockTestCluster.JN_RT)).size();
      return downJnCount > jnCount / 2;
    }

    /**
     * Collects only JN-typed roles from the stop list. Stopped NNs and ZKFCs are handled by their
     * own checks.
     */
    private Set<DbRole> getDownJns() {
      Set<DbRole> downJns = Sets.newHashSet();
      for (String roleKey : roleKeysToStop) {
        DbRole role = cluster.getRole(roleKey);
        if (role.getRoleType().equals(MockTestCluster.JN_RT)) {
          downJns.add(role);
        }
      }
      return downJns;
    }

    private Set<DbRole> getHdfsRolesOfType(Set<String> roleTypes) {
      return getHdfsRoles(roleTypes, true);
    }

    private Set<DbRole> getHdfsRolesNotOfType(Set<String> roleTypes) {
      return getHdfsRoles(roleTypes, false);
    }

    /**
     * include true keeps roles whose type is listed, and false keeps the rest. It returns a new
     * mutable set, so callers can add the active or standby NN.
     */
    private Set<DbRole> getHdfsRoles(Set<String> roleTypes, boolean include) {
      Set<DbRole> roles = Sets.newHashSet();
      DbService hdfs1 = cluster.getService("hdfs1");
      for (DbRole role : hdfs1.getRoles()) {
        if (roleTypes.contains(role.getRoleType()) == include) {
          roles.add(role);
        }
      }
      return roles;
    }

    /**
     * Returns the first ZKFC on the NameNode's host. If none exists the test fails, and the
     * trailing null is never returned because fail throws.
     */
    private DbRole getColocatedZkfc(DbRole nn) {
      Collection<DbRole> colocatedRoles =
          cluster.getRolesOnHost(cluster.getHostKey(nn.getHost()));
      for (DbRole role : colocatedRoles) {
        if (role.getRoleType().equals(MockTestCluster.ZKFC_RT)) {
          return role;
        }
      }
      fail("No FailoverController found for " + nn.getName());
      return null;
    }
  }

  // Tests

  @Test
  public void testI8nKeys() {
    // Passes every handler message key through the helper t; the test fails if t throws for any of
    // them.
    for (NameNodeMigrationHandler.I18nKeys key :
        NameNodeMigrationHandler.I18nKeys.values()) {
      t(key);
    }
  }

  // Helpers

  private MockTestCluster healthyReferenceCluster() {
    MockTestCluster cluster = referenceClusterBuilder().build();
    enableHA(cluster, "hdfs1");
    enableAutoFailover(cluster, "hdfs1");
    return cluster;
  }

  private MockTestCluster unhealthyReferenceCluster() {
    // Same layout as the healthy cluster, but no host or role is started. Callers start what each
    // case needs.
    MockTestCluster cluster = referenceClusterBuilder()
        .startAllHosts(false)
        .startAllRoles(false)
        .build();
    enableHA(cluster, "hdfs1");
    enableAutoFailover(cluster, "hdfs1");
    return cluster;
  }

  private MockTestCluster.Builder referenceClusterBuilder() {
    // Shared layout for both reference clusters. The migration cluster repeats it but adds ZKFCs
    // only when auto failover is on.
    return MockTestCluster.builder(this)
        .hostCount(4)
        .services("HDFS", "ZOOKEEPER", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.ZKFC_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("yarn1", "host3", MockTestCluster.NM_RT)
        .roles("yarn1", "host4", MockTestCluster.NM_RT);
  }

  /**
   * Names run "nameservice1", "nameservice2" and so on in set iteration order, so two NNs always
   * get different nameservices.
   */
  private void enableFederation(MockTestCluster testCluster, String hdfsKey) {
    Set<DbRole> nns = getNameNodes(testCluster, hdfsKey);
    assertFalse(nns.isEmpty());
    int id = 1;
    for (DbRole nn : nns) {
      // Each namenode gets its own nameservice, which is enough to trip
      // validation.
      createNameservice(nn, "nameservice" + id++);
    }
  }

  /**
   * Every NameNode gets the same nameservice, which is the config these tests use to mark HDFS as
   * HA.
   */
  private void enableHA(MockTestCluster testCluster, String hdfsKey) {
    Set<DbRole> nns = getNameNodes(testCluster, hdfsKey);
    assertFalse(nns.isEmpty());
    for (DbRole nn : nns) {
      // All namenodes share one nameservice.
      createNameservice(nn, HA_NAMESERVICE);
    }
  }

  /**
   * Sets the auto failover flag on each NameNode role, not on the service.
   */
  private void enableAutoFailover(MockTestCluster testCluster, String hdfsKey) {
    Set<DbRole> nns = getNameNodes(testCluster, hdfsKey);
    assertFalse(nns.isEmpty());
    for (DbRole nn : nns) {
      createConfig(nn, HdfsParams.AUTOFAILOVER_ENABLED, true);
    }
  }

  private void createNameservice(DbRole nn, String nameservice) {
    createConfig(nn, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
        nameservice);
  }

  private Set<DbRole> getNameNodes(MockTestCluster testCluster, String hdfsKey) {
    DbService hdfs = testCluster.getService(hdfsKey);
    return hdfs.getRolesWithType(MockTestCluster.NN_RT);
  }

  private HdfsServiceHandler getHdfsServiceHandler(DbService hdfs) {
    ServiceHandler sh = shr.get(hdfs);
    assertTrue(sh instanceof HdfsServiceHandler);
    return (HdfsServiceHandler) sh;
  }

  /**
   * Roles are resolved lazily through a transformed view each time the handler reads them.
   * clearStaleRoleData is always true here. Expected keys and returned messages are compared after
   * both are converted to message ids.
   */
  private void verifyValidation(final MockTestCluster testCluster,
      Set<String> roleKeys, DbHost sourceHost, DbHost targetHost,
      Set<I18nKey> expectedErrors) {
    Function<String, DbRole> toRole = new Function<String, DbRole>() {
      @Override
      public DbRole apply(String roleKey) {
        return testCluster.getRole(roleKey);
      }
    };
    List<MessageWithArgs> errors = nnHandler.validateMigration(em,
        Collections2.transform(roleKeys, toRole),
        sourceHost, targetHost, true);
    assertEquals(TestUtils.keysToMsgIds(expectedErrors),
        TestUtils.msgsToMsgIds(errors));
  }
}
