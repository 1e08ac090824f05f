/*
 * Regression tests that rebuild a cluster from captured deployment and host JSON fixtures, apply
 * the memory auto-configuration to it, and check the resulting heap sizes. Each test method only
 * picks a fixture location and a cluster name, then calls one of the two testMemoryConfigInternal
 * overloads. Each overload builds a SupportBundleAnalyzer inside runInRollbackTransaction and
 * hands it to runAutoConfigAndPerformValidation, which persists the hosts, filters the service
 * types, builds a RulesCluster, applies its auto-configs and asserts on
 * MemoryHeapSizeRulesHelper.performValidation. The om, sdp and shr fields come from
 * AbstractBaseTest, and the CSD bundles are loaded once for the class in setup.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.RulesCluster;
import com.wellerix.server.common.SupportBundleAnalyzer;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Regression test that builds clusters from deployment and host JSON
 * fixtures, applies the memory auto-configuration and validates the
 * resulting heap sizes.
 */
public class RulesClusterMemoryTest extends AbstractBaseTest {
  // Test case directories
  private static final String FIXTURE_DIR = "/com/wellerix/cmf/rules/rulesClusterMemoryFixtures/";
  /**
   * Root for the hand-written fixtures; the three constants below are its subfolders, and each
   * holds its own copy of the same scenario directories.
   */
  private static final String TEST_CASE_DIR = FIXTURE_DIR + "testcases/";
  /**
   * Tests append a scenario name that starts with a slash, so each path ends up with a doubled
   * separator, for example ".../testcases/real//real_yarn_impala/".
   */
  private static final String TEST_CASE_DIR_REAL = TEST_CASE_DIR + "real/";
  private static final String TEST_CASE_DIR_TRAINING = TEST_CASE_DIR + "training/";
  private static final String TEST_CASE_DIR_SYSTEST = TEST_CASE_DIR + "systest/";

  // Classes directory where CSDs are stored
  private static final String CSD_DIR = "target/classes/csd";

  /**
   * Runs once before any test in the class, so every test shares the state it prepares.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // CSD_DIR is a relative path, so it resolves against the working directory of the test run,
    // and the bundles must already be built into target/classes/csd.
    List<CsdBundle> internalCsds = CsdTestUtils.getInternalBundles(CSD_DIR);
    // The loaded bundles go straight into the base-class setup; its four flags are passed as they
    // stand.
    AbstractBaseTest.setup(true, false, false, false, internalCsds);
  }

  // These tests use support bundle files of actual clusters.

  @Test
  public void testMemoryConfig32Hosts126GB32cores() throws Exception {
    // Only a path prefix is given here; the single-file overload leaves it to the analyzer to
    // locate the deployment and host data from that prefix.
    String cmDeploymentPrefix = FIXTURE_DIR + "support-bundle-32hosts-126GB-32cores";
    // The name is passed both to the analyzer and to the cluster created in the database, so the
    // same name labels the fixture's cluster and the rebuilt one.
    testMemoryConfigInternal("cluster", cmDeploymentPrefix);
  }

  @Test
  public void testMemoryConfig272Hosts189GB24Cores() throws Exception {
    String cmDeploymentPrefix = FIXTURE_DIR + "support-bundle-272hosts-189GB-24cores";
    // This bundle is read under the name "cluster7" rather than "cluster", and the same name is
    // given to the created cluster.
    testMemoryConfigInternal("cluster7", cmDeploymentPrefix);
  }

  // The following tests are using hand generated JSON files that correspond
  // to actual customer deployments.

  @Test
  public void testMemoryConfig20Hosts64GB4Cores1() throws Exception {
    // Each scenario directory holds a cm_deployment.json and a hosts.json, and both are passed
    // separately to the three-argument overload.
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores2() throws Exception {
    // Same pattern as the test above, with a different combination of services in the fixture.
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores3() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_hbase_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores4() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_mr_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores5() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_mr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores6() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_mr_hbase_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores7() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_solr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores8() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_hbase_solr/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores9() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_hbase_solr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores10() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_impala_spark_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores11() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_impala_spark_hbase_hive/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores12() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_mr_spark_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores13() throws Exception {
    // Same two-file pattern; only the scenario directory differs.
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_hbase_256gb/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4Cores14() throws Exception {
    String testCaseDir = TEST_CASE_DIR_REAL + "/real_yarn_impala_large_disks/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  // Training cluster
  // These tests are using manually generated JSON files that correspond
  // to a customer's training deployment.
  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining1() throws Exception {
    // The training set reuses the scenario directory names of the real set but reads them from
    // TEST_CASE_DIR_TRAINING, so fixtures with the same name in different folders stay separate.
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining2() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining3() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_hbase_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining4() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_mr_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining5() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_mr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining6() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_mr_hbase_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining7() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_solr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining8() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_hbase_solr/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining9() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_hbase_solr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining10() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_impala_spark_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining11() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_yarn_impala_spark_hbase_hive/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresTraining12() throws Exception {
    String testCaseDir = TEST_CASE_DIR_TRAINING + "/real_mr_spark_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  // System test cluster
  // These tests are using manually generated JSON files that correspond
  // to a customer's System Test deployment.
  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest1() throws Exception {
    // The systest set mirrors twelve of the real scenarios under its own folder.
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest2() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest3() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_hbase_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest4() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_mr_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest5() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_mr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest6() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_mr_hbase_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest7() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_solr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest8() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_hbase_solr/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest9() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_hbase_solr_impala/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest10() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_impala_spark_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest11() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_yarn_impala_spark_hbase_hive/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  @Test
  public void testMemoryConfig20Hosts64GB4CoresSystest12() throws Exception {
    String testCaseDir = TEST_CASE_DIR_SYSTEST + "/real_mr_spark_hbase/";
    testMemoryConfigInternal("cluster", testCaseDir + "cm_deployment.json",
        testCaseDir + "hosts.json");
  }

  // Prints the AutoConfigs for MemoryParamSpecs for debugging
  private String printAutoConfigs(RulesCluster rc) {
    // Output accumulates here and is also echoed to standard out line by line, so the caller gets
    // the same text that was printed.
    String str = "";

    // A new list is built from the configs before sorting, so the sort does not reorder the
    // collection held by the RulesCluster.
    List<AutoConfig> configs = Lists.newArrayList(rc.getAutoConfigs());
    // Sorting by template name gives a stable, comparable listing; Collections.sort keeps configs
    // with equal template names in their original relative order.
    Collections.sort(configs, new Comparator<AutoConfig>() {
        @Override
        public int compare(AutoConfig a1, AutoConfig a2) {
          return a1.getParamSpec().getTemplateName().compareTo(a2.getParamSpec().getTemplateName());
        }
      });

    for (AutoConfig config : configs) {
      // Only configs whose parameter is a MemoryParamSpec are reported; every other kind of
      // auto-config is skipped.
      if (!(config.getParamSpec() instanceof MemoryParamSpec)) {
        continue;
      }

      str += config.toString() + "\n";
      System.out.println(config);
    }
    return str;
  }

  // Method that does the actual work of reading the JSON files and asserting
  // the results. You should use this as the entry point to testing each
  // individual cluster.
  private void testMemoryConfigInternal(final String clusterName,
      final String cmfDeploymentJSONFileName) throws Exception {
    // The work runs through a RunnableWithCmfEM callback that receives the entity manager to use
    // for every database step of this test.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        try {
          // The prefix variant of the analyzer factory takes only the deployment prefix and the
          // cluster name.
          SupportBundleAnalyzer analyzer = SupportBundleAnalyzer
              .createAnalyzerUsingDeploymentAndHostFilesPrefix(
                  cmfDeploymentJSONFileName, clusterName);
          runAutoConfigAndPerformValidation(cmfEM, analyzer, clusterName);
        } catch (Exception e) {
          // run declares no checked exceptions, so any failure, including a parse or version
          // error, is wrapped with its cause intact and fails the test.
          throw new RuntimeException(e);
        }
      }
    });
  }

  // This is the same method as above, but takes the hosts and deployment
  // as two separate files.
  private void testMemoryConfigInternal(final String clusterName,
      final String cmfDeploymentJSONFileName, final String hostsJSONFileName)
          throws Exception {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        try {
          // The two-file factory reads the deployment JSON and the hosts JSON separately, together
          // with the cluster name.
          SupportBundleAnalyzer analyzer = SupportBundleAnalyzer
              .createAnalyzerUsingDeploymentAndHostFile(
                  cmfDeploymentJSONFileName, hostsJSONFileName, clusterName);
          runAutoConfigAndPerformValidation(cmfEM, analyzer, clusterName);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Drives one full pass: create the cluster, persist the hosts, pick the service types, lay out
   * and configure services, apply the auto-configs, then validate. The JUnit assertion at the end
   * decides pass or fail.
   */
  private void runAutoConfigAndPerformValidation(CmfEntityManager cmfEM,
      SupportBundleAnalyzer analyzer, String clusterName)
      throws ParamParseException, VersionChangeException {
    // The same release is used to create the cluster, to build the RulesCluster and to run the
    // validation, so all three steps work against one CDH version.
    Release cdhVersion = analyzer.getCdhVersion();
    DbCluster cluster = om.createCluster(cmfEM, clusterName, cdhVersion);

    Collection<DbHost> allHosts = analyzer.getHosts();

    // Each host is persisted before the analyzer sets its heartbeat, so the heartbeat is applied
    // to a host already known to the entity manager.
    for (DbHost host : allHosts) {
      cmfEM.persistHost(host);

      analyzer.setHeartbeat(host);
    }

    // Flushing pushes the pending host inserts to the database before the following steps read
    // cluster and host data.
    cmfEM.flush();
    cmfEM.getDisplayNamesForServices();

    List<String> serviceTypes = analyzer.getServiceTypes();
    // The analyzer's list is filtered in place, so the RulesCluster below receives only service
    // types that have a registered handler.
    removeUnsupportedServices(serviceTypes, cluster);
    boolean isNavigatorRolePresent = analyzer.isNavigatorPresent();
    // No service dependencies are supplied, so the map handed to RulesCluster is empty and
    // immutable.
    Map<String, String> dependencies = Collections.emptyMap();
    RulesCluster rc = new RulesCluster(sdp, cluster, allHosts, serviceTypes,
        isNavigatorRolePresent, cdhVersion, dependencies);
    // Role-to-host placement is computed before the services are created and configured from it.
    rc.computeServiceRoleHostMap();
    rc.createAndConfigureServices(cmfEM, om);

    // The comparator is built from the same handler registry used to filter services, and
    // AutoConfigCollection uses it when applying the configs.
    AutoConfigComparator cmp = new AutoConfigComparator(shr);
    AutoConfigCollection acc = new AutoConfigCollection(
        rc.getAutoConfigs(), cmp);
    // Applying the collection writes the chosen values through om and the entity manager, which
    // the validation step then reads.
    acc.applyAutoConfigs(cmfEM, om);

    // Validation checks the stored heap settings for this release and returns false when any check
    // fails, printing the details itself, so the assertion message points back to that output.
    boolean noError = MemoryHeapSizeRulesHelper.performValidation(shr,
        cdhVersion, cmfEM);
    Assert.assertTrue("Performance validation failed. "
        + "Please see previous error messages for more information.", noError);
  }

  /**
   * Removal happens in a second pass because removing from the list while the for-each loop is
   * iterating over it would throw a ConcurrentModificationException. The list must be mutable; an
   * empty list leaves nothing to remove.
   */
  private void removeUnsupportedServices(List<String> serviceTypes,
      DbCluster cluster) {
    List<String> toBeRemoved = Lists.newLinkedList();
    for (String serviceType : serviceTypes) {
      // Handler lookup uses the upper-cased type, for example "hbase" is looked up as "HBASE",
      // while the entry later removed keeps its original spelling.
      ServiceHandler sh = shr.get(serviceType.toUpperCase(), cluster);
      if (sh == null) {
        toBeRemoved.add(serviceType);
      }
    }

    for (String serviceType : toBeRemoved) {
      // remove(Object) drops only the first matching entry. A type listed twice is also added to
      // toBeRemoved twice, so both copies are removed: for ["x", "x"] with no handler, two
      // removals empty the list.
      serviceTypes.remove(serviceType);
    }
  }
}
