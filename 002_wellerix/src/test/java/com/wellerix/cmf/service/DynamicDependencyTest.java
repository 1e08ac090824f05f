/*
 * Tests how service dependencies are computed for the add service wizard. setupServices builds
 * three clusters of services, and the dependency configs it creates are what DependencyUtils reads
 * back. The tests check unsatisfied and satisfied dependencies, the candidate dependency sets
 * offered for a new service, single dependency lookups, dependent services, and dependency
 * ordering. Each test first calls setupServices, then opens a CmfEntityManager in a transaction
 * and closes it in a finally block. tearDown empties the database after every test.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.flume.FlumeParams;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Test dynamic dependency computation used during add service wizard.
 */
public class DynamicDependencyTest extends AbstractServiceTest {

  /**
   * Creates clusters and services under the given version checkpoint id. In each createConfig
   * call, the second name is the service that is depended on and the third is the service holding
   * the config. Each config is created only after both services it names exist. The resulting
   * graph is the fixture that every expected count and order below is derived from.
   */
  private void setupServices(long versionCheckpointId) {
    // Three clusters. cluster1 and cluster2 each have hdfs, mapreduce,
    // zookeeper, hbase, hive, hue, oozie and impala; cluster1 also has flume
    // and cluster2 also has yarn.
    TestUtils.createCluster(emf, sdp, "cluster1", versionCheckpointId);
    // cluster1 services. Only hdfs0 and zookeeper0 get no dependency config of their own, so they
    // are the roots of the cluster1 graph.
    TestUtils.createService(emf, sdp, "hdfs0", "HDFS",
        "cluster1");
    TestUtils.createService(emf, sdp, "mapreduce0", "MAPREDUCE",
        "cluster1");
    TestUtils.createService(emf, sdp, "zookeeper0", "ZOOKEEPER",
        "cluster1");
    TestUtils.createService(emf, sdp, "hbase0", "HBASE",
        "cluster1");
    TestUtils.createService(emf, sdp, "hive0", "HIVE",
        "cluster1");
    TestUtils.createService(emf, sdp, "hue0", "HUE",
        "cluster1");
    TestUtils.createService(emf, sdp, "flume0", "FLUME",
        "cluster1");

    // mapreduce0 depends on hdfs0. hbase0, flume0 and impala0 also depend on hdfs0, which gives
    // hdfs0 four direct dependents in testGetDependentServices.
    TestUtils.createConfig(emf, sdp,
        MapReduceParams.DFS_CONNECTOR.getTemplateName(), "hdfs0", "mapreduce0",
        "");
    TestUtils.createConfig(emf, sdp,
        HbaseParams.DFS_CONNECTOR.getTemplateName(), "hdfs0", "hbase0", "");
    TestUtils.createConfig(emf, sdp,
        HbaseParams.ZOOKEEPER.getTemplateName(), "zookeeper0", "hbase0", "");
    // hue0 points at hive0 through two params. It still counts as a single satisfied service,
    // because the tests compare name sets.
    TestUtils.createConfig(emf, sdp,
        HueParams.HIVE.getTemplateName(), "hive0", "hue0", "");
    TestUtils.createConfig(emf, sdp,
        HueParams.HMS.getTemplateName(), "hive0", "hue0", "");
    TestUtils.createConfig(emf, sdp,
        FlumeParams.DFS_CONNECTOR.getTemplateName(), "hdfs0", "flume0", "");

    TestUtils.createService(emf, sdp, "oozie0", "OOZIE",
        "cluster1");
    // MAPREDUCE_YARN accepts either a MapReduce or a YARN service. oozie0 and hive0 fill it with
    // mapreduce0, while cluster2 fills oozie1's with yarn1.
    TestUtils.createConfig(emf, sdp,
        OozieParams.MAPREDUCE_YARN.getTemplateName(), "mapreduce0", "oozie0",
        "");
    TestUtils.createConfig(emf, sdp,
        HiveParams.MAPREDUCE_YARN.getTemplateName(), "mapreduce0", "hive0", "");
    TestUtils.createConfig(emf, sdp,
        HueParams.OOZIE.getTemplateName(), "oozie0", "hue0", "");

    TestUtils.createService(emf, sdp, "impala0",
        "IMPALA", "cluster1");
    TestUtils.createConfig(emf, sdp,
        ImpalaParams.HIVE.getTemplateName(), "hive0", "impala0", "");
    TestUtils.createConfig(emf, sdp,
        ImpalaParams.DFS_CONNECTOR.getTemplateName(), "hdfs0", "impala0", "");
    // This hue0 to impala0 link has no cluster2 counterpart, which is why hue1 reports IMPALA as
    // an unsatisfied optional dependency.
    TestUtils.createConfig(emf, sdp,
        HueParams.IMPALA.getTemplateName(), "impala0", "hue0", "");

    TestUtils.createCluster(emf, sdp, "cluster2", versionCheckpointId);
    TestUtils.createService(emf, sdp, "hdfs1", "HDFS",
        "cluster2");
    TestUtils.createService(emf, sdp, "mapreduce1", "MAPREDUCE",
        "cluster2");
    TestUtils.createService(emf, sdp, "zookeeper1", "ZOOKEEPER",
        "cluster2");
    TestUtils.createService(emf, sdp, "hbase1", "HBASE",
        "cluster2");
    TestUtils.createService(emf, sdp, "hive1", "HIVE",
        "cluster2");
    TestUtils.createService(emf, sdp, "hue1", "HUE",
        "cluster2");

    TestUtils.createConfig(emf, sdp,
        MapReduceParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "mapreduce1",
        "");
    TestUtils.createConfig(emf, sdp,
        HbaseParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "hbase1", "");
    TestUtils.createConfig(emf, sdp,
        HbaseParams.ZOOKEEPER.getTemplateName(), "zookeeper1", "hbase1", "");
    TestUtils.createConfig(emf, sdp,
        HueParams.HIVE.getTemplateName(), "hive1", "hue1", "");
    TestUtils.createConfig(emf, sdp,
        HueParams.HMS.getTemplateName(), "hive1", "hue1", "");

    // yarn1 exists only in cluster2, so only cluster2 can offer YARN candidates in
    // testGetPossibleDependenciesInMultipleTypes.
    TestUtils.createService(emf, sdp, "yarn1", "YARN",
        "cluster2");
    TestUtils.createService(emf, sdp, "oozie1", "OOZIE",
        "cluster2");
    TestUtils.createConfig(emf, sdp,
        YarnParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "yarn1", "");
    TestUtils.createConfig(emf, sdp,
        OozieParams.MAPREDUCE_YARN.getTemplateName(), "yarn1", "oozie1", "");
    // hive1 uses mapreduce1 even though yarn1 is present, so mapreduce1 shows up among hue1's
    // transitive satisfied dependencies.
    TestUtils.createConfig(emf, sdp,
        HiveParams.MAPREDUCE_YARN.getTemplateName(), "mapreduce1", "hive1", "");
    TestUtils.createConfig(emf, sdp,
        HueParams.OOZIE.getTemplateName(), "oozie1", "hue1", "");
    TestUtils.createService(emf, sdp, "impala1",
        "IMPALA", "cluster2");
    TestUtils.createConfig(emf, sdp,
        ImpalaParams.DFS_CONNECTOR.getTemplateName(), "hdfs1", "impala1", "");
    TestUtils.createConfig(emf, sdp,
        ImpalaParams.HIVE.getTemplateName(), "hive1", "impala1", "");

    // cluster3 services have no dependency configs
    TestUtils.createCluster(emf, sdp, "cluster3", versionCheckpointId);
    // cluster3 has no HIVE or IMPALA service and no dependency configs. oozie10 is therefore left
    // unsatisfied and ordering this cluster throws, yet zookeeper10 still appears as a ZooKeeper
    // candidate in possibility sets built without a cluster.
    TestUtils.createService(emf, sdp, "hdfs10", "HDFS",
        "cluster3");
    TestUtils.createService(emf, sdp, "mapreduce10", "MAPREDUCE",
                            "cluster3");
    TestUtils.createService(emf, sdp, "hbase10", "HBASE",
                            "cluster3");
    TestUtils.createService(emf, sdp, "zookeeper10", "ZOOKEEPER",
                            "cluster3");
    TestUtils.createService(emf, sdp, "hue10", "HUE",
                            "cluster3");
    TestUtils.createService(emf, sdp, "oozie10", "OOZIE",
                            "cluster3");
  }

  /**
   * Empties the database after each test, so the next call to setupServices starts from an empty
   * store.
   */
  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testGetDependenciesInMultipleTypes() {
    // Every test passes the same checkpoint id, so all three clusters share one version.
    setupServices(5);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();

      // Oozie can depend on either MAPREDUCE or YARN
      // oozie0 uses mapreduce0, oozie1 uses yarn1, oozie10 has neither
      DbService oozie = em.findServiceByName("oozie0");
      // oozie0 has MAPREDUCE_YARN set to mapreduce0, so no required dependency is reported as
      // missing.
      ServiceHandler.DependencyList deps = DependencyUtils.getAllDependencies(
          oozie, shr, em, true);
      assertTrue(deps.getUnsatisfied().isEmpty());

      oozie = em.findServiceByName("oozie1");
      deps = DependencyUtils.getAllDependencies(oozie, shr, em, true);
      assertTrue(deps.getUnsatisfied().isEmpty());

      oozie = em.findServiceByName("oozie10");
      deps = DependencyUtils.getAllDependencies(oozie, shr, em, true);
      // oozie10 has no MAPREDUCE_YARN config. The single unsatisfied entry is named after both
      // accepted types, joined by a slash.
      assertArrayEquals(new String[] { "MAPREDUCE/YARN" },
                        deps.getUnsatisfied().toArray());
    } finally {
      em.close();
    }
  }

  @Test
  public void testGetPossibleDependenciesInMultipleTypes()
      throws DependencyUtils.UnsatisfiedDependencyException {
    setupServices(5);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();

      // Oozie can use MAPREDUCE or YARN
      // cluster1 only has MAPREDUCE
      Set<Set<DbService>> possibilities = DependencyUtils
          .findPossibleDependenciesForAddServiceWizard(em, shr,
              em.findClusterByName("cluster1"), "OOZIE",
              CdhReleases.LATEST_CDH5_RELEASE);

      // cluster1 has MapReduce but no YARN, so every candidate includes MAPREDUCE and HDFS, with
      // ZOOKEEPER and HIVE each optional: 2 × 2 = 4. The four distinct type sets checked below
      // therefore account for every possibility.
      assertEquals(4, possibilities.size());
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS",
          "ZOOKEEPER", "HIVE"), possibilities);
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS",
          "ZOOKEEPER"), possibilities);
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS", "HIVE"),
                                  possibilities);
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS"),
                                  possibilities);

      // cluster2 has both MAPREDUCE and YARN
      possibilities = DependencyUtils
          .findPossibleDependenciesForAddServiceWizard(em, shr,
              em.findClusterByName("cluster2"), "OOZIE",
              CdhReleases.LATEST_CDH5_RELEASE);
      // cluster2 adds YARN paths. MapReduce gives the same four combinations, and YARN gives two,
      // with or without ZOOKEEPER and never with HIVE: 4 + 2 = 6.
      assertEquals(6, possibilities.size());
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS",
          "ZOOKEEPER", "HIVE"), possibilities);
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS", "HIVE"),
                                  possibilities);
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS",
                                                  "ZOOKEEPER"), possibilities);
      verifyServicesInPossibility(ImmutableSet.of("YARN", "HDFS", "ZOOKEEPER"),
                                  possibilities);
      verifyServicesInPossibility(ImmutableSet.of("MAPREDUCE", "HDFS"),
                                  possibilities);
      verifyServicesInPossibility(ImmutableSet.of("YARN", "HDFS"),
                                  possibilities);
    } finally {
      em.close();
    }
  }

  @Test
  public void testGetAllDependencies2() {
    setupServices(5);
    // runInRollbackTransaction supplies the entity manager to the body, so this test needs no
    // try/finally of its own.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override public void run(CmfEntityManager em) {
          DbService hue0 = em.findServiceByName("hue0");
          ServiceHandler.DependencyList deps0 =
              DependencyUtils.getAllDependencies(hue0, shr, em, true);

          assertTrue(deps0.getUnsatisfied().isEmpty());
          // hue0 has no config for HBASE, ZOOKEEPER, SQOOP, SOLR or YARN, so these are the
          // optional dependencies left open. HBASE and ZOOKEEPER are listed even though hbase0 and
          // zookeeper0 exist in cluster1.
          assertEquals(
              Sets.newHashSet("HBASE", "ZOOKEEPER", "SQOOP", "SOLR", "YARN"),
              new HashSet<String>(deps0.getUnsatisfiedOptional()));
          // Satisfied dependencies are transitive. hue0 has no direct config to hdfs0 or
          // mapreduce0, but reaches them through hive0, oozie0 and impala0. copyOf drops duplicate
          // names.
          assertEquals(ImmutableSet.of("hdfs0",
                  "mapreduce0", "impala0", "oozie0", "hive0"),
              ImmutableSet.copyOf(DependencyUtils.servicesToNameList(deps0
                  .getSatisfied())));

          DbService hue1 = em.findServiceByName("hue1");
          ServiceHandler.DependencyList deps1 =
              DependencyUtils.getAllDependencies(hue1, shr, em, true);

          assertTrue(deps1.getUnsatisfied().isEmpty());
          // Unlike hue0, hue1 lists IMPALA as an unsatisfied optional dependency and no longer
          // lists YARN. YARN is satisfied through oozie1's link to yarn1.
          assertEquals(
              Sets.newHashSet("IMPALA", "HBASE", "ZOOKEEPER", "SQOOP", "SOLR"),
              new HashSet<String>(deps1.getUnsatisfiedOptional()));
          assertEquals(ImmutableSet.of(
              "hdfs1", "mapreduce1", "oozie1", "yarn1", "hive1"),
              ImmutableSet.copyOf(DependencyUtils.servicesToNameList(deps1
                  .getSatisfied())));
        }
      });
  }

  @Test
  public void testFindPossibleDependencies()
      throws DependencyUtils.UnsatisfiedDependencyException {
    setupServices(5);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();

      // With a null cluster, candidates come from every cluster. For CDH 5.0.0, each expected set
      // holds oozie0, hdfs0, mapreduce0 and hive0. impala0 is optional, and the ZooKeeper choice
      // is zk0, zk1, zk10 or none. hbase0 appears only together with zk0. That gives (4 + 1) × 2 =
      // 10 sets.
      Set<Set<DbService>> possibilities = DependencyUtils
          .findPossibleDependenciesForAddServiceWizard(em, shr, null,
              "HUE", CdhReleases.CDH5_0_0);
      assertEquals(10, possibilities.size());

      DbService hdfs0 = em.findServiceByName("hdfs0");
      DbService mapreduce0 = em.findServiceByName("mapreduce0");
      DbService hbase0 = em.findServiceByName("hbase0");
      DbService zk0 = em.findServiceByName("zookeeper0");
      DbService hive0 = em.findServiceByName("hive0");
      DbService oozie0 = em.findServiceByName("oozie0");
      DbService impala0 = em.findServiceByName("impala0");
      DbService zk1 = em.findServiceByName("zookeeper1");
      DbService zk10 = em.findServiceByName("zookeeper10");
      Set<ImmutableSet<DbService>> expected = ImmutableSet.of(
          ImmutableSet.of(zk0, impala0, hdfs0, mapreduce0, hive0, hbase0,
              oozie0),
          ImmutableSet.of(hbase0, hdfs0, zk0, oozie0, mapreduce0, hive0),
          ImmutableSet.of(zk10, impala0, hdfs0, mapreduce0, hive0, oozie0),
          ImmutableSet.of(zk1, impala0, hdfs0, mapreduce0, hive0, oozie0),
          ImmutableSet.of(zk0, impala0, hdfs0, mapreduce0, hive0, oozie0),
          ImmutableSet.of(impala0, hdfs0, mapreduce0, hive0, oozie0),
          ImmutableSet.of(zk10, oozie0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(zk1, oozie0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(zk0, oozie0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(oozie0, hdfs0, mapreduce0, hive0));
      // Set equality compares contents only, so element order and the ImmutableSet versus Set
      // types do not matter.
      assertEquals(expected, possibilities);

      possibilities = DependencyUtils
          .findPossibleDependenciesForAddServiceWizard(em, shr, null,
              "HBASE", CdhReleases.CDH5_0_0);
      // Each of the nine candidates must have exactly the types HDFS and ZOOKEEPER. Nine matches
      // the three HDFS services times the three ZooKeeper services that setupServices creates.
      assertEquals(9, possibilities.size());
      verifyServices(ImmutableSet.of("HDFS", "ZOOKEEPER"), possibilities);

      possibilities = DependencyUtils
          .findPossibleDependenciesForAddServiceWizard(em, shr, null,
              "MAPREDUCE", CdhReleases.CDH5_0_0);
      // There are many possibilities, just check 2 types
      assertEquals(12, possibilities.size());
      // Only two of the twelve type combinations are checked, so a change in the other ten would
      // not be caught here.
      verifyServicesInPossibility(ImmutableSet.of("HDFS", "ZOOKEEPER"),
                                  possibilities);
      verifyServicesInPossibility(ImmutableSet.of("HDFS"), possibilities);
    } finally {
      // The transaction is rolled back explicitly before the manager is closed.
      em.rollback();
      em.close();
    }
  }

  @Test
  public void testFindPossibleDependenciesPost62()
      throws DependencyUtils.UnsatisfiedDependencyException {
    setupServices(5);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();

      // Services of a 5.x cluster checked against CDH 6.2.1
      Set<Set<DbService>> possibilities = DependencyUtils
          .findPossibleDependenciesForAddServiceWizard(em, shr, null,
              "HUE", CdhReleases.CDH6_2_1);
      // For CDH 6.2.1, the expected sets also draw on cluster2 services, and OOZIE becomes
      // optional. Each set pairs a HIVE with the HDFS and MAPREDUCE of the same cluster. The
      // smallest sets are hive0, hdfs0, mapreduce0 and hive1, hdfs1, mapreduce1. oozie1 never
      // appears.
      assertEquals(30, possibilities.size());

      DbService hdfs0 = em.findServiceByName("hdfs0");
      DbService mapreduce0 = em.findServiceByName("mapreduce0");
      DbService hbase0 = em.findServiceByName("hbase0");
      DbService zk0 = em.findServiceByName("zookeeper0");
      DbService hive0 = em.findServiceByName("hive0");
      DbService oozie0 = em.findServiceByName("oozie0");
      DbService impala0 = em.findServiceByName("impala0");

      DbService impala1 = em.findServiceByName("impala1");
      DbService hdfs1 = em.findServiceByName("hdfs1");
      DbService mapreduce1 = em.findServiceByName("mapreduce1");
      DbService hbase1 = em.findServiceByName("hbase1");
      DbService zk1 = em.findServiceByName("zookeeper1");
      DbService hive1 = em.findServiceByName("hive1");

      DbService zk10 = em.findServiceByName("zookeeper10");

      Set<ImmutableSet<DbService>> expected = ImmutableSet.of(
          ImmutableSet.of(oozie0, hdfs0, mapreduce0, hbase0, zk0, impala0,
              hive0),
          ImmutableSet.of(zk10, oozie0, hdfs0, mapreduce0, hive0, impala0),
          ImmutableSet.of(hbase0, hdfs0, zk0, impala0, mapreduce0, hive0),
          ImmutableSet.of(zk0, oozie0, hdfs0, mapreduce0, impala0, hive0),
          ImmutableSet.of(hbase1, hdfs1, zk1, hive1, mapreduce1, impala1),
          ImmutableSet.of(zk1, oozie0, hdfs0, mapreduce0, hive0, impala0),
          ImmutableSet.of(zk0, oozie0, hdfs0, mapreduce0, hbase0, hive0),
          ImmutableSet.of(oozie0, hdfs0, mapreduce0, hive0, impala0),
          ImmutableSet.of(zk10, hive1, hdfs1, mapreduce1, impala1),
          ImmutableSet.of(zk10, hive0, hdfs0, mapreduce0, impala0),
          ImmutableSet.of(zk1, impala0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(zk0, hive0, hdfs0, mapreduce0, impala0),
          ImmutableSet.of(zk0, impala1, hdfs1, mapreduce1, hive1),
          ImmutableSet.of(zk1, hive1, hdfs1, mapreduce1, impala1),
          ImmutableSet.of(zk10, oozie0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(zk0, hbase0, hdfs0, hive0, mapreduce0),
          ImmutableSet.of(zk1, oozie0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(zk1, hbase1, hdfs1, hive1, mapreduce1),
          ImmutableSet.of(zk0, oozie0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(hive1, hdfs1, mapreduce1, impala1),
          ImmutableSet.of(hive0, hdfs0, mapreduce0, impala0),
          ImmutableSet.of(oozie0, hdfs0, mapreduce0, hive0),
          ImmutableSet.of(zk10, hive0, hdfs0, mapreduce0),
          ImmutableSet.of(zk10, hive1, hdfs1, mapreduce1),
          ImmutableSet.of(zk1, hive1, hdfs1, mapreduce1),
          ImmutableSet.of(zk1, hive0, hdfs0, mapreduce0),
          ImmutableSet.of(zk0, hive1, hdfs1, mapreduce1),
          ImmutableSet.of(zk0, hive0, hdfs0, mapreduce0),
          ImmutableSet.of(hive0, hdfs0, mapreduce0),
          ImmutableSet.of(hive1, hdfs1, mapreduce1));
      assertEquals(expected, possibilities);
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Requires every possibility to have exactly the expected service types. An empty possibilities
   * set passes vacuously, which is why each caller asserts the size first.
   */
  private void verifyServices(Set<String> expected, Set<Set<DbService>> possibilities) {
    for (Set<DbService> possibility : possibilities) {
      Set<String> observed = Sets.newHashSet();
      for (DbService service : possibility) {
        observed.add(service.getServiceType());
      }
      assertEquals(expected, observed);
    }
  }

  /**
   * Passes as soon as one possibility has exactly the expected type set, and fails if none does,
   * including when possibilities is empty. Several services of the same type collapse into one
   * entry in the observed type set.
   */
  private void verifyServicesInPossibility(Set<String> expected,
      Set<Set<DbService>> possibilities) {
    for (Set<DbService> possibility : possibilities) {
      Set<String> observed = Sets.newHashSet();
      for (DbService service : possibility) {
        observed.add(service.getServiceType());
      }
      if (expected.equals(observed)) {
        return;
      }
    }
    fail(String.format("Did not find %s in possibilities", expected));
  }

  @Test
  public void testGetDependencyService() {
    setupServices(5);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      DbService mr = em.findServiceByName("mapreduce0");
      // Objects.equal also accepts a null on either side, so a missing dependency shows up as a
      // failed assertion rather than an exception. The DFS connector config on mapreduce0 resolves
      // to hdfs0.
      assertTrue(Objects.equal(em.findServiceByName("hdfs0"),
                               DependencyUtils.getDependencyService(mr,
                                                                    shr.get(mr),
                                                                    shr,
                                                                    MapReduceParams.DFS_CONNECTOR,
                                                                    em)));

      // null if the spec isn't part of the service handler
      assertNull(DependencyUtils.getDependencyService(mr, shr.get(mr),
                                                      shr,
                                                      HueParams.OOZIE,
                                                      em));

      // also null if the spec is part of the handler, but a proper service can't be found
      DbService mrNoDep = em.findServiceByName("mapreduce10");
      // mapreduce10 is checked with mapreduce0's handler. Both are MAPREDUCE, so the param is
      // known to the handler, but mapreduce10 has no DFS connector config.
      assertNull(DependencyUtils.getDependencyService(mrNoDep, shr.get(mr),
                                                      shr,
                                                      MapReduceParams.DFS_CONNECTOR,
                                                      em));
    } finally {
      em.close();
    }
  }

  @Test
  public void testGetDependentServices() {
    setupServices(5);
    // Adds a flume0 to hbase0 link. flume0 then depends on hbase0 as well as hdfs0, which places
    // flume0 after hbase0 in the transitive list.
    TestUtils.createConfig(emf, sdp, FlumeParams.HBASE.getTemplateName(),
                           "hbase0", "flume0", "");

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();

      // Direct dependents of hdfs0: mapreduce0, hbase0, impala0, flume0
      // Transitive dependents add hive0, oozie0, hue0
      DbService hdfs = em.findServiceByName("hdfs0");
      DbService mr = em.findServiceByName("mapreduce0");
      DbService hbase = em.findServiceByName("hbase0");
      DbService hive = em.findServiceByName("hive0");
      DbService hue = em.findServiceByName("hue0");
      DbService flume = em.findServiceByName("flume0");
      DbService impala = em.findServiceByName("impala0");
      DbService oozie = em.findServiceByName("oozie0");

      // With false the result is transitive and its order is asserted. Each service follows the
      // dependents of hdfs0 that it relies on: flume0 after hbase0, hive0 and oozie0 after
      // mapreduce0, impala0 after hive0, and hue0 last.
      List<DbService> hdfsDependentServices =
          DependencyUtils.getDependentServices(em, shr, hdfs, false);
      assertEquals(ImmutableList.of(hbase, flume, mr, hive, impala, oozie, hue),
          hdfsDependentServices);

      // With true only direct dependents of hdfs0 are returned. The result is compared as a set,
      // so its order is not checked.
      assertEquals(ImmutableSet.of(mr, hbase, impala, flume),
                   Sets.newHashSet(DependencyUtils.getDependentServices(em, shr,
                                                                        hdfs,
                                                                        true)));

      // no dependents
      assertTrue(DependencyUtils.getDependentServices(em, shr, hue, false)
                     .isEmpty());
    } finally {
      em.close();
    }
  }

  @Test
  public void testGetDependencyOrderedServices() {
    setupServices(5);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      // A writable transaction is used because the service and configs below are written. The
      // finally block rolls them back.
      em.begin();
      DbCluster cluster = em.findClusterByName("cluster1");

      // Add a second HBASE service depending on hdfs0 and zookeeper0
      om.beginConfigWork(em, "Test");
      // zhbase0 gets the same two dependencies as hbase0, which shows how two services with
      // identical dependencies are ordered.
      om.createService(em, cluster, "zhbase0", "HBASE");
      DbService zhbase0 = em.findServiceByName("zhbase0");
      om.setConfigUnsafe(em, HbaseParams.DFS_CONNECTOR, "hdfs0", zhbase0,
          null, null, null, null);
      om.setConfigUnsafe(em, HbaseParams.ZOOKEEPER, "zookeeper0", zhbase0,
          null, null, null, null);

      // Every service comes after the services it depends on: zookeeper0 and hdfs0 first, hue0
      // last, since it needs hive0, oozie0 and impala0. The exact order among independent services
      // is also pinned, so a different tie-break would fail this test.
      List<String> expected = ImmutableList.of("zookeeper0", "hdfs0", "flume0",
          "hbase0", "zhbase0", "mapreduce0", "hive0", "impala0", "oozie0",
          "hue0");
      testDependencyOrdering(em, em.findServicesInCluster(cluster), expected);

      // In cluster2, yarn1 precedes oozie1 because oozie1 depends on it. hue1 still comes last.
      expected = ImmutableList.of("zookeeper1", "hdfs1", "hbase1", "mapreduce1",
          "hive1", "impala1", "yarn1", "oozie1", "hue1");
      cluster = em.findClusterByName("cluster2");
      testDependencyOrdering(em, em.findServicesInCluster(cluster), expected);
    } finally {
      em.rollback();
      em.close();
    }
  }

  private void testDependencyOrdering(CmfEntityManager em,
      Collection<DbService> input, List<String> expectedNames) {
    List<String> actualNames = Lists.newArrayList();
    List<DbService> ordered =
        DependencyUtils.getDependencyOrderedServices(input, shr, em);
    for (DbService s : ordered) {
      actualNames.add(s.getName());
    }
    assertEquals(expectedNames, actualNames);

    // Ordering a list that is already ordered must return it unchanged, so repeated ordering is
    // stable.
    assertEquals(ordered,
        DependencyUtils.getDependencyOrderedServices(ordered, shr, em));
  }

  /**
   * cluster3 services have no dependency configs, and ordering them must throw
   * IllegalArgumentException. The finally block still closes the manager when the exception
   * propagates.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testBadGetDependencyOrderedServices() {
    setupServices(5);
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();

      // cluster3 services have no dependencies configured
      DbCluster cluster = em.findClusterByName("cluster3");
      DependencyUtils.getDependencyOrderedServices(
          em.findServicesInCluster(cluster), shr, em);
    } finally {
      em.close();
    }
  }
}
