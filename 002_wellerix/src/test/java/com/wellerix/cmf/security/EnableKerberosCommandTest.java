/*
 * Checks how EnableKerberosCommand builds its work and when it reports itself available. The three
 * construct-work tests share checkCmdSteps, which sets the krb5 management setting and the
 * argument flags, then walks the resulting SeqCmdWork one step at a time in its fixed order. The
 * Spark test expects work creation to fail once a Spark standalone service is added. The
 * availability tests build a base cluster through setupSdxCluster and a second cluster that takes
 * some of its services as base services. They then toggle SECURE_AUTHENTICATION to kerberos on
 * chosen services and check isAvailable.
 */
package com.wellerix.cmf.security;

import static com.wellerix.enterprise.I18nKeyTestHelper.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.cluster.ConfigureForKerberosCmdArgs;
import com.wellerix.cmf.cluster.EnableKerberosCmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCommandMockBasedTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Each test starts from the fresh cluster made in setupCluster. Tests that need base services
 * build their own MockTestCluster objects as well.
 */
public class EnableKerberosCommandTest extends MockBaseTest {

  private DbCluster cluster;

  private static final long CLUSTER_ID = 50001;
  private static final long HDFS_ID = 50001;

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once per class and loads the CSD bundles from target/classes/csd before any mock
    // cluster is created.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Before
  public void setupCluster() {
    // Rebuilt before every test so that configs one test writes, such as kerberos on hdfs1, do not
    // leak into the next.
    cluster = createCluster(CLUSTER_ID, "cluster", 5L);
    createService(HDFS_ID, "hdfs1", "HDFS", cluster);
  }

  private MockTestCluster setupSdxCluster(Release release) {
    // Three hosts: NameNodes on host1 and host2, JournalNodes on all three, DataNodes on host2 and
    // host3. Hive, Atlas and Ranger roles all sit on host2.
    MockTestCluster sdx = MockTestCluster.builder(this)
        .hostCount(3)
        .cdhVersion(release)
        .services("HDFS", "HIVE", "ATLAS", "RANGER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .roles("atlas1", "host2", "GATEWAY")
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_USERSYNC")
        .build();
    // Only the host1 NameNode's role config group gets a name directory list, here the single
    // entry /data/foo.
    createConfig(sdx.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
            HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    return sdx;
  }

  @Test
  public void testConstructWork() {
    checkCmdSteps(false, true, true, true);
  }

  @Test
  public void testConstructWorkWithKrb5Conf() {
    checkCmdSteps(true, true, true, true);
  }

  @Test
  public void testConstructWorkNoClusterRestart() {
    // Every flag false, so only the two steps that always exist remain: ConfigureForKerberos and
    // the credential sub-sequence.
    checkCmdSteps(false, false, false, false);
  }

  /**
   * The full plan has six steps in this order: Stop, DeployClientConfigsOfCluster,
   * ConfigureForKerberos, the credential sub-sequence, DeployClusterClientConfig and Start. Each
   * false flag drops one step, and the index i moves past only the steps that should be present.
   */
  private void checkCmdSteps(boolean deployKrb5Conf,
                             boolean bringDownCluster, boolean bringUpCluster, boolean deployClusterCC) {
    // The krb5.conf deploy step is driven by this SCM-wide setting, not by a field on the command
    // arguments.
    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, deployKrb5Conf);

    EnableKerberosCmdArgs enableKerberosCmdArgs = new EnableKerberosCmdArgs();
    // The two ports get different values, 12345 and 54321, so the later asserts would catch them
    // being swapped when passed to ConfigureForKerberos.
    enableKerberosCmdArgs.setDatanodeTranceiverPort(12345);
    enableKerberosCmdArgs.setDatanodeWebPort(54321);
    enableKerberosCmdArgs.setDeployClusterCC(deployClusterCC);
    enableKerberosCmdArgs.setStartClusterAfter(bringUpCluster);
    enableKerberosCmdArgs.setStopClusterBefore(bringDownCluster);

    EnableKerberosCommand ch = new EnableKerberosCommand(sdp);
    SeqCmdWork seq = (SeqCmdWork) ch.constructWork(cluster, enableKerberosCmdArgs);

    // Example: testConstructWork leaves only deployKrb5Conf false, so 6 - 1 = 5 steps are
    // expected.
    int totalStepsExpected = 6;
    if (!deployKrb5Conf) totalStepsExpected--;
    if (!bringDownCluster) totalStepsExpected--;
    if (!bringUpCluster) totalStepsExpected--;
    if (!deployClusterCC) totalStepsExpected--;

    assertEquals(totalStepsExpected, seq.getSteps().size());

    int i = 0;

    if (bringDownCluster) {
      checkClusterStep(seq.getSteps().get(i++), "Stop");
    }

    if (deployKrb5Conf) {
      checkClusterStep(seq.getSteps().get(i++), "DeployClientConfigsOfCluster");
    }

    // ConfigureForKerberos has no flag, so it is taken unconditionally at whatever index the
    // optional steps before it left.
    ExecClusterCmdWork configForKerberosCmd =
      (ExecClusterCmdWork) seq.getSteps().get(i++).getWork();
    assertEquals("ConfigureForKerberos", configForKerberosCmd.getCmdName());

    ConfigureForKerberosCmdArgs configForKerberosCmdArgs =
      (ConfigureForKerberosCmdArgs) configForKerberosCmd.getArgs();

    assertEquals(configForKerberosCmdArgs.getDatanodeTransceiverPort(),
      enableKerberosCmdArgs.getDatanodeTranceiverPort());
    assertEquals(configForKerberosCmdArgs.getDatanodeWebPort(),
      enableKerberosCmdArgs.getDatanodeWebPort());

    // Credential generation is nested as its own two-step sequence: a wait, then the generation
    // itself.
    SeqCmdWork genCredSeq = (SeqCmdWork) seq.getSteps().get(i++).getWork();
    assertEquals(2, genCredSeq.getSteps().size());
    ExecGlobalCmdWork genCredWait =
      (ExecGlobalCmdWork) genCredSeq.getSteps().get(0).getWork();
    assertEquals("GlobalWait", genCredWait.getCommandName());
    // The wait step's single argument names the command it waits for, GenerateCredentials.
    assertEquals("GenerateCredentials", Iterables.getOnlyElement(genCredWait.getArgs().getArgs()));
    ExecGlobalCmdWork genCred =
      (ExecGlobalCmdWork) genCredSeq.getSteps().get(1).getWork();
    assertEquals("GenerateCredentials", genCred.getCommandName());
    // The generation step itself is issued with an empty argument list.
    assertTrue(genCred.getArgs().getArgs().isEmpty());

    if (deployClusterCC) {
      checkClusterStep(seq.getSteps().get(i++), "DeployClusterClientConfig");
    }

    if (bringUpCluster) {
      checkClusterStep(seq.getSteps().get(i++), "Start");
    }

    // Confirms the walk used up every step, so no step exists beyond the expected ones.
    assertEquals(i, seq.getSteps().size());
  }

  /**
   * Assumes the step wraps an ExecClusterCmdWork; any other work type fails the test with a
   * ClassCastException.
   */
  private void checkClusterStep(CmdStep step, String cmdName) {
    ExecClusterCmdWork work = (ExecClusterCmdWork) step.getWork();
    assertEquals(cmdName, work.getCmdName());
  }

  @Test
  public void testI18nKeys() {
    // Passes every I18nKeys constant through the test helper t, so keys added to the enum are
    // covered too.
    for (EnableKerberosCommand.I18nKeys k : EnableKerberosCommand.I18nKeys.values()) {
      t(k);
    }
  }

  @Test
  public void testUnavailable() {
    EnableKerberosCommand ch = new EnableKerberosCommand(sdp);
    // With no kerberos setting yet, the fresh cluster is expected to be available.
    assertTrue(ch.isAvailable(cluster));

    DbService hdfs = em.findServiceByName("hdfs1");
    // Setting kerberos on the cluster's own HDFS makes the command unavailable.
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");

    assertFalse(ch.isAvailable(cluster));
  }

  @Test
  public void testSparkKerberosError() {
    // A CDH5_3_0 cluster with only HDFS and YARN gives a baseline that builds work without error.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_3_0)
        .services("HDFS", "YARN").build();
    EnableKerberosCommand cmd = new EnableKerberosCommand(sdp);
    EnableKerberosCmdArgs args = new EnableKerberosCmdArgs();
    args.setDatanodeTranceiverPort(12345);
    args.setDatanodeWebPort(23456);

    // Succeeds while no spark standalone is present.
    cmd.constructWork(cluster.getCluster(), args);

    // Add spark standalone.
    ClusterUpgradeCommandMockBasedTest.registerAndAddSparkStandalone(cluster);

    // Now fails because of spark standalone.
    try {
      // The same arguments must now fail, and the exception must carry exactly one message,
      // SPARK_STANDALONE_KERBEROS, with no arguments.
      cmd.constructWork(cluster.getCluster(), args);
      fail("expected exception due to spark standalone and kerberos");
    } catch (CmdWorkCreationException e) {
      assertEquals(ImmutableList.of(MessageWithArgs.of(
          EnableKerberosCommand.I18nKeys.SPARK_STANDALONE_KERBEROS)), e.getMsgs());
    }
  }

  @Test
  public void testAvailableKerberosWithHDFSKerb() {
    MockTestCluster base = setupSdxCluster(CdhReleases.CDH7_0_0);
    // Only the base cluster's HDFS services are passed on as base services to the second cluster.
    Set<DbService> baseServices = base.getAllServices().stream().filter(s -> s.getServiceType().equals("HDFS")).collect(Collectors.toSet());

    // Stubs the base cluster to report itself as a proxy before the dependent cluster is built.
    Mockito.when(base.getCluster().isProxy()).thenReturn(true);

    MockTestCluster de = MockTestCluster
        .builder(this)
        .services("HIVE", "HDFS", "YARN", "TEZ", "HIVE_ON_TEZ")
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .baseServices(ImmutableSet.copyOf(baseServices))
        .hostCount(2).build();

    DbService hdfs = de.getService("hdfs1");
    // Kerberos goes on the dependent cluster's own hdfs1, not on the base one, and that is enough
    // to make it unavailable.
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");

    EnableKerberosCommand ch = new EnableKerberosCommand(sdp);
    assertFalse(ch.isAvailable(de.getCluster()));
  }

  @Test
  public void testAvailableKerberosWithHDFSNoKerb() {
    MockTestCluster base = setupSdxCluster(CdhReleases.CDH7_0_0);
    Set<DbService> baseServices = base.getAllServices().stream().filter(s -> s.getServiceType().equals("HDFS")).collect(Collectors.toSet());

    Mockito.when(base.getCluster().isProxy()).thenReturn(true);

    MockTestCluster de = MockTestCluster
        .builder(this)
        .services("HIVE", "HDFS", "YARN", "TEZ", "HIVE_ON_TEZ")
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .baseServices(ImmutableSet.copyOf(baseServices))
        .hostCount(2).build();

    EnableKerberosCommand ch = new EnableKerberosCommand(sdp);
    // Same layout as the previous test but with no kerberos setting anywhere, so the command stays
    // available.
    assertTrue(ch.isAvailable(de.getCluster()));

  }

  @Test
  public void testAvailableKerberosWithCoreSettings() {
    MockTestCluster base = setupSdxCluster(CdhReleases.CDH7_0_0);

    // This cluster has CORE_SETTINGS in place of HDFS and receives every base service, not just
    // HDFS. isProxy is not stubbed here.
    MockTestCluster de = MockTestCluster
        .builder(this)
        .services("HIVE", "CORE_SETTINGS", "YARN", "TEZ", "HIVE_ON_TEZ", "HUE")
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("core_settings1", "host1", MockTestCluster.STORAGEOP_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .baseServices(base.getAllServices())
        .hostCount(2).build();

    EnableKerberosCommand ch = new EnableKerberosCommand(sdp);
    assertTrue(ch.isAvailable(de.getCluster()));

    DbService core = de.getService("core_settings1");

    // Kerberos on core_settings1 blocks the command the same way kerberos on HDFS does.
    createConfig(core, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    assertFalse(ch.isAvailable(de.getCluster()));
  }

  @Test
  public void testAvailableKerberosWithBaseHDFSKerb() {
    MockTestCluster base = setupSdxCluster(CdhReleases.CDH7_0_0);

    DbService hdfs = base.getService("hdfs1");
    // Kerberos is set only on the base cluster's HDFS, before its services are collected.
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");

    Set<DbService> baseServices = base.getAllServices().stream().filter(s -> s.getServiceType().equals("HDFS")).collect(Collectors.toSet());
    Mockito.when(base.getCluster().isProxy()).thenReturn(true);

    MockTestCluster de = MockTestCluster
        .builder(this)
        .services("HIVE", "HDFS", "YARN", "TEZ", "HIVE_ON_TEZ")
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .baseServices(ImmutableSet.copyOf(baseServices))
        .hostCount(2).build();

    EnableKerberosCommand ch = new EnableKerberosCommand(sdp);
    // Kerberos on the base HDFS alone still leaves the dependent cluster available, because its
    // own hdfs1 is not set to kerberos.
    assertTrue(ch.isAvailable(de.getCluster()));
  }
}
