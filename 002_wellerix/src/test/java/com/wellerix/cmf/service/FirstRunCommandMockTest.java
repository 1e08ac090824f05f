/*
 * Builds mock clusters with different service mixes and release levels and marks every service
 * config-fresh and every role stopped. It then has FirstRunCommand construct its work for all of
 * the cluster's services, and hands that work with a fixture name to the inherited
 * testCmdWorkConstruction. Most scenarios run with faster bootstrap (FFR) on, off, or both; the
 * flag is written into SCM config right before each construction. The tests share state inherited
 * from CmdWorkConstructionBaseTest, such as sdp and shr, plus bundles loaded once per class. Other
 * tests call getStartSecs directly, construct the two Hive directory commands, or execute a Kafka
 * command and check that it succeeds.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.hive.AbstractHiveServiceHandler;
import com.wellerix.cmf.service.hive.HiveCreateUserDirCommand;
import com.wellerix.cmf.service.hive.HiveCreateWarehouseDirCommand;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.server.common.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class FirstRunCommandMockTest extends CmdWorkConstructionBaseTest {

  /**
   * Release 5.13.1, used only by the four tests that call configureCdsw or createCdswCluster.
   */
  private static final Release CDH5_13_1 = CdhReleases.of(5L, 13L, 1L);

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the internal bundles from target/classes/csd once for the whole class, so every test
    // here depends on that directory existing when the class starts.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Test
  public void testAllServicesNonFfr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CdhReleases.CDH5_10_0, false);
    checkFirstRun(cluster, false, "allServicesNonFfr");
  }

  @Test
  public void testAllServicesFfr() throws Exception {
    // Builds the same cluster as the non-FFR test; only the FFR flag and the fixture name differ.
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CdhReleases.CDH5_10_0, false);
    checkFirstRun(cluster, true, "allServicesFfr");
  }

  @Test
  public void testAllServicesWithSentryNonFfrKerberos() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CdhReleases.CDH5_10_0, false);
    // Sentry is added and Kerberos enabled after the cluster is built, so both are in place before
    // checkFirstRun stubs roles and constructs the work.
    cluster.addService("SENTRY");
    cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    cluster.enableKerberos();
    checkFirstRun(cluster, false, "allServicesWithSentryNonFfrKerberos");
  }

  @Test
  public void testAllServicesWithSentryAdded() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CdhReleases.CDH5_10_0, false);
    // First runs the plain cluster with FFR on, reusing the allServicesFfr fixture, so the later
    // Sentry run starts from a cluster that has already been through first run.
    checkFirstRun(cluster, true, "allServicesFfr");
    cluster.addService("SENTRY");
    cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    DbService sentry = cluster.getService("sentry1");
    // The new service did not exist when configureForFirstRun looped over the cluster, so its
    // staleness and role states are stubbed here the same way.
    Mockito.when(sentry.getConfigStalenessStatus()).thenReturn(ConfigStalenessStatus.FRESH);
    for (DbRole role : sentry.getRoles()) {
      Mockito.when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    }
    // Only the Sentry service name is passed, so the constructed work covers just the added
    // service and not the ones already run.
    List<String> serviceNames = ImmutableList.of(sentry.getName());
    FirstRunCommand cmd = new FirstRunCommand(sdp);
    CmdWork work = cmd.constructWork(DbNull.INSTANCE, BasicCmdArgs.of(serviceNames));
    testCmdWorkConstruction(work, "allServicesAfterAddingSentry");
  }

  @Test
  public void testHdfsHaNonFfr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this, CdhReleases.CDH5_10_0, false);
    checkFirstRun(cluster, false, "hdfsHa");
  }

  @Test
  public void testHdfsHaFfr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this, CdhReleases.CDH5_10_0, false);
    checkFirstRun(cluster, true, "hdfsHa");
  }

  @Test
  public void testKafkaKerberosFfr() throws Exception {
    // Four hosts with Kerberos on; the three brokers sit on host1 to host3, and host1 also carries
    // ZooKeeper, the NameNode, the secondary NameNode and Sentry.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_10_0)
        .hostCount(4)
        .services("ZOOKEEPER", "HDFS", "SENTRY", "KAFKA")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("kafka1", "host3", "KAFKA_BROKER")
        .enableKerberos(true)
        .build();
    checkFirstRun(cluster, true, "kafkaKerberosFfr");
  }

  @Test
  public void testHive512NonFfr() throws Exception {
    // Uses release 5.12.0 with all hosts started, and checks only the non-FFR path.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_12_0)
        .hostCount(4)
        .services("ZOOKEEPER", "HDFS", "YARN", "HIVE")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("hive1", "host3", MockTestCluster.HS2_RT)
        .roles("hive1", "host4", MockTestCluster.HMS_RT)
        .startAllHosts(true)
        .build();
    checkFirstRun(cluster, false, "hive512NonFfr");
  }

  /**
   * Runs the full first-run check: configure SCM and stubs, collect every service name, construct
   * the work against DbNull.INSTANCE, then compare under fixtureName.
   */
  private void checkFirstRun(MockTestCluster cluster, boolean enableFfr, String fixtureName)
      throws Exception {
    // Must come before constructWork so that the FFR flag and the FRESH/STOPPED stubs are already
    // in place when the work is built.
    configureForFirstRun(cluster, enableFfr);
    // Takes the names of every service in this cluster only; base-cluster services passed through
    // baseServices are included only if getAllServices returns them.
    List<String> serviceNames = ImmutableList.copyOf(Util.toServiceNames(cluster.getAllServices()));
    FirstRunCommand cmd = new FirstRunCommand(sdp);
    CmdWork work = cmd.constructWork(DbNull.INSTANCE, BasicCmdArgs.of(serviceNames));
    testCmdWorkConstruction(work, fixtureName);
  }

  /**
   * Writes the FFR flag and sets FFR_START_SECS to its unversioned default. It then stubs each
   * service as FRESH and each of its roles as STOPPED. Calling it again on the same cluster, as
   * testKnox does, overwrites the flag and re-stubs the same values.
   */
  private void configureForFirstRun(MockTestCluster cluster, boolean enableFfr) {
    createScmConfig(ScmParams.ENABLE_FASTER_BOOTSTRAP, enableFfr);
    createScmConfig(ScmParams.FFR_START_SECS, ScmParams.FFR_START_SECS.getDefaultValueNoVersion());
    for (DbService service : cluster.getAllServices()) {
      Mockito.when(service.getConfigStalenessStatus()).thenReturn(ConfigStalenessStatus.FRESH);
      for (DbRole role : service.getRoles()) {
        Mockito.when(role.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
      }
    }
  }

  @Test
  public void testGetStartSecsPre510() {
    // 5.9.0 lies below the 5.10.0 threshold checked in verifyGetStartSecs, so HDFS with Impala is
    // expected to get the non-FFR value.
    verifyGetStartSecs(CdhReleases.CDH5_9_0);
  }

  @Test
  public void testGetStartSecsPost510() {
    // 5.10.0 is exactly the threshold; since the check is lessThan, HDFS with Impala is expected
    // to get the FFR value here.
    verifyGetStartSecs(CdhReleases.CDH5_10_0);
  }

  /**
   * Builds services with no roles, because getStartSecs is called directly on service lists and
   * never constructs work.
   */
  private void verifyGetStartSecs(Release version) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(version)
        .services("HDFS", "IMPALA", "KAFKA")
        .build();
    DbService hdfs = cluster.getService("hdfs1");
    DbService impala = cluster.getService("impala1");
    DbService kafka = cluster.getService("kafka1");
    long ffrStartSecs = ScmParams.FFR_START_SECS.getDefaultValueNoVersion();
    // FFR_START_SECS is written explicitly so that the FFR expectation and the configured value
    // are the same number.
    createScmConfig(ScmParams.FFR_START_SECS, ffrStartSecs);
    // The value expected from getStartSecs whenever FFR is not used, as asserted below.
    long nonFfrStartSecs = 20;
    FirstRunCommand cmd = new FirstRunCommand(sdp);

    // If there's only one service, FFR is used only if it's enabled by config.
    Assert.assertEquals(ffrStartSecs, cmd.getStartSecs(true, ImmutableList.of(hdfs)));
    // With the FFR flag false, a single service gets 20 seconds.
    Assert.assertEquals(nonFfrStartSecs, cmd.getStartSecs(false, ImmutableList.of(hdfs)));
    // With multiple services, FFR depends on which services are started; HDFS
    // with Impala uses FFR only on CDH 5.10.0 or later.
    Assert.assertEquals(nonFfrStartSecs, cmd.getStartSecs(true, ImmutableList.of(hdfs, kafka)));
    Assert.assertEquals(nonFfrStartSecs, cmd.getStartSecs(true,
        ImmutableList.of(hdfs, impala, kafka)));
    // For example, with 5.9.0 lessThan(5.10.0) is true and the expectation is 20; with 5.10.0 it
    // is false and the expectation is the default FFR_START_SECS.
    long expectedStartSecs = version.lessThan(CdhReleases.CDH5_10_0) ?
        nonFfrStartSecs : ffrStartSecs;
    Assert.assertEquals(expectedStartSecs, cmd.getStartSecs(true, ImmutableList.of(hdfs, impala)));
  }

  @Test
  public void testAllServicesWithCdswNonFFr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CDH5_13_1, false);
    MockTestClusterUtil.configureCdsw(cluster, sdp);
    checkFirstRun(cluster, false, "cdswWithAllServicesNonFfr");
  }

  @Test
  public void testAllServicesWithCdswFFr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CDH5_13_1, false);
    MockTestClusterUtil.configureCdsw(cluster, sdp);
    checkFirstRun(cluster, true, "cdswWithAllServicesFfr");
  }

  @Test
  public void testOnlyCdswNonFfr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createCdswCluster(this, CDH5_13_1, false, sdp);
    checkFirstRun(cluster, false, "cdswOnlyNonFfr");
  }

  @Test
  public void testOnlyCdswFfr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createCdswCluster(this, CDH5_13_1, false, sdp);
    checkFirstRun(cluster, true, "cdswOnlyFfr");
  }

  /**
   * Despite its name this is a builder, not a test. On release 7.0.0 it puts a YARN
   * ResourceManager, history server and NodeManager on host1, and gives Tez only a GATEWAY role.
   */
  private MockTestCluster testTez() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(4)
        .services("HDFS", "YARN", "TEZ")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT, MockTestCluster.NM_RT)
        .roles("tez1", "host1", "GATEWAY")
        .build();
    return cluster;
  }

  @Test
  public void testTezNonFfr() throws Exception {
    MockTestCluster cluster = testTez();
    checkFirstRun(cluster, false, "tezNonFfr");
  }

  @Test
  public void testTezFfr() throws Exception {
    MockTestCluster cluster = testTez();
    checkFirstRun(cluster, true, "tezFfr");
  }

  /**
   * ZEPPELIN and SPARK_ON_YARN are declared as services but get no roles; both Knox roles sit on
   * host1.
   */
  private MockTestCluster createKnox() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(4)
        .services("HDFS", "YARN", "KNOX", "ZEPPELIN", "SPARK_ON_YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT, MockTestCluster.NM_RT)
        .roles("knox1", "host1", "KNOX_GATEWAY")
        .roles("knox1", "host1", "IDBROKER")
        .build();
    return cluster;
  }

  @Test
  public void testKnox() throws Exception {
    MockTestCluster cluster = createKnox();
    // The same cluster is checked twice, and the second call rewrites the FFR flag to false before
    // constructing again.
    checkFirstRun(cluster, true, "knoxFfr");
    checkFirstRun(cluster, false, "knoxNonFfr");
  }

  @Test
  public void testSdxFfr() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CdhReleases.CDH7_0_0, false);
    // Adds a Ranger service with admin, tagsync and usersync roles on host1 to the release 7.0.0
    // all-services cluster, then checks only with FFR on.
    cluster.addService("RANGER");
    cluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    cluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    cluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    checkFirstRun(cluster, true, "allSdxFfr");
  }

  @Test
  public void testAllServicesFfrOnCDP() throws Exception {
    MockTestCluster cluster = MockTestClusterUtil.createAllServicesCluster(this, CdhReleases.CDH7_0_0, false);
    checkFirstRun(cluster, true, "allServicesFfrOnCDP");
  }

  @Test
  public void testImpalaFfrOnCompute() throws Exception {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(4)
        .services("HDFS", "ZOOKEEPER", "YARN", "HIVE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("hive1", "host3", MockTestCluster.HS2_RT)
        .roles("hive1", "host4", MockTestCluster.HMS_RT)
        .build();
    // These base-cluster services are handed to the compute cluster, which has no HDFS or Hive of
    // its own.
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    // Compute cluster that uses the base cluster's HDFS and Hive.
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(3)
        .services("CORE_SETTINGS", "IMPALA")
        .roles("core_settings1", "host1", MockTestCluster.STORAGEOP_RT)
        .roles("impala1", "host1", MockTestCluster.IMPCATALOG_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT)
        .baseServices(hdfs, hive)
        .build();
    // Only the compute cluster is passed, so configureForFirstRun stubs and names only its own
    // services, not the base cluster's HDFS and Hive.
    checkFirstRun(compute, true, "impalaFfrOnCompute");
  }

  /**
   * Package-private helper. Across four hosts it sets up two NameNodes (host1 and host2), each
   * with a JournalNode and a ZKFC, three ZooKeeper servers, and two metastores on host2 and host4.
   */
  MockTestCluster createSdxCluster(Release version) {
    return MockTestCluster.builder(this)
        .hostCount(4).cdhVersion(version)
        .services("HDFS", "ZOOKEEPER", "HIVE", "YARN", "KAFKA", "RANGER", "SOLR", "ATLAS", "KNOX", "HBASE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive1", "host4", MockTestCluster.HMS_RT)
        .roles("yarn1", "host4", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_USERSYNC")
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .roles("atlas1", "host2", "GATEWAY")
        .roles("knox1", "host2", "IDBROKER")
        .build();
  }

  /**
   * When remote is true, every HDFS-typed service is dropped from the base services and the shared
   * cluster is stubbed as a proxy, and the fixture names get the DistroX suffix. Otherwise all of
   * its services are kept and the suffix is Vpc.
   */
  private void testHMS(boolean remote) throws Exception {
    //Test with vpc compute and datahub compute, to verify the correct behavior.
    MockTestCluster sdxCluster = createSdxCluster(CdhReleases.CDH7_0_0);
    // A new HashSet copy, so removeIf below changes only this set and not the shared cluster's
    // service list.
    Set<DbService> baseServices = Sets.newHashSet(sdxCluster.getAllServices());
    String suffix;
    if (remote) {
      baseServices.removeIf(s -> s.getServiceType().equals("HDFS"));
      Mockito.when(sdxCluster.getCluster().isProxy()).thenReturn(true);
      suffix = "DistroX";
    } else {
      suffix = "Vpc";
    }

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(3)
        .services("HDFS", "HIVE", "IMPALA")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("impala1", "host1", MockTestCluster.IMPCATALOG_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT)
        .baseServices(baseServices).startAllHosts(true)
        .build();
    // Set before the directory commands are constructed, so their work is built with fast
    // directory creation on.
    createScmConfig(ScmParams.ENABLE_FAST_DIR_CREATE, true);
    DbRole nn = compute.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    // The NameNode on host1 is made RUNNING both through the stub and the setter before the Hive
    // directory commands are constructed.
    Mockito.when(nn.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    nn.setConfiguredStatusEnum(RoleState.RUNNING);

    DbService hive = compute.getService("hive1");
    // Gets the handler for the Hive service from shr; the cast throws ClassCastException if that
    // handler is not an AbstractHiveServiceHandler.
    HiveCreateUserDirCommand userDirCmd =
        new HiveCreateUserDirCommand((AbstractHiveServiceHandler) shr.get(hive), sdp);
    HiveCreateWarehouseDirCommand warehouseDirCmd =
        new HiveCreateWarehouseDirCommand((AbstractHiveServiceHandler) shr.get(hive), sdp);
    // Both directory commands take an empty argument array and target the compute Hive service
    // directly.
    CmdWork work = userDirCmd.constructWork(hive, SvcCmdArgs.of(new String[0]));
    testCmdWorkConstruction(work, "HiveCreateUserDir" + suffix);
    work = warehouseDirCmd.constructWork(hive, SvcCmdArgs.of(new String[0]));
    testCmdWorkConstruction(work, "HiveCreateWareHouseDir" + suffix);
    // Each checkFirstRun re-stubs every compute role as STOPPED, including the NameNode stubbed
    // RUNNING above, so that stub no longer holds during these two checks.
    checkFirstRun(compute, true, "hmsOnffr" + suffix);
    checkFirstRun(compute, false, "hmsOn" + suffix);
  }

  @Test
  public void testHMSDistroX() throws Exception {
    testHMS(false);
  }

  @Test
  public void testHMSVpc() throws Exception {
    testHMS(true);
  }

  @Test
  public void testCoreFfr() throws Exception {
    // Release 6.2.0 with Kerberos and no HDFS service; YARN runs its three roles on host1 and
    // Spark only a history server.
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH6_2_0).hostCount(4)
        .services("ZOOKEEPER", "CORE_SETTINGS", "SENTRY", "KAFKA", "SPARK_ON_YARN", "YARN")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("kafka1", "host3", "KAFKA_BROKER")
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT, MockTestCluster.NM_RT)
        .roles("spark_on_yarn1", "host1", "SPARK_YARN_HISTORY_SERVER")
        .enableKerberos(true)
        .build();
    checkFirstRun(cluster, true, "CoreFfr");
  }

  @Test
  public void testKafkaNoDfs() {
    //Creating the Ranger Kafka plugin audit dir succeeds without a DFS.
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0).hostCount(4)
        .services("ZOOKEEPER", "KAFKA")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("kafka1", "host3", "KAFKA_BROKER")
        .enableKerberos(true)
        .build();
    DbService kafka = cluster.getService("kafka1");
    // Executes the command by name through shr rather than constructing work, so success here
    // means the whole command ran.
    DbCommand cmd = shr.executeCommand(kafka, "CreateRangerKafkaPluginAuditDirCommand",
        SvcCmdArgs.of(new String[0]));
    Assert.assertTrue(cmd.isSuccess());
  }

  /**
   * Release 7.1.1 with Kerberos. The builders for Ranger KMS, KMS with KTS and RAZ differ only in
   * the extra service type and its single server role on host1.
   */
  private MockTestCluster createRangerKms() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_1)
        .hostCount(4)
        .services("HDFS", "RANGER", "RANGER_KMS", "SOLR", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_TAGSYNC")
        .roles("ranger_kms1", "host1", "RANGER_KMS_SERVER")
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .enableKerberos(true)
        .build();
  }

  @Test
  public void testRangerKms() throws Exception {
    MockTestCluster cluster = createRangerKms();
    // FFR is run first, then non-FFR on the same cluster; each call re-applies the flag and stubs
    // before constructing.
    checkFirstRun(cluster, true, "rangerKmsFfr");
    checkFirstRun(cluster, false, "rangerKmsNonFfr");
  }

  /**
   * Same layout as createRangerKms, but with RANGER_KMS_KTS and its RANGER_KMS_SERVER_KTS role.
   */
  private MockTestCluster createRangerKmsKts() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_1)
        .hostCount(4)
        .services("HDFS", "RANGER", "RANGER_KMS_KTS", "SOLR", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_TAGSYNC")
        .roles("ranger_kms_kts1", "host1", "RANGER_KMS_SERVER_KTS")
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .enableKerberos(true)
        .build();
  }

  @Test
  public void testRangerKmsKts() throws Exception {
    MockTestCluster cluster = createRangerKmsKts();
    checkFirstRun(cluster, true, "rangerKmsKtsFfr");
    checkFirstRun(cluster, false, "rangerKmsKtsNonFfr");
  }

  /**
   * Same layout again, but with RANGER_RAZ and a RANGER_RAZ_SERVER role on host1.
   */
  private MockTestCluster createRangerRaz() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_1)
        .hostCount(4)
        .services("HDFS", "RANGER", "RANGER_RAZ", "SOLR", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_TAGSYNC")
        .roles("ranger_raz1", "host1", "RANGER_RAZ_SERVER")
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .enableKerberos(true)
        .build();
  }

  @Test
  public void testRangerRaz() throws Exception {
    MockTestCluster cluster = createRangerRaz();
    // FFR is checked first, then non-FFR on the same cluster, under the rangerRaz fixture names.
    checkFirstRun(cluster, true, "rangerRazFfr");
    checkFirstRun(cluster, false, "rangerRazNonFfr");
  }

}
