/*
 * Mock-based tests for the Hive service. Each test builds an in-memory cluster with
 * MockTestCluster at a chosen release, sets service, role or external-account configuration, and
 * then checks what the Hive handlers produce. The checked outputs are HiveServer2 and metastore
 * environment maps, generated role config files, and client config files. The static setup loads
 * the internal CSD bundles once, before any test builds a cluster. Private helpers build three
 * shared topologies, and tests then add services, roles and links on top. Many tests give the
 * host1 NameNode a name-directory list before generating configuration.
 */
package com.wellerix.cmf.service.hive;

import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.noneOfConfigs;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.exec.HiveExecutionParams;
import com.wellerix.cmf.service.hive.llap.HiveLlapParams;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.adls.AdlsParams;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The test class uses helpers it does not define: createConfig, createConfigUnsafe,
 * generateConfigs, generateClientConfigs, getConfigFiles, getClientConfigFiles,
 * createExternalAccount, createExternalAccountConfig and the shr field. They are not statically
 * imported, so they come from the MockBaseTest hierarchy. Tests reach role handlers through
 * shr.getRoleHandler.
 */
public class HiveServiceMockTest extends MockBaseTest {


  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    // Bundles are read from the relative path target/classes/csd. Guava's Lists.newArrayList
    // copies them into a mutable list before they are handed to AbstractMockBaseTest.setup.
    List<CsdBundle> csds = Lists.newArrayList(CsdTestUtils
        .getInternalBundles("target/classes/csd"));
    AbstractMockBaseTest.setup(csds);
  }

  /**
   * Returns the builder unbuilt so callers can still add options such as autoSatisfyDependencies
   * before build(). Roles are placed only for hive1: HMS and HS2 on host1. getHs2Env relies on
   * exactly that placement.
   */
  private MockTestCluster.Builder clusterBuilder(Release release) {
    return MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "YARN", "SPARK_ON_YARN", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HS2_RT);
  }

  /**
   * Builds a three-host cluster with nine services. Its HIVE service has only an HMS role, on
   * host2, and no HS2. The builder is built here, so callers get a finished cluster. testLivySDXDE
   * and testConfigsForHS2AndGW use it as the base that other clusters point at.
   */
  private MockTestCluster setupSdxCluster(Release release) {
    MockTestCluster sdx = MockTestCluster.builder(this)
        .hostCount(3)
        .cdhVersion(release)
        .services("HDFS", "HIVE", "YARN", "ZOOKEEPER", "KAFKA",
            "RANGER", "SOLR", "ATLAS", "HBASE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("yarn1", "host3", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_USERSYNC")
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .roles("atlas1", "host2", "GATEWAY")
        .build();
    // Roles are addressed by a composite "service-host-ROLETYPE" string. The directory list is set
    // on the role config group of the host1 NameNode, so it applies before any config is generated
    // for this cluster.
    createConfig(sdx.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    return sdx;
  }

  /**
   * One-host cluster holding HDFS (NameNode, secondary and DataNode) and HIVE (HMS plus gateway).
   * The Base*HdfsDependency tests extend it after build with addService and addRole. The Livy VPC
   * tests use it as the base behind a data context.
   */
  private MockTestCluster setupBaseCluster(Release release) {
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .cdhVersion(release)
            .services("HDFS", "HIVE")
            .roles("hdfs1", "host1",
                MockTestCluster.NN_RT)
            .roles("hdfs1", "host1",
                MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
            .roles("hive1", "host1",
                MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW)
            .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    return cluster;
  }

  /**
   * The six SPARK_ON_YARN tests form a table. CDH5_3_0 default gives no key. CDH5_4_0 default
   * gives no key. CDH5_4_0 with ENABLE_HIVE_ON_SPARK but REQUIRED_ONLY dependencies gives no key.
   * CDH5_4_0 with the flag and default dependencies gives "true". CDH5_7_0 with REQUIRED_ONLY
   * gives no key. CDH5_7_0 default gives "true" without setting the flag.
   */
  @Test
  public void testHiveOnSparkEnvVarCdh53() {
    MockTestCluster cluster = clusterBuilder(CdhReleases.CDH5_3_0)
        .build();
    Map<String, String> hs2Env = getHs2Env(cluster);
    assertFalse(hs2Env.containsKey("SPARK_ON_YARN"));
  }

  /**
   * This matches the enabled variant below except that ENABLE_HIVE_ON_SPARK is never set, so the
   * key is expected to be absent.
   */
  @Test
  public void testHiveOnSparkEnvVarCdh54Disabled() {
    MockTestCluster cluster = clusterBuilder(CdhReleases.CDH5_4_0)
        .build();
    Map<String, String> hs2Env = getHs2Env(cluster);
    assertFalse(hs2Env.containsKey("SPARK_ON_YARN"));
  }

  /**
   * Compared with testHiveOnSparkEnvVarCdh54Enabled, the only difference is the REQUIRED_ONLY
   * dependency level. That alone turns the expected SPARK_ON_YARN key from present to absent, even
   * though ENABLE_HIVE_ON_SPARK is true.
   */
  @Test
  public void testHiveOnSparkEnvVarCdh54EnabledNoDependency() {
    MockTestCluster cluster = clusterBuilder(CdhReleases.CDH5_4_0)
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .build();
    DbService hive = cluster.getService("hive1");
    // The flag is written after build() but before getHs2Env. getHs2Env prepares configuration at
    // call time, so anything set after it would not be seen.
    createConfig(hive, HiveParams.ENABLE_HIVE_ON_SPARK, true);
    Map<String, String> hs2Env = getHs2Env(cluster);
    assertFalse(hs2Env.containsKey("SPARK_ON_YARN"));
  }

  /**
   * This is the one CDH5_4_0 case expected to export the variable: the flag is on and the
   * builder's default dependency handling applies.
   */
  @Test
  public void testHiveOnSparkEnvVarCdh54Enabled() {
    MockTestCluster cluster = clusterBuilder(CdhReleases.CDH5_4_0)
        .build();
    DbService hive = cluster.getService("hive1");
    createConfig(hive, HiveParams.ENABLE_HIVE_ON_SPARK, true);
    Map<String, String> hs2Env = getHs2Env(cluster);
    assertTrue(hs2Env.containsKey("SPARK_ON_YARN"));
    // The value is compared as the string "true", not as a boolean, because the environment map
    // holds strings.
    assertEquals("true", hs2Env.get("SPARK_ON_YARN"));
  }

  /**
   * At CDH5_7_0 the variable appears without the flag (see the next test). Limiting dependencies
   * to REQUIRED_ONLY is what removes it here.
   */
  @Test
  public void testHiveOnSparkEnvVarCdh57NoDependency() {
    MockTestCluster cluster = clusterBuilder(CdhReleases.CDH5_7_0)
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .build();
    Map<String, String> hs2Env = getHs2Env(cluster);
    assertFalse(hs2Env.containsKey("SPARK_ON_YARN"));
  }

  /**
   * No ENABLE_HIVE_ON_SPARK call is made, yet the key is expected with value "true" at this
   * release.
   */
  @Test
  public void testHiveOnSparkEnvVarCdh57() {
    MockTestCluster cluster = clusterBuilder(CdhReleases.CDH5_7_0)
        .build();
    Map<String, String> hs2Env = getHs2Env(cluster);
    assertTrue(hs2Env.containsKey("SPARK_ON_YARN"));
    assertEquals("true", hs2Env.get("SPARK_ON_YARN"));
  }

  /**
   * Even with a credential-store password and location set on HS2, CDH5_11_0 with no S3 account
   * configured is expected to export none of the three HIVE_JOB_CREDSTORE_* variables.
   */
  @Test
  public void testHiveWithS3EnvVarCdh511() {
    Release REL = CdhReleases.CDH5_11_0;
    // JUnit's assumeTrue skips the test, rather than failing it, when the release is not in
    // REQUIRE_OBJSTORE_CREDS_VERSIONS. That keeps the test inert if that set changes.
    assumeTrue(HiveServer2RoleHandler.REQUIRE_OBJSTORE_CREDS_VERSIONS.contains(REL));

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(REL)
        .services("HDFS", "AWS_S3", "YARN", "HIVE")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.ALL)
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();

    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    // These two role-level settings are the inputs behind the HIVE_JOB_CREDSTORE_PASSWORD and
    // HIVE_JOB_CREDSTORE_DEST values checked in the secure test below.
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_PASSWORD, "hs2_job_pass");
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_LOCATION,
        "jceks://hdfs/user/hive/somewhere/job_keystore.jceks");

    Map<String, String> hs2Env = getHs2Env(cluster);
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_PASSWORD"));
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_SRC"));
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_DEST"));
  }

  /**
   * This is the only S3 case expected to export the credential-store variables. It needs all of:
   * release CDH6_2_0, dependency level ALL, HS2 credstore settings, an AWS access-key external
   * account bound to the aws_s31 service, and SECURE key distribution.
   */
  @Test
  public void testHiveWithS3EnvVarCdh62AndSecureKDP() {
    Release REL = CdhReleases.CDH6_2_0;
    assumeTrue(HiveServer2RoleHandler.REQUIRE_OBJSTORE_CREDS_VERSIONS.contains(REL));

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(REL)
        .services("HDFS", "AWS_S3", "YARN", "HIVE")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.ALL)
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();
    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_PASSWORD, "hs2_job_pass");
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_LOCATION,
        "jceks://hdfs/user/hive/somewhere/job_keystore.jceks");

    // Creates the external account with id 2 and name "s3". Only its name is used, as the
    // S3Params.ACCOUNT value on the S3 service.
    DbExternalAccount account =
        createExternalAccount(2L, "s3", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, S3Params.ACCOUNT, account.getName());
    // The sibling test changes only this value, to UNSECURE, and then expects all three variables
    // to be absent.
    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);

    Map<String, String> hs2Env = getHs2Env(cluster);
    assertEquals("hs2_job_pass",
        hs2Env.get("HIVE_JOB_CREDSTORE_PASSWORD"));
    assertEquals("hs2-job-credstore.jceks",
        hs2Env.get("HIVE_JOB_CREDSTORE_SRC"));
    assertEquals("/user/hive/cm-credstores/job_keystore.jceks",
        hs2Env.get("HIVE_JOB_CREDSTORE_DEST"));
  }

  /**
   * This is identical to the secure case except for KeyDistributionPolicy.UNSECURE, and none of
   * the three credstore variables is expected.
   */
  @Test
  public void testHiveWithS3EnvVarCdh62AndUnSecureKDP() {
    Release REL = CdhReleases.CDH6_2_0;
    assumeTrue(HiveServer2RoleHandler.REQUIRE_OBJSTORE_CREDS_VERSIONS.contains(REL));

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(REL)
        .services("HDFS", "AWS_S3", "YARN", "HIVE")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.ALL)
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();
    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_PASSWORD, "hs2_job_pass");
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_LOCATION,
        "jceks://hdfs/user/hive/somewhere/job_keystore.jceks");

    DbExternalAccount account =
        createExternalAccount(2L, "s3", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, S3Params.ACCOUNT, account.getName());
    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);

    Map<String, String> hs2Env = getHs2Env(cluster);
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_PASSWORD"));
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_SRC"));
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_DEST"));
  }

  /**
   * Dependency level NONE is used and no S3 account or key distribution is configured. With the
   * same HS2 credstore settings, no credstore variable is expected.
   */
  @Test
  public void testHiveWithS3DisabledEnvVarCdh62() {
    Release REL = CdhReleases.CDH6_2_0;
    assumeTrue(HiveServer2RoleHandler.REQUIRE_OBJSTORE_CREDS_VERSIONS.contains(REL));

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(REL)
        .services("HDFS", "AWS_S3", "YARN", "HIVE")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.NONE)
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();
    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_PASSWORD, "hs2_job_pass");
    createConfig(hs2, HiveParams.HS2_JOB_CREDSTORE_LOCATION,
        "jceks://hdfs/user/hive/somewhere/job_keystore.jceks");

    Map<String, String> hs2Env = getHs2Env(cluster);
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_PASSWORD"));
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_SRC"));
    assertFalse(hs2Env.containsKey("HIVE_JOB_CREDSTORE_DEST"));
  }

  /**
   * Finds the HS2 role of hive1 on host1, so it only works for clusters that place HS2 there, as
   * clusterBuilder and the S3 tests do.
   */
  private Map<String, String> getHs2Env(MockTestCluster cluster) {
    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    // The handler is cast to AbstractDaemonRoleHandler, which exposes prepareConfiguration and
    // getEnvironment. A handler of another type would raise ClassCastException here.
    AbstractDaemonRoleHandler hs2Rh =
        (AbstractDaemonRoleHandler) shr.getRoleHandler(hs2);
    // prepareConfiguration is evaluated first and its result is passed into getEnvironment. The
    // map therefore reflects whatever configuration exists at this call, so tests must finish
    // their createConfig calls beforehand.
    return hs2Rh.getEnvironment(hs2, hs2Rh.prepareConfiguration(hs2));
  }

  /**
   * Together with the next test, this fixes the release boundary of MAPREDUCE_YARN: required at
   * CDH6_0_0, optional at CDH7_0_0. This is why the CDH7_0_0 tests below can omit YARN, while the
   * CDH6_3_0 ones add and link it.
   */
  @Test
  public void testYarnRequiredForCDH6() {
    assertTrue(HiveParams.MAPREDUCE_YARN.isRequired(CdhReleases.CDH6_0_0));
  }

  @Test
  public void testYarnOptionalForCDH7() {
    assertFalse(HiveParams.MAPREDUCE_YARN.isRequired(CdhReleases.CDH7_0_0));
  }

  /**
   * The cluster has an HMS role but no HS2. The check uses the service-level client config file
   * hive-conf/hive-site.xml, not a role config.
   */
  @Test
  public void testHmsExecEngineCDP() throws Exception {
    // This test is to make sure hive.execution.engine is not generated in CDP
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    // Hive's DFS connection is pointed explicitly at hdfs1 before configs are generated.
    createConfig(hive, HiveParams.DFS_CONNECTOR, cluster.getService("hdfs1"));


    DbService hms = cluster.getService("hive1");
    Map<String, EvaluatedConfig> configs = generateClientConfigs(hms,
        "hive-conf/hive-site.xml");
    // noneOfConfigs passes only when the key is missing from the evaluated map; an empty value
    // would not satisfy it.
    assertThat(configs, noneOfConfigs("hive.execution.engine"));
  }

  /**
   * Unlike the test above, this checks the role config hive-site.xml of the HS2 role at CDH7_0_0,
   * where hive.execution.engine is expected to be present.
   */
  @Test
  public void testHmsExecEngineCDPHS2() {
    // This test is to make sure hive.execution.engine is generated for HS2 in CDP
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    createConfig(hive, HiveParams.DFS_CONNECTOR, cluster.getService("hdfs1"));

    DbRole hs2 = cluster.getRole("hive1", "host1", MockTestCluster.HS2_RT);
    // generateConfigs takes a role and a role config file name. generateClientConfigs, used
    // elsewhere, takes a service and a client-config path under hive-conf/.
    Map<String, EvaluatedConfig> configs = generateConfigs(hs2,
        "hive-site.xml");
    assertThat(configs, EvaluatedConfigMatchers.hasAllConfigs("hive.execution.engine"));
  }

  /**
   * At CDH6_3_0 MAPREDUCE_YARN is required, so this cluster adds YARN roles and links the service.
   */
  @Test
  public void testHmsExecEngineCDH() throws Exception {
    // This test is to make sure hive.execution.engine is generated in CDH6.3 (but not CDP)
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_3_0)
        .services("HDFS", "HIVE", "YARN")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1",
            MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    createConfig(hive, HiveParams.DFS_CONNECTOR, cluster.getService("hdfs1"));
    // The YARN link is set on the Hive service next to the HDFS link, both before client configs
    // are generated.
    createConfig(hive, HiveParams.MAPREDUCE_YARN, cluster.getService("yarn1"));

    DbService hms = cluster.getService("hive1");
    Map<String, EvaluatedConfig> configs = generateClientConfigs(hms,
        "hive-conf/hive-site.xml");
    assertThat(configs, EvaluatedConfigMatchers.hasAllConfigs("hive.execution.engine"));
  }

  /**
   * The cluster also has HS2 and gateway roles. The check is still on the service's client
   * hive-conf/hive-site.xml, as in testHmsExecEngineCDH.
   */
  @Test
  public void testHS2ExecEngineCDH() throws Exception {
    // This test is to make sure hive.execution.engine is generated in CDH6.3 (but not CDP)
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_3_0)
        .services("HDFS", "HIVE", "YARN")
        .roles("hive1", "host1",
            MockTestCluster.HS2_RT, MockTestCluster.HIVE_GW, MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1",
            MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    createConfig(hive, HiveParams.DFS_CONNECTOR, cluster.getService("hdfs1"));
    createConfig(hive, HiveParams.MAPREDUCE_YARN, cluster.getService("yarn1"));

    DbService hms = cluster.getService("hive1");
    Map<String, EvaluatedConfig> configs = generateClientConfigs(hms,
        "hive-conf/hive-site.xml");
    assertThat(configs, EvaluatedConfigMatchers.hasAllConfigs("hive.execution.engine"));
  }

  /**
   * Generates core-site.xml for the HMS role in a cluster that has only HDFS as storage. Only a
   * non-null map is asserted; no keys are checked.
   */
  @Test
  public void testCoreSiteSDXWithGateway() throws Exception {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HIVE_GW, MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    createConfig(hive, HiveParams.DFS_CONNECTOR, cluster.getService("hdfs1"));

    // make sure hive client config class can generate core-site for regular HDFS
    // only deployment (no S3)
    DbRole role = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);

    Map<String, EvaluatedConfig> configs = generateConfigs(
        role, "core-site.xml");

    assertNotNull(configs);
  }

  /**
   * This is the same check as the gateway variant above, with the HIVE_GW role left out of the
   * cluster.
   */
  @Test
  public void testCoreSiteSDXWithoutGateway() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    createConfig(hive, HiveParams.DFS_CONNECTOR, cluster.getService("hdfs1"));

    // make sure hive client config class can generate core-site for regular HDFS
    // only deployment (no S3)
    DbRole role = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);

    Map<String, EvaluatedConfig> configs = generateConfigs(
        role, "core-site.xml");

    assertNotNull(configs);
  }

  /**
   * Bind an access-key external account to aws_s31 and link the services Hive to HDFS to S3. The
   * HMS role's core-site.xml should then carry the account's keys, and its environment should
   * contain HMS_ONLY.
   */
  @Test
  public void testCoreSiteSDXWithS3() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "AWS_S3", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    DbExternalAccount account =
        createExternalAccount(1L, "s3_keys_account", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createExternalAccountConfig(account, ExternalAccountParams.AWS_ACCESS_KEY, "access123");
    createExternalAccountConfig(account, ExternalAccountParams.AWS_SECRET_KEY, "secret123");

    DbService hms = cluster.getService("hive1");
    DbService s3 = cluster.getService("aws_s31");
    DbService hdfs = cluster.getService("hdfs1");
    // hive1 has only one role here, the HMS role, so taking the first element of getRoles() is
    // deterministic.
    DbRole hmsRole = hms.getRoles().iterator().next();

    // The handler is fetched before the configuration is written. That is fine because
    // configuration is read only later, when prepareConfiguration is called.
    AbstractDaemonRoleHandler rh =
        (AbstractDaemonRoleHandler)shr.getRoleHandler(hmsRole);

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    // The keys reach Hive through a chain. Hive's DFS_CONNECTOR names hdfs1, hdfs1's
    // OBJECT_STORE_CONNECTOR names aws_s31, and aws_s31's ACCOUNT names the external account.
    createConfig(hdfs, HdfsParams.OBJECT_STORE_CONNECTOR, s3);
    createConfig(hms, HiveParams.DFS_CONNECTOR, hdfs);
    createConfig(s3, S3Params.ACCOUNT, account.getName());
    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);

    // This cluster has no HS2 role and HMS_ONLY is expected. The testEnvWithHS2* tests, which add
    // HS2, expect it absent from the HMS environment.
    Map<String,String> env =
        rh.getEnvironment(hmsRole, rh.prepareConfiguration(hmsRole));
    assertTrue(env.containsKey("HMS_ONLY"));

    // make sure hive client config class can generate core-site for regular HDFS
    // only deployment (no S3), plus S3 keys if both HDFS and S3 are present
    Map<String, EvaluatedConfig> configs = generateConfigs(hmsRole, "core-site.xml");

    assertNotNull(configs);

    // The values "access123" and "secret123" written to the external account above are expected
    // back, unchanged, under the fs.s3a key names.
    assertThat(configs, allOf(
        configEquals("access123", "fs.s3a.access.key"),
        configEquals("secret123", "fs.s3a.secret.key")));
  }

  /**
   * This mirrors the S3 test, with an ADLS service-principal account bound to adls_connector1
   * through AdlsParams and SECURE key distribution.
   */
  @Test
  public void testCoreSiteSDXWithAzure() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ADLS_CONNECTOR", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    DbExternalAccount account =
        createExternalAccount(1L, "s3_keys_account", DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    createExternalAccountConfig(account, ExternalAccountParams.ADLS_CLIENT_ID, "client123");
    createExternalAccountConfig(account, ExternalAccountParams.ADLS_CLIENT_KEY, "clientkey123");
    createExternalAccountConfig(account, ExternalAccountParams.ADLS_TENANT_ID, "tenant123");

    DbService hms = cluster.getService("hive1");
    DbService adls = cluster.getService("adls_connector1");
    DbService hdfs = cluster.getService("hdfs1");
    DbRole hmsRole = hms.getRoles().iterator().next();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(hdfs, HdfsParams.OBJECT_STORE_CONNECTOR, adls);
    createConfig(hms, HiveParams.DFS_CONNECTOR, hdfs);
    createConfig(adls, AdlsParams.ACCOUNT, account.getName());
    createConfig(adls, AdlsParams.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);

    // make sure hive client config class can generate core-site for regular HDFS
    // only deployment (no S3), plus Azure keys if both HDFS and Azure are present
    Map<String, EvaluatedConfig> configs = generateConfigs(hmsRole, "core-site.xml");

    assertNotNull(configs);

    // Client id and client key map into core-site.xml. The same client id is expected under both
    // the fs.adl and the fs.azure.account key names. The tenant id set above is not asserted.
    assertThat(configs, allOf(
        configEquals("client123", "fs.adl.oauth2.client.id"),
        configEquals("clientkey123", "fs.adl.oauth2.credential"),
        configEquals("client123", "fs.azure.account.oauth2.client.id")));
  }

  /**
   * With HMS and HS2 both present at CDH7_0_0, the HMS handler's environment is expected without
   * HMS_ONLY.
   */
  @Test
  public void testEnvWithHS2CDP() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ADLS_CONNECTOR", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW, MockTestCluster.HS2_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    DbService hms = cluster.getService("hive1");
    // getRolesWithType filters by role type name, taken from the HiveServiceHandler.RoleNames
    // enum, so the first element is the only HIVEMETASTORE role on host1.
    DbRole hmsRole = hms.getRolesWithType(HiveServiceHandler.RoleNames.HIVEMETASTORE
        .name()).iterator().next();

    AbstractDaemonRoleHandler rhHms =
        (AbstractDaemonRoleHandler) shr.getRoleHandler(hmsRole);

    Map<String,String> envHms =
        rhHms.getEnvironment(hmsRole, rhHms.prepareConfiguration(hmsRole));
    assertFalse(envHms.containsKey("HMS_ONLY"));

    // The HS2 role is looked up the same way, and its handler is obtained separately through shr.
    DbRole hs2Role = hms.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2
        .name()).iterator().next();

    AbstractDaemonRoleHandler rhHS2 =
        (AbstractDaemonRoleHandler) shr.getRoleHandler(hs2Role);

    Map<String,String> envHS2 =
        rhHS2.getEnvironment(hmsRole, rhHS2.prepareConfiguration(hmsRole));
    assertFalse(envHS2.containsKey("HMS_ONLY"));
  }

  /**
   * This is the CDH6_3_0 twin of testEnvWithHS2CDP, with the same topology and the same
   * expectations.
   */
  @Test
  public void testEnvWithHS2CDH() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_3_0)
        .services("HDFS", "ADLS_CONNECTOR", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW, MockTestCluster.HS2_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    DbService hms = cluster.getService("hive1");
    DbRole hmsRole = hms.getRolesWithType(HiveServiceHandler.RoleNames.HIVEMETASTORE
        .name()).iterator().next();

    AbstractDaemonRoleHandler rhHms =
        (AbstractDaemonRoleHandler) shr.getRoleHandler(hmsRole);

    Map<String,String> envHms =
        rhHms.getEnvironment(hmsRole, rhHms.prepareConfiguration(hmsRole));
    assertFalse(envHms.containsKey("HMS_ONLY"));

    DbRole hs2Role = hms.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2
        .name()).iterator().next();

    AbstractDaemonRoleHandler rhHS2 =
        (AbstractDaemonRoleHandler) shr.getRoleHandler(hs2Role);

    Map<String,String> envHS2 =
        rhHS2.getEnvironment(hmsRole, rhHS2.prepareConfiguration(hmsRole));
    assertFalse(envHS2.containsKey("HMS_ONLY"));
  }

  /**
   * With only the HDFS link set, the Hive service's client config files are still expected to
   * include hive-conf/hdfs-site.xml and hive-conf/core-site.xml.
   */
  @Test
  public void testEtcCoreSiteNoYarn() throws ConfigGenException {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    createConfig(hive, HiveParams.DFS_CONNECTOR, cluster.getService("hdfs1"));

    DbService service = cluster.getService("hive1");

    // getClientConfigFiles returns files keyed by their path inside the client config, so the
    // assertions look up the "hive-conf/" prefixed names.
    Map<String, ConfigFile> configs = getClientConfigFiles(service);

    assertNotNull(configs);
    assertTrue(configs.containsKey("hive-conf/hdfs-site.xml"));
    assertTrue(configs.containsKey("hive-conf/core-site.xml"));
  }

  /**
   * Here Hive is linked only to YARN through MAPREDUCE_YARN, with no DFS_CONNECTOR set. Both
   * HDFS-derived client files are still expected.
   */
  @Test
  public void testEtcCoreSiteWithYarn() throws ConfigGenException {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE", "YARN")
        .roles("hive1", "host1",
            MockTestCluster.HMS_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1",
            MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .build();

    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hive = cluster.getService("hive1");

    createConfig(hive, HiveParams.MAPREDUCE_YARN, cluster.getService("yarn1"));

    DbService service = cluster.getService("hive1");

    Map<String, ConfigFile> configs = getClientConfigFiles(service);

    assertNotNull(configs);
    assertTrue(configs.containsKey("hive-conf/hdfs-site.xml"));
    assertTrue(configs.containsKey("hive-conf/core-site.xml"));
  }

  /**
   * A compute cluster reaches the base cluster's hive1 and hdfs1 through a data context but runs
   * its own hive1, with HMS on host2. Livy pointed at that local service must get a metastore URI
   * naming compute host2.
   */
  @Test
  public void testHiveSiteLivyVPCLocalHMS() {
    MockTestCluster base = setupBaseCluster(CdhReleases.CDH7_0_0);

    // The data context is built from the base cluster's Hive and HDFS services and is passed to
    // the compute builder through dataContext(dc).
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base",
      ImmutableSet.of(base.getService("hive1"), base.getService("hdfs1")));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE", "YARN", "TEZ", "HIVE_ON_TEZ", "LIVY")
        .roles("hive1", "host2",
            MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW)
        .roles("yarn1", "host1",
            MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("livy1", "host1",
            "LIVY_SERVER")
        .roles("hive_on_tez1", "host1",
            MockTestCluster.HOT_HS2_RT)
        .hostCount(2)
        .dataContext(dc)
        .build();

    DbService livy = compute.getService("livy1");

    DbService hms = compute.getService("hive1");

    // Livy's Hive link is written with createConfigUnsafe under the raw key "hms_service". The
    // value is the service name, not the service object.
    createConfigUnsafe(livy, "hms_service", hms.getName());

    // The expected host is read from the compute cluster because the HMS role there was placed on
    // host2.
    String hmsHost = compute.getHost("host2").getName();

    DbRole role = compute.getRole("livy1", "host1", "LIVY_SERVER");
    Map<String, EvaluatedConfig> configs =
        generateConfigs(role, "hive-conf/hive-site.xml");

    assertNotNull(configs);

    assertTrue(configs.containsKey("hive.metastore.uris"));
    assertThat(configs, allOf(
        configEquals(String.format("thrift://%s:9083", hmsHost),
            "hive.metastore.uris")));

  }

  /**
   * The compute cluster here has no HIVE service. Livy's hms_service names the base cluster's
   * hive1, so the URI must point at base host1, where setupBaseCluster placed the HMS role.
   */
  @Test
  public void testHiveSiteLivyVPCRemoteHMS() {
    MockTestCluster base = setupBaseCluster(CdhReleases.CDH7_0_0);

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base",
      ImmutableSet.of(base.getService("hive1"), base.getService("hdfs1")));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN", "TEZ", "HIVE_ON_TEZ", "LIVY")
        .roles("yarn1", "host1",
            MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("livy1", "host1",
            "LIVY_SERVER")
        .roles("hive_on_tez1", "host1",
            MockTestCluster.HOT_HS2_RT)
        .hostCount(2)
        .dataContext(dc)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService livy = compute.getService("livy1");

    DbService hms = base.getService("hive1");

    createConfigUnsafe(livy, "hms_service", hms.getName());

    String hmsHost = base.getHost("host1").getName();

    DbRole role = compute.getRole("livy1", "host1", "LIVY_SERVER");
    Map<String, EvaluatedConfig> configs =
        generateConfigs(role, "hive-conf/hive-site.xml");

    assertNotNull(configs);

    assertTrue(configs.containsKey("hive.metastore.uris"));
    assertThat(configs, allOf(
        configEquals(String.format("thrift://%s:9083", hmsHost),
            "hive.metastore.uris")));
  }

  /**
   * A second cluster takes the SDX cluster's HDFS services as base services, not through a data
   * context. Livy there must resolve the metastore URI to the second cluster's own HMS on host2.
   */
  @Test
  public void testLivySDXDE() {
    MockTestCluster sdx = setupSdxCluster(CdhReleases.CDH7_0_0);

    // Only services whose type is exactly "HDFS" are kept. With setupSdxCluster that is the single
    // hdfs1 service.
    Set<DbService> baseServices = sdx.getAllServices().stream()
        .filter(s -> s.getServiceType().equals("HDFS"))
        .collect(Collectors.toSet());

    // Mark the SDX cluster as a proxy cluster
    Mockito.when(sdx.getCluster().isProxy()).thenReturn(true);

    // No cdhVersion is set on this builder, so the builder's default release applies.
    MockTestCluster de = MockTestCluster.builder(this)
        .services("HIVE", "HDFS", "YARN", "TEZ", "HIVE_ON_TEZ", "LIVY", "SPARK_ON_YARN")
        .roles("yarn1", "host1",
            MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT)
        .roles("hdfs1", "host1",
            MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("livy1", "host1",
            "LIVY_SERVER")
        .roles("hive1", "host2",
            MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1",
            MockTestCluster.HOT_HS2_RT)
        .baseServices(ImmutableSet.copyOf(baseServices))
        .hostCount(2)
        .build();

    createConfig(de.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService livy = de.getService("livy1");

    DbService hms = de.getService("hive1");

    createConfigUnsafe(livy, "hms_service", hms.getName());

    String hmsHost = de.getHost("host2").getName();

    DbRole role = de.getRole("livy1", "host1", "LIVY_SERVER");
    Map<String, EvaluatedConfig> configs =
        generateConfigs(role, "hive-conf/hive-site.xml");

    assertNotNull(configs);

    assertTrue(configs.containsKey("hive.metastore.uris"));
    assertThat(configs, allOf(
        configEquals(String.format("thrift://%s:9083", hmsHost),
            "hive.metastore.uris")));
  }

  /**
   * Sets HS2_TRANSPORT_MODE to "binary" on hive_on_tez1 in a compute cluster backed by the SDX
   * services. That value must appear in both the HS2 role's hive-site.xml and the service's client
   * hive-conf/hive-site.xml.
   */
  @Test
  public void testConfigsForHS2AndGW() throws ConfigGenException {
    MockTestCluster base = setupSdxCluster(CdhReleases.CDH7_0_0);

    DbService hdfs = base.getService("hdfs1");

    DbService hive = base.getService("hive1");

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base",
        ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .dataContext(dc)
        .services("HDFS", "YARN", "HUE", "HIVE_ON_TEZ", "TEZ", "IMPALA")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("tez1", "host1", "GATEWAY")
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT,
            MockTestCluster.IMPCATALOG_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("yarn1", "host1",
            MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
            // start up all the roles for the cluster we created
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    // The setting is written at service level, and both the role config and the client config are
    // expected to inherit it.
    createConfig(compute.getService("hive_on_tez1"), HiveParams.HS2_TRANSPORT_MODE,
        "binary");

    // Hue's HIVE dependency is pointed at hive_on_tez1.
    createConfig(compute.getService("hue1"), HueParams.HIVE,
        compute.getService("hive_on_tez1"));

    DbRole role = compute.getRole("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT);
    Map<String, EvaluatedConfig> configs =
        generateConfigs(role, "hive-site.xml");

    assertThat(configs, allOf(
        configEquals("binary", "hive.server2.transport.mode")));

    // The client configs come from the service, not the role, so this covers the client config
    // path separately from the role hive-site.xml above.
    Map<String, EvaluatedConfig> clientConfigs = generateClientConfigs(
        compute.getService("hive_on_tez1"), "hive-conf/hive-site.xml");

    assertThat(configs, allOf(
        configEquals("binary", "hive.server2.transport.mode")));

    assertThat(clientConfigs, allOf(
        configEquals("binary", "hive.server2.transport.mode")));
  }

  /**
   * Services are added to an already built cluster and then addressed as "hive_exec1" and "yarn1",
   * the lowercase type plus "1", the same naming as "aws_s31" and "adls_connector1" elsewhere.
   * Each addService comes before the addRole calls for that service.
   */
  @Test
  public void testBaseHESHdfsDependency() {
    MockTestCluster base =
        setupBaseCluster(CdhReleases.CDH6_3_0);
    base.addService("HIVE_EXEC");
    base.addService("YARN");

    base.addRole("hive_exec1", "host1", MockTestCluster.HES_RT);
    base.addRole("yarn1", "host1", MockTestCluster.NM_RT);
    base.addRole("yarn1", "host1", MockTestCluster.RM_RT);
    base.addRole("yarn1", "host1", MockTestCluster.JHS_RT);

    // Both YARN and the HIVE_EXEC service are linked to hdfs1 before config files are requested.
    createConfig(base.getService("yarn1"), YarnParams.DFS_CONNECTOR, base.getService("hdfs1"));

    createConfig(base.getService("hive_exec1"), HiveExecutionParams.DFS_CONNECTOR,
        base.getService("hdfs1"));

    DbRole role4 = base.getRole("hive_exec1", "host1", MockTestCluster.HES_RT);

    // getConfigFiles returns the role's files keyed by bare file name. A missing hdfs-site.xml
    // shows up as null from get, which fails the assertion.
    Map<String, ConfigFile> configs = getConfigFiles(role4);

    assertNotNull(configs.get("hdfs-site.xml"));
  }

  /**
   * This is the HIVE_ON_TEZ version of the HDFS dependency check at CDH7_0_0. It adds a TEZ
   * gateway role and links hive_on_tez1 through HiveOnTezParams.DFS_CONNECTOR.
   */
  @Test
  public void testBaseHOTHdfsDependency() throws ConfigGenException {
    MockTestCluster base =
        setupBaseCluster(CdhReleases.CDH7_0_0);
    base.addService("HIVE_ON_TEZ");
    base.addService("YARN");
    base.addService("TEZ");

    base.addRole("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT);
    base.addRole("yarn1", "host1", MockTestCluster.NM_RT);
    base.addRole("yarn1", "host1", MockTestCluster.RM_RT);
    base.addRole("tez1", "host1", "GATEWAY");
    base.addRole("yarn1", "host1", MockTestCluster.JHS_RT);

    createConfig(base.getService("hive_on_tez1"), HiveOnTezParams.DFS_CONNECTOR, base.getService(
        "hdfs1"));

    createConfig(base.getService("yarn1"), YarnParams.DFS_CONNECTOR, base.getService(
        "hdfs1"));

    DbRole role5 = base.getRole("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT);

    Map<String, ConfigFile> configs = getConfigFiles(role5);

    assertNotNull(configs.get("hdfs-site.xml"));
  }

  /**
   * This is the HIVE_LLAP version. The LLAP HS2 role is added after the YARN and TEZ roles, and
   * the link goes through HiveLlapParams.DFS_CONNECTOR.
   */
  @Test
  public void testBaseLLAPHdfsDependency() {
    MockTestCluster base =
        setupBaseCluster(CdhReleases.CDH7_0_0);
    base.addService("HIVE_LLAP");
    base.addService("YARN");
    base.addService("TEZ");

    base.addRole("yarn1", "host1", MockTestCluster.NM_RT);
    base.addRole("yarn1", "host1", MockTestCluster.RM_RT);
    base.addRole("yarn1", "host1", MockTestCluster.JHS_RT);
    base.addRole("tez1", "host1", "GATEWAY");
    base.addRole("hive_llap1", "host1", MockTestCluster.LLAP_HS2_RT);

    createConfig(base.getService("hive_llap1"), HiveLlapParams.DFS_CONNECTOR, base.getService(
        "hdfs1"));

    createConfig(base.getService("yarn1"), YarnParams.DFS_CONNECTOR, base.getService(
        "hdfs1"));

    DbRole role5 = base.getRole("hive_llap1", "host1", MockTestCluster.LLAP_HS2_RT);

    Map<String, ConfigFile> configs = getConfigFiles(role5);

    // As in the two tests above, the check is only that the role's files include a hdfs-site.xml
    // entry.
    assertNotNull(configs.get("hdfs-site.xml"));
  }
}
