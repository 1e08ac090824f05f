/*
 * Builds mock clusters and checks the Ranger plugin configuration files generated for their roles.
 * Each test builds a fresh cluster through createCluster, then either links Hive or Impala to the
 * Ranger service or turns on the HDFS Ranger authorization flag. It then calls generateConfigs on
 * a role and matches individual keys of the returned map with configEquals. Many tests then change
 * one setting and regenerate the same file, so later assertions in a test depend on the configs
 * written before them. The changed setting can be SSL, a safety valve, an audit URL, a second
 * admin or an RMS role. The class-level setup registers the Ranger, Ranger RMS and Kafka bundles
 * once, before any test runs.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.RangerPluginConfigGenerators.getSharedRepoName;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPALAD_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPCATALOG_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPSTATESTORE_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.config.RangerPluginParams.PluginType;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransformTest;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes.RoleTypes;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Relies on helpers inherited from MockBaseTest: generateConfigs, createConfig, createConfigUnsafe
 * and createScmConfig, plus the shr and sdp fields. Each test builds its own cluster instead of
 * sharing one.
 */
public class RangerPluginConfigGeneratorsTest extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // The bundle list mixes the default Ranger, Ranger RMS and Kafka getters with their C714 and
    // C715 variants. The same list goes to the base setup and to initMonitoringForCsd, so both see
    // exactly the same bundles.
    final ImmutableList<CsdBundle> csdBundles = ImmutableList.of(
        CsdTestUtils.getRangerBundle(),
        CsdTestUtils.getKafkaBundle(),
        CsdTestUtils.getRangerRmsBundle(),
        CsdTestUtils.getRangerC714Bundle(),
        CsdTestUtils.getRangerRms714Bundle(),
        CsdTestUtils.getKafkaC714Bundle(),
        CsdTestUtils.getKafkaC715Bundle(),
        CsdTestUtils.getRangerC715Bundle()
    );
    AbstractMockBaseTest.setup(csdBundles);
    setMinimizeMockInvocationTracking(true);
    initMonitoringForCsd(csdBundles);
  }

  /**
   * Builds a three-host cluster on LATEST_CDH7_RELEASE. Host1 carries the HDFS, ZooKeeper, Solr,
   * YARN and Hive roles, host2 holds the only RANGER_ADMIN, host3 runs Impala, and each host has
   * one Kafka broker. Tests derive expected values from this layout: the Solr audit ZooKeeper
   * string names host1, and the default policy REST URL names host2.
   */
  private MockTestCluster createCluster(boolean enableKerberos) {
    MockTestCluster c = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "HIVE", "RANGER", "SOLR", "YARN", "ZOOKEEPER", "IMPALA", "KAFKA")
        .hostCount(3)
        .roles("hdfs1", "host1", NN_RT, SNN_RT, DN_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("solr1", "host1", SOLRSERVER_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("hive1", "host1", HS2_RT, HMS_RT)
        .roles("impala1", "host3", IMPALAD_RT, IMPCATALOG_RT,
            IMPSTATESTORE_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("kafka1", "host3", "KAFKA_BROKER")
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .enableKerberos(enableKerberos).build();
    DbService hdfs = c.getService("hdfs1");
    // HDFS gets one name directory and one data directory; the data directory's prefix is the
    // empty string.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList
      .of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    createScmConfig(ScmParams.ENABLE_FAST_DIR_CREATE, true);
    // The Ranger database host and password are set by raw template name through
    // createConfigUnsafe, because no typed parameter constant is used for them here.
    createConfigUnsafe(c.getService("ranger1"), "ranger_database_host", "foo");
    createConfigUnsafe(c.getService("ranger1"), "ranger_database_password", "pass");
    return c;
  }

  /**
   * Same layout and settings as createCluster(boolean), but on a release the caller chooses. The
   * RMS tests and the Kafka ZooKeeper TLS test use it with CDH7_1_4 or CDH7_1_5, and the two RMS
   * tests expect different mapping-source keys on those releases.
   */
  private MockTestCluster createCluster(boolean enableKerberos, Release release) {
    MockTestCluster c = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "HIVE", "RANGER", "SOLR", "YARN", "ZOOKEEPER", "IMPALA", "KAFKA")
        .hostCount(3)
        .roles("hdfs1", "host1", NN_RT, SNN_RT, DN_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("solr1", "host1", SOLRSERVER_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("hive1", "host1", HS2_RT, HMS_RT)
        .roles("impala1", "host3", IMPALAD_RT, IMPCATALOG_RT,
            IMPSTATESTORE_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("kafka1", "host3", "KAFKA_BROKER")
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .enableKerberos(enableKerberos).build();
    DbService hdfs = c.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList
        .of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    createScmConfig(ScmParams.ENABLE_FAST_DIR_CREATE, true);
    createConfigUnsafe(c.getService("ranger1"), "ranger_database_host", "foo");
    createConfigUnsafe(c.getService("ranger1"), "ranger_database_password", "pass");
    return c;
  }

  @Test
  public void testSharedRepoNameGeneration() {
    // PluginType.HIVE is expected to map to cm_hive. The security-file tests expect the same
    // string as the default ranger.plugin.hive.service.name.
    assertEquals("cm_hive", getSharedRepoName(PluginType.HIVE));
  }

  @Test
  public void testUnsecureCluster() {
    MockTestCluster cluster = createCluster(false);
    DbService hive = cluster.getService("hive1");
    DbService ranger = cluster.getService("ranger1");
    // Points hive1 at ranger1 through the HiveParams.RANGER dependency before any of Hive's Ranger
    // files are generated.
    createConfig(hive, HiveParams.RANGER, ranger);
    DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);
    DbRole hms = cluster.getRole("hive1", "host1", HMS_RT);
    // Host names are read from the cluster, not hard-coded, because expected values embed them.
    // The Solr audit ZooKeeper string uses host1, where the ZooKeeper server runs, and the policy
    // REST URL uses host2, where RANGER_ADMIN runs.
    String host1 = cluster.getHost("host1").getName();
    String host2 = cluster.getHost("host2").getName();

    // hive-site.xml
    assertThat(generateConfigs(hs2, "hive-site.xml"),
        allOf(
            configEquals("true", "hive.security.authorization.enabled"),
            configEquals("org.apache.ranger.authorization.hive.authorizer.RangerHiveAuthorizerFactory",
                "hive.security.authorization.manager")
        ));
    // Both HS2 and HMS are expected to use the Ranger authorizer factory. Only the metastore's
    // hive-site.xml is checked for the HiveMetaStoreAuthorizer pre-event listener.
    assertThat(generateConfigs(hms, "hive-site.xml"),
        allOf(
            configEquals("org.apache.hadoop.hive.ql.security.authorization.plugin.metastore.HiveMetaStoreAuthorizer",
                "hive.metastore.pre.event.listeners"),
            configEquals("org.apache.ranger.authorization.hive.authorizer.RangerHiveAuthorizerFactory",
                "hive.security.authorization.manager")
        ));

    // Default audit layout: the HDFS destination is /ranger/audit/ plus the plugin name, and spool
    // dirs sit under /var/log/hive/audit/<destination>/spool. Solr audits go through ZooKeeper at
    // host1:2181 with the /solr suffix.
    assertThat(generateConfigs(hs2, "ranger-hive-audit.xml"),
        // Check a few audit config parameters
        allOf(
            configEquals("/ranger/audit/hive", "xasecure.audit.destination.hdfs.dir"),
            configEquals("/var/log/hive/audit/hdfs/spool", "xasecure.audit.destination.hdfs.batch.filespool.dir"),
            configEquals("/var/log/hive/audit/solr/spool", "xasecure.audit.destination.solr.batch.filespool.dir"),
            configEquals(String.format("%s:2181/solr", host1), "xasecure.audit.destination.solr.zookeepers")
        ));

    // Test the HDFS audit directory base URL role parameter
    createConfigUnsafe(ranger,
        RoleTypes.RANGER_HDFS_AUDIT_URL.getTemplateName(), "s3a://mybank/division9/group8/audits");
    assertThat(generateConfigs(hs2, "ranger-hive-audit.xml"),
        allOf(
            configEquals("s3a://mybank/division9/group8/audits/hive",
                "xasecure.audit.destination.hdfs.dir")
        ));

    // Test the HDFS audit directory individual object-level update
    createConfigUnsafe(hive,
        HiveParams.RANGER_AUDIT_HDFS_PATH, "s3a://custom/dir");
    // A per-service RANGER_AUDIT_HDFS_PATH replaces the derived value outright, so the base URL
    // set just above no longer appears in the result.
    assertThat(generateConfigs(hs2, "ranger-hive-audit.xml"),
        allOf(
            configEquals("s3a://custom/dir",
                "xasecure.audit.destination.hdfs.dir")
        ));

    // Security-file defaults without SSL: the cluster name is the cluster's display name and the
    // service name is the shared repo name. The policy REST URL is plain http on port 6080 at the
    // admin host, and policy updates on grant/revoke are enabled.
    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
        allOf(
            configEquals(
                cluster.getCluster().getDisplayName(),
                "ranger.plugin.hive.access.cluster.name"),
            configEquals(
                "cm_hive",
                "ranger.plugin.hive.service.name"),
            configEquals(
                String.format("http://%s:6080/", host2),
                "ranger.plugin.hive.policy.rest.url"),
            configEquals(
                "true",
                "xasecure.hive.update.xapolicies.on.grant.revoke")
        ));

    // Make sure the hive-ranger-security safety valve has special config handling
    createConfig(hive, HiveParams.RANGER_SECURITY_SAFETY_VALVE,
        "<property><name>ranger.plugin.hive.service.name</name><value>hive_repo2</value></property>");
    // A property in the Ranger security safety valve wins over the generated value for the same
    // key, so the service name reads hive_repo2 instead of cm_hive.
    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
        configEquals("hive_repo2", "ranger.plugin.hive.service.name"));

    // A second safety valve value overrides the access cluster name in the same way.
    createConfig(hive, HiveParams.RANGER_SECURITY_SAFETY_VALVE,
        "<property><name>ranger.plugin.hive.access.cluster.name</name><value>test_cluster1</value></property>");
    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
        configEquals("test_cluster1", "ranger.plugin.hive.access.cluster.name"));
  }

  @Test
  public void testUnsecureImpalaCluster() {
    MockTestCluster cluster = createCluster(false);
    DbService hms = cluster.getService("hive1");
    DbService impala = cluster.getService("impala1");
    DbService ranger = cluster.getService("ranger1");
    createConfig(hms, HiveParams.RANGER, ranger);
    // Impala is linked to Ranger and to hive1, and hive1 is itself linked to Ranger. The Impala
    // daemon's Ranger files are then read under the hadoop-conf/ prefix.
    createConfig(impala, ImpalaParams.RANGER, ranger);
    createConfig(impala, ImpalaParams.HIVE, hms);
    DbRole impalad = cluster.getRole("impala1", "host3", IMPALAD_RT);
    String host1 = cluster.getHost("host1").getName();
    String host2 = cluster.getHost("host2").getName();

    // The Impala daemon reuses the Hive plugin file names and ranger.plugin.hive keys. Its audit
    // and spool paths use impala instead: /ranger/audit/impala and
    // /var/log/impala/audit/<destination>/spool.
    assertThat(generateConfigs(impalad, "hadoop-conf/ranger-hive-audit.xml"),
        // Check a few audit config parameters
        allOf(
            configEquals("/ranger/audit/impala", "xasecure.audit.destination.hdfs.dir"),
            configEquals("/var/log/impala/audit/hdfs/spool", "xasecure.audit.destination.hdfs.batch.filespool.dir"),
            configEquals("/var/log/impala/audit/solr/spool", "xasecure.audit.destination.solr.batch.filespool.dir"),
            configEquals(String.format("%s:2181/solr", host1),
                "xasecure.audit.destination.solr.zookeepers")
        ));

    // The service name stays cm_hive, the Hive shared repo, while the policy cache dir is expected
    // under /var/lib/ranger/impala.
    assertThat(generateConfigs(impalad, "hadoop-conf/ranger-hive-security.xml"),
        allOf(
            configEquals(
                cluster.getCluster().getDisplayName(),
                "ranger.plugin.hive.access.cluster.name"),
            configEquals(
                "cm_hive",
                "ranger.plugin.hive.service.name"),
            configEquals(
                "/var/lib/ranger/impala/policy-cache",
                "ranger.plugin.hive.policy.cache.dir"),
            configEquals(
                String.format("http://%s:6080/", host2),
                "ranger.plugin.hive.policy.rest.url")
        ));

    // Make sure the impala-ranger-security safety valve has special config handling
    createConfig(impala, ImpalaParams.RANGER_SECURITY_SAFETY_VALVE,
        "<property><name>ranger.plugin.hive.service.name</name><value>hive_repo2</value></property>");
    // The Impala Ranger security safety valve overrides the service name just as the Hive valve
    // does.
    assertThat(generateConfigs(impalad, "hadoop-conf/ranger-hive-security.xml"),
        configEquals("hive_repo2", "ranger.plugin.hive.service.name"));

    // Make sure the impala-ranger-security safety valve has special config handling
    createConfig(impala, ImpalaParams.RANGER_SECURITY_SAFETY_VALVE,
        "<property><name>ranger.plugin.hive.access.cluster.name</name><value>test_cluster1</value></property>");
    // A later valve value overrides the access cluster name for Impala the same way.
    assertThat(generateConfigs(impalad, "hadoop-conf/ranger-hive-security.xml"),
        configEquals("test_cluster1", "ranger.plugin.hive.access.cluster.name"));
  }

  @Test
  public void testUnsecureClusterHdfs() {
    MockTestCluster cluster = createCluster(false);
    DbService hdfs = cluster.getService("hdfs1");
    // Enable - Ranger/HDFS Plugin configs only added when enabled
    createConfig(hdfs, HdfsParams.RANGER_AUTHORIZATION_ENABLE, true);
    // Unlike Hive, HDFS is not linked to the Ranger service here; only the authorization flag set
    // above is changed.
    DbRole nn = cluster.getRole("hdfs1", "host1", NN_RT);
    String host1 = cluster.getHost("host1").getName();
    String host2 = cluster.getHost("host2").getName();

    // hdfs-site.xml
    assertThat(generateConfigs(nn, "hdfs-site.xml"),
        allOf(
            configEquals("true", "dfs.permissions.enabled"),
            configEquals("org.apache.ranger.authorization.hadoop.RangerHdfsAuthorizer",
                "dfs.namenode.inode.attributes.provider.class")
        ));

    // The audit layout matches Hive's with hdfs substituted: /ranger/audit/hdfs and
    // /var/log/hdfs/audit/<destination>/spool.
    assertThat(generateConfigs(nn, "ranger-hdfs-audit.xml"),
        // Check a few audit config parameters
        allOf(
            configEquals("/ranger/audit/hdfs", "xasecure.audit.destination.hdfs.dir"),
            configEquals("/var/log/hdfs/audit/hdfs/spool", "xasecure.audit.destination.hdfs.batch.filespool.dir"),
            configEquals("/var/log/hdfs/audit/solr/spool", "xasecure.audit.destination.solr.batch.filespool.dir"),
            configEquals(String.format("%s:2181/solr", host1), "xasecure.audit.destination.solr.zookeepers")
        ));

    // The HDFS default repo name is cm_hdfs, and the REST URL again points at host2 on http port
    // 6080.
    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        allOf(
            configEquals(
                cluster.getCluster().getDisplayName(),
                "ranger.plugin.hdfs.access.cluster.name"),
            configEquals(
                "cm_hdfs",
                "ranger.plugin.hdfs.service.name"),
            configEquals(
                String.format("http://%s:6080/", host2),
                "ranger.plugin.hdfs.policy.rest.url")
        ));

    // Make sure the hdfs-ranger-security safety valve has special config handling
    createConfig(hdfs, HdfsParams.RANGER_SECURITY_SAFETY_VALVE,
        "<property><name>ranger.plugin.hdfs.service.name</name><value>hdfs_repo2</value></property>");
    // The HDFS Ranger security safety valve overrides the service name with hdfs_repo2.
    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        configEquals("hdfs_repo2", "ranger.plugin.hdfs.service.name"));

    createConfig(hdfs, HdfsParams.RANGER_SECURITY_SAFETY_VALVE,
        "<property><name>ranger.plugin.hdfs.access.cluster.name</name><value>test_cluster1</value></property>");
    // A later HDFS valve value overrides the access cluster name in the same way.
    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        configEquals("test_cluster1", "ranger.plugin.hdfs.access.cluster.name"));
  }

  @Test
  public void testSecureClusterHdfs() {
    MockTestCluster cluster = createCluster(true);
    DbService hdfs = cluster.getService("hdfs1");
    // Enable - Ranger/HDFS Plugin configs only added when enabled
    createConfig(hdfs, HdfsParams.RANGER_AUTHORIZATION_ENABLE, true);
    DbRole rangerAdmin = cluster.getRole("ranger1", "host2", "RANGER_ADMIN");
    // Turning on SSL for the Ranger admin role changes the expected policy REST URL from http on
    // 6080 to https on 6182.
    createConfigUnsafe(
        rangerAdmin,
        RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");

    // Make sure HDFS policy manager SSL client configs are picked up from
    // the safety valve.
    // TS (Truststore) specific changes are made so that we can do checks
    // later on in this method.
    createConfig(hdfs, HiveParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE,
        "<property><name>xasecure.policymgr.clientssl.keystore.type</name><value>apple</value></property>");
    // The NameNode truststore file and password set here are expected in
    // ranger-hdfs-policymgr-ssl.xml. There they appear as the client truststore path and as the
    // sslTrustStore value.
    createConfig(hdfs, HdfsParams.HDFS_NAMENODE_TRUSTSTORE_FILE, "/etc/ts1.jks");
    createConfig(hdfs, HdfsParams.HDFS_NAMENODE_TRUSTSTORE_PASSWORD, "hdfspass123");

    //ranger-hdfs-security.xml
    DbRole nn = cluster.getRole("hdfs1", "host1", NN_RT);
    String host2 = cluster.getHost("host2").getName();

    // Kerberos plus admin SSL leaves the cluster name and cm_hdfs unchanged; only the scheme and
    // port of the REST URL differ from the unsecured HDFS test.
    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        allOf(
            configEquals(
                cluster.getCluster().getDisplayName(),
                "ranger.plugin.hdfs.access.cluster.name"),
            configEquals(
                "cm_hdfs",
                "ranger.plugin.hdfs.service.name"),
            configEquals(
                String.format("https://%s:6182/", host2),
                "ranger.plugin.hdfs.policy.rest.url")
        ));

    // Constructed only to read keyStoreURI, the credential file the generated SSL config should
    // reference. The constructor arguments match those in testAliasedPasswordEvaluator.
    CredentialProviderConfigTransform cpct = new CredentialProviderConfigTransform(
        "password", "jceks");
    // Here sslTrustStore is expected as the plain password. By contrast,
    // testAliasedPasswordEvaluator also sets role_jceks_password and expects the value redacted.
    assertThat(generateConfigs(nn, "ranger-hdfs-policymgr-ssl.xml"),
        allOf(
            configEquals("/etc/ts1.jks",
                "xasecure.policymgr.clientssl.truststore"),
            configEquals("hdfspass123", "sslTrustStore"),
            configEquals(cpct.keyStoreURI,
                "xasecure.policymgr.clientssl.truststore.credential.file")
        ));

    // The keystore type given in the policy manager SSL safety valve above appears in the
    // generated file.
    assertThat(generateConfigs(nn, "ranger-hdfs-policymgr-ssl.xml"),
        configEquals("apple",
            "xasecure.policymgr.clientssl.keystore.type"));
  }

  @Test
  public void testRangerRmsSecure714Cluster() {
    MockTestCluster cluster = createCluster(true, CdhReleases.CDH7_1_4);
    DbService hdfs = cluster.getService("hdfs1");
    DbRole nn = cluster.getRole("hdfs1", "host1", NN_RT);
    createConfig(hdfs, HdfsParams.RANGER_AUTHORIZATION_ENABLE, true);

    // Before any RANGER_RMS service exists, the mapping-source key is absent. On this release the
    // key checked in the HDFS security file is ranger.plugin.hive.mapping.source.url.
    assertNull(generateConfigs(nn, "ranger-hdfs-security.xml").get("ranger.plugin.hive.mapping.source.url"));
    // Adding RANGER_RMS, with one RMS server on host1, is enough for the NameNode's security file
    // to gain the mapping URL. HDFS is not explicitly linked to the RMS service.
    cluster.addService("RANGER_RMS", true, MockTestCluster.AutoDependencyLevel.ALL, true, CdhReleases.CDH7_1_4);
    cluster.addRole("ranger_rms1", "host1", "RANGER_RMS_SERVER");
    String host1 = cluster.getHost("host1").getName();

    // Test auto-wiring of the RMS service
    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        allOf(
          configEquals(
            String.format("http://%s:8383/", host1),
            "ranger.plugin.hive.mapping.source.url")
            ));
    // TEST SSL enabling of the rms URL
    DbRole rangerRmsServer = cluster.getRole("ranger_rms1", "host1", "RANGER_RMS_SERVER");
    // With SSL on for the RMS server role, the expected URL moves from http on 8383 to https on
    // 8484.
    createConfigUnsafe(
        rangerRmsServer,
        RoleTypes.RANGER_RMS_SERVER_SSL_ENABLED.getTemplateName(), "true");

    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        allOf(
            configEquals(
                String.format("https://%s:8484/", host1),
                "ranger.plugin.hive.mapping.source.url")
        ));
  }

  @Test
  public void testRangerRmsSecureCluster() {
    MockTestCluster cluster = createCluster(true, CdhReleases.CDH7_1_5);
    DbService hdfs = cluster.getService("hdfs1");
    DbRole nn = cluster.getRole("hdfs1", "host1", NN_RT);
    createConfig(hdfs, HdfsParams.RANGER_AUTHORIZATION_ENABLE, true);

    // On CDH7_1_5 the same flow is expected under ranger.plugin.hdfs.mapping.source.url instead of
    // the hive-named key used on 7.1.4.
    assertNull(generateConfigs(nn, "ranger-hdfs-security.xml").get("ranger.plugin.hive.mapping.source.url"));
    cluster.addService("RANGER_RMS", true, MockTestCluster.AutoDependencyLevel.ALL, true, CdhReleases.CDH7_1_5);
    cluster.addRole("ranger_rms1", "host1", "RANGER_RMS_SERVER");
    String host1 = cluster.getHost("host1").getName();

    // Test auto-wiring of the RMS service
    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        allOf(
            configEquals(
                String.format("http://%s:8383/", host1),
                "ranger.plugin.hdfs.mapping.source.url")
        ));
    // TEST SSL enabling of the rms URL
    DbRole rangerRmsServer = cluster.getRole("ranger_rms1", "host1", "RANGER_RMS_SERVER");
    // Enabling SSL on the RMS server changes the URL scheme and port the same way as on 7.1.4, but
    // under the hdfs-named key.
    createConfigUnsafe(
        rangerRmsServer,
        RoleTypes.RANGER_RMS_SERVER_SSL_ENABLED.getTemplateName(), "true");

    assertThat(generateConfigs(nn, "ranger-hdfs-security.xml"),
        allOf(
            configEquals(
                String.format("https://%s:8484/", host1),
                "ranger.plugin.hdfs.mapping.source.url")
        ));
  }

  @Test
  public void testSecureHACluster() {
    MockTestCluster cluster = createCluster(true);
    // A second RANGER_ADMIN on host3 makes the policy REST URL list both admins.
    cluster.addRole("ranger1", "host3", "RANGER_ADMIN");
    DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);
    DbRole hms = cluster.getRole("hive1", "host1", HMS_RT);
    DbRole rangerAdmin = cluster.getRole("ranger1", "host2", "RANGER_ADMIN");
    String host2 = cluster.getHost("host2").getName();
    String host3 = cluster.getHost("host3").getName();

    // SSL is set on the role config group of the host2 admin. The expected URL shows https on 6182
    // for both admins, host2 first, joined by a comma.
    createConfigUnsafe(
        rangerAdmin.getRoleConfigGroup(),
        RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");

    // ranger-hive-security.xml
    String expectedRestUrl = String.format("https://%s:6182/,https://%s:6182/",
        host2, host3);
    // When SSL is on, the security file also names ranger-hive-policymgr-ssl.xml as its REST SSL
    // config file.
    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
        allOf(
            configEquals(expectedRestUrl,
                "ranger.plugin.hive.policy.rest.url"),
            configEquals("ranger-hive-policymgr-ssl.xml",
                "ranger.plugin.hive.policy.rest.ssl.config.file")
        ));

    // On a Kerberized cluster the audit JAAS client uses Krb5LoginModule, with a principal that
    // contains the _HOST placeholder.
    assertThat(generateConfigs(hs2, "ranger-hive-audit.xml"),
        // Check a few audit config parameters
        allOf(
            configEquals("com.sun.security.auth.module.Krb5LoginModule",
                "xasecure.audit.jaas.Client.loginModuleName"),
            configEquals("hive/_HOST@HADOOP.COM",
                "xasecure.audit.jaas.Client.option.principal")
        ));

    // The metastore is expected to get the same multi-admin URL and SSL config file name as
    // HiveServer2.
    assertThat(generateConfigs(hms, "ranger-hive-security.xml"),
        allOf(
            configEquals(expectedRestUrl,
                "ranger.plugin.hive.policy.rest.url"),
            configEquals("ranger-hive-policymgr-ssl.xml",
                "ranger.plugin.hive.policy.rest.ssl.config.file")
        ));
  }

  @Test
  public void testSecureLBCluster() {
    MockTestCluster cluster = createCluster(true);
    DbService ranger = cluster.getService("ranger1");
    DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);

    // ranger-hive-security.xml
    String host2 = cluster.getHost("host2").getName();
    // Kerberos is on but admin SSL is not, so the single-admin URL is expected as http on 6080.
    String expectedRestUrl = String.format("http://%s:6080/", host2);
    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
        allOf(
            configEquals(expectedRestUrl,
                "ranger.plugin.hive.policy.rest.url")
        ));

    // Adding a second admin turns the value into a comma-separated list in host order.
    cluster.addRole("ranger1", "host3", "RANGER_ADMIN");
    String host3 = cluster.getHost("host3").getName();
    String expectedHARestUrl = String.format("http://%s:6080/,http://%s:6080/",
        host2, host3);

    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
        allOf(
            configEquals(expectedHARestUrl,
                "ranger.plugin.hive.policy.rest.url")
        ));

    // A load balancer URL set on the Ranger service replaces the per-admin list. The expected
    // value equals the input exactly, so no trailing slash is added.
    createConfigUnsafe(ranger,
        RoleTypes.RANGER_ADMIN_LOAD_BALANCER_URL.getTemplateName(),
        "http://load-balancer-host:5088");
    String expectedLBUrl = "http://load-balancer-host:5088";

    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
        allOf(
            configEquals(expectedLBUrl,
                "ranger.plugin.hive.policy.rest.url")
        ));
  }

  @Test
  public void testAliasedPasswordEvaluator() {
    MockTestCluster cluster = createCluster(false);
    DbService hive = cluster.getService("hive1");
    DbService ranger = cluster.getService("ranger1");
    DbRole rangerAdmin = cluster.getRole("ranger1", "host2", "RANGER_ADMIN");
    createConfig(hive, HiveParams.RANGER, ranger);
    createConfig(hive, HiveParams.HS2_TRUSTSTORE_FILE, "/etc/some/file.jks");
    createConfig(hive, HiveParams.HS2_TRUSTSTORE_PASSWORD, "ts_pass");
    // Admin SSL makes the policy manager SSL file meaningful for HS2. The HS2 truststore set above
    // supplies its path and password.
    createConfigUnsafe(
        rangerAdmin, RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");
    // Turn on JCEKS credential provider
    createConfigUnsafe(hive, "role_jceks_password", "secretPass123");

    DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);

    CredentialProviderConfigTransform cpct = new CredentialProviderConfigTransform(
        "password", "jceks");
    // With the credential provider on, the file keeps the truststore path and points at the JCEKS
    // keystore. It shows sslTrustStore as eight asterisks, and the real password is checked
    // separately below.
    assertThat(generateConfigs(hs2, "ranger-hive-policymgr-ssl.xml"),
        allOf(
            // Regular url
            configEquals("/etc/some/file.jks",
                "xasecure.policymgr.clientssl.truststore"),
            // .jceks url
            configEquals(cpct.keyStoreURI,
                "xasecure.policymgr.clientssl.truststore.credential.file"),
            // Redacted key value (should be done via the transform)
            configEquals("********",
                "sslTrustStore")
        ));

    // Check that the "sslTrustStore" property name is handled correctly
    Map<ConfigFile, ConfigFileGenerator> hs2ConfigFiles = shr.getRoleHandler(hs2)
        .generateConfigFiles(ConfigEvaluationContext.of(sdp, hs2));
    // The files come straight from the role handler. assertKeystore checks that the keystore built
    // from them maps sslTrustStore to ts_pass, the password the generated file redacts.
    CredentialProviderConfigTransformTest.assertKeystore(cpct, hs2ConfigFiles,
        ImmutableMap.of("sslTrustStore", "ts_pass"));
  }

  /**
   * Runs RangerPluginCreateAuditDir on hive1 with no arguments. getOnlyElement throws unless the
   * command produced exactly one process. That process must take exactly five arguments, and the
   * second one (index 1) is compared with expected.
   */
  private void testCreateDirPath(MockTestCluster cluster, String expected) {
    DbService hms = cluster.getService("hive1");
    DbCommand cmd = shr.executeCommand(hms, "RangerPluginCreateAuditDir",
        SvcCmdArgs.of());
    Set<DbProcess> processSet = cmd.getProcesses();

    DbProcess ps = Iterables.getOnlyElement(processSet);
    List<String> args = ps.getArgumentsAsList();
    assertEquals(5, args.size());
    assertEquals(expected, args.get(1));
  }

  @Test
  public void testAuditCreateDir() {

    MockTestCluster cluster = createCluster(false);
    DbService hms = cluster.getService("hive1");
    DbService ranger = cluster.getService("ranger1");

    // null RANGER
    createConfig(hms, HiveParams.RANGER, null);
    testCreateDirPath(cluster, "hdfs://mocktestcluster" + cluster.getCluster().getId() + "-host1:8020/ranger/audit/hive");
    // Use RANGER
    createConfig(hms, HiveParams.RANGER, ranger);
    // Linking Hive to Ranger leaves the default path unchanged.
    testCreateDirPath(cluster, "hdfs://mocktestcluster" + cluster.getCluster().getId() + "-host1:8020/ranger/audit/hive");

    // Test the HDFS audit directory base URL role parameter
    createConfigUnsafe(ranger,
            RoleTypes.RANGER_HDFS_AUDIT_URL.getTemplateName(), "s3a://mybank/division9/group8/audits");
    // The base audit URL on the Ranger service gets /hive appended, as in the config-file test
    // above.
    testCreateDirPath(cluster, "s3a://mybank/division9/group8/audits/hive");

    // Test the HDFS audit directory individual object-level update
    createConfigUnsafe(hms, HiveParams.RANGER_AUDIT_HDFS_PATH, "${ranger_base_audit_url}/special/group");
    testCreateDirPath(cluster, "s3a://mybank/division9/group8/audits/special/group");

    // Bypass the base URL
    createConfigUnsafe(hms, HiveParams.RANGER_AUDIT_HDFS_PATH, "s3a://special/nosubgroup");
    // A literal per-service path without the variable is used as is, bypassing the base URL.
    testCreateDirPath(cluster, "s3a://special/nosubgroup");
  }

  @Test
  public void testRangerAdminMakeProcess() {
    MockTestCluster cluster = createCluster(true);
    DbService ranger = cluster.getService("ranger1");
    // The handler is looked up by service and role type, then cast to DaemonRoleHandler; the cast
    // throws if it is of another kind.
    DaemonRoleHandler drh = (DaemonRoleHandler)shr.getRoleHandler(ranger, "RANGER_ADMIN");
    // On a Kerberized cluster, makeProcess for the host2 admin with an empty argument list must
    // return a process.
    assertNotNull(drh.makeProcess(cluster.getRole("ranger1", "host2", "RANGER_ADMIN"),
        ImmutableList.of()));
  }

  @Test
  public void testRangerKafkaAuditGenerationWithZkTls() {
    MockTestCluster cluster = createCluster(false, CdhReleases.CDH7_1_4);
    DbService kafka = cluster.getService("kafka1");
    // TLS is turned on both for the ZooKeeper service and through Kafka's
    // zookeeper.secure.connection.enable. With both set, the Solr audit ZooKeeper string is
    // expected on port 2182 instead of the 2181 seen in the unsecured tests.
    createConfig(cluster.getService("zookeeper1"), ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, true);
    createConfigUnsafe(kafka, "zookeeper.secure.connection.enable", "true");
    DbRole kafkaBroker = cluster.getRole("kafka1", "host1", "KAFKA_BROKER");
    String host1 = cluster.getHost("host1").getName();

    assertThat(generateConfigs(kafkaBroker, "ranger-kafka-audit.xml"),
        configEquals(String.format("%s:2182/solr", host1), "xasecure.audit.destination.solr.zookeepers")
    );
  }
}
