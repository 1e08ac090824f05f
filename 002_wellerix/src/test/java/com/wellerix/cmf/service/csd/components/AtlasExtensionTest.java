/*
 * Tests that the Atlas extension gives roles and gateways of other services the Atlas REST URL,
 * the Kafka bootstrap servers and the Kafka ZooKeeper connect string, and that auto-TLS truststore
 * settings reach Atlas configs. setupMockCluster runs before each test. It creates handlers for
 * the Atlas, Ranger and Kafka bundles and two test bundles. It builds a one-host cluster and gives
 * Kafka the znode "/kafka-root2", which every expected ZooKeeper string ends with. Tests then add
 * hosts, services or roles, or change dependency configs. They compare getExtendedVariables or
 * generated config files against strings built from the mock hosts' names, sharing the
 * verifyAtlasVariables and removeDependency helpers.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AtlasExtensionTest extends MockBaseTest {

  /**
   * Config name of the ATLAS_AND_KAFKA service's Kafka dependency, which the dependency-resolution
   * tests clear or point at a second Kafka service.
   */
  private static final String KAFKA_SERVICE_TEMPLATE_NAME = "kafka_service";
  /**
   * Test bundle directory that defines the ATLAS_AND_KAFKA service type and its AK_SERVER role
   * type; its handler is created in setupMockCluster.
   */
  private static final File ATLAS_AND_KAFKA_DIR = new File(CsdTestUtils.CSD_FILES_PATH,
      "ATLAS_AND_KAFKA");
  private static final String ATLAS_AND_KAFKA_ST = "ATLAS_AND_KAFKA";
  private static final String AK_SERVER_RT = "AK_SERVER";
  /**
   * Rebuilt by setupMockCluster before every test, so hosts, services and configs added in one
   * test are absent from the next.
   */
  private MockTestCluster cluster;

  @BeforeClass
  public static void beforeClass() {
    // Set once for the whole class, before any test cluster is built.
    setMinimizeMockInvocationTracking(true);
  }

  @Before
  public void setupMockCluster() {

    Release cdhVersion = CdhReleases.LATEST_CDH7_RELEASE;

    // Kept in a variable because the same bundle is passed to initMonitoringForCsd below; handlers
    // for all bundles are created before the builder that names the KAFKA, RANGER and ATLAS types.
    CsdBundle atlasBundle = CsdTestUtils.getAtlasBundle();
    CsdTestUtils.createServiceHandlerFromBundle(atlasBundle, sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getRangerBundle(), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getKafkaBundle(), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.createBundle(CsdTestUtils.GWEXTVARS_DIR), sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.createBundle(ATLAS_AND_KAFKA_DIR), sdp, cdhVersion);

    // Set up monitoring for the Atlas bundle.
    initMonitoringForCsd(ImmutableList.of(atlasBundle));

    // With hostCount(1) every role sits on host1, so each expected host name below is host1's;
    // avoidAutoDependency excludes hbase1 from automatic dependency assignment for ATLAS.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(cdhVersion)
        .hostCount(1)
        .services("HDFS", "HBASE", "SOLR", "ZOOKEEPER", "KAFKA", "RANGER", "ATLAS")
        .avoidAutoDependency("hbase1", "ATLAS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT,
            MockTestCluster.DN_RT, "GATEWAY")
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT, MockTestCluster.HBRS_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("ranger1", "host1", "RANGER_ADMIN", "RANGER_TAGSYNC")
        .roles("atlas1", "host1", "ATLAS_SERVER", "GATEWAY")
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/data1"));

    DbService ranger1 = cluster.getService("ranger1");
    // set non-default hdfs audit url param
    createConfigUnsafe(ranger1,
        FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL.getTemplateName(),
        "s3a://ranger-bucket/");

    DbService solr1 = cluster.getService("solr1");
    createConfig(solr1, SolrParams.ZOOKEEPER_ZNODE, "/infra-solr");

    // This znode is the chroot at the end of each expected ZooKeeper string, e.g. "<zk
    // host>:2181/kafka-root2".
    DbService kafka = cluster.getService("kafka1");
    createConfigUnsafe(kafka,
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_ZNODE.getTemplateName(),
        "/kafka-root2");
  }

  @Test
  public void testTagsyncConfigsForAtlas() {
    // The subject is Ranger's tagsync role, a role of a different service that still receives the
    // Atlas variables.
    DbRole tagsync = cluster.getRole("ranger1", "host1", "RANGER_TAGSYNC");
    DbRole broker1 = cluster.getRole("kafka1", "host1", "KAFKA_BROKER");
    DbRole zkServer1 = cluster.getRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    DbRole atlasSrv = cluster.getRole("atlas1", "host1", "ATLAS_SERVER");
    verifyAtlasVariables(tagsync, broker1, zkServer1, atlasSrv);
  }

  /**
   * Evaluates the subject role's extended variables and checks three of them against strings built
   * from the expected roles' host names with fixed ports 9092, 2181 and 31000; for a broker host
   * named host1 the expected bootstrap servers are "host1:9092".
   */
  private void verifyAtlasVariables(DbRole subjectRole, DbRole expectedBroker,
      DbRole expectedZkServer, DbRole expectedAtlasServer) {
    // The cast assumes the subject's handler is a DaemonRoleHandler; any other handler fails with
    // ClassCastException.
    DaemonRoleHandler drh = (DaemonRoleHandler)shr.getRoleHandler(subjectRole);
    Map<String, String> vars = drh.getExtendedVariables(
        ConfigEvaluationContext.of(sdp, subjectRole));
    String expectedBrokers = String.format("%s:9092",
        expectedBroker.getHost().getName());
    // The "/kafka-root2" suffix matches the znode set on kafka1 in setupMockCluster.
    String expectedZkConnect = String.format("%s:2181/kafka-root2",
        expectedZkServer.getHost().getName());
    String expectedAtlasUrl = String.format("http://%s:31000/",
        expectedAtlasServer.getHost().getName());

    Assert.assertEquals(expectedAtlasUrl, vars.get("atlas_rest_url"));
    Assert.assertEquals(expectedBrokers, vars.get("atlas_kafka_bootstrap_servers"));
    Assert.assertEquals(expectedZkConnect, vars.get("atlas_kafka_zk_connect"));
  }

  @Test
  public void testGatewayLevelExtension() {
    // Adds host2, so the new gateway role below has a host of its own.
    cluster.addHost();

    // GW_EXT_VARS comes from the GWEXTVARS_DIR bundle whose handler setupMockCluster created;
    // adding it with default options fills in its atlas_service dependency.
    DbService service = cluster.addService("GW_EXT_VARS");
    DbRole gwRole = cluster.addRole("gw_ext_vars1", "host2", "GATEWAY");
    DbService atlas = cluster.getService("atlas1");
    // Atlas service is autoconfigured
    Assert.assertEquals(atlas.getName(), service.getConfigValue("atlas_service"));

    // The cast assumes this service's client config handler is a DynamicClientConfigHandler.
    DynamicClientConfigHandler cch = (DynamicClientConfigHandler)shr.get(service)
        .getClientConfigHandler();
    ClientConfigMetadata ccm = cch.getClientConfigMetadata(service, gwRole);
    // The gateway gets the Atlas values through a client config script, so the script must exist
    // before its environment is read.
    Assert.assertNotNull(ccm.optionalScript);
    Map<String, String> env = ccm.optionalScript.getEnvironmentVariables();
    DbRole zkServer1 = cluster.getRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    String expectedZkConnect = String.format("%s:2181/kafka-root2",
        zkServer1.getHost().getName());
    // The same ZooKeeper connect string as in verifyAtlasVariables, exposed to the gateway as the
    // ATLAS_ZK_CONNECT environment variable.
    Assert.assertEquals(expectedZkConnect, env.get("ATLAS_ZK_CONNECT"));
  }

  /**
   * Create an ATLAS_AND_KAFKA service from scratch and verify Atlas variables.
    */
  @Test
  public void testKafkaDependencyResolutionCase1() {
    cluster.addHost();
    // AutoDependencyLevel.NONE means dependencies are set only by the test: atlas_service is
    // written explicitly and the Kafka dependency is then cleared.
    DbService akService = cluster.addService(ATLAS_AND_KAFKA_ST, true,
            MockTestCluster.AutoDependencyLevel.NONE, false);
    DbRole akServer = cluster.addRole("atlas_and_kafka1", "host2", AK_SERVER_RT);
    createConfigUnsafe(akService, "atlas_service",
            cluster.getService("atlas1").getName());
    removeDependency(akService, KAFKA_SERVICE_TEMPLATE_NAME);
    DbRole broker = cluster.getRole("kafka1", "host1", "KAFKA_BROKER");
    DbRole zkServer = cluster.getRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    DbRole atlasSrv = cluster.getRole("atlas1", "host1", "ATLAS_SERVER");
    // Even with the Kafka dependency empty, the expected broker and ZooKeeper are kafka1's and
    // zookeeper1's, the only ones in the cluster here.
    verifyAtlasVariables(akServer, broker, zkServer, atlasSrv);
  }

  /**
   * Reads the dependency's ParamSpec from the service handler's config spec, writes null if a
   * value is present and then asserts the value is null; ParamParseException is rethrown unchecked
   * so callers need no throws clause.
   */
  private void removeDependency(DbService service, String templateName) {
    ServiceHandler serviceHandler = shr.get(service);
    ParamSpec<?> psDependency =
        serviceHandler.getConfigSpec().getParam(templateName);
    try {
      // A write happens only when a value exists, so calling this on an already empty dependency
      // changes nothing.
      if (psDependency.extract(service) != null) {
        createConfig(service, psDependency, null);
      }
      Assert.assertNull(psDependency.extract(service));
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Add ATLAS_AND_KAFKA, two Kafka services and verify Atlas variables.
   */
  @Test
  public void testKafkaDependencyResolutionCase2() {
    // setup with explicitly specified dependencies
    cluster.addHost();
    // kafka_service is pointed at kafka2 on host2, yet the expected broker below is kafka1's on
    // host1, the Kafka service Atlas itself was built with.
    DbService akService = cluster.addService(ATLAS_AND_KAFKA_ST, true,
        MockTestCluster.AutoDependencyLevel.NONE, false);
    DbRole akServer = cluster.addRole("atlas_and_kafka1", "host2", AK_SERVER_RT);
    DbService kafka2 = cluster.addService("KAFKA");
    cluster.addRole("kafka2", "host2", "KAFKA_BROKER");
    createConfigUnsafe(akService, "atlas_service",
        cluster.getService("atlas1").getName());
    createConfigUnsafe(akService, KAFKA_SERVICE_TEMPLATE_NAME, kafka2.getName());

    // verification
    DbRole broker = cluster.getRole("kafka1", "host1", "KAFKA_BROKER");
    DbRole zkServer = cluster.getRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    DbRole atlasSrv = cluster.getRole("atlas1", "host1", "ATLAS_SERVER");
    verifyAtlasVariables(akServer, broker, zkServer, atlasSrv);
  }

  /**
   * Atlas service removed from ATLAS_AND_KAFKA. We test the case
   * when Atlas should be disabled and its variables are empty.
   */
  @Test
  public void testKafkaDependencyResolutionCase3() {
    // GIVEN 2 Kafka services and ATLAS_AND_KAFKA service.
    cluster.addHost();
    // Same setup as the previous case, but atlas_service is cleared and only the Kafka dependency
    // is set.
    DbService akService = cluster.addService(ATLAS_AND_KAFKA_ST, true,
        MockTestCluster.AutoDependencyLevel.NONE, false);
    DbRole akServer = cluster.addRole("atlas_and_kafka1", "host2", AK_SERVER_RT);
    DbService kafka2 = cluster.addService("KAFKA");
    cluster.addRole("kafka2", "host2", "KAFKA_BROKER");

    // WHEN ATLAS_AND_KAFKA has only Kafka dependency which points to Kafka2
    removeDependency(akService, "atlas_service");
    createConfigUnsafe(akService, KAFKA_SERVICE_TEMPLATE_NAME, kafka2.getName());

    // THEN Atlas should be disabled and its variables are empty.
    DaemonRoleHandler drh = (DaemonRoleHandler)shr.getRoleHandler(akServer);
    // With no Atlas service every Atlas variable, including atlas_kafka_security_protocol, is
    // present as an empty string rather than missing.
    Map<String, String> expectedVars = ImmutableMap.<String, String>of(
        "atlas_rest_url", "",
        "atlas_kafka_bootstrap_servers", "",
        "atlas_kafka_zk_connect", "",
        "atlas_kafka_security_protocol", "");
    // Whole-map equality: the extended variables must hold exactly these four keys and no others.
    Assert.assertEquals(expectedVars, drh.getExtendedVariables(
        ConfigEvaluationContext.of(sdp, akServer)));
  }

  @Test
  public void testAutoTlsInGateway() throws ConfigGenException {
    // The Atlas server gets SSL enabled and the "{{CM_AUTO_TLS}}" placeholder for its truststore
    // location and password; the gateway's role config group gets the same placeholders, and the
    // SCM auto-TLS truststore password is set to "baz".
    DbRole atlasSrv = cluster.getRole("atlas1", "host1", "ATLAS_SERVER");
    createConfigUnsafe(atlasSrv, "ssl_enabled", "true");
    createConfigUnsafe(atlasSrv, "ssl_client_truststore_location", "{{CM_AUTO_TLS}}");
    createConfigUnsafe(atlasSrv, "ssl_client_truststore_password", "{{CM_AUTO_TLS}}");
    String TRUST_PW = "baz";
    createScmConfig(ScmParams.AUTO_TLS_TRUSTSTORE_PASSWORD, TRUST_PW);
    DbRole atlasGw = cluster.getRole("atlas1", "host1", "GATEWAY");
    createConfigUnsafe(atlasGw.getRoleConfigGroup(),
        "ssl_client_truststore_location", "{{CM_AUTO_TLS}}");
    createConfigUnsafe(atlasGw.getRoleConfigGroup(),
        "ssl_client_truststore_password", "{{CM_AUTO_TLS}}");
    String expectedTS = "{{CMF_CONF_DIR}}/cm-auto-global_truststore.jks";
    // In the server's own properties file the placeholder location resolves to the auto-TLS global
    // truststore path under the config directory.
    Map<String, EvaluatedConfig> configs =
        generateConfigs(atlasSrv, "conf/atlas-application.properties");
    Assert.assertThat(configs,
        EvaluatedConfigMatchers.configEquals(expectedTS, "truststore.file"));

    // Service-level client configs and the gateway role's configs both resolve location and
    // password from auto-TLS.
    configs = generateClientConfigs(cluster.getService("atlas1"),
        "atlas-conf/atlas-client.properties");
    Assert.assertThat(configs, CoreMatchers.allOf(
        EvaluatedConfigMatchers.configEquals(expectedTS, "atlas.kafka.ssl.truststore.location"),
        EvaluatedConfigMatchers.configEquals(TRUST_PW, "atlas.kafka.ssl.truststore.password")
    ));

    configs = generateConfigs(atlasGw, "atlas-conf/atlas-client.properties");
    Assert.assertThat(configs, CoreMatchers.allOf(
        EvaluatedConfigMatchers.configEquals(expectedTS, "atlas.kafka.ssl.truststore.location"),
        EvaluatedConfigMatchers.configEquals(TRUST_PW, "atlas.kafka.ssl.truststore.password")
    ));

    // Now change gw trust store and make sure the location is propagated
    String gwTrustStore = "/etc/trust";
    // Written on the gateway role itself, not its config group, so only that role's configs see
    // it.
    createConfigUnsafe(atlasGw, "ssl_client_truststore_location", gwTrustStore);

    // Service-level client configs ignore the role's value and keep the auto-TLS path.
    configs = generateClientConfigs(cluster.getService("atlas1"),
        "atlas-conf/atlas-client.properties");
    Assert.assertThat(configs, CoreMatchers.allOf(
        EvaluatedConfigMatchers.configEquals(expectedTS, "atlas.kafka.ssl.truststore.location"),
        EvaluatedConfigMatchers.configEquals(TRUST_PW, "atlas.kafka.ssl.truststore.password")
    ));

    // The gateway role's configs now use "/etc/trust", while the password placeholder still
    // resolves to "baz".
    configs = generateConfigs(atlasGw, "atlas-conf/atlas-client.properties");
    Assert.assertThat(configs, CoreMatchers.allOf(
        EvaluatedConfigMatchers.configEquals(gwTrustStore, "atlas.kafka.ssl.truststore.location"),
        EvaluatedConfigMatchers.configEquals(TRUST_PW, "atlas.kafka.ssl.truststore.password")
    ));
  }
}
