/*
 * Exercises ParcelUsageSummary against two clusters, each with four hosts and an HDFS and a
 * MAPREDUCE service of four roles apiece. Before each test, createCluster builds that layout
 * through TestUtils.interpretCli and stores seven releases. After each test, cleanUp clears the
 * database, so every test starts from the same state. Each test runs its body through
 * runInRollbackTransaction, attaches releases to a cluster as managed or activated, and adds role
 * processes tied to release sets. It then checks the host, role and service counts that the
 * summary reports for each ProductVersion.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.parcel.ParcelUsageSummary.Info;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link ParcelUsageSummary}.
 */
public class ParcelUsageSummaryTest extends BaseTest {

  /**
   * Seven releases shared by the tests; CDH 4.0 and 4.1 are stored but never attached to a cluster
   * or process, so no summary is expected to list them.
   */
  private DbRelease cdh40 = new DbRelease("CDH", "4.0.0");
  private DbRelease cdh41 = new DbRelease("CDH", "4.1.0");
  private DbRelease cdh42 = new DbRelease("CDH", "4.2.0");
  private DbRelease cdh43 = new DbRelease("CDH", "4.3.0");
  private DbRelease impala1 = new DbRelease("IMPALA", "1.0.0");
  private DbRelease impala101 = new DbRelease("IMPALA", "1.0.1");
  private DbRelease hadoop_lzo = new DbRelease("HADOOP_LZO", "0.4.15");

  @Before
  public void createCluster() {
    // Each cluster's first host (h1 or h5) holds both NAMENODE and JOBTRACKER, and each of the
    // other three hosts holds one DATANODE and one TASKTRACKER, so a fully running cluster spans 4
    // hosts, 8 roles and 2 services.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost h1 h1 1.1.1.1 /rack1",
        "createhost h2 h2 2.2.2.2 /rack1",
        "createhost h3 h3 3.3.3.3 /rack2",
        "createhost h4 h4 4.4.4.4 /rack2",

        "createservice hdfs1 HDFS cluster1",
        "createservice mr1 MAPREDUCE cluster1",

        "createconfig hdfs_service hdfs1 mr1",

        "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole dn2 hdfs1 h2 DATANODE",
        "createrole dn3 hdfs1 h3 DATANODE",
        "createrole dn4 hdfs1 h4 DATANODE",

        "createrole jt1 mr1 h1 JOBTRACKER",
        "createrole tt2 mr1 h2 TASKTRACKER",
        "createrole tt3 mr1 h3 TASKTRACKER",
        "createrole tt4 mr1 h4 TASKTRACKER",

        "createcluster cluster2 5",
        "createhost h5 h5 1.1.1.1 /rack3",
        "createhost h6 h6 2.2.2.2 /rack3",
        "createhost h7 h7 3.3.3.3 /rack4",
        "createhost h8 h8 4.4.4.4 /rack4",
        "createservice hdfs2 HDFS cluster2",
        "createservice mr2 MAPREDUCE cluster2",

        "createconfig hdfs_service hdfs2 mr2",

        "createrole nn5 hdfs2 h5 NAMENODE",
        "createrole dn6 hdfs2 h6 DATANODE",
        "createrole dn7 hdfs2 h7 DATANODE",
        "createrole dn8 hdfs2 h8 DATANODE",

        "createrole jt5 mr2 h5 JOBTRACKER",
        "createrole tt6 mr2 h6 TASKTRACKER",
        "createrole tt7 mr2 h7 TASKTRACKER",
        "createrole tt8 mr2 h8 TASKTRACKER"
    ));

    // Stores the releases through the entity manager before any test runs, so later transactions
    // can attach them to clusters and role processes.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.persistRelease(cdh40);
        em.persistRelease(cdh41);
        em.persistRelease(cdh42);
        em.persistRelease(cdh43);
        em.persistRelease(impala1);
        em.persistRelease(impala101);
        em.persistRelease(hadoop_lzo);
      }
    });
  }

  @After
  public void cleanUp() {
    // Clears the database after each test so the next createCluster can recreate the same cluster,
    // host, service and role names.
    cleanDatabase();
  }

  @Test
  public void testNoParcelStoppedCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // No release is managed or activated on cluster1 and no role has a process, so the summary
        // is expected to hold no entries.
        DbCluster cluster = em.findClusterByName("cluster1");
        ParcelUsageSummary usage = ParcelUsageSummary.of(em, cluster);
        assertEquals(0, usage.getInfos().size());
      }
    });
  }

  @Test
  public void testParcelStoppedCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Releases are only marked as managed here and no role has a process, so each of the three
        // is still expected to appear, but with every count at zero.
        DbCluster cluster = em.findClusterByName("cluster1");
        cluster.addManagedRelease(cdh43);
        cluster.addManagedRelease(impala101);
        cluster.addManagedRelease(hadoop_lzo);
        ParcelUsageSummary usage = ParcelUsageSummary.of(em, cluster);
        assertEquals(3, usage.getInfos().size());
        for (Info info : usage.getInfos().values()) {
          assertEquals(0, info.getHostCount());
          assertEquals(0, info.getRoleCount());
          assertEquals(0, info.getServiceCount());
        }
      }
    });
  }

  @Test
  public void testParcelRunningCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        // Every one of the eight roles gets a process using all three releases, so each release
        // should count 4 distinct hosts (h1 carries both nn1 and jt1), 8 roles and 2 services.
        Set<DbRelease> activatedReleases = ImmutableSet.of(cdh43, impala101, hadoop_lzo);
        cluster.setActivatedReleases(activatedReleases);
        for (DbService service : em.findServicesInCluster(cluster)) {
          for (DbRole role : service.getRoles()) {
            TestUtils.addProcessToRole(em, role.getName(), activatedReleases);
          }
        }

        ParcelUsageSummary usage = ParcelUsageSummary.of(em, cluster);
        assertEquals(3, usage.getInfos().size());
        for (Info info : usage.getInfos().values()) {
          assertEquals(4, info.getHostCount());
          assertEquals(8, info.getRoleCount());
          assertEquals(2, info.getServiceCount());
        }
      }
    });
  }

  @Test
  public void testGlobalSummary() {

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {

        DbCluster cluster1 = em.findClusterByName("cluster1");
        DbCluster cluster2 = em.findClusterByName("cluster2");

        // cluster2 is given all three releases as activated, but its roles run processes only for
        // CDH 4.3 and Impala 1.0.1; the later checks on pv3 depend on that gap.
        Set<DbRelease> activatedReleases1 = ImmutableSet.of(cdh43, impala101, hadoop_lzo);
        Set<DbRelease> activatedReleases2 = ImmutableSet.of(cdh43, impala101);

        cluster1.setActivatedReleases(activatedReleases1);
        cluster2.setActivatedReleases(activatedReleases1);

        for (DbService service : em.findServicesInCluster(cluster1)) {
          for (DbRole role : service.getRoles()) {
            TestUtils.addProcessToRole(em, role.getName(), activatedReleases1);
          }
        }

        for (DbService service : em.findServicesInCluster(cluster2)) {
          for (DbRole role : service.getRoles()) {
            TestUtils.addProcessToRole(em, role.getName(), activatedReleases2);
          }
        }

        // getGlobalSummary is expected to return one summary per cluster, looked up here by the
        // DbCluster instances loaded in this transaction.
        Map<DbCluster, ParcelUsageSummary> usageMap = ParcelUsageSummary
            .getGlobalSummary(em);
        ParcelUsageSummary usage = usageMap.get(cluster1);
        assertEquals(3, usage.getInfos().size());
        for (Info info : usage.getInfos().values()) {
          assertEquals(4, info.getHostCount());
          assertEquals(8, info.getRoleCount());
          assertEquals(2, info.getServiceCount());
        }

        usage = usageMap.get(cluster2);
        // cluster2 still reports three entries because hadoop_lzo is activated there, but that
        // entry should show zero hosts, roles and services since no process on cluster2 uses it.
        assertEquals(3, usage.getInfos().size());

        // Summary entries are keyed by a ProductVersion built from product and version rather than
        // by DbRelease, so each lookup rebuilds that key.
        ProductVersion pv1 = new ProductVersion(cdh43.getProduct(), cdh43.getVersion());
        ProductVersion pv2 = new ProductVersion(impala101.getProduct(), impala101.getVersion());
        ProductVersion pv3 = new ProductVersion(hadoop_lzo.getProduct(), hadoop_lzo.getVersion());

        assertEquals(4, usage.getInfos().get(pv1).getHostCount());
        assertEquals(8, usage.getInfos().get(pv1).getRoleCount());
        assertEquals(2, usage.getInfos().get(pv1).getServiceCount());

        assertEquals(4, usage.getInfos().get(pv2).getHostCount());
        assertEquals(8, usage.getInfos().get(pv2).getRoleCount());
        assertEquals(2, usage.getInfos().get(pv2).getServiceCount());

        assertEquals(0, usage.getInfos().get(pv3).getHostCount());
        assertEquals(0, usage.getInfos().get(pv3).getRoleCount());
        assertEquals(0, usage.getInfos().get(pv3).getServiceCount());
      }
    });
  }

  @Test
  public void testMixedParcelRunningCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // CDH 4.2, Impala 1.0, Hadoop LZO, for HDFS
        // CDH 4.3, Impala 1.0.1, Hadoop LZO, for MR
        DbCluster cluster = em.findClusterByName("cluster1");
        // hdfs1 roles run the older releases and mr1 roles run the activated ones, so the two
        // services use different CDH and Impala versions but share hadoop_lzo.
        Set<DbRelease> oldReleases = ImmutableSet.of(cdh42, impala1, hadoop_lzo);
        for (DbRole role : em.findServiceByName("hdfs1").getRoles()) {
          TestUtils.addProcessToRole(em, role.getName(), oldReleases);
        }

        Set<DbRelease> activatedReleases = ImmutableSet.of(cdh43, impala101, hadoop_lzo);
        for (DbRole role : em.findServiceByName("mr1").getRoles()) {
          TestUtils.addProcessToRole(em, role.getName(), activatedReleases);
        }

        // The union of the two three-release sets has five members because hadoop_lzo appears in
        // both, which gives the expected summary size of 5.
        cluster.setManagedReleases(Sets.union(oldReleases, activatedReleases));
        cluster.setActivatedReleases(activatedReleases);

        ParcelUsageSummary usage = ParcelUsageSummary.of(em, cluster);
        assertEquals(5, usage.getInfos().size());
        // Each version-specific release is used by one service only: 4 roles on h1 to h4, hence 4
        // hosts, 4 roles, 1 service.
        assertInfoForRelease(usage, cdh42, 4, 4, 1);
        assertInfoForRelease(usage, impala1, 4, 4, 1);
        assertInfoForRelease(usage, cdh43, 4, 4, 1);
        assertInfoForRelease(usage, impala101, 4, 4, 1);
        // hadoop_lzo is used by both services: 4 hdfs1 roles plus 4 mr1 roles give 8 roles and 2
        // services, while hosts stay at 4 because both services run on h1 to h4.
        assertInfoForRelease(usage, hadoop_lzo, 4, 8, 2);
      }

      // Rebuilds the ProductVersion key from the release, fetches the entry through getInfo, and
      // checks host, role and service counts in the order of its parameters.
      private void assertInfoForRelease(ParcelUsageSummary usage, DbRelease release, long hostCount,
          long roleCount, long serviceCount) {
        ProductVersion pv = new ProductVersion(release.getProduct(), release.getVersion());
        Info info = usage.getInfo(pv);
        assertEquals(hostCount, info.getHostCount());
        assertEquals(roleCount, info.getRoleCount());
        assertEquals(serviceCount, info.getServiceCount());
      }
    });
  }
}
