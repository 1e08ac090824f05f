package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceRoleTypeHostPortEvaluatorTest extends BaseTest {

  private static final String THRIFT_PREFIX = "thrift://";
  private static final String COMMA_SEPARATOR = ",";

  private static String NAMENODE = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static String DATANODE = HdfsServiceHandler.RoleNames.DATANODE.name();
  private static String GATEWAY = HdfsServiceHandler.RoleNames.GATEWAY.name();
  private static String HIVEMETASTORE = HiveServiceHandler.RoleNames.HIVEMETASTORE.name();

  /**
   * This is the same spec given to THRIFT_EVALUATOR's portPs, so the per-role values set in setup
   * are the ports that evaluator reads.
   */
  private static PortNumberParamSpec DN_PORT_PS = HdfsParams.DATANODE_PROTOCOL_PORT;

  private static final String HOST1 = "host1";
  private static final String HOST2 = "host2";
  private static final String HOST3 = "host3";
  private static final String HDFS_NAME = "hdfs1";
  private static final String MR_NAME = "mr1";
  private static final String DN1_NAME = "dn1";
  private static final String DN2_NAME = "dn2";
  private static final String DN3_NAME = "dn3";
  private static final String G1_NAME = "g1";
  private static final String G2_NAME = "g2";
  private static final String G3_NAME = "g3";
  /**
   * Each DataNode gets a different port so each expected entry ties a host to its own port, e.g.
   * host3 must appear with 33333 and not with another DataNode's port.
   */
  private static final String DN1_PORT = "1234";
  private static final String DN2_PORT = "2345";
  private static final String DN3_PORT = "33333";
  private static final String HIVE_NAME = "hive1";
  private static final String HM_NAME = "hm";

  // Evaluate a direct service type dependency
  private static final String THRIFT_URI_CONFIG_NAME = "com.fake.thrift.uris";

  private static final ServiceRoleTypeHostPortEvaluator THRIFT_EVALUATOR =
      ServiceRoleTypeHostPortEvaluator.builder(
          HdfsServiceHandler.RoleNames.DATANODE.getConfigLocator())
          .propertyName(THRIFT_URI_CONFIG_NAME)
          .portPs(HdfsParams.DATANODE_PROTOCOL_PORT)
          .prefix(THRIFT_PREFIX)
          .build();

  /**
   * The tests expect this id-based variant to give the same output as the spec-based one, so this
   * id has to name the spec holding the per-DataNode ports set in setup.
   */
  private static final ParamSpecId<PortNumberParamSpec> DFS_DATANODE_IPC_PORT_PARAMSPEC_ID =
      ParamSpecId.<PortNumberParamSpec>of("dfs_datanode_ipc_port");
  private static final ServiceRoleTypeHostPortEvaluator
      THRIFT_EVALUATOR_USING_PARMSPEC_ID =
      ServiceRoleTypeHostPortEvaluator.builder(
          HdfsServiceHandler.RoleNames.DATANODE.getConfigLocator())
          .propertyName(THRIFT_URI_CONFIG_NAME)
          .portPsId(DFS_DATANODE_IPC_PORT_PARAMSPEC_ID)
          .prefix(THRIFT_PREFIX)
          .build();

  /**
   * With no port source the expected entries are the prefix plus host only, with no colon.
   */
  private static final ServiceRoleTypeHostPortEvaluator
      THRIFT_EVALUATOR_WITHOUT_PORT =
      ServiceRoleTypeHostPortEvaluator.builder(
          HdfsServiceHandler.RoleNames.DATANODE.getConfigLocator())
          .propertyName(THRIFT_URI_CONFIG_NAME)
          .prefix(THRIFT_PREFIX)
          .build();

  /**
   * Order is never asserted: entries are checked only by containment plus total length.
   */
  private static final String[] EXPECTED_HOST_PORTS = {
      THRIFT_PREFIX + HOST1 + ":" + DN1_PORT,
      THRIFT_PREFIX + HOST2 + ":" + DN2_PORT,
      THRIFT_PREFIX + HOST3 + ":" + DN3_PORT
  };

  private static final String[] EXPECTED_HOSTS = {
      THRIFT_PREFIX + HOST1,
      THRIFT_PREFIX + HOST2,
      THRIFT_PREFIX + HOST3
  };

  /**
   * Each helper builds one CLI command string through TestUtils; setupCluster hands the list to
   * interpretCli.
   */
  private static String createService(String serviceName, String serviceType) {
    return TestUtils.createServiceString(serviceName, serviceType);
  }

  private static String createHost(String hostId, String ip) {
    // The host id is passed twice, so it serves as both id and name.
    return TestUtils.createHostString(hostId, hostId, ip);
  }

  private static String createRole(String name, String serviceName, String hostId,
      String roleType) {
    return TestUtils.createRoleString(name, serviceName, hostId, roleType);
  }

  private static String createConfig(ParamSpec<?> ps, String configValue,
      String serviceName, String roleNameOrType) {
    // The key is the spec's template name; a null roleNameOrType is passed below for the
    // service-wide dependency configs.
    return TestUtils.createConfigString(ps.getTemplateName(), configValue,
        serviceName, roleNameOrType);
  }

  @Before
  public void setupCluster() {
    // Services and hosts are created before the roles that name them, and roles before the
    // per-role port configs; MAPREDUCE and HIVE point at services already created by name.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster 5",
        createService(HDFS_NAME, "HDFS"),
        createHost(HOST1, "127.0.0.1"),
        createHost(HOST2, "127.0.0.2"),
        createHost(HOST3, "127.0.0.3"),
        createRole("nn1", HDFS_NAME, HOST1, NAMENODE),
        // Create three datanodes, one on each machine
        createRole(DN1_NAME, HDFS_NAME, HOST1, DATANODE),
        createRole(DN2_NAME, HDFS_NAME, HOST2, DATANODE),
        createRole(DN3_NAME, HDFS_NAME, HOST3, DATANODE),
        // Create 3 gateways, one on each machine
        createRole(G1_NAME, HDFS_NAME, HOST1, GATEWAY),
        createRole(G2_NAME, HDFS_NAME, HOST2, GATEWAY),
        createRole(G3_NAME, HDFS_NAME, HOST3, GATEWAY),
        // Set up the datanode ports
        createConfig(DN_PORT_PS, DN1_PORT, HDFS_NAME, DN1_NAME),
        createConfig(DN_PORT_PS, DN2_PORT, HDFS_NAME, DN2_NAME),
        createConfig(DN_PORT_PS, DN3_PORT, HDFS_NAME, DN3_NAME),
        // Make a mapreduce that depends on the hdfs
        createService(MR_NAME, "MAPREDUCE"),
        createConfig(MapReduceParams.DFS_CONNECTOR, HDFS_NAME, MR_NAME, null),
        // Make a hive that depends on the mapreduce
        createService(HIVE_NAME, "HIVE"),
        createConfig(HiveParams.MAPREDUCE_YARN, MR_NAME, HIVE_NAME, null),
        // Create the hive metastore on host 1
        createRole(HM_NAME, HIVE_NAME, HOST1, HIVEMETASTORE)));
  }

  @After
  public void tearDown() {
    // Clearing the database lets the next setupCluster recreate the same names from an empty
    // state.
    cleanDatabase();
  }

  @Test
  public void testDirectParamEvaluation()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    verifyDirectParamEvaluation(THRIFT_EVALUATOR, EXPECTED_HOST_PORTS);
  }

  @Test
  public void testDirectParamEvaluationUsingPortPsId()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    verifyDirectParamEvaluation(THRIFT_EVALUATOR_USING_PARMSPEC_ID, EXPECTED_HOST_PORTS);
  }

  @Test
  public void testEvaluationWithoutPort()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    verifyDirectParamEvaluation(THRIFT_EVALUATOR_WITHOUT_PORT, EXPECTED_HOSTS);
  }

  /**
   * Shared by the gateway tests; each gateway must get exactly one config, named
   * THRIFT_URI_CONFIG_NAME.
   */
  private void verifyDirectParamEvaluation(
      ConfigEvaluator evaluator, String[] expectedEntries)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Try on each of the gateway roles.
    for (String gatewayName : new String[] {G1_NAME, G2_NAME, G3_NAME}) {
      List<EvaluatedConfig> evaluatedConfigs = ConfigEvaluatorTestHelpers
          .getEvaluatedConfigs(
          emf, sdp, gatewayName, evaluator);
      assertEquals(1, evaluatedConfigs.size());
      EvaluatedConfig config = evaluatedConfigs.get(0);
      assertEquals(THRIFT_URI_CONFIG_NAME, config.getName());
      // Containment alone would allow extra entries, so the exact length is checked too. With
      // ports: 19 + 19 + 20 + 2 commas = 60. Without ports: 3 × 14 + 2 = 44.
      int expectedLength = 0;
      for (String expected : expectedEntries) {
        assertTrue(config.getValue().contains(expected));
        expectedLength += expected.length();
      }
      // The count of two commas assumes exactly three expected entries; change it if the array
      // size changes.
      expectedLength += COMMA_SEPARATOR.length() * 2;  // There should be exactly 2 commas.
      assertEquals(expectedLength, config.getValue().length());
    }

  }

  /**
   * The metastore belongs to Hive, which owns no DataNodes; it reaches them only through the Hive
   * to MapReduce to HDFS dependency configs, yet must get the same three host:port entries.
   */
  @Test
  public void testParamFromDependency()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The metastore gets a comma separated list
    List<EvaluatedConfig> evaluatedConfigs = ConfigEvaluatorTestHelpers.getEvaluatedConfigs(
        emf, sdp, HM_NAME, THRIFT_EVALUATOR);
    assertEquals(1, evaluatedConfigs.size());
    EvaluatedConfig config = evaluatedConfigs.get(0);
    assertEquals(THRIFT_URI_CONFIG_NAME, config.getName());
    int expectedLength = 0;
    for (String expected : EXPECTED_HOST_PORTS) {
      assertTrue(config.getValue().contains(expected));
      expectedLength += expected.length();
    }
    expectedLength += COMMA_SEPARATOR.length() * 2;  // There should be exactly 2 commas.
    assertEquals(expectedLength, config.getValue().length());
  }
}
