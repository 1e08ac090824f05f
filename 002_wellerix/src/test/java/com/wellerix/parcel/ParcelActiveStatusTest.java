/*
 * Checks how ParcelActiveStatus compares the parcels activated on a cluster with the parcel
 * releases that role processes report using. before() commits four hosts, one cluster, HDFS, HBase
 * and Impala services with their roles, and seven releases. Each test then activates parcels and
 * attaches processes, mostly inside a rollback transaction, and builds a status with
 * ParcelActiveStatus.of. It then checks the number of entries and, per product version, which
 * processes are listed as exceptions, or whether services and roles need a restart. The
 * HostHandler mock reports every host as GOOD unless a test restubs one, and committed fixture
 * data is removed by cleanDatabase after each test.
 */
package com.wellerix.parcel;

import static com.wellerix.cmf.service.TestUtils.addProcessToRole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest.RunnableWithCmfEM;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ParcelActiveStatusTest extends BaseTest {
  /**
   * Mocked so that host health is set by the test itself; JUnit builds a new test instance for
   * each test method, so a stubbing made in one test does not carry into the next.
   */
  private HostHandler hh = mock(HostHandler.class);

  private static final String CDH = "CDH";
  private static final String IMPALA = "IMPALA";

  /**
   * Release entities shared by the tests; before() persists them, and the same instances are
   * passed to addProcessToRole and looked up by product and version in verifyParcelStatus.
   * Activation strings such as "CDH-5.8.0" refer to these releases in product-version form.
   */
  private DbRelease cdh_oldest = new DbRelease(CDH, "5.7.0");
  private DbRelease cdh_oldest_plusone = new DbRelease(CDH, "5.8.0");
  private DbRelease cdh_oldest_plustwo = new DbRelease(CDH, "5.9.0");
  private DbRelease impala1 = new DbRelease(IMPALA, "1.0.0");
  private DbRelease impala11 = new DbRelease(IMPALA, "1.1.0");
  private DbRelease pc94 = new DbRelease("PowerCenter", "9.4.0");
  private DbRelease pc95 = new DbRelease("PowerCenter", "9.5.0");

  @Before
  public void before() {
    // Default answer for any host; testProcessesUnexpectedParcelsNoHostHb adds a later stubbing
    // with eq(...) for one host, and for that host the later stubbing is the one Mockito uses.
    when(hh.health(any(DbHost.class))).thenReturn(Enums.ScmHealth.GOOD);

    TestUtils.createHost(emf, sdp, "host0", "host0", "1.2.3.4");
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.2.3.5");
    TestUtils.createHost(emf, sdp, "host2", "host2", "1.2.3.6");
    TestUtils.createHost(emf, sdp, "host3", "host3", "1.2.3.7");

    // Create a cluster with a version (cluster0 is set to version 5)
    TestUtils.createCluster(emf, sdp, "cluster0", 5L);

    // Hdfs + Hbase + Impala + each runs on all hosts
    // So an issue anywhere will lead to state being marked as stale
    TestUtils.createService(emf, sdp, "hdfs0", "HDFS", "cluster0");
    TestUtils.createService(emf, sdp, "hbase0", "HBASE", "cluster0");
    TestUtils.createService(emf, sdp, "impala0", "IMPALA", "cluster0");

    // Role layout: host0 carries NAMENODE, MASTER, an IMPALAD and the STATESTORE, while host1 to
    // host3 each carry a DATANODE, a REGIONSERVER and an IMPALAD. No Impala role ever gets a
    // process in these tests, and impala1 then shows no exceptions unless a host loses its
    // heartbeat.
    TestUtils.createRole(emf, sdp, "namenode0", "hdfs0", "host0", "NAMENODE");
    TestUtils.createRole(emf, sdp, "datanode0", "hdfs0", "host1", "DATANODE");
    TestUtils.createRole(emf, sdp, "datanode1", "hdfs0", "host2", "DATANODE");
    TestUtils.createRole(emf, sdp, "datanode2", "hdfs0", "host3", "DATANODE");

    TestUtils.createRole(emf, sdp, "master0", "hbase0", "host0", "MASTER");
    TestUtils.createRole(emf, sdp, "rs0", "hbase0", "host1", "REGIONSERVER");
    TestUtils.createRole(emf, sdp, "rs1", "hbase0", "host2", "REGIONSERVER");
    TestUtils.createRole(emf, sdp, "rs2", "hbase0", "host3", "REGIONSERVER");

    TestUtils.createRole(emf, sdp, "im0", "impala0", "host0", "IMPALAD");
    TestUtils.createRole(emf, sdp, "im1", "impala0", "host1", "IMPALAD");
    TestUtils.createRole(emf, sdp, "im2", "impala0", "host2", "IMPALAD");
    TestUtils.createRole(emf, sdp, "im3", "impala0", "host3", "IMPALAD");
    TestUtils.createRole(emf, sdp, "imss0", "impala0", "host0", "STATESTORE");

    // Committed rather than rolled back, so the releases are visible inside every test's own
    // transaction; cleanDatabase in delete() removes them together with the hosts, cluster,
    // services and roles.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.persistRelease(cdh_oldest);
        em.persistRelease(cdh_oldest_plusone);
        em.persistRelease(cdh_oldest_plustwo);
        em.persistRelease(impala1);
        em.persistRelease(impala11);
        em.persistRelease(pc94);
        em.persistRelease(pc95);
      }
    });
  }

  @After
  public void delete() {
    // Needed because before(), and some tests, commit data; without it rows left over from one
    // test would still be present in the next.
    cleanDatabase();
  }

  @Test
  public void testProcessesAndParcelsMatch() {
    // Activate CDH-5.8.0, Impala and PowerCenter, start hdfs + hbase
    // Test case when all processes and activated parcels agree, with all roles marked as
    // healthy.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Three parcels are activated and the processes use two of them. The size is 3 because the
        // entries are the union of activated versions and versions in use, here {CDH 5.8.0, IMPALA
        // 1.0.0, PowerCenter 9.5.0}.
        activateParcels(em, "CDH-5.8.0", "IMPALA-1.0.0", "PowerCenter-9.5.0");
        startRunningHbaseService(em, ImmutableSet.of(cdh_oldest_plusone, pc95));

        DbCluster cluster = em.findClusterByName("cluster0");
        ParcelActiveStatus result = ParcelActiveStatus.of(em, hh, cluster);
        assertEquals(3, result.size());
        verifyParcelStatus(em, result, cdh_oldest_plusone, ImmutableSet.<String>of());
        verifyParcelStatus(em, result, impala1, ImmutableSet.<String>of());
        verifyParcelStatus(em, result, pc95, ImmutableSet.<String>of());
      }
    });
  }

  @Test
  public void testProcessesHaveNonActivatedParcels() {
    // Activate CDH-5.8.0 + Impala
    // Set a heterogeneous set of processes, and check that all roles running non-activated
    // parcels are marked as stale.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        activateParcels(em, "CDH-5.8.0", "IMPALA-1.0.0");
        // Activated {CDH 5.8.0, IMPALA 1.0.0} plus in-use {CDH 5.8.0, CDH 5.9.0, PowerCenter
        // 9.4.0} gives four distinct versions, the size asserted below. Each process is listed
        // only under the non-activated version it uses, and not under CDH 5.8.0, which all three
        // also use.
        addProcessToRole(em, "namenode0", "nnProc",
            ImmutableSet.of(cdh_oldest_plusone, cdh_oldest_plustwo));
        addProcessToRole(em, "datanode1", "dnProc1",
            ImmutableSet.of(cdh_oldest_plusone, pc94));
        addProcessToRole(em, "rs2", "rsProc2",
            ImmutableSet.of(cdh_oldest_plusone, cdh_oldest_plustwo));

        DbCluster cluster = em.findClusterByName("cluster0");
        ParcelActiveStatus result = ParcelActiveStatus.of(em, hh, cluster);
        assertEquals(4, result.size());

        verifyParcelStatus(em, result, cdh_oldest_plustwo,
            ImmutableSet.of("nnProc", "rsProc2"));
        verifyParcelStatus(em, result, pc94, ImmutableSet.of("dnProc1"));
        verifyParcelStatus(em, result, impala1, ImmutableSet.<String>of());
      }
    });
  }

  @Test
  public void testProcessesMissingExpectedParcel() {
    // Activate CDH-5.8.0 + Impala
    // Test case when a running role doesn't use the activated CDH parcel at all,
    // so it is marked as stale for that parcel.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        activateParcels(em, "CDH-5.8.0", "IMPALA-1.0.0");
        // namenode0 uses the activated CDH, so only datanode1, whose process uses no parcel at
        // all, is an exception for CDH 5.8.0. The size is 2 because no version outside the
        // activated ones appears.
        addProcessToRole(em, "namenode0", "nnProc",
            ImmutableSet.of(cdh_oldest_plusone));
        addProcessToRole(em, "datanode1", "dnProc1",
            ImmutableSet.<DbRelease>of());

        DbCluster cluster = em.findClusterByName("cluster0");
        ParcelActiveStatus result = ParcelActiveStatus.of(em, hh, cluster);
        assertEquals(2, result.size());

        verifyParcelStatus(em, result, cdh_oldest_plusone, ImmutableSet.of("dnProc1"));
        verifyParcelStatus(em, result, impala1, ImmutableSet.<String>of());
      }
    });
  }

  @Test
  public void testProcessesUnexpectedParcels() {
    // Activate CDH-5.8.0 + Impala
    // Test case when an unactivated parcel is seen in the cluster.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        activateParcels(em, "CDH-5.8.0", "IMPALA-1.0.0");
        // Both processes add PowerCenter 9.5.0, which is not activated, giving three entries; they
        // are not exceptions for CDH 5.8.0 because they also use it.
        addProcessToRole(em, "namenode0", "nnProc",
            ImmutableSet.of(cdh_oldest_plusone, pc95));
        addProcessToRole(em, "datanode1", "dnProc1",
            ImmutableSet.of(cdh_oldest_plusone, pc95));

        DbCluster cluster = em.findClusterByName("cluster0");
        ParcelActiveStatus result = ParcelActiveStatus.of(em, hh, cluster);
        assertEquals(3, result.size());

        verifyParcelStatus(em, result, cdh_oldest_plusone, ImmutableSet.<String>of());
        verifyParcelStatus(em, result, pc95, ImmutableSet.of("nnProc", "dnProc1"));
        verifyParcelStatus(em, result, impala1, ImmutableSet.<String>of());
      }
    });
  }

  @Test
  public void testProcessesUnexpectedParcelsNoHostHb() {
    // Lose heartbeat to roles with unexpected parcels, and check they are added
    // in as "stale".
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        activateParcels(em, "CDH-5.8.0", "IMPALA-1.0.0");
        addProcessToRole(em, "namenode0", "nnProc",
          ImmutableSet.of(cdh_oldest_plusone, pc95));
        addProcessToRole(em, "datanode1", "dnProc1",
          ImmutableSet.of(cdh_oldest_plusone, pc95));

        // Remove the heart beat from the host "nnProc" is running on.
        DbHost nnHost = em.findRoleByName("namenode0").getHost();
        // Both the stored heartbeat and the mocked health are changed for this host only; the
        // other hosts keep the GOOD default, so only nnProc gains the extra impala1 exception
        // below.
        nnHost.setHeartbeat(null);
        when(hh.health(eq(nnHost))).thenReturn(Enums.ScmHealth.UNKNOWN);

        DbCluster cluster = em.findClusterByName("cluster0");
        ParcelActiveStatus result = ParcelActiveStatus.of(em, hh, cluster);
        assertEquals(3, result.size());

        verifyParcelStatus(em, result, cdh_oldest_plusone, ImmutableSet.<String>of());
        // Without a host heartbeat, nnProc is also reported as stale for Impala.
        verifyParcelStatus(em, result, pc95, ImmutableSet.of("nnProc", "dnProc1"));
        verifyParcelStatus(em, result, impala1, ImmutableSet.of("nnProc"));
      }
    });
  }

  @Test
  public void testActivatedDifferInUseIgnoreMgmtRoles() {
    // Activate parcels, then verify that mismatching parcels due to the MGMT
    // service is ignored.
    TestUtils.createService(emf, sdp, "mgmt0", "MGMT");
    TestUtils.createRole(emf, sdp, "amon0", "mgmt0", "host0", "ACTIVITYMONITOR");

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        activateParcels(em, "CDH-5.8.0", "IMPALA-1.0.0");
        // amonProc uses no parcel, yet CDH 5.8.0 is expected to list no exception and the size
        // stays 2, so processes of the MGMT role are expected to be left out of the comparison.
        addProcessToRole(em, "amon0", "amonProc", ImmutableSet.<DbRelease>of());

        DbCluster cluster = em.findClusterByName("cluster0");
        ParcelActiveStatus result = ParcelActiveStatus.of(em, hh, cluster);
        assertEquals(2, result.size());
        verifyParcelStatus(em, result, cdh_oldest_plusone, ImmutableSet.<String>of());
        verifyParcelStatus(em, result, impala1, ImmutableSet.<String>of());
      }
    });
  }

  @Test
  public void testServiceRestartNeeded() {
    // Test that serviceRestartNeeded(...) and roleRestartNeeded(...) show up right
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Four HDFS processes are made, but only nnProc and dnProc1 are passed to ParcelHelpers
        // below. No parcels are activated yet, and all three checks are expected to be false at
        // first.
        DbProcess nnProcess = DbTestUtils.makeProcess(em.findRoleByName("namenode0"),
            "nnProc", true);
        DbProcess dnProcess = DbTestUtils.makeProcess(em.findRoleByName("datanode1"),
            "dnProc1", true);
        DbTestUtils.makeProcess(em.findRoleByName("datanode0"),
            "dnProc0", true);
        DbTestUtils.makeProcess(em.findRoleByName("datanode2"),
            "dnProc2", true);

        ParcelHelpers.setParcelsForProcess(nnProcess);
        ParcelHelpers.setParcelsForProcess(dnProcess);

        DbCluster cluster = em.findClusterByName("cluster0");
        DbService hdfs = em.findServiceByName("hdfs0");
        DbRole nn = nnProcess.getRole();
        DbRole dn = dnProcess.getRole();

        ParcelActiveStatus pas = ParcelActiveStatus.of(em, hh, cluster);
        Assert.assertFalse(pas.serviceRestartNeeded(hdfs));
        assertFalse(pas.roleRestartNeeded(nn));
        assertFalse(pas.roleRestartNeeded(dn));

        // Update nnProcess so that the service needs restart
        nnProcess.setParcelTags(ImmutableSet.of(cdh_oldest), ImmutableList.of("cdh"),
          ImmutableList.of());

        // Otherwise roleRestartNeeded() is false
        TestUtils.setOrMakeProcessHeartbeat(nnProcess, ImmutableSet.of(cdh_oldest), true);

        pas = ParcelActiveStatus.of(em, hh, cluster);
        Assert.assertTrue(pas.serviceRestartNeeded(hdfs));
        assertTrue(pas.roleRestartNeeded(nn));
        assertFalse(pas.roleRestartNeeded(dn));

        // Clear the parcels of the NN process again.
        nnProcess.setParcelTags(ImmutableSet.<DbRelease>of(),
            ImmutableList.<String>of(), ImmutableList.of());
        TestUtils.setOrMakeProcessHeartbeat(nnProcess, ImmutableSet.<DbRelease>of(), true);
        pas = ParcelActiveStatus.of(em, hh, cluster);
        Assert.assertFalse(pas.serviceRestartNeeded(hdfs));
        assertFalse(pas.roleRestartNeeded(nn));
        assertFalse(pas.roleRestartNeeded(dn));

        // Activate parcels that none of the processes are running
        activateParcels(em, "CDH-4.1.0", "IMPALA-1.0.0");
        // Now datanode1 is also expected to need a restart, unlike after the CDH 5.7.0 change,
        // which affected only nnProc.
        pas = ParcelActiveStatus.of(em, hh, cluster);
        Assert.assertTrue(pas.serviceRestartNeeded(hdfs));
        assertTrue(pas.roleRestartNeeded(nn));
        assertTrue(pas.roleRestartNeeded(dn));
      }
    });
  }

  @Test
  public void testProccessDetachedInReadOnlyTransactions() {
    // Committed in a normal transaction, so the processes persist and can be loaded by the
    // separate read-only transaction below; the data stays until delete() runs.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        activateParcels(em, "CDH-5.8.0", "IMPALA-1.0.0");
        addProcessToRole(em, "namenode0", "nnProc",
          ImmutableSet.of(cdh_oldest_plusone));
        addProcessToRole(em, "datanode1", "dnProc1", ImmutableSet.<DbRelease>of());
      }
    });

    // During construction, ParcelActiveStatus pulls all the DbProcesses related to a
    // cluster. Ensure that in a read-only transaction those processes don't stay in
    // the session cache.
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster0");
        ParcelActiveStatus result = ParcelActiveStatus.of(em, hh, cluster);
        // Checked right after construction and before verifyParcelStatus looks up processes by
        // name, so only the loading done while building the status is being tested.
        TestUtils.verifyEntityTypesNotInSessionCache(em, DbProcess.class);

        assertEquals(2, result.size());
        verifyParcelStatus(em, result, cdh_oldest_plusone, ImmutableSet.of("dnProc1"));
        verifyParcelStatus(em, result, impala1, ImmutableSet.<String>of());
      }
    });
  }

  private static void verifyParcelStatus(CmfEntityManager em, ParcelActiveStatus result,
      DbRelease rls, Collection<String> exceptions) {
    // Looks up the entry by product and version only; a missing entry fails at assertNotNull
    // rather than with a NullPointerException further down.
    ParcelActiveStatus.Info state = result.getInfo(new ProductVersion(rls.getProduct(),
        rls.getVersion()));
    assertNotNull(state);

    // The exception list is used as the failure message. Equal sizes plus containment of each
    // expected name give set equality, since callers pass sets without duplicates; an empty
    // collection asserts that the version has no exceptions.
    assertEquals(state.getExceptions().toString(), exceptions.size(),
      state.getExceptions().size());
    for (String exception : exceptions) {
      // Containment depends on a StaleProcess built here from the same process comparing equal to
      // the entry held in getExceptions().
      assertTrue(
        state.getExceptions().contains(
          ParcelActiveStatus.StaleProcess.of(em.findProcessByName(exception))));
    }
  }

  private void activateParcels(CmfEntityManager em, String... name) {
    // Looks up cluster0 inside the caller's transaction; each name is a product-version string
    // such as "CDH-5.8.0".
    DbCluster cluster = em.findClusterByName("cluster0");
    PersistTestUtils.activateParcels(em, cluster, ImmutableList.copyOf(name));
  }

  private void startRunningHbaseService(
    CmfEntityManager em, Set<DbRelease> inUse) {
    // Attaches processes to every HDFS and HBase role, each with the same in-use releases; the
    // Impala roles are left without processes.
    addProcessToRole(em, "namenode0", "nnProc", inUse);
    addProcessToRole(em, "datanode0", "dnProc0", inUse);
    addProcessToRole(em, "datanode1", "dnProc1", inUse);
    addProcessToRole(em, "datanode2", "dnProc2", inUse);

    addProcessToRole(em, "master0", "msProc", inUse);
    addProcessToRole(em, "rs0", "rsProc0", inUse);
    addProcessToRole(em, "rs1", "rsProc1", inUse);
    addProcessToRole(em, "rs2", "rsProc2", inUse);
  }
}
