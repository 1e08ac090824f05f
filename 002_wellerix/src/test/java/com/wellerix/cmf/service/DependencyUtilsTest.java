/*
 * Exercises DependencyUtils at two levels: plain service-type names and persisted DbService
 * instances. Type-level tests pass strings and Mockito cluster mocks to getConformantServicesList
 * and findMinPositions. checkOrdering checks the lists that getConformantServicesList returns.
 * Instance-level tests persist services inside runInRollbackTransaction, or create them with
 * TestUtils.interpretCli, and link them with setConfig calls or createconfig commands. They then
 * query candidate dependency sets, connectors built from chains, dependents of services and roles,
 * and the level order of services. Class setup runs once and loads extra bundles, cleanUp clears
 * the database after every test, and the cluster field is set only by the tests that mock it.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.sqoop.SqoopParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Contains tests for DependencyUtils.
 */
public class DependencyUtilsTest extends BaseTest {

  // Some services to make all unit tests readable
  private static final String hdfs = "HDFS";
  private static final String hbase = "HBASE";
  private static final String hive = "HIVE";
  private static final String mr = "MAPREDUCE";
  private static final String zk = "ZOOKEEPER";
  private static final String oozie = "OOZIE";
  private static final String hue = "HUE";
  private static final String yarn = "YARN";
  private static final String mgmt = "MGMT";
  private static final String impala = "IMPALA";
  private static final String solr = "SOLR";
  private static final String sqoop = "SQOOP";
  private static final String ranger = "RANGER";
  private static final String hot = "HIVE_ON_TEZ";
  private static final String tez = "TEZ";
  private static final String spark = "SPARK_ON_YARN";

  /**
   * JUnit 4 builds a fresh instance for every test method, so this is null unless the running test
   * assigns a mock. testFindMinPositions and testFindMinPositionsWithMissingDependencies pass it
   * on still null.
   */
  private DbCluster cluster = null;

  /**
   * Runs once before any test in the class. Parcel caching is switched off before the shared base
   * setup runs. The bundle list includes Knox, Ranger, Tez, Spark and Ranger RAZ, and the tests
   * below use matching types such as KNOX, RANGER_RAZ, RANGER and TEZ.
   */
  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    // Use Ranger for some tests.
    AbstractBaseTest.setup(true, false,
        false, false,
        ImmutableList.of(CsdTestUtils.getKnoxBundle(), CsdTestUtils.getRangerBundle(), CsdTestUtils.getTezBundle(),
                CsdTestUtils.getSparkBundle(), CsdTestUtils.getRangerRazBundle()));
    // The coalescer singleton is stopped only after the base setup has finished, and nothing in
    // this class starts it again.
    CMEventCoalescer.getInstance().stop();
  }

  /**
   * Runs after every test, including those whose interpretCli scripts create hosts, clusters and
   * services outside any rollback transaction.
   */
  @After
  public void cleanUp() {
    cleanDatabase();
  }

  /**
   * Orders types for the oldest supported release on a non-compute mock, and the expected sizes
   * show how many types are filled in. {hdfs, mr, hbase} gives 4 entries, one more than requested,
   * and {mr, hbase} also gives 4, which is two more. {mr, hbase, zk} gives 4, one more, while {mr,
   * hbase, hdfs, zk} gives 4 with nothing added. Adding mgmt to {mr, hbase} gives 5.
   */
  @Test
  public void testGetConformantServicesList() {
    cluster = mock(DbCluster.class);
    // Only isCompute is stubbed, so getFromDataContext and getClusterType on this mock return
    // Mockito's default of null. The compute tests below stub both.
    when(cluster.isCompute()).thenReturn(false);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(hdfs, mr, hbase), CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, cluster), 4, false);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(mr, hbase), CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, cluster), 4, false);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(mr, hbase, zk), CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, cluster), 4, false);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(mr, hbase, hdfs, zk), CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, cluster), 4, false);
    // With 5 entries, mgmt must sit at index 4 for checkOrdering's first assertion to pass.
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(mgmt, mr, hbase), CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, cluster), 5, false);
  }

  /**
   * Same pattern on the latest CDH7 release, with YARN in place of MAPREDUCE, so checkOrdering
   * gets isYarn=true. {hdfs, yarn, hbase, hive} grows by one to 5 and {yarn, hbase} grows by two
   * to 4. {yarn, hbase, zk} grows by one to 4, and {yarn, hbase, hdfs, zk} stays at 4.
   */
  @Test
  public void testGetConformantServicesListBaseLatest() {
    cluster = mock(DbCluster.class);
    when(cluster.isCompute()).thenReturn(false);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(hdfs, yarn, hbase, hive), CdhReleases.LATEST_CDH7_RELEASE, cluster), 5, true);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(yarn, hbase), CdhReleases.LATEST_CDH7_RELEASE, cluster), 4, true);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(yarn, hbase, zk), CdhReleases.LATEST_CDH7_RELEASE, cluster), 4, true);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(yarn, hbase, hdfs, zk), CdhReleases.LATEST_CDH7_RELEASE, cluster), 4, true);
    // mgmt is expected at index 4 of the 5 entries, after the types filled in for YARN and HBase.
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(mgmt, yarn, hbase), CdhReleases.LATEST_CDH7_RELEASE, cluster), 5, true);
  }

  /**
   * Tests the behavior of whether a cluster is a compute cluster or not.
   */
  @Test
  public void testGetConformantServicesListCompute() {
    // The data context mock offers HDFS and HIVE DbService objects, built with the two-argument
    // constructor and no cluster, as its base services. The cluster mock returns that context and
    // reports compute both through isCompute and through getClusterType, so either check sees the
    // same answer.
    DbDataContext dc = mock(DbDataContext.class);
    cluster = mock(DbCluster.class);
    DbService hdfsSvc = new DbService("hdfs", hdfs);
    DbService hiveSvc = new DbService("hive", hive);
    when(dc.getBaseServices()).thenReturn(ImmutableSet.of(hdfsSvc, hiveSvc));
    when(cluster.isCompute()).thenReturn(true);
    when(cluster.getClusterType()).thenReturn(ClusterType.COMPUTE_CLUSTER);
    when(cluster.getFromDataContext()).thenReturn(dc);
    // On this compute mock every expected size equals the number of requested types: 5, 2 and 4.
    // Unlike the non-compute tests above, the results have no extra entries.
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(hdfs, yarn, tez, hot, zk), CdhReleases.LATEST_CDH7_RELEASE, cluster), 5, true);
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(impala, hdfs), CdhReleases.LATEST_CDH7_RELEASE, cluster), 2, true);
    // YARN, ZooKeeper, SPARK_ON_YARN and HDFS come back as exactly four entries. checkOrdering
    // then requires HDFS before YARN and ZooKeeper before YARN.
    checkOrdering(DependencyUtils.getConformantServicesList(shr,
        ImmutableSet.of(yarn, zk, spark, hdfs), CdhReleases.LATEST_CDH7_RELEASE, cluster), 4, true);
  }

  /**
   * Checks the size of the list and that:
   * <ul>
   *   <li> MGMT is last
   *   <li> HDFS before MAPREDUCE or YARN
   *   <li> HDFS and ZK before HBASE
   *   <li> HDFS before HIVE
   *   <li> ZK before YARN
   * </ul>
   */
  private void checkOrdering(List<String> orderedServices, int expectedSvcs, boolean isYarn) {
    // The mgmt check runs before the size check, so a misplaced mgmt fails the test even when the
    // size is also wrong.
    if (orderedServices.contains(mgmt)) {
      assertEquals(mgmt, Iterables.getLast(orderedServices));
    }
    assertEquals(expectedSvcs, orderedServices.size());
    // isYarn picks which type HDFS must precede, so it has to match the list. With isYarn false
    // and only YARN present, indexOf(mr) is -1, and the assertion fails because no index is below
    // -1.
    if (orderedServices.contains(hdfs) && (orderedServices.contains(yarn) || orderedServices.contains(mr))) {
      assertTrue(orderedServices.indexOf(hdfs) < orderedServices.indexOf(isYarn ? yarn : mr));
    }
    if (orderedServices.contains(hbase)) {
      assertTrue(orderedServices.indexOf(zk) < orderedServices.indexOf(hbase));
      assertTrue(orderedServices.indexOf(hdfs) < orderedServices.indexOf(hbase));
    }
    if (orderedServices.contains(hive)) {
      assertTrue(orderedServices.indexOf(hdfs) < orderedServices.indexOf(hive));
    }
    if (orderedServices.contains(zk) && orderedServices.contains(yarn)) {
      assertTrue(orderedServices.indexOf(zk) < orderedServices.indexOf(yarn));
    }
  }

  /**
   * findMinPositions adds OOZIE to existing YARN and HDFS with an empty starting map and a null
   * cluster. The returned map covers all three types, not just the added one: hdfs 0, yarn 1 and
   * oozie 2. This matches the HDFS-before-YARN order that checkOrdering expects, with Oozie placed
   * after YARN.
   */
  @Test
  public void testFindMinPositions() throws DependencyUtils.UnsatisfiedDependencyException {
    Map<String, Integer> minPositions = DependencyUtils.findMinPositions(shr,
        oozie, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, ImmutableSet.of(yarn, hdfs), ImmutableMap.of(), cluster);

    // Map.equals compares only entries, so a HashMap can be compared with whatever map type
    // findMinPositions returns.
    Map<String, Integer> expectedPositions = Maps.newHashMap();
    expectedPositions.put(hdfs, 0);
    expectedPositions.put(yarn, 1);
    expectedPositions.put(oozie, 2);
    assertEquals(expectedPositions, minPositions);
  }

  /**
   * Tests for UnsatisfiedDependencyException.
   */
  @Test(expected = DependencyUtils.UnsatisfiedDependencyException.class)
  public void testFindMinPositionsWithMissingDependencies() throws DependencyUtils.UnsatisfiedDependencyException {
    // MAPREDUCE is requested with no existing types and a null position map. The annotation makes
    // the test pass only when UnsatisfiedDependencyException is thrown; any other exception, or
    // none, fails it.
    DependencyUtils.findMinPositions(shr, mr, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE,
        ImmutableSet.<String>of(), null, cluster);
  }

  /**
   * Tests in which Hue fails to find its dependencies.
   */
  @Test
  public void testFindMindPositionsWithMissingDependenciesException() {
    Map<String, Integer> minPositions = Maps.newHashMap();

    // If findMinPositions returns normally, ude stays null and the call below fails the test with
    // a NullPointerException.
    DependencyUtils.UnsatisfiedDependencyException ude = null;
    try {
      DependencyUtils.findMinPositions(shr, hue,
          CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE,
          ImmutableSet.of(mr, oozie, hbase, hdfs, hive), minPositions, cluster);
    } catch (DependencyUtils.UnsatisfiedDependencyException e) {
      ude = e;
    }
    // getOnlyElement throws unless exactly one type is reported. With MAPREDUCE, OOZIE, HBASE,
    // HDFS and HIVE all present, ZOOKEEPER must be the single unsatisfied type Hue needs.
    assertEquals(zk, Iterables.getOnlyElement(ude.getUnsatisfiedDependencyServiceTypes()));
  }

  /**
   * Builds index-matched chains of services, then asks for Hue's candidate dependency sets on the
   * oldest supported release. yarn1 and yarn3 sit on hdfs1, while yarn2 and yarn4 sit on hdfs2.
   * Each Hive and Oozie sits on the YARN with the same index. Every expected set keeps these links
   * intact: hive3 only ever appears with yarn3, oozie3, hdfs1 and zk1, and hive4 only with yarn4,
   * oozie4 and hdfs2.
   */
  @Test
  public void testFindPossibleDependencies() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = new DbCluster("Bob",
            CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);
        // ZK
        DbService zk1 = new DbService(cluster, "zk1", zk);
        em.persistService(zk1);
        DbService zk2 = new DbService(cluster, "zk2", zk);
        em.persistService(zk2);
        // HDFS
        DbService hdfs1 = new DbService(cluster, "hdfs1", hdfs);
        em.persistService(hdfs1);
        DbService hdfs2 = new DbService(cluster, "hdfs2", hdfs);
        em.persistService(hdfs2);
        // YARN
        DbService yarn1 = new DbService(cluster, "yarn1", yarn);
        em.persistService(yarn1);
        DbService yarn2 = new DbService(cluster, "yarn2", yarn);
        em.persistService(yarn2);
        DbService yarn3 = new DbService(cluster, "yarn3", yarn);
        em.persistService(yarn3);
        DbService yarn4 = new DbService(cluster, "yarn4", yarn);
        em.persistService(yarn4);
        // HBASE
        DbService hbase1 = new DbService(cluster, "hbase1", hbase);
        em.persistService(hbase1);
        DbService hbase2 = new DbService(cluster, "hbase2", hbase);
        em.persistService(hbase2);
        // Solr
        DbService solr1 = new DbService(cluster, "solr1", solr);
        em.persistService(solr1);
        DbService solr2 = new DbService(cluster, "solr2", solr);
        em.persistService(solr2);
        // Hive
        DbService hive1 = new DbService(cluster, "hive1", hive);
        em.persistService(hive1);
        DbService hive2 = new DbService(cluster, "hive2", hive);
        em.persistService(hive2);
        DbService hive3 = new DbService(cluster, "hive3", hive);
        em.persistService(hive3);
        DbService hive4 = new DbService(cluster, "hive4", hive);
        em.persistService(hive4);
        // Oozie
        DbService oozie1 = new DbService(cluster, "oozie1", oozie);
        em.persistService(oozie1);
        DbService oozie2 = new DbService(cluster, "oozie2", oozie);
        em.persistService(oozie2);
        DbService oozie3 = new DbService(cluster, "oozie3", oozie);
        em.persistService(oozie3);
        DbService oozie4 = new DbService(cluster, "oozie4", oozie);
        em.persistService(oozie4);
        // Sqoop
        DbService sqoop1 = new DbService(cluster, "sqoop1", sqoop);
        em.persistService(sqoop1);
        DbService sqoop2 = new DbService(cluster, "sqoop2", sqoop);
        em.persistService(sqoop2);
        // Impala
        DbService impala1 = new DbService(cluster, "impala1", impala);
        em.persistService(impala1);
        DbService impala2 = new DbService(cluster, "impala2", impala);
        em.persistService(impala2);
        // set the dependencies
        om.beginConfigWork(em, "Set dependencies");
        om.setConfig(em, HbaseParams.DFS_CONNECTOR, hdfs1, hbase1, null, null, null, null);
        om.setConfig(em, HbaseParams.DFS_CONNECTOR, hdfs2, hbase2, null, null, null, null);
        om.setConfig(em, ImpalaParams.DFS_CONNECTOR, hdfs1, impala1, null, null, null, null);
        om.setConfig(em, ImpalaParams.DFS_CONNECTOR, hdfs2, impala2, null, null, null, null);
        om.setConfig(em, SolrParams.DFS_CONNECTOR, hdfs1, solr1, null, null, null, null);
        om.setConfig(em, SolrParams.DFS_CONNECTOR, hdfs2, solr2, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs1, yarn1, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs2, yarn2, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs1, yarn3, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs2, yarn4, null, null, null, null);
        // Impala is tied to the HBase and Hive with its own index. impala1 therefore only appears
        // beside hive1 and hbase1, and impala2 beside hive2 and hbase2, never with hive3 or hive4.
        om.setConfig(em, ImpalaParams.HBASE, hbase1, impala1, null, null, null, null);
        om.setConfig(em, ImpalaParams.HBASE, hbase2, impala2, null, null, null, null);
        om.setConfig(em, ImpalaParams.HIVE, hive1, impala1, null, null, null, null);
        om.setConfig(em, ImpalaParams.HIVE, hive2, impala2, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn1, hive1, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn2, hive2, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn3, hive3, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn4, hive4, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn1, oozie1, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn2, oozie2, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn3, oozie3, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn4, oozie4, null, null, null, null);
        // Sqoop links exist only for yarn1 and yarn2, so no expected set pairs a Sqoop service
        // with yarn3 or yarn4.
        om.setConfig(em, SqoopParams.MAPREDUCE_YARN, yarn1, sqoop1, null, null, null, null);
        om.setConfig(em, SqoopParams.MAPREDUCE_YARN, yarn2, sqoop2, null, null, null, null);
        // Only hdfs1 gets a ZooKeeper link and hdfs2 has none. Sets built on hdfs2 therefore
        // appear with zk1, with zk2 and with no ZooKeeper at all, for example {hive2, hdfs2,
        // yarn2, oozie2} plus zk1, plus zk2, or alone.
        om.setConfig(em, HdfsParams.ZOOKEEPER, zk1, hdfs1, null, null, null, null);
        om.setConfig(em, HbaseParams.ZOOKEEPER, zk1, hbase1, null, null, null, null);
        om.setConfig(em, HbaseParams.ZOOKEEPER, zk2, hbase2, null, null, null, null);
        om.setConfig(em, SolrParams.ZOOKEEPER, zk1, solr1, null, null, null, null);
        om.setConfig(em, SolrParams.ZOOKEEPER, zk2, solr2, null, null, null, null);
        // Candidates are compared with Set.equals, so the order of this list does not matter.
        // Every set holds a Hive, an HDFS, a YARN and an Oozie, so on this release no candidate
        // leaves any of those four types out.
        verifyPossibleDependencies(em, cluster, hue, ImmutableSet.of(
            // All services
            ImmutableSet.of(hive2, hdfs2, yarn2, impala2, zk2, hbase2, oozie2, solr2, sqoop2),
            ImmutableSet.of(impala1, zk1, hdfs1, yarn1, hive1, hbase1, oozie1, solr1, sqoop1),
            ImmutableSet.of(hive2, hdfs2, yarn2, zk2, oozie2, solr2, hbase2, sqoop2),
            ImmutableSet.of(impala1, zk1, hdfs1, yarn1, hive1, hbase1, oozie1, sqoop1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, solr1, hbase1, sqoop1),
            ImmutableSet.of(impala1, zk1, hdfs1, yarn1, hive1, hbase1, oozie1, solr1),
            ImmutableSet.of(hive2, hdfs2, yarn2, impala2, zk2, hbase2, oozie2, sqoop2),
            ImmutableSet.of(hive2, hdfs2, yarn2, impala2, zk2, hbase2, oozie2, solr2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, impala1, hbase1, oozie1),
            ImmutableSet.of(impala2, hdfs2, yarn2, zk2, hbase2, oozie2, hive2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, solr1, hbase1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, hbase1, sqoop1),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3, solr1, hbase1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, solr1, sqoop1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, hbase2, solr2, zk2),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, hbase2, solr2, zk2),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, solr2, zk2, sqoop2),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, hbase2, sqoop2, zk2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3, hbase1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, solr2, zk2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3, solr1),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, hbase2, zk2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, sqoop1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, zk2, sqoop2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, solr1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, hbase2, zk2),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, solr2, zk2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, hbase1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, sqoop2, zk1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, zk1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, zk2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, zk2),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, zk1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, sqoop2),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2)));
      }
    });
  }

  /**
   * Same test as above, but with a post-6.2 version of CDH.
   */
  @Test
  public void testFindPossibleDependenciesPost62() {
    // Same services and links as the previous test, but on CDH 6.2.1 the expected candidates
    // change in two ways. Oozie is no longer in every set, as {hive3, zk1, hdfs1, yarn3} shows. No
    // set contains a Sqoop service, although sqoop1 and sqoop2 are still linked to yarn1 and
    // yarn2. Hive, HDFS and YARN remain in all of them.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = new DbCluster("Bob", CdhReleases.CDH6_2_1);
        em.persistCluster(cluster);
        // ZK
        DbService zk1 = new DbService(cluster, "zk1", zk);
        em.persistService(zk1);
        DbService zk2 = new DbService(cluster, "zk2", zk);
        em.persistService(zk2);
        // HDFS
        DbService hdfs1 = new DbService(cluster, "hdfs1", hdfs);
        em.persistService(hdfs1);
        DbService hdfs2 = new DbService(cluster, "hdfs2", hdfs);
        em.persistService(hdfs2);
        // YARN
        DbService yarn1 = new DbService(cluster, "yarn1", yarn);
        em.persistService(yarn1);
        DbService yarn2 = new DbService(cluster, "yarn2", yarn);
        em.persistService(yarn2);
        DbService yarn3 = new DbService(cluster, "yarn3", yarn);
        em.persistService(yarn3);
        DbService yarn4 = new DbService(cluster, "yarn4", yarn);
        em.persistService(yarn4);
        // HBASE
        DbService hbase1 = new DbService(cluster, "hbase1", hbase);
        em.persistService(hbase1);
        DbService hbase2 = new DbService(cluster, "hbase2", hbase);
        em.persistService(hbase2);
        // Solr
        DbService solr1 = new DbService(cluster, "solr1", solr);
        em.persistService(solr1);
        DbService solr2 = new DbService(cluster, "solr2", solr);
        em.persistService(solr2);
        // Hive
        DbService hive1 = new DbService(cluster, "hive1", hive);
        em.persistService(hive1);
        DbService hive2 = new DbService(cluster, "hive2", hive);
        em.persistService(hive2);
        DbService hive3 = new DbService(cluster, "hive3", hive);
        em.persistService(hive3);
        DbService hive4 = new DbService(cluster, "hive4", hive);
        em.persistService(hive4);
        // Oozie
        DbService oozie1 = new DbService(cluster, "oozie1", oozie);
        em.persistService(oozie1);
        DbService oozie2 = new DbService(cluster, "oozie2", oozie);
        em.persistService(oozie2);
        DbService oozie3 = new DbService(cluster, "oozie3", oozie);
        em.persistService(oozie3);
        DbService oozie4 = new DbService(cluster, "oozie4", oozie);
        em.persistService(oozie4);
        // Sqoop
        DbService sqoop1 = new DbService(cluster, "sqoop1", sqoop);
        em.persistService(sqoop1);
        DbService sqoop2 = new DbService(cluster, "sqoop2", sqoop);
        em.persistService(sqoop2);
        // Impala
        DbService impala1 = new DbService(cluster, "impala1", impala);
        em.persistService(impala1);
        DbService impala2 = new DbService(cluster, "impala2", impala);
        em.persistService(impala2);
        // set the dependencies
        om.beginConfigWork(em, "Set dependencies");
        om.setConfig(em, HbaseParams.DFS_CONNECTOR, hdfs1, hbase1, null, null, null, null);
        om.setConfig(em, HbaseParams.DFS_CONNECTOR, hdfs2, hbase2, null, null, null, null);
        om.setConfig(em, ImpalaParams.DFS_CONNECTOR, hdfs1, impala1, null, null, null, null);
        om.setConfig(em, ImpalaParams.DFS_CONNECTOR, hdfs2, impala2, null, null, null, null);
        om.setConfig(em, SolrParams.DFS_CONNECTOR, hdfs1, solr1, null, null, null, null);
        om.setConfig(em, SolrParams.DFS_CONNECTOR, hdfs2, solr2, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs1, yarn1, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs2, yarn2, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs1, yarn3, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs2, yarn4, null, null, null, null);
        om.setConfig(em, ImpalaParams.HBASE, hbase1, impala1, null, null, null, null);
        om.setConfig(em, ImpalaParams.HBASE, hbase2, impala2, null, null, null, null);
        om.setConfig(em, ImpalaParams.HIVE, hive1, impala1, null, null, null, null);
        om.setConfig(em, ImpalaParams.HIVE, hive2, impala2, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn1, hive1, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn2, hive2, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn3, hive3, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn4, hive4, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn1, oozie1, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn2, oozie2, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn3, oozie3, null, null, null, null);
        om.setConfig(em, OozieParams.MAPREDUCE_YARN, yarn4, oozie4, null, null, null, null);
        om.setConfig(em, SqoopParams.MAPREDUCE_YARN, yarn1, sqoop1, null, null, null, null);
        om.setConfig(em, SqoopParams.MAPREDUCE_YARN, yarn2, sqoop2, null, null, null, null);
        om.setConfig(em, HdfsParams.ZOOKEEPER, zk1, hdfs1, null, null, null, null);
        om.setConfig(em, HbaseParams.ZOOKEEPER, zk1, hbase1, null, null, null, null);
        om.setConfig(em, HbaseParams.ZOOKEEPER, zk2, hbase2, null, null, null, null);
        om.setConfig(em, SolrParams.ZOOKEEPER, zk1, solr1, null, null, null, null);
        om.setConfig(em, SolrParams.ZOOKEEPER, zk2, solr2, null, null, null, null);
        // hdfs2 still has no ZooKeeper, so its sets again show up three ways: {hive2, hdfs2,
        // yarn2} with zk1, with zk2, and alone.
        verifyPossibleDependencies(em, cluster, hue, ImmutableSet.of(
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, impala1, hbase1, solr1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, impala2, solr2, zk2, hbase2),
            ImmutableSet.of(hbase1, zk1, hdfs1, hive1, impala1, yarn1, solr1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, solr1, hbase1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, hbase2, zk2, impala2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, hbase1, impala1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, hbase2, zk2, solr2),
            ImmutableSet.of(hive2, hdfs2, yarn2, hbase2, impala2, zk2, solr2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3, solr1, hbase1),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, hbase2, solr2, zk2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, solr1, hbase1),
            ImmutableSet.of(hive2, hdfs2, yarn2, hbase2, zk2, impala2),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, solr2, zk2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3, hbase1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2, hbase2, zk2),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, solr2, zk2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, impala1, hbase1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, solr1, hbase1),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3, solr1),
            ImmutableSet.of(hive2, hdfs2, yarn2, solr2, hbase2, zk2),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, hbase2, zk2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, solr1),
            ImmutableSet.of(hive4, hdfs2, yarn4, solr2, hbase2, zk2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1, hbase1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, solr1),
            ImmutableSet.of(hive4, hdfs2, yarn4, zk2, solr2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, hbase1),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1, oozie1),
            ImmutableSet.of(hive4, hdfs2, yarn4, hbase2, zk2),
            ImmutableSet.of(hive2, hdfs2, yarn2, zk1, oozie2),
            ImmutableSet.of(hive2, hdfs2, yarn2, zk2, oozie2),
            ImmutableSet.of(hive2, hdfs2, yarn2, zk2, solr2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, hbase1),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, solr1),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, zk1),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4, zk2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3, oozie3),
            ImmutableSet.of(hive2, hdfs2, yarn2, hbase2, zk2),
            ImmutableSet.of(hive3, zk1, hdfs1, yarn3),
            ImmutableSet.of(hive4, hdfs2, yarn4, oozie4),
            ImmutableSet.of(hive2, hdfs2, yarn2, zk1),
            ImmutableSet.of(hive2, hdfs2, yarn2, zk2),
            ImmutableSet.of(hive4, hdfs2, yarn4, zk1),
            ImmutableSet.of(hive4, hdfs2, yarn4, zk2),
            ImmutableSet.of(hive1, zk1, hdfs1, yarn1),
            ImmutableSet.of(hive2, hdfs2, yarn2, oozie2),
            ImmutableSet.of(hive2, hdfs2, yarn2),
            ImmutableSet.of(hive4, hdfs2, yarn4)));
      }
    });
  }

  /**
   * Tests a cluster with dependencies which have been set directly by
   * configuring the services, rather than relying on the dependency chains.
   */
  @Test
  public void testManuallyConfiguredDependencies() {
    // hive1 gets its HDFS directly through HiveParams.DFS_CONNECTOR, which the chain tests above
    // never set. Impala's two candidates hold only HDFS, Hive and, in one of them, HBase. yarn1
    // and zk1 are left out even though hive1 links to yarn1 and hbase1 to zk1.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = new DbCluster("Bob",
            CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);
        // ZK
        DbService zk1 = new DbService(cluster, "zk1", zk);
        em.persistService(zk1);
        // HDFS
        DbService hdfs1 = new DbService(cluster, "hdfs1", hdfs);
        em.persistService(hdfs1);
        // YARN
        DbService yarn1 = new DbService(cluster, "yarn1", yarn);
        em.persistService(yarn1);
        // HBASE
        DbService hbase1 = new DbService(cluster, "hbase1", hbase);
        em.persistService(hbase1);
        // Hive
        DbService hive1 = new DbService(cluster, "hive1", hive);
        em.persistService(hive1);
        // set the dependencies
        om.beginConfigWork(em, "Set dependencies");
        om.setConfig(em, HbaseParams.DFS_CONNECTOR, hdfs1, hbase1, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs1, yarn1, null, null, null, null);
        om.setConfig(em, HiveParams.DFS_CONNECTOR, hdfs1, hive1, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn1, hive1, null, null, null, null);
        om.setConfig(em, HbaseParams.ZOOKEEPER, zk1, hbase1, null, null, null, null);
        // The result is kept because the next assertion depends on the iteration order of the
        // returned set, which the equality check in verifyPossibleDependencies ignores.
        Set<Set<DbService>> candidates = verifyPossibleDependencies(em, cluster, impala,
            ImmutableSet.of(ImmutableSet.of(hdfs1, hbase1, hive1),
                ImmutableSet.of(hdfs1, hive1)));
        // The candidate including HBase comes first
        assertEquals(ImmutableSet.of(hdfs1, hbase1, hive1), candidates.iterator().next());
      }
    });
  }

  /**
   * HBase needs both a ZooKeeper and an HDFS. HDFS services without a
   * ZooKeeper dependency pair with any ZooKeeper, while hdfs3 only pairs
   * with the ZooKeeper it is configured with.
   */
  @Test
  public void testDirectAndIndirectDependencies() {
    // The cluster is created with version 5L instead of a CdhReleases constant. The five expected
    // pairs are the 2 × 2 combinations of zk1 or zk2 with hdfs1 or hdfs2, plus zk1 with hdfs3. zk2
    // with hdfs3 does not appear because hdfs3 is linked to zk1.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = new DbCluster("Bob", 5L);
        em.persistCluster(cluster);
        // ZK
        DbService zk1 = new DbService(cluster, "zk1", zk);
        em.persistService(zk1);
        DbService zk2 = new DbService(cluster, "zk2", zk);
        em.persistService(zk2);
        // HDFS
        DbService hdfs1 = new DbService(cluster, "hdfs1", hdfs);
        em.persistService(hdfs1);
        DbService hdfs2 = new DbService(cluster, "hdfs2", hdfs);
        em.persistService(hdfs2);
        DbService hdfs3 = new DbService(cluster, "hdfs3", hdfs);
        em.persistService(hdfs3);
        om.beginConfigWork(em, "Set ZK dependency for hdfs3");
        om.setConfig(em, HdfsParams.ZOOKEEPER, zk1, hdfs3, null, null, null, null);
        verifyPossibleDependencies(em, cluster, hbase, ImmutableSet.of(
            ImmutableSet.of(zk1, hdfs1), ImmutableSet.of(zk2, hdfs1),
            ImmutableSet.of(zk1, hdfs2), ImmutableSet.of(zk2, hdfs2),
            ImmutableSet.of(zk1, hdfs3)));
      }
    });
  }

  /**
   * Queries the add-service wizard candidates for serviceType using the cluster's own CDH version,
   * so callers pick the release only through the cluster they build. It asserts equality with
   * Set.equals and returns the candidates for order checks. The checked exception is wrapped in a
   * RuntimeException so that the run methods calling this, which declare no checked exceptions,
   * need not handle it. Any such exception then fails the test.
   */
  private Set<Set<DbService>> verifyPossibleDependencies(CmfEntityManager em,
      DbCluster cluster, String serviceType,
      Set<? extends Set<DbService>> expectedCandidates) {
    Set<Set<DbService>> candidates;
    try {
      candidates = DependencyUtils.findPossibleDependenciesForAddServiceWizard(em,
          shr, cluster, serviceType, cluster.getCdhVersion());
    } catch (DependencyUtils.UnsatisfiedDependencyException e) {
      // We don't expect this exception
      throw new RuntimeException(e);
    }
    assertEquals(expectedCandidates, candidates);
    return candidates;
  }

  /**
   * Tests the method createDependencyConnectorFromChain.
   */
  @Test
  public void testCreateDependencyConnectorFromChain() {
    // hive1 has no direct HDFS link here, only hive1 to yarn1 to hdfs1. A non-null DfsConnector
    // for it therefore has to come from following that chain.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = new DbCluster("Bob",
            CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);
        // ZK
        DbService zk1 = new DbService(cluster, "zk1", zk);
        em.persistService(zk1);
        // HDFS
        DbService hdfs1 = new DbService(cluster, "hdfs1", hdfs);
        em.persistService(hdfs1);
        // YARN
        DbService yarn1 = new DbService(cluster, "yarn1", yarn);
        em.persistService(yarn1);
        // HBASE
        DbService hbase1 = new DbService(cluster, "hbase1", hbase);
        em.persistService(hbase1);
        // Hive
        DbService hive1 = new DbService(cluster, "hive1", hive);
        em.persistService(hive1);
        // set the dependencies
        om.beginConfigWork(em, "Set dependencies");
        om.setConfig(em, HbaseParams.DFS_CONNECTOR, hdfs1, hbase1, null, null, null, null);
        om.setConfig(em, YarnParams.DFS_CONNECTOR, hdfs1, yarn1, null, null, null, null);
        om.setConfig(em, HiveParams.MAPREDUCE_YARN, yarn1, hive1, null, null, null, null);
        om.setConfig(em, HbaseParams.ZOOKEEPER, zk1, hbase1, null, null, null, null);

        DfsConnector connector = DependencyUtils.
            createDependencyConnectorFromChain(hive1, shr, em, DfsConnector.TYPE);

        assertNotNull(connector);

        // zk1 has no dependencies at all, so the expected result is null rather than an exception.
        DfsConnector zkConnector = DependencyUtils.
            createDependencyConnectorFromChain(zk1, shr, em, DfsConnector.TYPE);

        assertNull(zkConnector);
      }
    });
  }

  /**
   * Tests the method getDependentServices.
   */
  @Test
  public void testGetDependentServices() {
    // The script makes hdfs1 depend on zk1 through zookeeper_service, and nothing depends on
    // hdfs1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster " + "c1" + " 5",
        "createhost " + "h1" + " h1" + " 1.1.1.1" + " /default",
        "createservice zk1 ZOOKEEPER c1",
        "createservice hdfs1 HDFS c1",
        "createconfig zookeeper_service zk1 hdfs1"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Within each pair of calls only the last flag changes, and turning it on adds exactly one
        // entry: hdfs1 goes from 0 to 1 and zk1 from 1 to 2.
        assertTrue(DependencyUtils.getDependentServices(cmfEM, shr, cmfEM.findServiceByName("hdfs1"), false, true, false).isEmpty());
        assertEquals(1L, DependencyUtils.getDependentServices(cmfEM, shr, cmfEM.findServiceByName("hdfs1"), false, true, true).size());
        // ZK only has HDFS as a direct dependent
        assertEquals(1L, DependencyUtils.getDependentServices(cmfEM, shr, cmfEM.findServiceByName("zk1"), false, true, false).size());
        assertEquals(2L, DependencyUtils.getDependentServices(cmfEM, shr, cmfEM.findServiceByName("zk1"), false, true, true).size());
      }
    });
  }

  /**
   * Tests the method getServicesDependentOnRole.
   */
  @Test
  public void testGetServicesDependentOnRole() {
    // The script creates hbase1 with a Thrift server role and an unrelated hue1. The link from
    // hue1 to that role is set later, inside the transaction, so the results before and after it
    // can be compared.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster " + "c1" + " 5",
        "createservice hbase1 HBASE c1",
        "createservice hue1 HUE c1",
        "createhost " + "h1" + " h1" + " 1.1.1.1" + " /default",
        "createrole thrift1 hbase1 h1 HBASETHRIFTSERVER"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole nn = cmfEM.findRoleByName("thrift1");
        // No services dependent on thrift1
        assertTrue(DependencyUtils.getServicesDependentOnRole(nn, shr, cmfEM).isEmpty());
        // Make hue1 depend on nn
        om.beginConfigWork(cmfEM, "role dependency test");
        // The value set here is a DbRole rather than a DbService. This single call is all that
        // separates the empty result above from the single hue1 result below.
        om.setConfig(cmfEM, HueParams.HBASE_THRIFT, nn, cmfEM.findServiceByName("hue1"), null, null, null, null);
        // hue1 is now dependent on nn
        assertEquals("hue1", Iterables.getOnlyElement(
            DependencyUtils.getServicesDependentOnRole(nn, shr, cmfEM)).getName());
      }
    });
  }

  /**
   * Tests the methods getParallelDependencyOrderedServices,
   * getDependencyOrderedInconsistentServices and getDependencyOrderedServices.
   */
  @Test
  public void testDependencyOrdering() {
    // The script links hdfs1 to zk1, hbase1 to hdfs1 and zk1, mapreduce1 to hdfs1, and hive1 and
    // oozie1 to mapreduce1. The expected levels put each service one level after its deepest
    // dependency: zk1 at 0 and hdfs1 at 1. hbase1 lands at max(0, 1) + 1 = 2, mapreduce1 at 2, and
    // hive1 and oozie1 at 3.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice mapreduce1 MAPREDUCE cluster1",
        "createrole jt1 mapreduce1 foo JOBTRACKER",
        "createrole tt1 mapreduce1 bar TASKTRACKER",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole zks1 zk1 foo SERVER",
        "createservice hbase1 HBASE cluster1",
        "createservice hive1 HIVE cluster1",
        "createservice oozie1 OOZIE cluster1",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createconfig zookeeper_service zk1 hbase1",
        "createconfig zookeeper_service zk1 hdfs1",
        "createconfig mapreduce_yarn_service mapreduce1 hive1",
        "createconfig mapreduce_yarn_service mapreduce1 oozie1",
        "createrole ms1 hbase1 foo MASTER",
        "createrole rs1 hbase1 bar REGIONSERVER"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk1 = cmfEM.findServiceByName("zk1");
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        DbService mapreduce1 = cmfEM.findServiceByName("mapreduce1");
        DbService hbase1 = cmfEM.findServiceByName("hbase1");
        DbService hive1 = cmfEM.findServiceByName("hive1");
        DbService oozie1 = cmfEM.findServiceByName("oozie1");
        // Display in parallelized levels
        List<Set<DbService>> order = DependencyUtils.getParallelDependencyOrderedServices(
            cmfEM.findServicesInCluster(cmfEM.findClusterByName("cluster1")), shr, cmfEM, false);
        List<? extends Set<DbService>> expected = ImmutableList.of(
            ImmutableSet.of(zk1),
            ImmutableSet.of(hdfs1),
            ImmutableSet.of(hbase1, mapreduce1),
            ImmutableSet.of(hive1, oozie1));
        assertEquals(expected, order);
        // With the last argument true, the shared level 2 is split so that hbase1 and mapreduce1
        // each get their own level, hbase1 first. This grows the list from four levels to five.
        order = DependencyUtils.getParallelDependencyOrderedServices(
            cmfEM.findServicesInCluster(cmfEM.findClusterByName("cluster1")), shr, cmfEM, true);
        expected = ImmutableList.of(
            ImmutableSet.of(zk1),
            ImmutableSet.of(hdfs1),
            ImmutableSet.of(hbase1),
            ImmutableSet.of(mapreduce1),
            ImmutableSet.of(hive1, oozie1));
        assertEquals(expected, order);
        List<DbService> expectedFlat = ImmutableList.of(zk1, hbase1, mapreduce1);
        // Only the given services are ordered. hdfs1 is not added to the result although hbase1
        // and mapreduce1 both depend on it, and zk1 still comes first.
        List<DbService> orderedFlat = DependencyUtils.getDependencyOrderedInconsistentServices(
            ImmutableSet.of(hbase1, mapreduce1, zk1), shr, cmfEM);
        assertEquals(expectedFlat, orderedFlat);
        expectedFlat = ImmutableList.of(zk1, hdfs1, hbase1, mapreduce1);
        orderedFlat = DependencyUtils.getDependencyOrderedInconsistentServices(
            ImmutableSet.of(hbase1, mapreduce1, zk1, hdfs1), shr, cmfEM);
        assertEquals(expectedFlat, orderedFlat);
        // The flat list reads the split levels above in order: zk1, hdfs1, hbase1, mapreduce1,
        // then hive1 before oozie1.
        expectedFlat = ImmutableList.of(zk1, hdfs1, hbase1, mapreduce1, hive1, oozie1);
        orderedFlat = DependencyUtils.getDependencyOrderedServices(
            ImmutableSet.of(hbase1, mapreduce1, zk1, hdfs1, oozie1, hive1), shr, cmfEM);
        assertEquals(expectedFlat, orderedFlat);
      }
    });
  }

  /**
   * Tests that Knox and Ranger RAZ are ordered in the first level, together with ZooKeeper.
   */
  @Test
  public void testKnoxAndRangerRazDependencyOrdering() {
    // The cluster version is taken from the latest CDH7 release. KNOX and RANGER_RAZ get roles but
    // no configured links, and the expected order puts them in level 0 beside zk1. yarn1 takes the
    // place mapreduce1 had above, carrying hive1 and oozie1, and hive1 is also linked to hdfs1
    // directly.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 " + CdhReleases.LATEST_CDH7_RELEASE.getVersion(),
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole zks1 zk1 foo SERVER",
        "createservice hbase1 HBASE cluster1",
        "createservice hive1 HIVE cluster1",
        "createconfig hdfs_service hdfs1 hive1",
        "createservice oozie1 OOZIE cluster1",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zk1 hbase1",
        "createconfig zookeeper_service zk1 hdfs1",
        "createservice yarn1 YARN cluster1",
        "createconfig mapreduce_yarn_service yarn1 hive1",
        "createconfig mapreduce_yarn_service yarn1 oozie1",
        "createconfig hdfs_service hdfs1 yarn1",
        "createservice knox1 KNOX cluster1",
        "createrole knoxg knox1 foo KNOX_GATEWAY",
        "createrole idbroker knox1 foo IDBROKER",
        "createservice rangerraz1 RANGER_RAZ cluster1",
        "createrole rrs1 rangerraz1 foo RANGER_RAZ_SERVER",
        "createrole ms1 hbase1 foo MASTER",
        "createrole rs1 hbase1 bar REGIONSERVER"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService knox1 = cmfEM.findServiceByName("knox1");
        DbService rangerraz1 = cmfEM.findServiceByName("rangerraz1");
        DbService zk1 = cmfEM.findServiceByName("zk1");
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        DbService yarn1 = cmfEM.findServiceByName("yarn1");
        DbService hbase1 = cmfEM.findServiceByName("hbase1");
        DbService hive1 = cmfEM.findServiceByName("hive1");
        DbService oozie1 = cmfEM.findServiceByName("oozie1");
        // Display in parallelized levels
        List<Set<DbService>> order = DependencyUtils.getParallelDependencyOrderedServices(
            cmfEM.findServicesInCluster(cmfEM.findClusterByName("cluster1")), shr, cmfEM, false);
        List<? extends Set<DbService>> expected = ImmutableList.of(
            ImmutableSet.of(zk1, knox1, rangerraz1),
            ImmutableSet.of(hdfs1),
            ImmutableSet.of(yarn1, hbase1),
            ImmutableSet.of(hive1, oozie1));
        assertEquals(expected, order);
        // The split mode again gives hbase1 its own level ahead of yarn1, just as it did ahead of
        // mapreduce1.
        order = DependencyUtils.getParallelDependencyOrderedServices(
            cmfEM.findServicesInCluster(cmfEM.findClusterByName("cluster1")), shr, cmfEM, true);
        expected = ImmutableList.of(
            ImmutableSet.of(zk1, knox1, rangerraz1),
            ImmutableSet.of(hdfs1),
            ImmutableSet.of(hbase1),
            ImmutableSet.of(yarn1),
            ImmutableSet.of(hive1, oozie1));
        assertEquals(expected, order);
      }
    });
  }

  /**
   * Impala on a compute cluster should resolve its dependencies without failing.
   */
  @Test
  public void testComputeClusterImpala() throws DependencyUtils.UnsatisfiedDependencyException {
    // Uses LATEST_CDH_RELEASE with no existing types and an empty position map on a compute mock
    // whose data context offers HDFS and HIVE. The test passes whenever no exception is thrown,
    // and the returned map is not inspected.
    DbDataContext dc = mock(DbDataContext.class);
    cluster = mock(DbCluster.class);
    DbService hdfsSvc = new DbService("hdfs", hdfs);
    DbService hiveSvc = new DbService("hive", hive);
    when(dc.getBaseServices()).thenReturn(ImmutableSet.of(hdfsSvc, hiveSvc));
    when(cluster.isCompute()).thenReturn(true);
    when(cluster.getClusterType()).thenReturn(ClusterType.COMPUTE_CLUSTER);
    when(cluster.getFromDataContext()).thenReturn(dc);
    DependencyUtils.findMinPositions(shr,
        impala, CdhReleases.LATEST_CDH_RELEASE, ImmutableSet.of(), ImmutableMap.of(), cluster);
  }

  /**
   * Hive on Tez on a compute cluster should resolve its dependencies without failing.
   */
  @Test
  public void testComputeClusterHOT() throws DependencyUtils.UnsatisfiedDependencyException  {
    // Same mocks as the Impala case. HIVE_ON_TEZ is added to existing TEZ, YARN and HDFS, and HIVE
    // is offered only through the mocked data context. Success again means only that no exception
    // escapes.
    DbDataContext dc = mock(DbDataContext.class);
    cluster = mock(DbCluster.class);
    DbService hdfsSvc = new DbService("hdfs", hdfs);
    DbService hiveSvc = new DbService("hive", hive);
    when(dc.getBaseServices()).thenReturn(ImmutableSet.of(hdfsSvc, hiveSvc));
    when(cluster.isCompute()).thenReturn(true);
    when(cluster.getClusterType()).thenReturn(ClusterType.COMPUTE_CLUSTER);
    when(cluster.getFromDataContext()).thenReturn(dc);
    DependencyUtils.findMinPositions(shr,
        hot, CdhReleases.LATEST_CDH_RELEASE, ImmutableSet.of(tez, yarn, hdfs), ImmutableMap.of(), cluster);
  }

  /**
   * Ranger and Solr together should resolve their positions without failing.
   */
  @Test
  public void testRangerSolrCircularDependency() throws DependencyUtils.UnsatisfiedDependencyException  {
    // This mock stubs nothing, so isCompute returns false and getClusterType and
    // getFromDataContext return null. RANGER is requested while also being listed among the
    // existing types, together with SOLR, HDFS, HBASE and ZOOKEEPER. The test passes if
    // findMinPositions returns, whatever positions it computes.
    cluster = mock(DbCluster.class);
    DependencyUtils.findMinPositions(shr,
        ranger, CdhReleases.LATEST_CDH_RELEASE, ImmutableSet.of(ranger, solr, hdfs, hbase, zk), ImmutableMap.of(), cluster);
  }

}
