/*
 * Builds a two-host cluster from CLI commands before each test, then checks the name-node and
 * job-tracker defaults that the evaluators below compute for the Oozie server role "os". Each test
 * first adds its own configs on top of the shared setup: which MR or YARN service Oozie uses,
 * which NameNodes share a nameservice, and extra JobTracker or ResourceManager roles. It then
 * asserts the evaluated value through ConfigEvaluatorTestHelpers. The database is cleaned after
 * every test, so entities created by one test are not present in the next.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * sdp, emf and cleanDatabase are not declared here and are inherited from BaseTest.
 */
public class OozieDefaultEvaluatorTest extends BaseTest {
  /**
   * Uses the DFS_CONNECTOR default type, so the name-node value is resolved from the HDFS service
   * the cluster is wired to.
   */
  private final OozieDefaultEvaluator NN_EVAL =
          new OozieDefaultEvaluator(OozieDefaultEvaluator.DefaultType.DFS_CONNECTOR,
                  "oozie.actions.default.name-node");
  /**
   * JT_EVAL and RM_EVAL target the same property and differ only in default type; a test uses
   * JT_EVAL when Oozie's mapreduce_yarn_service points at "mr" and RM_EVAL when it points at
   * "yarn".
   */
  private final OozieDefaultEvaluator JT_EVAL =
          new OozieDefaultEvaluator(OozieDefaultEvaluator.DefaultType.MAPREDUCE,
                  "oozie.actions.default.job-tracker");
  private final OozieDefaultEvaluator RM_EVAL =
          new OozieDefaultEvaluator(OozieDefaultEvaluator.DefaultType.YARN,
                  "oozie.actions.default.job-tracker");

  /**
   * Setup a cluster with one Oozie, one MR, one YARN, and one HDFS.
   */
  @Before
  public void setupCluster() {
    // The JobTracker is on host1, the ResourceManager is on host2, and there is one NameNode on
    // each host; both mr and yarn use hdfs. Oozie's mapreduce_yarn_service is left unset here
    // because each test chooses it.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster testcluster 5.5",
            "createhost host1 host1 127.0.0.1 /default",
            "createservice oozie OOZIE testcluster",
            "createrole os oozie host1 OOZIE_SERVER",
            "createhost host2 host2 127.0.0.1 /default",
            "createservice mr MAPREDUCE testcluster",
            "createservice yarn YARN testcluster",
            "createservice hdfs HDFS testcluster",
            "createrole jt mr host1 JOBTRACKER",
            "createrole rm yarn host2 RESOURCEMANAGER",
            "createrole nn1 hdfs host1 NAMENODE",
            "createrole nn2 hdfs host2 NAMENODE",
            "createconfig hdfs_service hdfs mr",
            "createconfig hdfs_service hdfs yarn"));
  }

  /**
   * Cleanup the database.
   */
  @After
  public void tearDown() {
    // Runs after every test so the CLI-created cluster does not collide with the next setupCluster
    // call.
    cleanDatabase();
  }

  @Test // No NameService, No HA JT, No NS federation
  public void testMRWithoutNS() throws ConfigGenException,
          DaemonRoleHandler.ProcessSupplierException {
    // Only the MR link is added, so there is no nameservice and no second JobTracker. The expected
    // values are therefore plain host:port addresses: host2:8020 for HDFS and host1:8021 for the
    // JobTracker.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createconfig mapreduce_yarn_service mr oozie"));

    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", NN_EVAL,
            "oozie.actions.default.name-node", "hdfs://host2:8020");
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", JT_EVAL,
            "oozie.actions.default.job-tracker", "host1:8021");
  }

  @Test // With HDFS NS, With HDFS HA, No HA JT
  public void testMRWithNSAndHA() throws ConfigGenException,
          DaemonRoleHandler.ProcessSupplierException {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createconfig mapreduce_yarn_service mr oozie",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2"));

    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", NN_EVAL,
            "oozie.actions.default.name-node", "hdfs://ns1");
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", JT_EVAL,
            "oozie.actions.default.job-tracker", "host1:8021");
  }

  @Test // CDH5, With HDFS NS, With MR HA, With HDFS HA
  public void testBothMRAndHdfsHA() throws ConfigGenException,
          DaemonRoleHandler.ProcessSupplierException {
    // Adds jt2 on host2 and gives both JobTrackers the job_tracker_name logicalJT, so the expected
    // job-tracker value is that logical name rather than a host and port.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createconfig mapreduce_yarn_service mr oozie",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2",
            "createrole jt2 mr host2 JOBTRACKER",
            "createconfig job_tracker_name logicalJT mr jt",
            "createconfig job_tracker_name logicalJT mr jt2"));

    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", NN_EVAL,
            "oozie.actions.default.name-node", "hdfs://ns1");
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", JT_EVAL,
            "oozie.actions.default.job-tracker", "logicalJT");
  }

  @Test // CDH5, No HDFS NS, No YARN NS, No YARN HA
  public void testYarnWithoutNS() throws ConfigGenException,
          DaemonRoleHandler.ProcessSupplierException {
    // With only the YARN link, the single ResourceManager on host2 is expected at port 8032.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createconfig mapreduce_yarn_service yarn oozie"));

    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", NN_EVAL,
            "oozie.actions.default.name-node", "hdfs://host2:8020");
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", RM_EVAL,
            "oozie.actions.default.job-tracker", "host2:8032");
  }

  @Test // CDH5, With HDFS NS, No Federation, With YARN HA
  public void testBothRMAndHdfsHA() throws ConfigGenException,
          DaemonRoleHandler.ProcessSupplierException {
    // A second ResourceManager rm2 on host1 makes YARN have two RMs. No command in this test sets
    // "yarnRM", so that expected value comes from the code under test.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createconfig mapreduce_yarn_service yarn oozie",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2",
            "createrole rm2 yarn host1 RESOURCEMANAGER"));

    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", NN_EVAL,
            "oozie.actions.default.name-node", "hdfs://ns1");
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", RM_EVAL,
            "oozie.actions.default.job-tracker", "yarnRM");
  }

  @Test // CDH5, With HDFS NS, With NS Federation, No YARN HA
  public void testYarnWithNSAndFederation() throws ConfigGenException,
          DaemonRoleHandler.ProcessSupplierException {
    // nn1 and nn2 are placed in different nameservices, ns1 and ns2, which gives the federated
    // case.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createconfig mapreduce_yarn_service yarn oozie",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2"));

    // Inspect the connector directly to obtain the federated cluster ID.
    String hdfsFedId = null;
    // The expected name-node is not hard-coded; it is built from the DfsConnector's federated
    // cluster ID, read inside a read-only rollback transaction that is closed in finally.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService hdfs = cmfEM.findServiceByName("hdfs");
      DfsConnector connector = sdp.getServiceHandlerRegistry()
              .createServiceConnector(DfsConnector.TYPE, hdfs);
      hdfsFedId = "viewfs://" + connector.getFederatedClusterID();
    } finally {
      cmfEM.close();
    }

    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", NN_EVAL,
            "oozie.actions.default.name-node", hdfsFedId);
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", RM_EVAL,
            "oozie.actions.default.job-tracker", "host2:8032");
  }
}
