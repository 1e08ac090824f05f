/*
 * Tests how ParcelUsageStatus.of summarises a cluster: racks holding hosts, hosts holding roles,
 * roles holding processes, and a list of parcels with process counts and an activated flag. The
 * setup builds cluster1 through CLI commands and commits the releases and one parcel in a
 * transaction, so the cleanup must wipe the database afterwards. Each test then works inside a
 * rollback transaction: it activates releases and/or attaches processes to roles through
 * TestUtils.addProcessToRole, calls ParcelUsageStatus.of once, and checks counts and iteration
 * order.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ParcelUsageStatusTest extends BaseTest {
  /**
   * Of these releases, only cdh40 gets a DbParcel row. The others exist purely as releases, so a
   * display name and description are available only for CDH 4.0.0.
   */
  private DbRelease cdh40 = new DbRelease("CDH", "4.0.0");
  /**
   * Built from the cdh40 release rather than from a product and version string, so it refers to
   * that release object.
   */
  private DbParcel cdh40Parcel =
      new DbParcel(cdh40, "RHEL6", "CDH-4.0.0-RHEL6.parcel",
          "somehash", false, ParcelStatus.AVAILABLE);
  private DbRelease cdh41 = new DbRelease("CDH", "4.1.0");
  private DbRelease cdh42 = new DbRelease("CDH", "4.2.0");
  private DbRelease cdh43 = new DbRelease("CDH", "4.3.0");
  private DbRelease impala1 = new DbRelease("IMPALA", "1.0.0");
  private DbRelease impala101 = new DbRelease("IMPALA", "1.0.1");
  private DbRelease hadoop_lzo = new DbRelease("HADOOP_LZO", "0.4.15");

  @Before
  public void createCluster() {
    // Four hosts on two racks, two per rack. Each host gets one HDFS and one MAPREDUCE role,
    // giving eight roles in all. Assertions below rely on these shapes: 2 racks, 2 hosts per rack,
    // and 8 processes when every role gets one.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
         "createcluster cluster1 5",
         "createhost h1 h1 1.1.1.1 /rack1",
         "createhost h2 h2 2.2.2.2 /rack1",
         "createhost h3 h3 3.3.3.3 /rack2",
         "createhost h4 h4 4.4.4.4 /rack2",
         "createservice hdfs1 HDFS cluster1",
         "createservice mr1 MAPREDUCE cluster1",
         "createconfig hdfs_service hdfs1 mr1",
         // one role per service on each host
         "createrole nn1 hdfs1 h1 NAMENODE", "createrole dn2 hdfs1 h2 DATANODE",
         "createrole dn3 hdfs1 h3 DATANODE", "createrole dn4 hdfs1 h4 DATANODE",
         "createrole jt1 mr1 h1 JOBTRACKER", "createrole tt2 mr1 h2 TASKTRACKER",
         "createrole tt3 mr1 h3 TASKTRACKER",
         "createrole tt4 mr1 h4 TASKTRACKER"));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The cdh40 release is persisted before the parcel that refers to it.
        em.persistRelease(cdh40);
        em.persistParcel(cdh40Parcel);
        em.persistRelease(cdh41);
        em.persistRelease(cdh42);
        em.persistRelease(cdh43);
        em.persistRelease(impala1);
        em.persistRelease(impala101);
        em.persistRelease(hadoop_lzo);

        // The display name and description are set after the first persist. The parcel is then
        // persisted again so the committed row carries them for testParcelUsageDisplayName.
        cdh40Parcel.setDisplayName("Cloudera Runtime 4.0");
        cdh40Parcel.setDescription("Cloudera Runtime 4.0 for Cloudera platform");
        em.persistParcel(cdh40Parcel);
      }
    });
  }

  @After
  public void cleanUp() {
    // Needed because the setup commits its data in a regular transaction, not a rolled-back one.
    cleanDatabase();
  }

  @Test
  public void testNoParcelStoppedCluster() {
    // The rollback keeps any changes the test makes to the cluster out of the committed setup
    // data.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        // No release is activated and no role has a process, so every role shows zero processes
        // and the parcel list is empty.
        ParcelUsageStatus usage = ParcelUsageStatus.of(cluster);

        // Racks
        Assert.assertEquals(2, usage.racks.size());
        for (ParcelUsageStatus.Rack rack : usage.racks) {
          Assert.assertEquals(2, rack.hosts.size());
          for (ParcelUsageStatus.Host host : rack.hosts) {
            // Roles
            for (ParcelUsageStatus.Role role : host.roles) {
              // Processes (none)
              Assert.assertEquals(0, role.processes.size());
            }
          }
        }
        // Parcels (none)
        Assert.assertEquals(0, usage.parcels.size());
      }
    });
  }

  @Test
  public void testParcelUsageDisplayName() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        // Activating a release with no running processes still yields one parcel entry, with
        // processCount 0. Its display name and description come from the persisted cdh40Parcel.
        cluster.addActivatedRelease(cdh40);
        ParcelUsageStatus usage = ParcelUsageStatus.of(cluster);

        // Parcels
        Assert.assertEquals(1, usage.parcels.size());
        for (ParcelUsageStatus.Parcel parcel : usage.parcels) {
          Assert.assertEquals(0, parcel.processCount);
          Assert.assertTrue(parcel.activated);
          Assert.assertNotNull(parcel.parcelDisplayName);
          Assert.assertEquals(cdh40Parcel.getDisplayName(), parcel.parcelDisplayName);
          Assert.assertEquals(cdh40Parcel.getDescription(), parcel.parcelDescription);
        }
      }
    });
  }

  @Test
  public void testParcelStoppedCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        // Three releases are activated but no processes run. The three parcel entries therefore
        // come from activation alone, each with activated true and count 0.
        cluster.addActivatedRelease(cdh43);
        cluster.addActivatedRelease(impala101);
        cluster.addActivatedRelease(hadoop_lzo);
        ParcelUsageStatus usage = ParcelUsageStatus.of(cluster);

        // Racks
        Assert.assertEquals(2, usage.racks.size());
        for (ParcelUsageStatus.Rack rack : usage.racks) {
          Assert.assertEquals(2, rack.hosts.size());
          for (ParcelUsageStatus.Host host : rack.hosts) {
            // Roles
            for (ParcelUsageStatus.Role role : host.roles) {
              // Processes (none)
              Assert.assertEquals(0, role.processes.size());
            }
          }
        }
        // Parcels
        Assert.assertEquals(3, usage.parcels.size());
        for (ParcelUsageStatus.Parcel parcel : usage.parcels) {
          Assert.assertEquals(0, parcel.processCount);
          Assert.assertTrue(parcel.activated);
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
        Set<DbRelease> activatedReleases = ImmutableSet.of(cdh43, impala101, hadoop_lzo);
        // The same set is used both to activate the releases and to give each process its parcels,
        // so every in-use parcel is also activated.
        cluster.setActivatedReleases(activatedReleases);
        // Setup all roles with one process per role
        for (DbService service : em.findServicesInCluster(cluster)) {
          for (DbRole role : service.getRoles()) {
            // One process per role, each running all three releases.
            TestUtils.addProcessToRole(em, role.getName(), activatedReleases);
          }
        }
        ParcelUsageStatus usage = ParcelUsageStatus.of(cluster);

        // Racks
        Assert.assertEquals(2, usage.racks.size());
        for (ParcelUsageStatus.Rack rack : usage.racks) {
          Assert.assertEquals(2, rack.hosts.size());
          for (ParcelUsageStatus.Host host : rack.hosts) {
            // Roles
            for (ParcelUsageStatus.Role role : host.roles) {
              // Processes
              Assert.assertEquals(1, role.processes.size());
              for (ParcelUsageStatus.Process process : role.processes) {
                Assert.assertEquals(3, process.parcels.size());
                // The expected order is CDH, HADOOP_LZO, IMPALA, which is alphabetical by product,
                // so a process's parcels come back sorted rather than in set order.
                Iterator<ProductVersion> pi = process.parcels.iterator();
                assertPVIsRelease(cdh43, pi.next());
                assertPVIsRelease(hadoop_lzo, pi.next());
                assertPVIsRelease(impala101, pi.next());
              }
            }
          }
        }
        // Parcels
        Assert.assertEquals(3, usage.parcels.size());
        for (ParcelUsageStatus.Parcel parcel : usage.parcels) {
          // 8 is every role on every host with one process each, and each process uses all three
          // releases.
          Assert.assertEquals(8, parcel.processCount);
          Assert.assertTrue(parcel.activated);
        }
      }
    });
  }

  /**
   * Checks the sorting of the usage status: racks and hosts by name, and
   * parcels by product, then newest version first.
   */
  @Test
  public void testMixedParcelRunningCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        // hadoop_lzo is in both the old and the new set, so every process uses it. CDH and IMPALA
        // are split between 4.2.0/1.0.0 and 4.3.0/1.0.1.
        Set<DbRelease> oldReleases = ImmutableSet.of(cdh42, impala1, hadoop_lzo);
        // Setup HDFS with an old release of everything, and activate other roles
        // with a newer release
        for (DbRole role : em.findServiceByName("hdfs1").getRoles()) {
          // hdfs1 has four roles (nn1, dn2, dn3, dn4), one per host, all running the older
          // releases.
          TestUtils.addProcessToRole(em, role.getName(), oldReleases);
        }
        Set<DbRelease> activatedReleases = ImmutableSet.of(cdh43, impala101, hadoop_lzo);
        for (DbRole role : em.findServiceByName("mr1").getRoles()) {
          TestUtils.addProcessToRole(em, role.getName(), activatedReleases);
        }
        // Only the newer set is activated. cdh42 and impala1 are in use by hdfs1 but not
        // activated, which the activated flag check below relies on.
        cluster.setActivatedReleases(activatedReleases);
        ParcelUsageStatus usage = ParcelUsageStatus.of(cluster);

        Assert.assertEquals(2, usage.racks.size());
        Iterator<ParcelUsageStatus.Rack> ri = usage.racks.iterator();
        // Rack names are the paths given to createhost, returned in name order.
        Assert.assertEquals("/rack1", ri.next().name);
        Assert.assertEquals("/rack2", ri.next().name);

        ImmutableList<String> hostnames = ImmutableList.of("h1", "h2", "h3", "h4");
        Iterator<String> hn = hostnames.iterator();
        for (ParcelUsageStatus.Rack rack : usage.racks) {
          Assert.assertEquals(2, rack.hosts.size());
          // hi steps through the same host collection as the for loop. hn keeps advancing across
          // racks, so /rack1 must yield h1, h2 and /rack2 must yield h3, h4.
          Iterator<ParcelUsageStatus.Host> hi = rack.hosts.iterator();
          for (ParcelUsageStatus.Host host : rack.hosts) {
            Assert.assertEquals(hn.next(), hi.next().name);
            // Roles
            for (ParcelUsageStatus.Role role : host.roles) {
              // Processes
              Assert.assertEquals(1, role.processes.size());
              for (ParcelUsageStatus.Process process : role.processes) {
                Assert.assertEquals(3, process.parcels.size());
              }
            }
          }
        }
        // Parcels
        Assert.assertEquals(5, usage.parcels.size());
        for (ParcelUsageStatus.Parcel parcel : usage.parcels) {
          if (parcel.pv.product.equals(hadoop_lzo.getProduct())) {
            // hadoop_lzo is shared by all eight processes. Every other parcel is used only by the
            // four roles of one service.
            Assert.assertEquals(8, parcel.processCount);
          } else {
            Assert.assertEquals(4, parcel.processCount);
          }
          // activated flag should be set correctly
          DbRelease thisRelease = new DbRelease(parcel.pv.product, parcel.pv.version);
          Assert.assertEquals(activatedReleases.contains(thisRelease), parcel.activated);
        }
        // Confirm that the parcels are ordered by product, then newest version first
        Iterator<ParcelUsageStatus.Parcel> i = usage.parcels.iterator();
        // Products sort alphabetically and versions descend within a product: CDH 4.3.0 precedes
        // 4.2.0, and IMPALA 1.0.1 precedes 1.0.0.
        assertParcelIsRelease(cdh43, i.next());
        assertParcelIsRelease(cdh42, i.next());
        assertParcelIsRelease(hadoop_lzo, i.next());
        assertParcelIsRelease(impala101, i.next());
        assertParcelIsRelease(impala1, i.next());
      }
    });
  }

  /**
   * Compares only the parcel's product-version pair. Counts and flags are checked separately.
   */
  private static void assertParcelIsRelease(DbRelease release,
                                            ParcelUsageStatus.Parcel parcel) {
    assertPVIsRelease(release, parcel.pv);
  }

  private static void assertPVIsRelease(DbRelease release, ProductVersion pv) {
    // Builds the expected ProductVersion from the release's product and version, so the comparison
    // relies on ProductVersion equality rather than object identity.
    Assert.assertEquals(new ProductVersion(release.getProduct(), release.getVersion()), pv);
  }
}
