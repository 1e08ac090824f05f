/*
 * Tests TopologyScriptEvaluator against the store supplied by AbstractServiceTest. One host with
 * HDFS, MapReduce and YARN roles is created once for the whole class. Each test evaluates one role
 * and compares the topology script property name and value with an expected pair. Because the
 * setup is shared, a test that changes configuration must undo the change before it returns.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.TestUtils.createClusterString;
import static com.wellerix.cmf.service.TestUtils.createConfigString;
import static com.wellerix.cmf.service.TestUtils.createHostString;
import static com.wellerix.cmf.service.TestUtils.createRoleString;
import static com.wellerix.cmf.service.TestUtils.createServiceString;
import static com.wellerix.cmf.service.TestUtils.interpretCli;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.DaemonRoleHandler.ProcessSupplierException;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.BeforeClass;
import org.junit.Test;

public class TopologyScriptEvaluatorTest extends AbstractServiceTest {

  private static final String CUSTOM_TOPO_FILE = "/mr/custom/topo.py";

  /**
   * Set up a basic cluster, hosts and MR stuff.
   */
  @BeforeClass
  public static void setupCluster() {
    // Puts hdfs1, mapred1 and yarn1 with roles nn, dn, jt, rm and yg on host1; the last two
    // entries point the DFS connector of mapred1 and yarn1 at hdfs1.
    interpretCli(sdp, Lists.newArrayList(
        createClusterString("cluster1", 5L),
        createServiceString("hdfs1", "HDFS", "cluster1"),
        createServiceString("mapred1", "MAPREDUCE", "cluster1"),
        createServiceString("yarn1", "YARN", "cluster1"),
        createHostString("host1", "host1", "127.0.0.1"),
        createRoleString("nn", "hdfs1", "host1", HdfsServiceHandler.RoleNames.NAMENODE.name()),
        createRoleString("dn", "hdfs1", "host1", HdfsServiceHandler.RoleNames.DATANODE.name()),
        createRoleString("jt", "mapred1", "host1", MapReduceServiceHandler.RoleNames.JOBTRACKER.name()),
        createRoleString("rm", "yarn1", "host1", YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()),
        createRoleString("yg", "yarn1", "host1", YarnServiceHandler.RoleNames.GATEWAY.name()),
        createConfigString(MapReduceParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "mapred1", ""),
        createConfigString(YarnParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "yarn1", "")
    ));
  }

  @Test
  public void testNameNode() throws ConfigGenException, ProcessSupplierException {
    // The NameNode gets the default script under the CMF_CONF_DIR placeholder.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "nn",
        new TopologyScriptEvaluator(),
        CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.getPropertyName(CdhReleases.CDH5_0_0),
        "{{CMF_CONF_DIR}}/topology.py");
  }

  @Test
  public void testJobTracker() throws ConfigGenException, ProcessSupplierException {
    // The JobTracker expects the same default as the NameNode.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "jt",
        new TopologyScriptEvaluator(),
        CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.getPropertyName(CdhReleases.CDH5_0_0),
        "{{CMF_CONF_DIR}}/topology.py");
  }

  @Test
  public void testChangedValue() throws ConfigGenException, ProcessSupplierException {
    // Update the topology configuration.
    interpretCli(sdp, Lists.newArrayList(
        createConfigString(CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.getTemplateName(),
            CUSTOM_TOPO_FILE, "hdfs1", "nn")));
    // The custom path is set on nn of hdfs1 but read through jt, so the JobTracker's script must
    // follow the NameNode's setting.
    try {
      ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "jt",
          new TopologyScriptEvaluator(),
          CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.getPropertyName(CdhReleases.CDH5_0_0),
          CUSTOM_TOPO_FILE);
    } finally {
      // Runs in finally and in its own transaction, so the shared setup returns to the default
      // even when the assertion fails; a null value clears the override on nn.
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // Undo the topo file setting.
          om.beginConfigWork(cmfEM, "reverting topology script change");
          DbRole nn = cmfEM.findRoleByName("nn");
          om.setConfig(cmfEM, CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME, null, nn.getService(),
              nn, null, null, null);
        }
      });
    }
  }

  @Test
  public void testNotApplicable() throws ConfigGenException, ProcessSupplierException {
    // A DataNode gets no topology script, so both the expected property name and the expected
    // value are null.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "dn",
        new TopologyScriptEvaluator(),
        null,
        null);
  }

  @Test
  public void testResourceManager() throws ConfigGenException, ProcessSupplierException {
    // YARN roles expect a fixed path that contains the service name yarn1 instead of the
    // placeholder.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "rm",
        new TopologyScriptEvaluator(),
        CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.getPropertyName(CdhReleases.CDH5_0_0),
        "/etc/hadoop/conf.cloudera.yarn1/topology.py");
  }

  @Test
  public void testYarnGateway() throws ConfigGenException, ProcessSupplierException {
    // The YARN gateway expects the same path as the ResourceManager.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "yg",
        new TopologyScriptEvaluator(),
        CommonParamSpecs.TOPOLOGY_SCRIPT_FILE_NAME.getPropertyName(CdhReleases.CDH5_0_0),
        "/etc/hadoop/conf.cloudera.yarn1/topology.py");  }
}
