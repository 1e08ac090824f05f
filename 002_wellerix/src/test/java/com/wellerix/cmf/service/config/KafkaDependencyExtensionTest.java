/*
 * Checks the variables a Kafka dependency adds to roles of services that depend on Kafka:
 * kafka_brokers_list and kafka_zk_quorum. The Atlas, Kafka and a test DEPENDS_ON_KAFKA bundle are
 * loaded once per class. createCluster builds a base cluster where Atlas depends on Kafka, and
 * createCompute builds a one-host compute cluster linked to a base cluster through a data context.
 * Each test asks the dependent role's handler for getExtendedVariables and compares the results
 * with strings built from the mock hosts.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class KafkaDependencyExtensionTest extends MockBaseTest {
  /**
   * Template name of a dependent service's Kafka-service setting, which tests write directly
   * through createConfigUnsafe.
   */
  private static final String KAFKA_SERVICE_TEMPLATE_NAME = "kafka_service";
  private static final File DEPENDS_ON_KAFKA_DIR = new File(CsdTestUtils.CSD_FILES_PATH, "DEPENDS_ON_KAFKA");
  private static final String DEPENDS_ON_KAFKA_ST = "DEPENDS_ON_KAFKA";
  private static final String DEPENDS_ON_KAFKA_SERVER_RT = "DEPENDS_ON_KAFKA_SERVER";

  @BeforeClass
  public static void setup() throws Exception {
    // The DEPENDS_ON_KAFKA bundle, read from the CSD test files directory, supplies the dependent
    // service and role types createCompute uses.
    AbstractMockBaseTest.setup(
        ImmutableList.of(
            CsdTestUtils.getAtlasBundle(),
            CsdTestUtils.getKafkaBundle(),
            CsdTestUtils.createBundle(DEPENDS_ON_KAFKA_DIR)
        )
    );
    // Minimize invocation tracking.
    setMinimizeMockInvocationTracking(true);
  }

  private MockTestCluster createCluster() {
    List<String> services = ImmutableList.of(
        "HDFS",
        "HBASE",
        "HIVE",
        "SOLR",
        "YARN",
        "ZOOKEEPER",
        "IMPALA",
        "ATLAS",
        "KAFKA"
    );

    // Five hosts: brokers on host1 to host3, ZooKeeper servers on host1 and host2, the Atlas
    // server on host2.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .hostCount(5)
        .services(services)
        .avoidAutoDependency("hbase1", "ATLAS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("kafka1", "host3", "KAFKA_BROKER")
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .build();

    // Set a znode on one of the Kafkas.
    DbService kafka = cluster.getService("kafka1");
    // This znode is expected at the end of the ZooKeeper quorum string in the quorum test.
    createConfigUnsafe(
        kafka,
        FirstPartyCsdServiceTypes.RoleTypes.KAFKA_ZNODE.getTemplateName(),
        "/kafka-root2"
    );

    // Set ZK server IDs such that they may not match the zkHost:zkPort array index.
    for (DbRole zkServer : cluster.getService("zookeeper1").getRolesWithType(MockTestCluster.ZKSERVER_RT)) {
      // Each server ID is set to the role id, so IDs need not match the host1, host2 order that
      // the expected quorum follows.
      createConfig(zkServer, ZooKeeperParams.SERVER_ID, zkServer.getId());
    }

    return cluster;
  }

  private MockTestCluster createCompute(DbDataContext dataContext) {
    // Every role sits on its single host, so each of its services has exactly one instance there.
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services(
            "DATA_CONTEXT_CONNECTOR",
            "ZOOKEEPER",
            "KAFKA",
            DEPENDS_ON_KAFKA_ST
        )
        .dataContext(dataContext)
        .hostCount(1)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("depends_on_kafka1", "host1", DEPENDS_ON_KAFKA_SERVER_RT)
        .build();
  }

  /**
   * Given: There is a cluster with a KAFKA dependency, but no selected KAFKA service (the null
   *        case).
   * When: KafkaDependencyExtension#getExtendedVariables is called.
   * Then: The results should be empty strings.
   */
  @Test
  public void testKafkaExtensionNoDep() {
    MockTestCluster cluster = createCluster();

    DbService atlas = cluster.getService("atlas1");
    DbRole atlasServer = cluster.getRole("atlas1", "host2", "ATLAS_SERVER");
    // Set explicitly to null.
    createConfigUnsafe(atlas, KAFKA_SERVICE_TEMPLATE_NAME, null);

    DaemonRoleHandler drh = (DaemonRoleHandler)shr.getRoleHandler(atlasServer);
    Map<String, String> vars = drh.getExtendedVariables(
        ConfigEvaluationContext.of(sdp, atlasServer));

    Assert.assertEquals("", vars.get("kafka_brokers_list"));
    Assert.assertEquals("", vars.get("kafka_zk_quorum"));
  }

  /**
   * Given: There is a cluster with Atlas dependent on Kafka.
   * When: KafkaDependencyExtension#getExtendedVariables is called on an Atlas server.
   * Then: The results should be as expected, including broker list and ZooKeeper quorum.
   */
  @Test
  public void testKafkaBrokersAndZkQuorumProvided() {
    MockTestCluster cluster = createCluster();
    DbService kafka = cluster.getService("kafka1");
    DbRole atlasServer = cluster.getRole("atlas1", "host2", "ATLAS_SERVER");

    // No broker port is configured in createCluster, so 9092 is the value the extension is
    // expected to report.
    String brokerPort = "9092";

    // The expected list keeps the order returned by getRolesWithType, since it is joined and
    // compared as a plain string.
    List<String> brokerAddresses = kafka.getRolesWithType("KAFKA_BROKER").stream()
        .map(DbRole::getHost)
        .map(DbHost::getName)
        .map(s -> s.concat(":").concat(brokerPort))
        .collect(Collectors.toList());

    DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(atlasServer);
    Map<String, String> vars = drh.getExtendedVariables(
        ConfigEvaluationContext.of(sdp, atlasServer));

    String expectedList = String.join(",", brokerAddresses);
    Assert.assertEquals(
        expectedList,
        vars.get("kafka_brokers_list")
    );


    List<String> zks = ImmutableList.of("host1", "host2");
    String port = "2181";

    // Builds e.g. "hostA:2181,hostB:2181" from the two ZooKeeper hosts; the znode is appended once
    // after the whole list, not per host.
    String expectedZk = zks.stream()
        .map((String key) -> cluster.getRole("zookeeper1", key, MockTestCluster.ZKSERVER_RT).getHost().getName()
            .concat(":").concat(port))
        .collect(Collectors.joining(","));

    expectedZk = expectedZk.concat("/kafka-root2");
    Assert.assertEquals(
        expectedZk,
        vars.get("kafka_zk_quorum"));
  }

  /**
   * Given: There is a cluster with a dependent on KAFKA through the data context, and a
   *        KAFKA on the Kafka template.
   * When: KafkaDependencyExtension#getExtendedVariables is called on a dependent.
   * Then: The results should be as expected, including broker list and explicit kafka service
   *       selection.
   */
  @Test
  public void testKafkaBrokersProvidedWithDataContextWithKafka() {
    MockTestCluster baseCluster = createCluster();
    DbDataContext dataContext = createDataContext(
        1L, "dc1", baseCluster.getCluster());
    MockTestCluster computeCluster = createCompute(dataContext);

    // Selects the compute cluster's own kafka1 by name, so its single broker, not the base
    // cluster's three, is expected.
    createConfigUnsafe(computeCluster.getService("depends_on_kafka1"),
        KAFKA_SERVICE_TEMPLATE_NAME,
        computeCluster.getService("kafka1").getName()
    );
    DbService kafka = computeCluster.getService("kafka1");
    String brokerPort = "9092";
    List<String> brokerAddresses = kafka.getRolesWithType("KAFKA_BROKER").stream()
        .map(DbRole::getHost)
        .map(DbHost::getName)
        .map(s -> s.concat(":").concat(brokerPort))
        .collect(Collectors.toList());

    DbRole dependentRole = computeCluster.getRole("depends_on_kafka1", "host1",
        DEPENDS_ON_KAFKA_SERVER_RT);
    DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(dependentRole);
    Map<String, String> vars = drh.getExtendedVariables(
        ConfigEvaluationContext.of(sdp, dependentRole));
    // With one broker the expected value is a single "host:9092" with no comma.
    String expectedList = String.join(",", brokerAddresses);
    Assert.assertEquals(
        expectedList,
        vars.get("kafka_brokers_list"));
  }
}
