/*
 * Builds one small cluster for the whole class. Each test then fills a list of pre-upgrade check
 * results, passes it to PreUpgradeChecksMerger, wraps the merged map in a cluster report, and
 * compares that report's JSON with a fixture file. The cluster and its role handles are static and
 * set once in setupTest, so the tests only read them. The merger and the result list are rebuilt
 * before every test, so nothing carries over between tests. The tests vary how many services,
 * check types and states are fed in, from an empty list up to many of each. Setting the class's
 * Generate system property rewrites the fixtures instead of checking them.
 */
package com.wellerix.cmf.service.upgrade;

import static com.wellerix.cmf.service.upgrade.CheckInfo.of;
import static com.wellerix.cmf.service.upgrade.PreUpgradeCheckContext.roleOf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PreUpgradeChecksMergerTest extends BaseTest {

  /**
   * This is a relative path, so new File resolves it against the working directory. The fixtures
   * are found only when the tests run from the directory that contains src/test/resources.
   */
  private final static String RESOURCE_ROOT_DIR = "src/test/resources";
  /**
   * Subdirectory below the class's own fixture folder that holds every JSON fixture used by these
   * tests.
   */
  private final static String SERVICE_CHECKS_PREFIX = "serviceChecks";

  /**
   * Both fields are recreated in initialize before each test, so each test starts with a new
   * merger and an empty list.
   */
  PreUpgradeChecksMerger merger;
  List<PreUpgradeCheckResult> results;
  /**
   * Set once in setupTest and read by constructClusterReport for the report's name, UUID and
   * version fields.
   */
  static DbCluster cluster;

  /**
   * Role handles loaded at the end of setupTest. Tests pass them through roleOf so each result
   * records which role it came from. Host h4 carries no role at all.
   */
  private static DbRole solr1_ss1;
  private static DbRole solr1_ss2;
  private static DbRole solr1_ss3;
  private static DbRole hdfs1_nn1;
  private static DbRole hdfs1_dn1;
  private static DbRole hdfs1_dn2;
  private static DbRole hive1_hms1;
  private static DbRole hive1_hs21;

  /**
   * Runs once before any test. The CLI commands create four hosts, one cluster, five services and
   * roles on h1 to h3, and link solr1 and hdfs1 to zookeeper1. A transaction then sets the host
   * addresses, attaches every host to the cluster, pins the UUID, and starts hosts and services.
   * The commit and close in finally run whether or not a step throws.
   */
  @BeforeClass
  public static void setupTest() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createhost h1 h1 1.1.1.1 /default",
          "createhost h2 h2 2.2.2.2 /default",
          "createhost h3 h3 3.3.3.3 /default",
          "createhost h4 h4 4.4.4.4 /default",
          "createcluster cluster1 6.0.0",
          "createservice hdfs1 HDFS",
          "createservice zookeeper1 ZOOKEEPER",
          "createservice mgmt1 MGMT",
          "createservice hive1 HIVE",
          "createservice solr1 SOLR",
          "createrole hdfs1_nn1 hdfs1 h1 NAMENODE",
          "createrole hdfs1_dn1 hdfs1 h1 DATANODE",
          "createrole hdfs1_dn2 hdfs1 h2 DATANODE",
          "createrole zookeeper1_s1 zookeeper1 h1 SERVER",
          "createrole mgmt1_nav1 mgmt1 h1 NAVIGATOR",
          "createrole solr1_ss1 solr1 h1 SOLR_SERVER",
          "createrole solr1_ss2 solr1 h2 SOLR_SERVER",
          "createrole solr1_ss3 solr1 h3 SOLR_SERVER",
          "createrole hive1_hms1 hive1 h2 HIVEMETASTORE",
          "createrole hive1_hs21 hive1 h3 HIVESERVER2",
          "createconfig zookeeper_service zookeeper1 solr1",
          "createconfig hdfs_service hdfs1 solr1",
          "createconfig zookeeper_service zookeeper1 hdfs1",
          "createconfig dfs_name_dir_list /foo hdfs1 hdfs1_nn1"
      ));
      em.begin();

      DbHost host1 = em.findHostByHostId("h1");
      host1.setIpAddress("1.1.1.1");
      DbHost host2 = em.findHostByHostId("h2");
      host2.setIpAddress("2.2.2.2");
      DbHost host3 = em.findHostByHostId("h3");
      host3.setIpAddress("3.3.3.3");
      DbHost host4 = em.findHostByHostId("h4");
      host4.setIpAddress("4.4.4.4");
      cluster = em.findClusterByName("cluster1");
      // The UUID is written into every report. It is cleared and pinned to a constant so the
      // serialized JSON stays identical across runs and equal to the fixtures.
      cluster.clearUuid();
      cluster.setUuid("87352b9c-50f0-41fb-b316-0fe155c32bee");
      // All four hosts, including the role-less h4, are placed in cluster1.
      host1.setCluster(cluster);
      host2.setCluster(cluster);
      host3.setCluster(cluster);
      host4.setCluster(cluster);

      // start all hosts and the solr, zookeeper and hdfs services
      TestUtils.startAllHosts(em, Enums.HostCDHVersion.CDH5);
      // hive1 and mgmt1 stay unstarted, even though several tests report results for hive1 roles.
      TestUtils.startService(em, "solr1", shr);
      TestUtils.startService(em, "zookeeper1", shr);
      TestUtils.startService(em, "hdfs1", shr);

      // Looked up inside the transaction and kept in static fields, so the tests can use them
      // after the entity manager is closed.
      solr1_ss1 = em.findRoleByName("solr1_ss1");
      solr1_ss2 = em.findRoleByName("solr1_ss2");
      solr1_ss3 = em.findRoleByName("solr1_ss3");
      hdfs1_nn1 = em.findRoleByName("hdfs1_nn1");
      hdfs1_dn1 = em.findRoleByName("hdfs1_dn1");
      hdfs1_dn2 = em.findRoleByName("hdfs1_dn2");
      hive1_hms1 = em.findRoleByName("hive1_hms1");
      hive1_hs21 = em.findRoleByName("hive1_hs21");
    } catch (Exception e) {
      // Any setup failure is rethrown unchecked, which fails the class before any test runs.
      throw new RuntimeException("Failed to setup test.", e);
    } finally {
      em.commit();
      em.close();
    }
  }

  @Before
  public void initialize() {
    merger = new PreUpgradeChecksMerger();
    results = Lists.newArrayList();
  }

  @AfterClass
  public static void after() {
    // Removes what setupTest created, once every test in the class has run.
    cleanDatabase();
  }

  /**
   * Edge case: an empty result list still goes through the merge, report and JSON comparison, so
   * the fixture pins what the report looks like with no checks at all.
   */
  @Test
  public void test0Service0CheckType0State() {
    run(results, SERVICE_CHECKS_PREFIX, "0-service-0-checkType-0-state");
  }

  @Test
  public void test1Service1CheckType1State() {
    // Each result pairs a role, a CheckInfo built from a type message with null as its second
    // argument, and a message. The factory used (ok, warning or error) sets the result's state.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
            MessageWithArgs.of("ss-check1-ok-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "1-service-1-checkType-1-state");
  }

  @Test
  public void test1Service1CheckTypeNStates() {
    // One check type is reported by three roles of the same service in three different states, so
    // the merger must split a single check into three state groups.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-ok-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(solr1_ss2), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-error-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(solr1_ss3), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-warning-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "1-service-1-checkType-N-states");
  }

  @Test
  public void test1ServiceNCheckTypes1State() {
    // Three check types come from one service, all ok, so the service gets three check entries
    // with one state each.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss2), of(
            MessageWithArgs.of("ss-check2-type"), null),
        MessageWithArgs.of("ss-check2-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss3), of(
            MessageWithArgs.of("ss-check3-type"), null),
        MessageWithArgs.of("ss-check3-ok-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "1-service-N-checkTypes-1-state");
  }

  @Test
  public void testNServices1CheckType1State() {
    // One ok result each from solr1, hdfs1 and hive1, so the top level of the merged map holds
    // three services.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hdfs1_dn1), of(
            MessageWithArgs.of("hdfs-dn-check1-type"), null),
        MessageWithArgs.of("hdfs-dn-check1-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("hive-hms-check1-type"), null),
        MessageWithArgs.of("hive-hms-check1-ok-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "N-services-1-checkType-1-state");
  }

  @Test
  public void test1ServiceNCheckTypesNStates() {
    // solr1_ss1 reports two check types, and check2 comes from two roles in different states.
    // solr1_ss3 reports check3 three times, as error, warning and ok.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check2-type"), null),
        MessageWithArgs.of("ss-check2-ok-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(solr1_ss2), of(
            MessageWithArgs.of("ss-check2-type"), null),
        MessageWithArgs.of("ss-check2-warning-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(solr1_ss3), of(
            MessageWithArgs.of("ss-check3-type"), null),
        MessageWithArgs.of("ss-check3-error-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(solr1_ss3), of(
            MessageWithArgs.of("ss-check3-type"), null),
        MessageWithArgs.of("ss-check3-warning-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss3), of(
            MessageWithArgs.of("ss-check3-type"), null),
        MessageWithArgs.of("ss-check3-ok-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "1-service-N-checkTypes-N-states");
  }

  @Test
  public void testNServices1CheckTypeNStates() {
    // The same check type is reported by three services, so grouping must keep it apart per
    // service. hive1_hms1 reports it four times, twice as error with different messages.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hdfs1_dn1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(hdfs1_dn1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-warning-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-warning-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-error-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "N-service-1-checkType-N-states");
  }

  @Test
  public void testNServicesNCheckTypes1State() {
    // Several check types per service, with more than one role inside hdfs1 (hdfs1_dn1 and
    // hdfs1_nn1) and inside hive1 (hive1_hms1 and hive1_hs21). Each check has a single state.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hdfs1_dn1), of(
            MessageWithArgs.of("hdfs-dn-check1-type"), null),
        MessageWithArgs.of("hdfs-dn-check1-type-error-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hdfs1_nn1), of(
            MessageWithArgs.of("hdfs-nn-check1-type"), null),
        MessageWithArgs.of("hdfs-nn-check1-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("hive-hms-check1-type"), null),
        MessageWithArgs.of("hive-hms-check1-type-error-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("hive-hms-check2-type"), null),
        MessageWithArgs.of("hive-hms-check2-type-warning-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hive1_hs21), of(
            MessageWithArgs.of("hive-hs2-check1-type"), null),
        MessageWithArgs.of("hive-hs2-check1-type-error-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "N-service-N-checkTypes-1-state");
  }

  @Test
  public void testNServicesNCheckTypesNStates() {
    // Combines the earlier shapes: many services, several check types per service and several
    // states per check, including repeated results from the same role.
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check1-type"), null),
        MessageWithArgs.of("ss-check1-type-error-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss1), of(
            MessageWithArgs.of("ss-check2-type"), null),
        MessageWithArgs.of("ss-check2-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss2), of(
            MessageWithArgs.of("ss-check2-type"), null),
        MessageWithArgs.of("ss-check2-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(solr1_ss3), of(
            MessageWithArgs.of("ss-check2-type"), null),
        MessageWithArgs.of("ss-check2-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hdfs1_dn1), of(
            MessageWithArgs.of("hdfs-dn-check1-type"), null),
        MessageWithArgs.of("hdfs-dn-check1-type-error-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hdfs1_nn1), of(
            MessageWithArgs.of("hdfs-nn-check1-type"), null),
        MessageWithArgs.of("hdfs-nn-check1-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hdfs1_nn1), of(
            MessageWithArgs.of("hdfs-nn-check2-type"), null),
        MessageWithArgs.of("hdfs-nn-check2-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hdfs1_dn1), of(
            MessageWithArgs.of("hdfs-dn-check2-type"), null),
        MessageWithArgs.of("hdfs-dn-check1-type-error-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(hdfs1_dn2), of(
            MessageWithArgs.of("hdfs-dn-check2-type"), null),
        MessageWithArgs.of("hdfs-dn-check2-type-warning-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.warning(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-warning-message")
    ));
    results.add(PreUpgradeCheckResult.ok(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-ok-message")
    ));
    results.add(PreUpgradeCheckResult.error(
        roleOf(hive1_hms1), of(
            MessageWithArgs.of("shared-check-type"), null),
        MessageWithArgs.of("shared-check-type-error-message")
    ));

    run(results, SERVICE_CHECKS_PREFIX, "N-service-N-checkTypes-N-states");
  }

  /**
   * Merges the given results, builds a report for the static cluster and serializes it. It then
   * either checks the fixture named by subDir and fixtureName or rewrites it.
   */
  private void run(List<PreUpgradeCheckResult> results, String subDir, String fixtureName) {
    try {
      // Results are nested by service, then check, then state, then a string key, with a sorted
      // set at the bottom. Every level is a TreeMap or TreeSet, so iteration follows key order,
      // which keeps the JSON output order stable for exact comparison.
      TreeMap<ServiceInfo, TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>> resultsMap =
          merger.mergeServiceChecks(results);

      PreUpgradeCheckReport report = constructClusterReport(resultsMap, cluster);
      String actualJson = JsonUtil2.valueAsString(report, true);

      // Example: for fixture 1-service-1-checkType-1-state with a / separator, this yields
      // /com/wellerix/cmf/service/upgrade/PreUpgradeChecksMergerTest/serviceChecks/1-service-1-checkType-1-state.json.
      // The next line then prefixes it with src/test/resources.
      String resourcePath = String.format("/%s/%s/%s%s",
          // Replace . with the path separator
          this.getClass().getCanonicalName().replace(".", File.separator),
          subDir,
          fixtureName,
          ".json");
      String fixturePath = RESOURCE_ROOT_DIR + resourcePath;
      File fixtureFile = new File(fixturePath);

      // Boolean.getBoolean reads the system property PreUpgradeChecksMergerTestGenerate and is
      // true only when its value equals true, ignoring case. In that case the actual JSON
      // overwrites the fixture and nothing is asserted. Otherwise the fixture must match character
      // for character, whitespace and ordering included.
      String prop = getClass().getSimpleName() + "Generate";
      boolean generate = Boolean.getBoolean(prop);
      if (generate) {
        FileUtils.writeStringToFile(fixtureFile, actualJson);
      } else {
        String expectedJson = FileUtils.readFileToString(fixtureFile);
        Assert.assertEquals(expectedJson, actualJson);
      }
    } catch (IOException ignored) {
      // A missing or unreadable fixture surfaces as an unchecked exception, so the test errors
      // instead of passing.
      throw new RuntimeException(ignored);
    }
  }

  /**
   * Fills the report header from the cluster's name, UUID and version, with the literal 5.7 as the
   * third argument, and passes the merged map through.
   */
  private PreUpgradeCheckReport constructClusterReport(
      TreeMap<ServiceInfo,
          TreeMap<CheckInfo,
              TreeMap<PreUpgradeCheckResult.State,
                  TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>> serviceChecks,
      DbCluster cluster
  ) {
    return PreUpgradeCheckReport.of(
        cluster.getName(), cluster.getUuid(), "5.7", cluster.getVersion().toString(),
        serviceChecks
    );
  }
}
