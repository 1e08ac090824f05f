/*
 * Exercises the construction of cluster upgrade work for pairs of releases and compares the
 * generated command work with named fixtures. Each test gets a TestCaseBuilder, sets the source
 * and target releases, a fixture name and cluster options, and calls build(). The TestCase
 * constructor builds the mock cluster at once, so a test can add more services and roles to
 * mockTestCluster before it calls run(). run() stubs the validation errors and the
 * operationsManager side effects, then builds the upgrade work and checks it against the fixture.
 * It then moves the mock cluster to the target release and builds the start-cluster work, which it
 * checks against the same fixture name with "__start" added. The entity manager em,
 * operationsManager, sdp and uhr come from the base test, and the roleId counter lives on the test
 * instance.
 */
package com.wellerix.cmf.service.upgrade;

import static com.wellerix.cmf.version.CdhReleases.CDH5_11_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_12_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_13_3;
import static com.wellerix.cmf.version.CdhReleases.CDH5_14_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_16_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH7_0_3;
import static com.wellerix.cmf.version.CdhReleases.CDH7_1_0;
import static com.wellerix.cmf.version.CdhReleases.CDH7_1_1;
import static com.wellerix.cmf.version.CdhReleases.CDH7_1_4;
import static com.wellerix.cmf.version.CdhReleases.CDH7_1_5;
import static com.wellerix.cmf.version.CdhReleases.CDH7_2_1;
import static com.wellerix.cmf.version.CdhReleases.CDH7_2_2;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBRS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HOT_HS2_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.components.OperationsManagerImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.util.CollectionUtils;

public class ClusterUpgradeCommandConstructionTest
    extends CmdWorkConstructionBaseTest {
  /**
   * Target release for the two 5.x patch upgrade tests, built from its major, minor and patch
   * numbers.
   */
  private final static Release CDH_5_12_2 = CdhReleases.of(5, 12, 2);

  /**
   * Next id handed out by the intercepted createRole. It is post-incremented, so the first role
   * created during a run gets 3000 and the second gets 3001. JUnit 4 makes a new test instance for
   * each test method, so every test starts again at 3000.
   */
  long roleId = 3000L;

  /**
   * Initialize {@link AbstractMockBaseTest} instance.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // Loads the internal CSD bundles from the build output directory and adds the Spark2 and
    // Ranger KMS KTS bundles. All of them are registered with the mock base once, before any test
    // of the class runs.
    List<CsdBundle> csds = Lists.newArrayList(
        CsdTestUtils.getInternalBundles("target/classes/csd"));
    csds.add(CsdTestUtils.getSpark2Bundle());
    csds.add(CsdTestUtils.createBundle(CsdTestUtils.RANGER_KMS_KTS_DIR));
    AbstractMockBaseTest.setup(csds);

    // Flip it on
    setMinimizeMockInvocationTracking(true);
  }

  //
  // Upgrade tests
  //

  @Test
  public void testUpgradeAllServices5_11_0to5_12_1() throws IOException {
    // Uses the builder defaults: every service type in MockTestClusterUtil.ALL_SERVICE_TYPES,
    // roles started, validation errors suppressed and no new services. Only the releases and the
    // fixture differ from test to test.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_11_0)
        .toVersion(CDH_5_12_2)
        .fixtureName("upgrade-all-services-5110-to-5122")
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_12_0to5_12_1() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_12_0)
        .toVersion(CDH_5_12_2)
        .fixtureName("upgrade-all-services-5120-to-5122")
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_14_0to6_0_0() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_14_0)
        .toVersion(CDH6_0_0)
        .fixtureName("upgrade-all-services-5140-to-600")
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_14_0to6_0_0_Sentry_Kerberos()
      throws IOException {
    // Sentry is added and Kerberos is enabled in setupCluster, after the base cluster with all
    // service types has been built.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_14_0)
        .toVersion(CDH6_0_0)
        .fixtureName("upgrade-all-services-5140-to-600-Sentry-Kerberos")
        .addSentry(true)
        .enabledKerberos(true)
        .build();
    testCase.run();
  }

  /**
   * Adds SPARK2_ON_YARN and stubs the service names as "sparkaaa" for Spark2 and "sparkzzz" for
   * Spark. With these names the Spark2 service sorts before the Spark service.
   */
  @Test
  public void testUpgradeAllServices5_14_0to6_0_0_Spark2_On_Yarn()
      throws IOException {
    // GIVEN
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_14_0)
        .toVersion(CDH6_0_0)
        .addSpark2OnYarn(true)
        .nameSpark2OnYarnBeforeSparkOnYarn(true)
        .fixtureName("upgrade-all-services-5140-to-600-Spark2-On-Yarn")
        .build();
    // WHEN
    testCase.run();
    // THEN
    // nothing to do, test is passed if the result and the given expected values match
  }

  @Test
  public void testUpgradeAllServices5_12_0to5_16_0() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_12_0)
        .toVersion(CDH5_16_0)
        .fixtureName("upgrade-all-services-5120-to-5160")
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_13_3to7_1_0() throws IOException {
    // With hdfsHAOnly set, setupCluster builds the cluster through createHdfsHaCluster and ignores
    // servicesInCluster. SOLR and RANGER are then added at the target release with all their
    // dependencies.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_13_3)
        .toVersion(CDH7_1_0)
        .fixtureName("upgrade-all-services-5133-to-710")
        .hdfsHAOnly(true)
        .newServicesAddedByUpgrade(ImmutableList.of("SOLR", "RANGER"))
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_13_3to7_1_1() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_13_3)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-all-services-5133-to-711")
        .hdfsHAOnly(true)
        .newServicesAddedByUpgrade(ImmutableList.of("SOLR", "RANGER"))
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_13_3to7_1_1_with_sentry()
      throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_13_3)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-all-services-5133-to-711-with-sentry")
        .hdfsHAOnly(true)
        .newServicesAddedByUpgrade(ImmutableList.of("SOLR", "RANGER"))
        .addSentry(true)
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices5_13_3to7_1_1_with_kms() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_13_3)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-all-services-5133-to-711-with-kms")
        .hdfsHAOnly(true)
        .newServicesAddedByUpgrade(ImmutableList.of("SOLR", "RANGER", "RANGER_KMS_KTS"))
        .build();
    // These additions happen after build(), on the same cluster object that run() later reads. The
    // constructed work therefore includes HBase (master on host1, region server on host2) and a
    // KEYTRUSTEE role on host1.
    testCase.mockTestCluster.addService("HBASE", true,
        MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY, false);
    testCase.mockTestCluster.addRole("hbase1", "host1", HBMASTER_RT);
    testCase.mockTestCluster.addRole("hbase1", "host2", HBRS_RT);
    testCase.mockTestCluster.addService("KEYTRUSTEE");
    testCase.mockTestCluster.addRole("keytrustee1", "host1", "KMS_KEYTRUSTEE");
    testCase.run();
  }

  @Test
  public void testUpgradeAllService7_0_3to7_1_1_with_kms() throws IOException {
    // servicesInCluster replaces the default list, so the starting cluster holds only HDFS,
    // ZooKeeper, Solr and HBase at 7.0.3. Only RANGER_KMS_KTS is added as new.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH7_0_3)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-all-services-703-to-711-with-kms")
        .enabledKerberos(true)
        .servicesInCluster("HDFS", "ZOOKEEPER", "SOLR", "HBASE")
        .newServicesAddedByUpgrade(ImmutableList.of("RANGER_KMS_KTS"))
        .build();

    // Ranger already exists at the source release here. Its three roles must be added before
    // setRangerRequiredConfigs, because that method only sets configs on RANGER_ADMIN roles that
    // already exist.
    DbService ranger = testCase.mockTestCluster.addService("RANGER");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    setRangerRequiredConfigs(ranger);

    testCase.mockTestCluster.addService("KEYTRUSTEE");
    testCase.mockTestCluster.addRole("keytrustee1", "host1", "KMS_KEYTRUSTEE");
    testCase.run();
  }

  @Test
  public void testUpgradeExistingSolrAndAddNewSolr5_16to7_1_1()
      throws IOException {
    // Solr is both an existing service and one of the new services, so the cluster holds two Solr
    // services when the work is built.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_16_0)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-existing-solr-and-add-new-solr-516-to-711")
        .servicesInCluster("HDFS", "ZOOKEEPER", "SOLR")
        .newServicesAddedByUpgrade(ImmutableList.of("SOLR", "RANGER"))
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeHive5_16to7_1_1() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_16_0)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-hive-516-to-711")
        .servicesInCluster("HDFS", "ZOOKEEPER", "HIVE", "YARN")
        .newServicesAddedByUpgrade(ImmutableList.of("TEZ", "HIVE_ON_TEZ", "QUEUEMANAGER"))
        .build();
    // hive_on_tez1 comes from newServicesAddedByUpgrade. setupCluster has already given it the
    // tez_service config, and this line adds its HiveServer2 role.
    testCase.mockTestCluster.addRole("hive_on_tez1", "host1", HOT_HS2_RT);
    testCase.run();
  }

  @Test
  public void testUpgradeSentryRanger_01_5_14to7_1_1() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_14_0)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-sentry-ranger-01-514-to-711")
        .servicesInCluster("HDFS", "ZOOKEEPER", "HIVE", "YARN")
        .addSentry(true)
        .enabledKerberos(true)
        .newServicesAddedByUpgrade(ImmutableList.of("RANGER", "SOLR", "TEZ", "HIVE_ON_TEZ", "QUEUEMANAGER"))
        .build();
    // Combines Sentry, Kerberos and Hive on a reduced cluster. Ranger, Solr, Tez, Hive on Tez and
    // Queue Manager are all added at 7.1.1.
    testCase.mockTestCluster.addRole("hive_on_tez1", "host1", HOT_HS2_RT);
    testCase.run();
  }

  @Test
  public void testUpgradeSentryRanger_02_5_14to7_1_1() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_14_0)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-sentry-ranger-02-514-to-711")
        .servicesInCluster("HDFS", "ZOOKEEPER")
        .addSentry(true)
        .enabledKerberos(true)
        .newServicesAddedByUpgrade(ImmutableList.of("RANGER", "SOLR"))
        .build();
    // Kafka is added after build(), so the Sentry-to-Ranger work sees a Kafka broker next to HDFS
    // and ZooKeeper.
    testCase.mockTestCluster.addService("KAFKA");
    testCase.mockTestCluster.addRole("kafka1", "host1", "KAFKA_BROKER");
    testCase.run();
  }

  @Test
  public void testUpgradeAllServices7_0_3to7_1_1() throws IOException {
    // The source is already 7.x, so Knox, Ranger, Tez and Hive on Tez are added after build() as
    // existing services at 7.0.3. Only Queue Manager is added as new.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH7_0_3)
        .toVersion(CDH7_1_1)
        .newServicesAddedByUpgrade(ImmutableList.of("QUEUEMANAGER"))
        .fixtureName("upgrade-all-services-703-to-711")
        .build();
    testCase.mockTestCluster.addService("KNOX");
    testCase.mockTestCluster.addRole("knox1", "host1", "KNOX_GATEWAY");
    DbService ranger = testCase.mockTestCluster.addService("RANGER");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    setRangerRequiredConfigs(ranger);

    // Tez gets one GATEWAY role on each of host1 to host4.
    testCase.mockTestCluster.addService("TEZ");
    testCase.mockTestCluster.addRole("tez1", "host1", "GATEWAY");
    testCase.mockTestCluster.addRole("tez1", "host2", "GATEWAY");
    testCase.mockTestCluster.addRole("tez1", "host3", "GATEWAY");
    testCase.mockTestCluster.addRole("tez1", "host4", "GATEWAY");

    // HIVE_ON_TEZ is added after setupCluster ran, so its hasService check did not see it and no
    // tez_service config is set for it here.
    testCase.mockTestCluster.addService("HIVE_ON_TEZ");
    testCase.mockTestCluster.addRole("hive_on_tez1", "host1", HOT_HS2_RT);
    testCase.run();
  }

  @Test
  public void testUpgradeRanger5_14to7_1_1() throws IOException {
    // Same settings as the Sentry-with-Kerberos HA case, checked against its own Ranger fixture.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH5_14_0)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-ranger-514-to-711")
        .hdfsHAOnly(true)
        .addSentry(true)
        .enabledKerberos(true)
        .newServicesAddedByUpgrade(ImmutableList.of("SOLR", "RANGER"))
        .build();
    testCase.run();
  }

  @Test
  public void testUpgradeRanger7_0_3to7_1_0() throws IOException {
    // This test and the ones below share one shape: a minimal cluster with Kerberos plus an
    // existing Ranger service with its three roles and required configs. Only the release pair and
    // the fixture differ.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH7_0_3)
        .toVersion(CDH7_1_0)
        .fixtureName("upgrade-ranger-703-to-710")
        .servicesInCluster("HDFS", "ZOOKEEPER", "SOLR")
        .enabledKerberos(true)
        .build();

    DbService ranger = testCase.mockTestCluster.addService("RANGER");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    setRangerRequiredConfigs(ranger);
    testCase.run();
  }

  @Test
  public void testUpgradeRanger7_0_3to7_1_1() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH7_0_3)
        .toVersion(CDH7_1_1)
        .fixtureName("upgrade-ranger-703-to-711")
        .servicesInCluster("HDFS", "ZOOKEEPER", "SOLR")
        .enabledKerberos(true)
        .build();

    DbService ranger = testCase.mockTestCluster.addService("RANGER");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    setRangerRequiredConfigs(ranger);
    testCase.run();
  }

  @Test
  public void testUpgradeRangerDbHandler7_1_1to7_1_4() throws IOException {
    // A patch-level jump within 7.1 that has its own fixture.
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH7_1_1)
        .toVersion(CDH7_1_4)
        .fixtureName("upgrade-ranger-db-handler-711-to-714")
        .servicesInCluster("HDFS", "ZOOKEEPER", "SOLR")
        .enabledKerberos(true)
        .build();
    DbService ranger = testCase.mockTestCluster.addService("RANGER");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    setRangerRequiredConfigs(ranger);
    testCase.run();
  }

  @Test
  public void testUpgradeRangerDbHandler7_2_1to7_2_2() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH7_2_1)
        .toVersion(CDH7_2_2)
        .fixtureName("upgrade-ranger-db-handler-721-to-722")
        .servicesInCluster("HDFS", "ZOOKEEPER", "SOLR")
        .enabledKerberos(true)
        .build();
    DbService ranger = testCase.mockTestCluster.addService("RANGER");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    setRangerRequiredConfigs(ranger);
    testCase.run();
  }

  @Test
  public void testUpgradeRangerDbHandler7_1_4to7_1_5() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH7_1_4)
        .toVersion(CDH7_1_5)
        .fixtureName("upgrade-ranger-db-handler-714-to-715")
        .servicesInCluster("HDFS", "ZOOKEEPER", "SOLR")
        .enabledKerberos(true)
        .build();
    DbService ranger = testCase.mockTestCluster.addService("RANGER");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    testCase.mockTestCluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    setRangerRequiredConfigs(ranger);
    testCase.run();
  }


  /**
   * The test passes only if run() throws a CommandException for this 6.0.0 to 5.14.0 request.
   * checkConstructedWork catches only CmdWorkCreationException, so a CommandException passes
   * through it.
   */
  @Test(expected = CommandException.class)
  public void testIllegalDowngrade() throws IOException {
    TestCase testCase = testCaseBuilder()
        .fromVersion(CDH6_0_0)
        .toVersion(CDH5_14_0)
        .fixtureName("downgrade-all-services-600-to-5140")
        .build();
    testCase.run();
  }

  //
  // Various support functions and classes
  //

  private void setRangerRequiredConfigs(DbService ranger) {
    // Sets the service-level HDFS audit URL, keyed by the template name of the
    // RANGER_HDFS_AUDIT_URL param.
    createConfigUnsafe(ranger,
        FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL
            .getTemplateName(), "s3a://test-bucket/asubdir");
    final String passwd = "sdfg123A%";

    // Iterates only the RANGER_ADMIN roles present at call time, so callers add the roles first.
    // Each admin role gets a database host and a database password.
    ranger.getRolesWithType("RANGER_ADMIN").forEach(role -> {
      createConfigUnsafe(role, "ranger_database_host", "host01.test");
      createConfigUnsafe(role, "ranger_database_password", "sdfg123A%");
    });

    // The four user-password params are set on the Ranger service itself, each to the same value.
    ImmutableSet<String> passwParams = ImmutableSet.of(
        "rangeradmin_user_password",
        "rangerusersync_user_password",
        "rangertagsync_user_password",
        "keyadmin_user_password"
    );
    passwParams.forEach(configName -> {
      createConfigUnsafe(ranger, configName, "sdfg123A%");
    });
  }

  /**
   * One upgrade scenario. The constructor copies the builder's settings and builds the mock
   * cluster, and run() performs the stubbing and the two work constructions.
   */
  private class TestCase {
    /**
     * Built by setupCluster. Tests may change it after build() and before run().
     */
    private MockTestCluster mockTestCluster;
    private DbCluster cluster;
    private final Release fromVersion;
    private final Release toVersion;
    private final boolean startRolesOnSetup;
    private final String fixtureName;
    private final boolean skipValidationErrors;
    private final ClusterUpgradeCommandConstructionTest test;
    private final boolean addSentry;
    private final boolean enableKerberos;
    private boolean addSpark2OnYarn;
    private boolean nameSpark2OnYarnBeforeSparkOnYarn;
    private final String[] servicesInCluster;
    private List<String> newServicesAddedByUpgrade;
    private boolean hdfsHAonly;
    /**
     * A Mockito spy around a real ClusterUpgradeCommand, so prepareUpgrade can stub
     * getValidationErrorMessages while constructWork runs real code. It is created once for each
     * TestCase.
     */
    private ClusterUpgradeCommand clusterUpgradeCommand =
        spy(new ClusterUpgradeCommand(sdp));

    private TestCase(TestCaseBuilder builder) {
      // Preconditions: the owning test, both releases and a non-blank fixture name are required. A
      // missing one fails fast with an AssertionError before any cluster is built.
      Assert.assertNotNull(builder.test);
      Assert.assertNotNull(builder.fromVersion);
      Assert.assertNotNull(builder.toVersion);
      Assert.assertTrue(StringUtils.isNotBlank(builder.fixtureName));

      test = builder.test;
      fromVersion = builder.fromVersion;
      toVersion = builder.toVersion;
      skipValidationErrors = builder.skipValidationErrors;
      fixtureName = builder.fixtureName;
      startRolesOnSetup = builder.startRolesOnSetup;
      addSentry = builder.addSentry;
      enableKerberos = builder.enabledKerberos;
      addSpark2OnYarn = builder.addSpark2OnYarn;
      hdfsHAonly = builder.hdfsHAOnly;
      servicesInCluster = builder.servicesInCluster;
      newServicesAddedByUpgrade = builder.newServicesAddedByUpgrade;
      nameSpark2OnYarnBeforeSparkOnYarn = builder.nameSpark2OnYarnBeforeSparkOnYarn;

      // Runs in the constructor, so the cluster exists as soon as build() returns.
      setupCluster();
    }

    private void setupCluster() {
      // The HA branch uses MockTestClusterUtil's HDFS HA cluster at fromVersion and ignores
      // servicesInCluster. The other branch builds a cluster at fromVersion from the listed
      // service types.
      if (hdfsHAonly) {
        mockTestCluster = MockTestClusterUtil
            .createHdfsHaCluster(test, fromVersion, startRolesOnSetup);
      } else {
        MockTestCluster.Builder clusterBuilder = MockTestCluster.builder(test)
            .cdhVersion(fromVersion)
            .startAllRoles(startRolesOnSetup);

        MockTestClusterUtil
            .addServicesTo(clusterBuilder, servicesInCluster);

        mockTestCluster = clusterBuilder.build();
      }

      // add new services if any
      if (!CollectionUtils.isEmpty(newServicesAddedByUpgrade)) {
        for (String s : newServicesAddedByUpgrade) {
          // Each new service is created at toVersion with the ALL dependency level. Its
          // getServiceVersionForDb is stubbed to return the target release string, so it reads as
          // already at the new version while the rest of the cluster is at fromVersion.
          DbService service = mockTestCluster.addService(s, true,
              MockTestCluster.AutoDependencyLevel.ALL, false, toVersion);

          when(service.getServiceVersionForDb()).
              thenReturn(toVersion.toString());
        }
      }

      if (addSentry) {
        mockTestCluster.addService("SENTRY");
      }

      if (enableKerberos) {
        mockTestCluster.enableKerberos();
      }

      if (addSpark2OnYarn) {
        mockTestCluster.addService("SPARK2_ON_YARN");
      }

      // Requires both spark_on_yarn1 and spark2_on_yarn1 to exist. Only the Spark2 service is
      // cleared of its hive_service config, which is set to null.
      if (nameSpark2OnYarnBeforeSparkOnYarn) {
        DbService sparkOnYarn = mockTestCluster.getService("spark_on_yarn1");
        DbService spark2OnYarn = mockTestCluster.getService("spark2_on_yarn1");
        when(sparkOnYarn.getName()).thenReturn("sparkzzz");
        when(spark2OnYarn.getName()).thenReturn("sparkaaa");

        createConfigUnsafe(mockTestCluster.getService("spark2_on_yarn1"),
            "hive_service", null);
      }

      // This only sees services present at this point, either the starting cluster or the new
      // services. Services a test adds after build() are not configured here.
      if (mockTestCluster.hasService("hive_on_tez1")) {
        createConfigUnsafe(mockTestCluster.getService("hive_on_tez1"),
            "tez_service", "mocktestcluster1-tez1");
      }

      // Captured after every addition above, and used by run() both for the upgrade and for the
      // start-cluster construction.
      cluster = mockTestCluster.getCluster();

      // Unlike the other config writes here, this one goes through the typed createConfig with a
      // ParamSpec and a boolean value, not a raw config name.
      if (mockTestCluster.hasService("ks_indexer1")) {
        createConfig(mockTestCluster.getService("ks_indexer1"),
            KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, true);
      }
    }

    private void prepareUpgrade() {
      // skipValidationErrors defaults to true, and no test here changes it. For any entity
      // manager, cluster and release, the spy then returns a fresh empty list. The
      // doAnswer().when(spy) form stubs the method without running the real one during stubbing.
      if (skipValidationErrors) {
        Mockito
            .doAnswer(new Answer<List<String>>() {
              @Override
              public List<String> answer(InvocationOnMock invocationOnMock)
                  throws Throwable {
                return Lists.<String>newArrayList();
              }
            })
            .when(clusterUpgradeCommand)
            .getValidationErrorMessages(
                any(CmfEntityManager.class),
                any(DbCluster.class),
                any(Release.class));
      }

    }

    /**
     * Intercepts and mocks calls to {@link OperationsManagerImpl} and performs
     * the appropriate operations on the entity manager.
     */
    private void interceptOperationsManager() {
      // Argument 1 is the role id. The role must exist in em, or the assertion fails. It is
      // removed through the base test's deleteRole, and the id is returned.
      doAnswer(invocation -> {
        long id = (long) invocation.getArgumentAt(1, Long.class);
        DbRole role = em.findRole(id);
        assertNotNull("role not found", role);
        deleteRole(role);
        return id;
      }).when(operationsManager).deleteRole(any(), anyLong());
      // Matches only service-level calls, where the role, role config group, config container and
      // host arguments are all null. The call is turned into createConfig on the given service
      // with the given param and value, and other setConfig calls are not intercepted here.
      doAnswer(invocation -> {
        ParamSpec ps = invocation
            .getArgumentAt(1, ParamSpec.class);
        Object value = invocation.getArgumentAt(2, Object.class);
        DbService service = invocation
            .getArgumentAt(3, DbService.class);
        return createConfig(service, ps, value);
      }).when(operationsManager)
          .setConfig(eq(em), isA(ParamSpec.class),
              any(), isA(DbService.class),
              (DbRole) eq(null), (DbRoleConfigGroup) eq(null),
              (DbConfigContainer) eq(null), (DbHost) eq(null));
      // Resolves the service by name and the host by host id through em. It then creates the role
      // with the current roleId and advances the counter. The boolean argument is matched but not
      // used.
      doAnswer(invocation -> {
        final String serviceName = invocation
            .getArgumentAt(1, String.class);
        final String hostId = invocation
            .getArgumentAt(2, String.class);
        final String roleType = invocation
            .getArgumentAt(3, String.class);
        DbService service = em.findServiceByName(serviceName);
        DbHost host = em.findHostByHostId(hostId);
        return createRole(roleId++, roleType, host, service);
      }).when(operationsManager)
          .createRole(eq(em), anyString(), anyString(), anyString(),
              anyBoolean());
      // Looks up the named service in em and deletes it through the base helper, returning that
      // helper's result.
      doAnswer(invocation -> {
        final String serviceName = invocation
            .getArgumentAt(1, String.class);
        DbService service = em.findServiceByName(serviceName);
        return deleteService(service);
      }).when(operationsManager).deleteService(eq(em), anyString());
    }

    private void simulateClusterUpdate(final DbCluster cluster,
        final Release targetRelease) {
      // Opens an upgrade state session for the cluster id, then converts the cluster configs to
      // the target release.
      uhr.getUpgradeStateFactory().createSession(cluster.getId());
      ConvertConfigsCommand convertConfigsCommand =
          new ConvertConfigsCommand(sdp);

      // Mock the updateRelease method of OperationManager to update the mock objects
      // (i.e. DbCluster, DbService) too.
      try {
        // The updateRelease stub is installed before convertCluster runs. If the conversion calls
        // updateRelease for this cluster and release, the mocks are repointed to report
        // targetRelease.
        doAnswer(invocation -> {
          // We mock the response of the cluster (i.e. getCdhVersion) and services
          // (i.e. getServiceVersion) too
          when(cluster.getCdhVersion()).thenReturn(targetRelease);
          // The services are read from em when the answer runs, so services added or removed
          // during the upgrade construction are reflected.
          em.findServicesInCluster(cluster).forEach(s -> {
            when(s.getServiceVersion()).thenReturn(targetRelease);
          });

          return null;
        }).when(operationsManager).
            updateRelease(eq(em), eq(cluster), eq(targetRelease), anyString());

        convertConfigsCommand.convertCluster(em, cluster, targetRelease);
      } catch (VersionChangeException e) {
        // Wrapped as unchecked so simulateClusterUpdate needs no checked exception in its
        // signature. Such a failure then ends the test with a RuntimeException.
        throw new RuntimeException(e);
      }
    }

    /**
     * Check the work constructed and compares it against the contents of the
     * fixture.
     *
     * @param args the arguments to pass to the cluster upgrade command
     * @param expectedErrors the expected error keys, if work construction fails
     * @throws IOException on any IO error
     */
    private void checkConstructedWork(ClusterUpgradeCmdArgs args,
        Collection<I18nKey> expectedErrors) throws IOException {
      try {
        // Builds the upgrade work with the spy, so the validation stub and the operationsManager
        // interceptions are in effect, and compares it with the fixture.
        CmdWork cmdWork = clusterUpgradeCommand.constructWork(cluster, args);

        testCmdWorkConstruction(cmdWork, fixtureName);

        StartUpgradedClusterCommand startCmd = new StartUpgradedClusterCommand(
            sdp);

        // The upgrade context and start args are created before simulateClusterUpdate, while the
        // mock cluster still reports its original release.
        UpgradeContext upgradeContext =
            UpgradeContext.ofCluster(sdp, cluster, args.getTargetRelease());
        StartUpgradedClusterArgs startArgs = StartUpgradedClusterArgs
            .of(upgradeContext, args);

        // Update the cluster and its services to the target release before
        // constructing the 'start cluster' command.
        simulateClusterUpdate(cluster, args.getTargetRelease());
        cmdWork = startCmd.constructWork(cluster, startArgs);

        // The second fixture uses the same base name plus "__start", for example
        // "upgrade-ranger-703-to-710__start".
        testCmdWorkConstruction(cmdWork, fixtureName + "__start");

      } catch (CmdWorkCreationException e) {
        // With no expected errors, as in every call from run(), any construction failure is
        // rethrown. Otherwise the exception's message ids must equal the expected keys' ids.
        if (expectedErrors.isEmpty()) {
          throw e;
        }
        assertEquals(TestUtils.keysToMsgIds(expectedErrors),
            TestUtils.msgsToMsgIds(e.getMsgs()));
      }
    }

    /**
     * The main method to run the test case. This will upgrade the 'cluster' to toVersion
     */
    private void run() throws IOException {
      // Both stubbing steps come before checkConstructedWork, so they are already in place when
      // constructWork calls into the spy or operationsManager.
      prepareUpgrade();
      interceptOperationsManager();

      // The command arguments carry only the target product and its version string, taken from
      // toVersion.
      ProductVersion targetPV = new ProductVersion(toVersion.getProduct(),
          toVersion.getVersion().toString());

      // Passes an empty set of expected errors, so any CmdWorkCreationException fails the test.
      checkConstructedWork(ClusterUpgradeCmdArgs.of(targetPV), ImmutableSet.of());
    }
  }

  /**
   * The builder keeps this instance, which build() needs to create the inner TestCase.
   */
  private TestCaseBuilder testCaseBuilder() {
    return new TestCaseBuilder(this);
  }

  private static class TestCaseBuilder {
    private final ClusterUpgradeCommandConstructionTest test;
    private Release fromVersion;
    private Release toVersion;
    /**
     * Defaults: roles are started on setup and validation errors are suppressed, while Sentry and
     * Kerberos are off.
     */
    private boolean startRolesOnSetup = true;
    private String fixtureName;
    private boolean skipValidationErrors = true;
    private boolean addSentry = false;
    private boolean enabledKerberos = false;
    private boolean addSpark2OnYarn;
    private boolean nameSpark2OnYarnBeforeSparkOnYarn;
    /**
     * By default every service type known to MockTestClusterUtil. servicesInCluster(...) replaces
     * this list, and hdfsHAOnly ignores it.
     */
    private String[] servicesInCluster = MockTestClusterUtil.ALL_SERVICE_TYPES
        .toArray(new String[0]);
    private List<String> newServicesAddedByUpgrade;
    private boolean hdfsHAOnly;

    private TestCaseBuilder(ClusterUpgradeCommandConstructionTest test) {
      this.test = test;
    }

    public TestCaseBuilder fromVersion(Release fromVersion) {
      this.fromVersion = fromVersion;
      return this;
    }

    public TestCaseBuilder toVersion(Release toVersion) {
      this.toVersion = toVersion;
      return this;
    }

    public TestCaseBuilder fixtureName(String fixtureName) {
      this.fixtureName = fixtureName;
      return this;
    }

    public TestCaseBuilder skipValidationErrors(boolean skipValidationErrors) {
      this.skipValidationErrors = skipValidationErrors;
      return this;
    }

    public TestCaseBuilder startRolesOnSetup(boolean startRolesOnSetup) {
      this.startRolesOnSetup = startRolesOnSetup;
      return this;
    }

    public TestCaseBuilder addSentry(boolean addSentry) {
      this.addSentry = addSentry;
      return this;
    }

    public TestCaseBuilder enabledKerberos(boolean enabledKerberos) {
      this.enabledKerberos = enabledKerberos;
      return this;
    }

    public TestCaseBuilder addSpark2OnYarn(boolean addSpark2OnYarn) {
      this.addSpark2OnYarn = addSpark2OnYarn;
      return this;
    }

    public TestCaseBuilder nameSpark2OnYarnBeforeSparkOnYarn(
        boolean nameSpark2OnYarnBeforeSparkOnYarn) {
      this.nameSpark2OnYarnBeforeSparkOnYarn = nameSpark2OnYarnBeforeSparkOnYarn;
      return this;
    }

    /**
     * The varargs array replaces the default list. It is not merged with it.
     */
    public TestCaseBuilder servicesInCluster(String... serviceTypes) {
      this.servicesInCluster = serviceTypes;
      return this;
    }

    public TestCaseBuilder newServicesAddedByUpgrade(
        List<String> newServicesAddedByUpgrade) {
      this.newServicesAddedByUpgrade = newServicesAddedByUpgrade;
      return this;
    }

    public TestCaseBuilder hdfsHAOnly(boolean hdfsHAOnly) {
      this.hdfsHAOnly = hdfsHAOnly;
      return this;
    }

    private TestCase build() {
      // TestCase is an inner class of the test, and this builder is static, so the enclosing
      // instance has to be named explicitly.
      return test.new TestCase(this);
    }
  }
}
