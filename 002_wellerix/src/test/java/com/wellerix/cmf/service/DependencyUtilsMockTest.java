/*
 * Tests which sets of existing services the add-service wizard may offer as dependencies for a new
 * service of a given type, as computed by
 * DependencyUtils.findPossibleDependenciesForAddServiceWizard. Each test builds a mock cluster of
 * services and then calls verifyPossibleDependencies. Some tests build a compute cluster on top of
 * a base cluster's services, and one registers a made-up FOO service type with its own dependency
 * specs. That helper compares candidate sets by service name only. Some tests change a config
 * between two checks to show how existing dependencies narrow the candidates.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DependencyUtilsMockTest extends MockBaseTest {

  /**
   * Runs once before any test in the class and passes the Ranger, Ranger KMS and Ranger KMS KTS
   * bundles to the shared base setup, which testRangerKms and testRangerKmsKts rely on.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // We need to preload the CSD bundles needed for the tests
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getRangerBundle(),
        CsdTestUtils.getRangerKmsBundle(), CsdTestUtils.getRangerKmsKtsBundle()));
  }

  /**
   * Release shared by the first three tests and by the FOO service handler and its config spec.
   */
  private static final Release RELEASE = CdhReleases.CDH5_7_0;
  /**
   * Service type of the made-up service registered in testOverlappingAltDepTypes; it holds the
   * same string as the "FOO" literal used in that test's first check.
   */
  private static final String FOO_ST = "FOO";

  /**
   * Required dependency that only a HIVE service can satisfy.
   */
  private static final ServiceTypeParamSpec FOO_HIVE_DEP = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.foo.hive_dependency")
      .templateName("hive_service")
      .addServiceType("HIVE")
      .required(true)
      .build();

  /**
   * Required dependency satisfied by either MAPREDUCE or YARN; it shares YARN with
   * FOO_YARN_ZK_DEP, which is the overlap testOverlappingAltDepTypes checks.
   */
  private static final ServiceTypeParamSpec FOO_MR_YARN_DEP = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.foo.mr_yarn_dependency")
      .templateName("mr_yarn_service")
      .addServiceType("MAPREDUCE")
      .addServiceType("YARN")
      .required(true)
      .build();

  /**
   * Required dependency satisfied by either YARN or ZOOKEEPER.
   */
  private static final ServiceTypeParamSpec FOO_YARN_ZK_DEP = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.foo.yarn_zk_dependency")
      .templateName("yarn_zk_service")
      .addServiceType("YARN")
      .addServiceType("ZOOKEEPER")
      .required(true)
      .build();

  @Test
  public void testExcludeConflictingDirectDependencies() throws Exception {
    // OOZIE can depend directly on either MAPREDUCE or YARN, but it can't depend on both at the
    // same time. HDFS is part of every candidate set.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HDFS", "MAPREDUCE", "YARN", "HIVE")
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService mr = cluster.getService("mapreduce1");
    DbService yarn = cluster.getService("yarn1");
    DbService hive = cluster.getService("hive1");

    // MAPREDUCE and YARN never appear in the same expected set, and HIVE appears only together
    // with YARN and HDFS.
    verifyPossibleDependencies(cluster.getCluster(), "OOZIE", ImmutableSet.of(
        ImmutableSet.of(mr, hdfs),
        ImmutableSet.of(yarn, hdfs),
        ImmutableSet.of(hive, yarn, hdfs)));
  }

  @Test
  public void testExcludeConflictingIndirectDependencies() throws Exception {
    // Make sure we don't include conflicts like HUE -> HIVE -> MAPREDUCE and HUE -> OOZIE ->
    // YARN.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HDFS", "MAPREDUCE", "YARN", "HIVE", "OOZIE")
        .satisfyDependency("oozie1", "mapreduce1")
        .build();
    // With OOZIE depending on MAPREDUCE, no candidate set is found for HUE.
    verifyPossibleDependencies(cluster.getCluster(), "HUE", ImmutableSet.of());

    DbService hdfs = cluster.getService("hdfs1");
    DbService yarn = cluster.getService("yarn1");
    DbService hive = cluster.getService("hive1");
    DbService oozie = cluster.getService("oozie1");

    // Switch the OOZIE dep to YARN; now a single candidate set remains for HUE.
    createConfig(oozie, OozieParams.MAPREDUCE_YARN, yarn);
    // With OOZIE pointing at YARN, the one expected set holds HDFS, YARN, HIVE and OOZIE, and
    // MAPREDUCE is in no set.
    verifyPossibleDependencies(cluster.getCluster(), "HUE",
        ImmutableSet.of(ImmutableSet.of(hdfs, yarn, hive, oozie)));
  }

  @Test
  public void testOverlappingAltDepTypes() throws Exception {
    // Here we have a FOO service that depends on HIVE, on MAPREDUCE or YARN, and on YARN or
    // ZOOKEEPER.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .services("HDFS", "MAPREDUCE", "YARN", "HIVE", "ZOOKEEPER")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .build();

    // FOO's spec holds only the three service-type dependencies above plus an empty second set.
    // Registering a handler for it under RELEASE lets the lookup treat FOO like any other service
    // type.
    ConfigSpec fooCs = new ConfigSpecImpl(
        ImmutableSet.of(
            FOO_MR_YARN_DEP,
            FOO_YARN_ZK_DEP,
            FOO_HIVE_DEP),
        ImmutableSet.of(),
        RELEASE);
    createServiceHandler(FOO_ST, RELEASE, fooCs);

    DbService hdfs = cluster.getService("hdfs1");
    DbService yarn = cluster.getService("yarn1");
    DbService hive = cluster.getService("hive1");
    DbService mr = cluster.getService("mapreduce1");
    DbService zk = cluster.getService("zookeeper1");

    // Simple case: YARN satisfies both alternative dependencies.
    verifyPossibleDependencies(cluster.getCluster(), "FOO", ImmutableSet.of(
        ImmutableSet.of(hive, yarn, hdfs)
    ));

    // Once HDFS depends on ZOOKEEPER and HIVE on HDFS, no combination is acceptable.
    createConfig(hdfs, HdfsParams.ZOOKEEPER, zk);
    createConfig(hive, HiveParams.DFS_CONNECTOR, hdfs);
    // Same lookup as the first check, now expected to return no candidate set at all.
    verifyPossibleDependencies(cluster.getCluster(), FOO_ST, ImmutableSet.of());
  }

  @Test
  public void testBasicCompute() throws Exception {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN", "HIVE", "SENTRY")
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbService sentry = cluster.getService("sentry1");

    // The compute cluster has only its own HDFS and receives HDFS, HIVE and SENTRY from the first
    // cluster through baseServices.
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS")
        .baseServices(hdfs, hive, sentry)
        .build();

    // YARN in the compute cluster can only use the compute cluster's HDFS.
    DbService hdfscc = compute.getService("hdfs1");
    verifyPossibleDependencies(compute.getCluster(), "YARN", ImmutableSet.of(
        ImmutableSet.of(hdfscc)
    ));
    // No candidate set is found for IMPALA here.
    verifyPossibleDependencies(compute.getCluster(), "IMPALA", ImmutableSet.of());
  }

  @Test
  public void testHueComputePre62() throws Exception {
    // HUE in a CDH 6.2.0 compute cluster needs OOZIE, YARN and the data context connector;
    // IMPALA is optional.

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN", "HIVE", "SENTRY")
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbService sentry = cluster.getService("sentry1");

    // The compute cluster has its own HDFS, OOZIE, IMPALA and YARN; HDFS, HIVE and SENTRY of the
    // base cluster are passed in as base services.
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "OOZIE", "IMPALA", "YARN")
        .baseServices(hdfs, hive, sentry)
        .build();

    DbService oozie = compute.getService("oozie1");
    DbService yarn = compute.getService("yarn1");
    DbService impala = compute.getService("impala1");
    // The connector is looked up by service type rather than by name; get() throws
    // NoSuchElementException if the compute cluster holds none, which fails the test.
    DbService dcc = compute.getAllServices().stream()
        .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
        .findFirst().get();

    // Both expected sets hold OOZIE, YARN and the connector and differ only by IMPALA.
    verifyPossibleDependencies(compute.getCluster(), "HUE", ImmutableSet.of(
        ImmutableSet.of(impala, dcc, yarn, oozie),
        ImmutableSet.of(oozie, dcc, yarn)
    ));
  }

  @Test
  public void testHueComputePost62() throws Exception {
    // Like testHueComputePre62(), but on CDH 6.2.1 and with IMPALA depending on YARN.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_1)
        .services("HDFS", "YARN", "HIVE", "SENTRY")
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbService sentry = cluster.getService("sentry1");

    // The only setup difference from the 6.2.0 test, besides the version, is that IMPALA's
    // dependency on YARN is set while building the compute cluster.
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_1)
        .services("HDFS", "OOZIE", "IMPALA", "YARN")
        .baseServices(hdfs, hive, sentry)
        .satisfyDependency("impala1", "yarn1")
        .build();

    DbService oozie = compute.getService("oozie1");
    DbService yarn = compute.getService("yarn1");
    DbService impala = compute.getService("impala1");
    DbService dcc = compute.getAllServices().stream()
        .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
        .findFirst().get();

    // Four sets are expected here instead of two, including one holding IMPALA and YARN without
    // OOZIE, and one holding the connector alone.
    verifyPossibleDependencies(compute.getCluster(), "HUE", ImmutableSet.of(
        ImmutableSet.of(oozie, dcc, yarn, impala),
        ImmutableSet.of(dcc, impala, yarn),
        ImmutableSet.of(oozie, dcc, yarn),
        ImmutableSet.of(dcc)
    ));
  }

  @Test
  public void testRangerKms() throws Exception {
    // The cluster already holds a ranger_kms1 service, and the single expected set for RANGER_KMS
    // includes that service along with HDFS, RANGER, SOLR and ZOOKEEPER.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "RANGER", "RANGER_KMS", "SOLR", "ZOOKEEPER")
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService ranger = cluster.getService("ranger1");
    DbService rangerKms = cluster.getService("ranger_kms1");
    DbService solr = cluster.getService("solr1");
    DbService zk = cluster.getService("zookeeper1");

    verifyPossibleDependencies(cluster.getCluster(), "RANGER_KMS", ImmutableSet.of(
        ImmutableSet.of(hdfs, ranger, rangerKms, solr, zk)
    ));
  }

  @Test
  public void testRangerKmsKts() throws Exception {
    // Same shape as testRangerKms for the KTS variant: the one expected set includes the existing
    // ranger_kms_kts1 service with HDFS, RANGER, SOLR and ZOOKEEPER.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "RANGER", "RANGER_KMS_KTS", "SOLR", "ZOOKEEPER")
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService ranger = cluster.getService("ranger1");
    DbService rangerKmsKts = cluster.getService("ranger_kms_kts1");
    DbService solr = cluster.getService("solr1");
    DbService zk = cluster.getService("zookeeper1");

    verifyPossibleDependencies(cluster.getCluster(), "RANGER_KMS_KTS", ImmutableSet.of(
        ImmutableSet.of(hdfs, ranger, rangerKmsKts, solr, zk)
    ));
  }

  // Helpers

  /**
   * Calls {@code DependencyUtils#findPossibleDependenciesForAddServiceWizard} and
   * asserts that the result is equal to the expected set of dependency sets. Returns the set of
   * dependency sets that was returned by the query.
   */
  private Set<Set<DbService>> verifyPossibleDependencies(
      DbCluster cluster,
      String serviceType,
      Set<? extends Set<DbService>> expectedCandidates) throws Exception {
    // The cluster's own CDH version is passed, so a compute cluster is checked against the version
    // it was built with.
    Set<Set<DbService>> candidates =
        DependencyUtils.findPossibleDependenciesForAddServiceWizard(
            em, shr, cluster, serviceType, cluster.getCdhVersion());

    // Candidates are turned into sets of service names, so the comparison does not depend on how
    // DbService defines equality. Because both levels are sets, neither the order of candidates
    // nor the order inside a set matters: {hdfs1, yarn1} equals {yarn1, hdfs1}. Two candidates
    // with the same names collapse into one entry.
    Function<Set<DbService>, Set<String>> namesExtractor =
        set -> set.stream().map(DbService::getName).collect(Collectors.toSet());
    Set<Set<String>> expectedNames = expectedCandidates.stream()
        .map(namesExtractor)
        .collect(Collectors.toSet());
    Set<Set<String>> actualNames = candidates.stream()
        .map(namesExtractor)
        .collect(Collectors.toSet());

    Assert.assertEquals(expectedNames, actualNames);
    // Returns the raw candidate sets; the tests here ignore the returned value.
    return candidates;
  }

}
