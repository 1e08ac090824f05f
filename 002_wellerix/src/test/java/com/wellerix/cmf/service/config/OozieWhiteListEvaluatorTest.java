/*
 * Exercises OozieWhiteListEvaluator against a small cluster built with CLI-style commands: one
 * Oozie server role plus MapReduce, YARN and HDFS services spread over two hosts. Each test first
 * adds links of its own (Oozie to MapReduce or YARN, nameservices, extra master roles). It then
 * asserts the comma-separated whitelist values generated for the Oozie server role "os". NameNode
 * entries come from the DFS_CONNECTOR evaluator, while the job tracker key is filled by the
 * MAPREDUCE or YARN evaluator, depending on which service Oozie is linked to. The database is
 * wiped after every test, so each setup starts fresh.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OozieWhiteListEvaluatorTest extends BaseTest {

  /**
   * The key string given here is the config name the evaluator emits, and it is repeated as the
   * expected key in every assertion below.
   */
  private final OozieWhiteListEvaluator NN_EVAL = new OozieWhiteListEvaluator(
      OozieWhiteListEvaluator.WhiteListType.DFS_CONNECTOR,
      "oozie.service.HadoopAccessorService.nameNode.whitelist");
  private final OozieWhiteListEvaluator JT_EVAL = new OozieWhiteListEvaluator(
      OozieWhiteListEvaluator.WhiteListType.MAPREDUCE,
      "oozie.service.HadoopAccessorService.jobTracker.whitelist");
  /**
   * Emits the same jobTracker whitelist key as JT_EVAL; only the type differs, so a YARN link
   * yields ResourceManager addresses under the name used for job trackers.
   */
  private final OozieWhiteListEvaluator RM_EVAL = new OozieWhiteListEvaluator(
      OozieWhiteListEvaluator.WhiteListType.YARN,
      "oozie.service.HadoopAccessorService.jobTracker.whitelist");

  @Before
  public void setupCluster() {
    // Shared topology: host1 holds the Oozie server, JobTracker jt and NameNode nn1, and host2
    // holds ResourceManager rm and NameNode nn2. The last two configs point both MapReduce and
    // YARN at the hdfs service, and each test then links Oozie to mr or yarn itself.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster 5", "createhost host1 host1 127.0.0.1 /default",
        "createservice oozie OOZIE testcluster", "createrole os oozie host1 OOZIE_SERVER",
        "createhost host2 host2 127.0.0.1 /default",
        "createservice mr MAPREDUCE testcluster", "createservice yarn YARN testcluster",
        "createservice hdfs HDFS testcluster", "createrole jt mr host1 JOBTRACKER",
        "createrole rm yarn host2 RESOURCEMANAGER", "createrole nn1 hdfs host1 NAMENODE",
        "createrole nn2 hdfs host2 NAMENODE", "createconfig hdfs_service hdfs mr",
        "createconfig hdfs_service hdfs yarn"));
  }

  @After
  public void tearDown() {
    // Clearing the database lets the next test's setup recreate the same cluster, host and role
    // names from an empty state.
    cleanDatabase();
  }

  @Test
  public void testMRWithoutNS() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Link with MR
    TestUtils.interpretCli(sdp, Lists
        .newArrayList("createconfig mapreduce_yarn_service mr oozie"));
    // With no nameservice configured, each NameNode contributes only its host with port 8020,
    // giving a two-entry list split on ",".
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", NN_EVAL,
        "oozie.service.HadoopAccessorService.nameNode.whitelist", ImmutableSet.of("host1:8020",
            "host2:8020"), ",");
    // A single JobTracker yields a single host:port value, so a plain string comparison is used
    // instead of a list.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", JT_EVAL,
        "oozie.service.HadoopAccessorService.jobTracker.whitelist", "host1:8021");
  }

  @Test
  public void testMRWithNSAndHA() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Putting both NameNodes in the same nameservice ns1 forms an HA pair, so the whitelist gains
    // the logical name "ns1" alongside both physical addresses.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig mapreduce_yarn_service mr oozie",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2"));
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", NN_EVAL,
        "oozie.service.HadoopAccessorService.nameNode.whitelist", ImmutableSet.of("host1:8020",
            "host2:8020", "ns1"), ",");
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", JT_EVAL,
        "oozie.service.HadoopAccessorService.jobTracker.whitelist", "host1:8021");
  }

  @Test
  public void testBothMRAndHdfsHA() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Adding jt2 and naming both JobTrackers logicalJT forms a JobTracker HA pair, so the job
    // tracker whitelist now lists both hosts on port 8021 plus "logicalJT", and it is checked as a
    // list.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig mapreduce_yarn_service mr oozie",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2",
        "createrole jt2 mr host2 JOBTRACKER",
        "createconfig job_tracker_name logicalJT mr jt",
        "createconfig job_tracker_name logicalJT mr jt2"));
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", NN_EVAL,
        "oozie.service.HadoopAccessorService.nameNode.whitelist", ImmutableSet.of("host1:8020",
            "host2:8020", "ns1"), ",");
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", JT_EVAL,
        "oozie.service.HadoopAccessorService.jobTracker.whitelist", ImmutableSet.of("host1:8021",
            "host2:8021", "logicalJT"), ",");
  }

  @Test
  public void testYarnWithoutNS() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Link with Yarn
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig mapreduce_yarn_service yarn oozie"));
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", NN_EVAL,
        "oozie.service.HadoopAccessorService.nameNode.whitelist",
        ImmutableSet.of("host1:8020", "host2:8020"), ",");
    // With YARN linked instead of MapReduce, the jobTracker key is filled from the ResourceManager
    // on host2 with port 8032, and jt is ignored.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", RM_EVAL,
        "oozie.service.HadoopAccessorService.jobTracker.whitelist", "host2:8032");
  }

  @Test
  public void testBothRMAndHdfsHA() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // rm2 on host1 gives YARN two ResourceManagers, one on each host.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig mapreduce_yarn_service yarn oozie",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2",
        "createrole rm2 yarn host1 RESOURCEMANAGER"));
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", NN_EVAL,
        "oozie.service.HadoopAccessorService.nameNode.whitelist", ImmutableSet.of("host1:8020",
            "host2:8020", "ns1"), ",");
    // No command here sets a logical ResourceManager name, yet the test expects the evaluator to
    // add "yarnRM" for this two-ResourceManager setup.
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", RM_EVAL,
        "oozie.service.HadoopAccessorService.jobTracker.whitelist",
        ImmutableSet.of("host1:8032", "host2:8032", "yarnRM"), ",");
  }

  @Test
  public void testYarnWithNSAndFederation() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Separate nameservices ns1 and ns2 on nn1 and nn2 make HDFS federated rather than HA.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig mapreduce_yarn_service yarn oozie",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2"));
    // The federation ID is not set by any command, so the test reads it back through a
    // DfsConnector instead of hard-coding it.
    String hdfsFedId = null;
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Grab the HDFS Federation ID
      cmfEM.beginForRollbackAndReadonly();
      DbService hdfs = cmfEM.findServiceByName("hdfs");
      DfsConnector connector = sdp.getServiceHandlerRegistry()
          .createServiceConnector(DfsConnector.TYPE, hdfs);
      hdfsFedId = connector.getFederatedClusterID();
    } finally {
      cmfEM.close();
    }
    // The federated whitelist is expected to hold five entries: both NameNode addresses, both
    // nameservices and the federation ID.
    ConfigEvaluatorTestHelpers.assertEvaluatedStringList(emf, sdp, "os", NN_EVAL,
        "oozie.service.HadoopAccessorService.nameNode.whitelist", ImmutableSet.of("host1:8020",
            "host2:8020", "ns1", "ns2", hdfsFedId), ",");
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "os", RM_EVAL,
        "oozie.service.HadoopAccessorService.jobTracker.whitelist", "host2:8032");
  }
}
