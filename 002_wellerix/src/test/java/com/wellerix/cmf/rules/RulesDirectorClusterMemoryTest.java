/*
 * Checks that cluster auto-configuration gives memory settings that pass heap-size validation, for
 * each fixture pair of deployment JSON and hosts JSON. Each test builds a SupportBundleAnalyzer
 * from its two files and pushes the analyzer's deployment through the API. It then copies each
 * host's physical memory and core count from the hosts file into the stored cluster hosts and
 * records a heartbeat for each. Finally it calls autoConfigure on the cluster and validates the
 * result inside a rolled-back transaction. CSD bundles are loaded once per class, built-in auth
 * roles are created before each test, and the management service, cluster and database are cleared
 * after each test so every fixture starts from the same state.
 */
package com.wellerix.cmf.rules;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.TooNewCdhException;
import com.wellerix.server.common.SupportBundleAnalyzer;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This test simulates the case of Director configuring memory settings for a cluster.
 */
public class RulesDirectorClusterMemoryTest extends ApiBaseTest {
  /**
   * Classpath-style root of all fixtures, with a trailing slash so subpaths can be appended
   * directly.
   */
  private static final String FIXTURE_DIR = "/com/wellerix/cmf/rules/rulesClusterMemoryFixtures/";
  private static final String TEST_DIRECTOR_CASE_DIR = FIXTURE_DIR
      + "testcases/director_std_setups";
  /**
   * Must match the cluster name in every fixture deployment, since the same name is used to build
   * the analyzer, look up the cluster and delete it in cleanup.
   */
  private static final String CLUSTER_NAME = "cluster";
  /**
   * Relative to the working directory, so CSDs are read from the build output and must already be
   * compiled there.
   */
  private static final String CSD_DIR = "target/classes/csd";


  /**
   * This method is executed before any test methods in the test. So you can place any code here that should be run once
   * per test before any test methods are executed.
   */
  @BeforeClass
  public static void initCsds() throws Exception {
    // Loads the internal CSD bundles once so all test methods share the same registered service
    // descriptors.
    List<CsdBundle> internalCsds = CsdTestUtils.getInternalBundles(CSD_DIR);
    AbstractBaseTest.initCsds(internalCsds);
  }

  /**
   * This method is executed after all test methods in the test.
   */
  @AfterClass
  public static void cleanCsds() {
    AbstractBaseTest.cleanCsds();
  }

  /**
   * Initialize data.
   */
  @Before
  public void init() {
    // Each test opens its own entity manager on the shared factory and always closes it in the
    // finally block.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      // Any failure is rolled back and not rethrown, so setup goes on even if role creation fails.
      em.rollback();
    } finally {
      em.close();
    }
  }

  @After
  public void cleanup() {
    // The management service is deleted before the cluster and the database is cleaned last, so
    // the next fixture's deployment update starts empty.
    getRootProxy().getRootV6().getClouderaManagerResource().getMgmtServiceResource().deleteCMS();
    getRootProxy().getRootV12().getClustersResource().deleteCluster(CLUSTER_NAME);
    cleanDatabase();
  }

  private static void logWithTimestamp(String log) {
    // Writes to standard output with an epoch-millisecond stamp so the time between steps can be
    // read from the test log.
    System.out.println(String.format("XXX: [%d] %s", System.currentTimeMillis(), log));
  }

  @Test
  public void testMemoryConfigCoreD2S4xl() throws Exception {
    // Every test below follows this pattern, differing only in the case directory, for example
    // core_d2_4xl resolves to FIXTURE_DIR +
    // "testcases/director_std_setups/core_d2_4xl/cm_deployment.json" plus the matching hosts.json.
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/core_d2_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/core_d2_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigCoreD2S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/core_d2_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/core_d2_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigCoreI2S4xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/core_i2_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/core_i2_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigCoreI2S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/core_i2_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/core_i2_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigCoreM3Sxl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/core_m3_xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR + "/core_m3_xl/hosts.json");
  }

  @Test
  public void testMemoryConfigCoreM3S2xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/core_m3_2xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR + "/core_m3_2xl/hosts.json");
  }

  @Test
  public void testMemoryConfigHbaseD2S2xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/hbase_d2_2xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/hbase_d2_2xl/hosts.json");
  }

  @Test
  public void testMemoryConfigHbaseD2S4xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/hbase_d2_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/hbase_d2_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigHbaseD2S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/hbase_d2_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/hbase_d2_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigImpalaD2S4xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/impala_d2_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/impala_d2_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigImpalaD2S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/impala_d2_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/impala_d2_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigImpalaI2S4xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/impala_i2_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/impala_i2_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigImpalaI2S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/impala_i2_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/impala_i2_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigSolrR3Sxl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/solr_r3_xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/solr_r3_xl/hosts.json");
  }

  @Test
  public void testMemoryConfigSolrR3S2xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/solr_r3_2xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/solr_r3_2xl/hosts.json");
  }

  @Test
  public void testMemoryConfigSparkR3S2xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/spark_r3_2xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/spark_r3_2xl/hosts.json");
  }

  @Test
  public void testMemoryConfigSparkR3S4xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/spark_r3_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/spark_r3_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigSparkR3S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/spark_r3_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/spark_r3_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigAllD2S4xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/all_d2_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/all_d2_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigAllD2S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/all_d2_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/all_d2_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigAllI2S4xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/all_i2_4xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/all_i2_4xl/hosts.json");
  }

  @Test
  public void testMemoryConfigAllI2S8xl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR
            + "/all_i2_8xl/cm_deployment.json", TEST_DIRECTOR_CASE_DIR
            + "/all_i2_8xl/hosts.json");
  }

  @Test
  public void testMemoryConfigAllM3Sxl() throws Exception {
    testMemoryConfigInternal(CLUSTER_NAME, TEST_DIRECTOR_CASE_DIR + "/all_m3_xl/cm_deployment.json",
            TEST_DIRECTOR_CASE_DIR + "/all_m3_xl/hosts.json");
  }

  /**
   * Loads one fixture pair and runs the full configure-and-validate flow; any failure comes out as
   * an exception or an assertion error.
   */
  private void testMemoryConfigInternal(String clusterName,
                                        String deploymentFilePath,
                                        String hostsFilePath) throws Exception {
    logWithTimestamp("Begin testMemoryConfigInternal on " + deploymentFilePath);
    // Create a SupportBundleAnalyzer from files.
    SupportBundleAnalyzer analyzer = SupportBundleAnalyzer
            .createAnalyzerUsingDeploymentAndHostFile(deploymentFilePath, hostsFilePath, clusterName);
    logWithTimestamp("After createAnalyzerUsingDeploymentAndHostFile");

    // Set up hosts and test validation.
    runAutoConfigAndPerformValidation(analyzer, clusterName);

    logWithTimestamp("Finish testMemoryConfigInternal");
  }

  private void runAutoConfigAndPerformValidation(final SupportBundleAnalyzer analyzer,
                                                 final String clusterName) throws ParamParseException, TooNewCdhException{
    // Read before any changes, because validation at the end checks heap sizes against this
    // release.
    final Release cdhVersion = analyzer.getCdhVersion();
    logWithTimestamp("After getCdhVersion");

    Collection<DbHost> allHosts = analyzer.getHosts();
    logWithTimestamp("After getHosts");

    // Indexes the fixture hosts by name so the stored cluster hosts can be matched to them. If two
    // hosts share a name, the later one wins.
    final Map<String, DbHost> hostMap = Maps.newHashMap();
    for (DbHost host : allHosts) {
      hostMap.put(host.getName(), host);
    }
    logWithTimestamp("After hostMap.put on allHosts");

    // Update deployment.
    getRootProxy().getRootV12().getClouderaManagerResource()
        .updateDeployment(analyzer.getDeployment(), false);
    // The deployment must be applied before the host step, because that step finds the cluster by
    // name in the database.
    logWithTimestamp("After updateDeployment");

    // Update host.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // The cluster here is the one created by the deployment update, so a name mismatch
          // between the fixture and CLUSTER_NAME leaves this null.
          DbCluster cluster = cmfEM.findClusterByName(clusterName);
          for (DbHost host : cluster.getHosts()) {
            // A cluster host that is absent from the hosts file gives null here, and the next line
            // then throws. The catch below wraps that in a RuntimeException and fails the test.
            DbHost provided = hostMap.get(host.getName());
            logWithTimestamp("After hostMap.get");
            // Memory and core counts come from the hosts file rather than the deployment, so
            // autoConfigure sizes heaps for those machine specs.
            host.setTotalPhysMemBytes(provided.getTotalPhysMemBytes());
            logWithTimestamp("After setTotalPhysMemBytes");
            host.setNumCores(provided.getNumCores());
            logWithTimestamp("After setNumCores");
            // Runs after the host fields are set, so the heartbeat is recorded with the updated
            // host values.
            analyzer.setHeartbeat(host);
            logWithTimestamp("After setHeartbeat");
          }
        } catch (Exception e) {
          // The Runnable callback cannot throw checked exceptions, so they are wrapped to surface
          // as a test failure.
          throw new RuntimeException(e);
        }
      }
    });
    // The host changes are committed at this point, so the autoConfigure call below sees the new
    // memory and core values.
    logWithTimestamp("After runInTransaction");


    // Autoconfigure.
    getRootProxy().getRootV12().getClustersResource().autoConfigure(clusterName);
    logWithTimestamp("After autoConfigure");

    // Validate
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Validation runs in a transaction that is rolled back, so reading the computed configs
          // leaves the database as autoConfigure left it for cleanup. A false result fails the
          // assertion below, and the details are in the error messages logged earlier.
          boolean noError = MemoryHeapSizeRulesHelper.performValidation(shr, cdhVersion, cmfEM);
          logWithTimestamp("After performValidation");
          Assert.assertTrue("Performance validation failed. Please see previous error messages for"
              + " more information.", noError);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    logWithTimestamp("After runInRollbackTransaction");
  }
}
