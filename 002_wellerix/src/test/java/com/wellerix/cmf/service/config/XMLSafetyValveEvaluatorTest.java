/*
 * Tests that XMLSafetyValveEvaluator turns an XML safety-valve value stored on an HDFS service
 * into one EvaluatedConfig per property element, each marked as safety-valve and marked final when
 * the XML says so. The cluster is built once from CLI commands before any test runs. Each test
 * opens a transaction, then passes a role name and expected list to the shared assertion helper.
 * The helper finds the role, resolves its handler, gathers its configs and runs the evaluator on
 * them. The expected lists are compared whole, so both the order of properties and every flag must
 * match.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Validate the functionality of the XMLSafetyValveEvaluator within the context of a service and
 * role.
 */
public class XMLSafetyValveEvaluatorTest extends AbstractServiceTest {

  /**
   * The escaped quotes are part of the string given to the createconfig command. The second
   * property's value is a single space, and the expected list shows it is kept as " " rather than
   * trimmed or dropped.
   */
  private static final String TEST_SERVICE_SAFETY_VALVE =
      "\"<property><name>prop1_name</name><value>prop1_value</value></property>"
          + "<property><name>prop2_name</name><value> </value><final>true</final></property>\"";
  /**
   * Entries follow the order of the properties in the XML. The first has no final element, so
   * finalConfig is left unset on it.
   */
  private static final List<EvaluatedConfig> SERVICE_SV_CONFIGS =
      ImmutableList.of(
          EvaluatedConfig.builder("prop1_name", "prop1_value")
              .safetyValve(true)
              .build(),
          EvaluatedConfig.builder("prop2_name", " ")
              .safetyValve(true)
              .finalConfig(true)
              .build()
      );

  /**
   * Client counterpart of the service value. It is stored with the extra "gw" argument, so it is
   * read through the gateway role rather than the NameNode.
   */
  private static final String TEST_CLIENT_SAFETY_VALVE =
      "\"<property><name>c_prop1_name</name><value>c_prop1_value</value></property>"
          + "<property><name>c_prop2_name</name><value> </value><final>true</final></property>\"";
  private static final List<EvaluatedConfig> CLIENT_SV_CONFIGS =
      ImmutableList.of(
          EvaluatedConfig.builder("c_prop1_name", "c_prop1_value")
              .safetyValve(true)
              .build(),
          EvaluatedConfig.builder("c_prop2_name", " ")
              .safetyValve(true)
              .finalConfig(true)
              .build()
      );

  /**
   * Runs once for the whole class, so both tests read the same cluster, host, roles and stored
   * configs.
   */
  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createhost host1 host1 127.0.0.1 /default",
            /* HDFS service with NN, DN and gateway */
            "createservice hdfs1 HDFS cluster1",
            "createrole nn hdfs1 host1 NAMENODE",
            "createrole dn hdfs1 host1 DATANODE",
            "createrole gw hdfs1 host1 GATEWAY",
            "createconfig " + HdfsParams.HDFS_SERVICE_CONFIG_SAFETY_VALVE.getTemplateName() + " " +
                TEST_SERVICE_SAFETY_VALVE + " hdfs1",
            "createconfig " + HdfsParams.HDFS_CLIENT_CONFIG_SAFETY_VALVE.getTemplateName() + " " +
                TEST_CLIENT_SAFETY_VALVE + " hdfs1 gw",

            /* MR service with JT */
            "createservice mr1 MAPREDUCE cluster1",
            "createrole jt mr1 host1 JOBTRACKER",
            "createconfig " + MapReduceParams.DFS_CONNECTOR.getTemplateName() + " hdfs1 mr1"
        )
    );
  }

  /**
   * The service-level value is checked through the nn role and the client value through the gw
   * role, each with its own evaluator.
   */
  @Test
  public void testXMLSafetyValveEvaluator()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    XMLSafetyValveEvaluator serviceSVEv =
        new XMLSafetyValveEvaluator(HdfsParams.HDFS_SERVICE_CONFIG_SAFETY_VALVE);
    XMLSafetyValveEvaluator clientSVEv =
        new XMLSafetyValveEvaluator(HdfsParams.HDFS_CLIENT_CONFIG_SAFETY_VALVE);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Both lookups and evaluations run inside this transaction. The finally block closes the
      // entity manager even when an assertion fails.
      cmfEM.beginForRollbackAndReadonly();
      // Service SV config
      assertServiceSafetyValveConfigEvaluation(cmfEM, "nn",
          serviceSVEv, SERVICE_SV_CONFIGS);

      // Client SV config
      assertServiceSafetyValveConfigEvaluation(cmfEM, "gw",
          clientSVEv, CLIENT_SV_CONFIGS);
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testVersionedSafetyValve()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Builds a DataNode role-type safety valve limited to SERVICE_VERSIONS_SINCE_CDH6_0_0. Setup
    // stores no value for it, so evaluating it on dn must give an empty list.
    ParamSpec<String> versionedSV = CommonParamSpecs.roleTypeSafetyValve(
        HdfsServiceHandler.RoleNames.DATANODE, "versioned_foo_config_safety_valve",
        "foo.xml", Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0
    );
    XMLSafetyValveEvaluator versionedSVEv = new XMLSafetyValveEvaluator(versionedSV);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      // No values for empty safety valve
      assertServiceSafetyValveConfigEvaluation(cmfEM, "dn",
          versionedSVEv, ImmutableList.of());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Resolves the role's service and role handler from the registry, then gathers the role's
   * effective configs with HandlerUtil. Only then does it run the evaluator, which reads its
   * parameter's value out of that map.
   */
  private void assertServiceSafetyValveConfigEvaluation(CmfEntityManager cmfEM, String roleName,
      XMLSafetyValveEvaluator ev, List<EvaluatedConfig> expectedConfigs)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    DbRole role = cmfEM.findRoleByName(roleName);
    DbService service = role.getService();

    RoleHandler rh = sdp.getServiceHandlerRegistry().get(service).getRoleHandler(role.getRoleType());
    Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service, role, rh);
    List<EvaluatedConfig> evaluatedConfigs = ev.evaluateConfig(sdp, service, role, rh, configs);

    // Uses list equality, so an extra, missing or reordered entry fails, as does any difference in
    // value or flags.
    Assert.assertEquals(expectedConfigs, evaluatedConfigs);
  }
}
