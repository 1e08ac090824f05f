/*
 * Exercises the static helpers in ParcelHelpers against the database, with each test starting from
 * the ten release rows that before() persists; delete() calls cleanDatabase() afterwards. Most
 * tests build hosts, clusters, services and roles inside a transaction, attach processes whose
 * parcel sets come from the release fields, then assert which hosts, roles or processes the
 * helpers report for a release, whether a role is stale, whether a parcel may be deleted, and
 * which services need a restart. makeParcelProcess and updateProcessParcels set a process's
 * parcels and heartbeat in one fixed order, and assertGetRolesUsingParcels checks host and role
 * counts together. The OS mapping, version parsing, product grouping and mock-based in-use checks
 * need no database.
 */
package com.wellerix.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ParcelServicesRestartInfo;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.Hardware;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ParcelInfo;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for ParcelHelpers.
 */
public class ParcelHelpersTest extends BaseTest {
  
  /**
   * Release fixtures shared by every test. before() persists these same instances, and the tests
   * later hand them to processes, parcels and clusters by reference. cdh_oldest,
   * cdh_oldest_plusone and cdh_oldest_plustwo are 5.7.0, 5.8.0 and 5.9.0, the versions that the
   * host, role and stage tests compare against each other.
   */
  private DbRelease cdh_oldest = new DbRelease("CDH", "5.7.0");
  private DbRelease cdh_oldest_plusone = new DbRelease("CDH", "5.8.0");
  private DbRelease cdh_oldest_plustwo = new DbRelease("CDH", "5.9.0");
  private DbRelease impala1 = new DbRelease("IMPALA", "1.0.0");
  private DbRelease impala101 = new DbRelease("IMPALA", "1.0.1");
  private DbRelease hadoop_lzo = new DbRelease("HADOOP_LZO", "0.4.14");
  private DbRelease foo = new DbRelease("FOO", "1.0.0");
  /**
   * The three 5.5.0 releases are used only by the restart tests. before() links them into one
   * chain of restart info and attaches that info to cdh550p2 alone.
   */
  private DbRelease cdh550 = new DbRelease("CDH", "5.5.0_GA");
  private DbRelease cdh550p1 = new DbRelease("CDH", "5.5.0.p1");
  private DbRelease cdh550p2 = new DbRelease("CDH", "5.5.0.p2");

  /**
   * Persists all ten release fixtures in one transaction before each test, so every test body can
   * refer to them as existing rows.
   */
  @Before
  public void before() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.persistRelease(cdh_oldest);
        em.persistRelease(cdh_oldest_plusone);
        em.persistRelease(cdh_oldest_plustwo);
        em.persistRelease(impala1);
        em.persistRelease(impala101);
        em.persistRelease(hadoop_lzo);
        em.persistRelease(foo);
        // Restart map keyed by version string. Each VersionInfo pairs a map from service type to
        // RestartScope with two version links. The second argument names the previous entry in the
        // chain and the third names the next: cdh550 has null then cdh550p1, cdh550p1 has cdh550
        // then cdh550p2, and cdh550p2 has cdh550p1 then null. The scopes are ZOOKEEPER
        // DEPENDENTS_ONLY at cdh550, HDFS SERVICE_ONLY at cdh550p1 and HBASE
        // SERVICE_AND_DEPENDENTS at cdh550p2.
        Map<String, ParcelServicesRestartInfo.VersionInfo> vi = ImmutableMap.<String, ParcelServicesRestartInfo.VersionInfo>builder()
          .put(cdh550p2.getVersion(), new ParcelServicesRestartInfo.VersionInfo(ImmutableMap.<String, ParcelServicesRestartInfo.VersionInfo.RestartScope>builder().put("HBASE", ParcelServicesRestartInfo.VersionInfo.RestartScope.SERVICE_AND_DEPENDENTS).build(), cdh550p1.getVersion(), null))
          .put(cdh550p1.getVersion(), new ParcelServicesRestartInfo.VersionInfo(ImmutableMap.<String, ParcelServicesRestartInfo.VersionInfo.RestartScope>builder().put("HDFS", ParcelServicesRestartInfo.VersionInfo.RestartScope.SERVICE_ONLY).build(), cdh550.getVersion(), cdh550p2.getVersion()))
          .put(cdh550.getVersion(), new ParcelServicesRestartInfo.VersionInfo(ImmutableMap.<String, ParcelServicesRestartInfo.VersionInfo.RestartScope>builder().put("ZOOKEEPER", ParcelServicesRestartInfo.VersionInfo.RestartScope.DEPENDENTS_ONLY).build(), null, cdh550p1.getVersion()))
          .build();
        ParcelServicesRestartInfo info = new ParcelServicesRestartInfo(vi);
        // The info is set on cdh550p2 before that release is persisted. cdh550 and cdh550p1 are
        // persisted without any restart info of their own, so the whole chain is reachable only
        // through cdh550p2.
        cdh550p2.setServicesRestartInfo(info);
        em.persistRelease(cdh550);
        em.persistRelease(cdh550p1);
        em.persistRelease(cdh550p2);
      }
    });
  }
  
  /**
   * Runs after each test. Several tests commit through runInTransaction(false, ...) or create
   * hosts and services outside a rollback, so the rows they leave are handed to cleanDatabase()
   * before before() persists the releases again.
   */
  @After
  public void delete() {
    cleanDatabase();
  }

  /**
   * Maps a Distro message plus the Hardware machine field to a CDHResources.Distro constant.
   * Across the cases the distro name selects the family, and the version selects the release
   * within it. Every case but one passes the same Hardware input; in that case, machine ppc64le
   * changes the redhat 7.0 result.
   */
  @Test
  public void testGetOSForLinuxDistro() {
    assertEquals(CDHResources.Distro.RHEL5,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("redhat", "5.6", "Tikanga"), buildHw("")));
    assertEquals(CDHResources.Distro.RHEL6,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("redhat", "6.2", "Santiago"), buildHw("")));
    assertEquals(CDHResources.Distro.RHEL7,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("redhat", "7.0", "Maipo"), buildHw("")));
    // Same name and version as the first case but a different id, and still RHEL5, so for redhat
    // the id does not change the result.
    assertEquals(CDHResources.Distro.RHEL5,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("redhat", "5.6", "Final"), buildHw("")));
    // centos lands in the same RHEL constants as redhat, chosen by major version: 6.2 gives RHEL6
    // and 7.0 gives RHEL7.
    assertEquals(CDHResources.Distro.RHEL6,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("centos", "6.2", "Final"), buildHw("")));
    assertEquals(CDHResources.Distro.RHEL7,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("centos", "7.0", "Final"), buildHw("")));
    // Each listed Ubuntu version has its own constant: 10.04, 10.10, 12.04, 14.04, 16.04 and
    // 18.04.
    assertEquals(CDHResources.Distro.UBUNTU_LUCID,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("Ubuntu", "10.04", "lucid"), buildHw("")));
    assertEquals(CDHResources.Distro.UBUNTU_MAVERICK,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("Ubuntu", "10.10", "maverick"), buildHw("")));
    assertEquals(CDHResources.Distro.UBUNTU_PRECISE,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("Ubuntu", "12.04", "precise"), buildHw("")));
    assertEquals(CDHResources.Distro.UBUNTU_TRUSTY,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("Ubuntu", "14.04", "trusty"), buildHw("")));
    assertEquals(CDHResources.Distro.UBUNTU_XENIAL,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("Ubuntu", "16.04", "xenial"), buildHw("")));
    assertEquals(CDHResources.Distro.UBUNTU_BIONIC,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("Ubuntu", "18.04", "bionic"), buildHw("")));
    // The debian cases are told apart by version alone: 6.04, 7.04 and 8.04 map to three different
    // constants.
    assertEquals(CDHResources.Distro.DEBIAN_SQUEEZE,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("debian", "6.04", ""), buildHw("")));
    assertEquals(CDHResources.Distro.DEBIAN_WHEEZY,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("debian", "7.04", ""), buildHw("")));
    assertEquals(CDHResources.Distro.DEBIAN_JESSIE,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("debian", "8.04", ""), buildHw("")));
    // SuSE with version 11 or 12 maps to SLES11 or SLES12. Here the id field carries the machine
    // architecture, and machine itself stays unset.
    assertEquals(CDHResources.Distro.SLES11,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("SuSE", "11", "x86_64"), buildHw("")));
    assertEquals(CDHResources.Distro.SLES12,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("SuSE", "12", "x86_64"), buildHw("")));
    // Identical Distro to the earlier redhat 7.0 Maipo case. Only the Hardware machine differs,
    // and that alone selects the separate RHEL7_PPC64LE constant.
    assertEquals(CDHResources.Distro.RHEL7_PPC64LE,
        ParcelHelpers.getOSForLinuxDistro(
            buildDistro("redhat", "7.0", "Maipo"), buildHw("ppc64le")));
    // Anything outside the recognised set falls back to UNKNOWN rather than failing. The cases are
    // a redhat major below 5, an Ubuntu release between listed ones, a centos major above 7, a
    // non-numeric debian version and an unlisted distro name.
    assertEquals(CDHResources.Distro.UNKNOWN,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("redhat", "4.3", ""), buildHw("")));
    assertEquals(CDHResources.Distro.UNKNOWN,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("Ubuntu", "11.10", "oneiric"), buildHw("")));
    assertEquals(CDHResources.Distro.UNKNOWN,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("centos", "8.2", "Final"), buildHw("")));
    assertEquals(CDHResources.Distro.UNKNOWN,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("debian", "wheezy/sid", ""), buildHw("")));
    assertEquals(CDHResources.Distro.UNKNOWN,
        ParcelHelpers.getOSForLinuxDistro(buildDistro("slackware", "13.33", ""), buildHw("")));
  }

  /**
   * Builds the Distro message with all three fields set explicitly, so each case above controls
   * name, version and id.
   */
  private static Distro buildDistro(String name, String version, String id) {
    return Distro.newBuilder().setName(name).setVersion(version).setId(id).build();
  }

  /**
   * Only the machine field of the Hardware message is set.
   */
  private static Hardware buildHw(String machine) {
    return Hardware.newBuilder().setMachine(machine).build();
  }

  /**
   * Parses parcel file names into DbParcel objects with generateDbParcelFromName, passing null for
   * each of the five trailing arguments. The el6 base parcel is persisted first, so the .diff
   * name, which spans 4.0.1 and 4.0.2, is parsed while a 4.0.1 parcel is already stored.
   */
  @Test
  public void testGenerateDiffParcel() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // ParcelException is checked and run() cannot declare it, so it is rethrown wrapped in a
        // RuntimeException, which fails the test with the cause attached.
        try {
        // Persist a CDH-4.0.1 parcel to test patching.
        DbParcel base = ParcelHelpers.generateDbParcelFromName(em, "CDH-4.0.1-el6.parcel", "somehash", ParcelStatus.AVAILABLE,
            null, null, null, null, null);
        em.persistParcel(base);

        DbParcel diff = ParcelHelpers.generateDbParcelFromName(em, "CDH-4.0.1-4.0.2-el6.diff", "somehash", ParcelStatus.AVAILABLE,
            null, null, null, null, null);
        // The diff parcel must resolve to a release, and that release's product and version must
        // equal the parcel's own. These checks hold whichever of the two spanned versions the
        // parser assigns.
        assertNotNull(diff.getRelease());
        assertEquals(diff.getProduct(), diff.getRelease().getProduct());
        assertEquals(diff.getVersion(), diff.getRelease().getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Groups parcels by product and version using the parcel fields. The file names are not
   * consulted in these asserts.
   */
  @Test
  public void testProduct2Version() {
    DbParcel p1 = new DbParcel("CDH", "4.0.1", "el6", "CDH-4.0.1-el6.parcel", "somehash", false,
        ParcelStatus.AVAILABLE);
    DbParcel p2 = new DbParcel("CDH", "4.0.1", "sles11", "CDH-4.0.1-sles11.parcel", "somehash", false,
        ParcelStatus.AVAILABLE);
    // p3's file name mentions 4.0.2-4.0.1 and sles11, while its fields say 4.0.2 and el6. Only the
    // product and version fields feed the assertions below.
    DbParcel p3 = new DbParcel("CDH", "4.0.2", "el6", "CDH-4.0.2-4.0.1-sles11.parcel", "somehash", false,
        ParcelStatus.AVAILABLE);
    // Three parcels give two entries. p1 and p2 share CDH/4.0.1 across different distros, and that
    // pair is stored once; p3 adds CDH/4.0.2. So size is 2, and the CDH key holds both versions.
    Multimap<String, String> prod2ver =
      ParcelHelpers.getProduct2Version(ImmutableList.of(p1, p2, p3));
    assertEquals(2, prod2ver.size());
    assertTrue(prod2ver.containsKey(p1.getProduct()));
    assertTrue(prod2ver.get(p1.getProduct()).contains(p1.getVersion()));
    assertTrue(prod2ver.get(p1.getProduct()).contains(p3.getVersion()));
  }

  /**
   * Checks host-level parcel usage, optionally filtered by cluster. Because the result is a
   * Set<DbHost>, two processes on one host count once.
   */
  @Test
  public void testFindHostsUsingParcel() {
    // Create hosts.
    TestUtils.createHost(emf, sdp, "host0", "host0", "1.2.3.4");
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.2.3.5");
    TestUtils.createHost(emf, sdp, "host2", "host2", "1.2.3.6");
    TestUtils.createHost(emf, sdp, "host3", "host3", "1.2.3.7");
    TestUtils.createHost(emf, sdp, "host4", "host4", "1.2.3.8");
    TestUtils.createHost(emf, sdp, "host5", "host5", "1.2.3.9");
    TestUtils.createHost(emf, sdp, "host6", "host6", "1.2.3.10");

    // The hosts above are created through emf and sdp before this transaction starts. Inside it
    // they are fetched with findHostByHostId, so the roles and processes attach to those stored
    // hosts.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Create two clusters, each with an HDFS service, plus a management service.
        DbCluster c = new DbCluster("c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c);
        // Layout. Cluster c holds hdfs0, with namenode0 and datanode0 on host0 and datanode1 to
        // datanode3 on host1 to host3. mgmt is built without a cluster and holds amon on host4.
        // Cluster c2 holds hdfs1, with namenode1 on host6. host5 gets no role.
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        DbRole nn = DbTestUtils.createRole("namenode0", em.findHostByHostId("host0"),
          HdfsServiceHandler.RoleNames.NAMENODE.name(), svc);
        DbRole dn0 = DbTestUtils.createRole("datanode0", em.findHostByHostId("host0"),
          HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        DbRole dn1 = DbTestUtils.createRole("datanode1", em.findHostByHostId("host1"),
          HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        DbRole dn2 = DbTestUtils.createRole("datanode2", em.findHostByHostId("host2"),
          HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        DbRole dn3 = DbTestUtils.createRole("datanode3", em.findHostByHostId("host3"),
          HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);
        DbService mgmt = new DbService("mgmt", "MGMT");
        DbRole amon = DbTestUtils.createRole("amon", em.findHostByHostId("host4"),
            MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name(), mgmt);
        em.persistService(mgmt);
        DbCluster c2 = new DbCluster("c2", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c2);
        DbService svc2 = new DbService(c2, "hdfs1", "HDFS");
        DbRole nn2 = DbTestUtils.createRole("namenode1", em.findHostByHostId("host6"),
                HdfsServiceHandler.RoleNames.NAMENODE.name(), svc2);
        em.persistService(svc2);
        
        // One process per role, each using a single release. host0 has two 5.8.0 processes, host1
        // and host4 use 5.8.0, and host2 and host6 use 5.9.0. host3's 5.9.0 process passes false,
        // and host5's 5.8.0 process gets no role.
        TestUtils.addProcessToHost(em, "host0", ImmutableSet.of(cdh_oldest_plusone)).setRole(nn);
        TestUtils.addProcessToHost(em, "host0", ImmutableSet.of(cdh_oldest_plusone)).setRole(dn0);
        TestUtils.addProcessToHost(em, "host1", ImmutableSet.of(cdh_oldest_plusone)).setRole(dn1);
        TestUtils.addProcessToHost(em, "host2", ImmutableSet.of(cdh_oldest_plustwo)).setRole(dn2);
        // Hosts that don't have a parcel activated yet.
        TestUtils.addProcessToHost(em, "host3", ImmutableSet.of(cdh_oldest_plustwo), false).setRole(dn3);
        TestUtils.addProcessToHost(em, "host4", ImmutableSet.of(cdh_oldest_plusone)).setRole(amon);
        // Process on host5 without a role.
        TestUtils.addProcessToHost(em, "host5", ImmutableSet.of(cdh_oldest_plusone));
        TestUtils.addProcessToHost(em, "host6", ImmutableSet.of(cdh_oldest_plustwo)).setRole(nn2);

        // Only two hosts use version 5.8 in cluster 'c'.
        Set<DbHost> users = ParcelHelpers.findHostsUsingParcel(em, c, cdh_oldest_plusone);
        // 5.8.0 in c gives host0 and host1, and host0's two processes count once. host4 is left
        // out because its only role belongs to mgmt, which has no cluster. host5 is left out
        // because its process has no role.
        assertEquals(2, users.size());
        assertTrue(users.contains(em.findHostByHostId("host0")));
        assertTrue(users.contains(em.findHostByHostId("host1")));

        // Only one version 5.9 in cluster 'c'.
        users = ParcelHelpers.findHostsUsingParcel(em, c, cdh_oldest_plustwo);
        // 5.9.0 in c gives host2 only. host3's process was added with false and is not counted,
        // and host6 belongs to c2.
        assertEquals(1, users.size());
        assertTrue(users.contains(em.findHostByHostId("host2")));

        // No version foo.
        users = ParcelHelpers.findHostsUsingParcel(em, c, foo);
        // foo is persisted by before() but no process uses it, so the result is empty rather than
        // null.
        assertEquals(0, users.size());

        // No clusters specified.
        users = ParcelHelpers.findHostsUsingParcel(em, null, cdh_oldest_plustwo);
        // A null cluster removes the cluster filter. 5.9.0 is then found on host2 in c and host6
        // in c2, while host3's process is still excluded.
        assertEquals(2, users.size());
        assertTrue(users.contains(em.findHostByHostId("host2")));
        assertTrue(users.contains(em.findHostByHostId("host6")));
      }
    });
  }

  /**
   * Same layout as the host test, but the result maps each matching DbProcess to a set of
   * releases. Two processes on one host therefore count separately.
   */
  @Test
  public void testFindProcessesUsingParcels() {
    // Create hosts.
    TestUtils.createHost(emf, sdp, "host0", "host0", "1.2.3.4");
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.2.3.5");
    TestUtils.createHost(emf, sdp, "host2", "host2", "1.2.3.6");
    TestUtils.createHost(emf, sdp, "host3", "host3", "1.2.3.7");
    TestUtils.createHost(emf, sdp, "host4", "host4", "1.2.3.8");
    TestUtils.createHost(emf, sdp, "host5", "host5", "1.2.3.9");
    TestUtils.createHost(emf, sdp, "host6", "host6", "1.2.3.10");

    // The hosts created above are looked up by id inside this rollback transaction. The processes
    // are kept in variables so the asserts can check map keys by identity.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = new DbCluster("c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        DbRole nn = DbTestUtils.createRole("namenode0", em.findHostByHostId("host0"),
                HdfsServiceHandler.RoleNames.NAMENODE.name(), svc);
        DbRole dn0 = DbTestUtils.createRole("datanode0", em.findHostByHostId("host0"),
                HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        DbRole dn1 = DbTestUtils.createRole("datanode1", em.findHostByHostId("host1"),
                HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        DbRole dn2 = DbTestUtils.createRole("datanode2", em.findHostByHostId("host2"),
                HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        DbRole dn3 = DbTestUtils.createRole("datanode3", em.findHostByHostId("host3"),
                HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);
        DbService mgmt = new DbService("mgmt", "MGMT");
        DbRole amon = DbTestUtils.createRole("amon", em.findHostByHostId("host4"),
                MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name(), mgmt);
        em.persistService(mgmt);
        DbCluster c2 = new DbCluster("c2", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c2);
        DbService svc2 = new DbService(c2, "hdfs1", "HDFS");
        DbRole nn2 = DbTestUtils.createRole("namenode1", em.findHostByHostId("host6"),
                HdfsServiceHandler.RoleNames.NAMENODE.name(), svc2);
        em.persistService(svc2);

        // p1 to p8 mirror the host test: p1 and p2 on host0, p3 on host1 and p6 on host4 use
        // 5.8.0, while p4 on host2, p5 on host3 and p8 on host6 use 5.9.0. The process on host5 is
        // kept in no variable and has no role.
        DbProcess p1 = TestUtils.addProcessToHost(em, "host0", ImmutableSet.of(cdh_oldest_plusone));
        p1.setRole(nn);
        DbProcess p2 = TestUtils.addProcessToHost(em, "host0", ImmutableSet.of(cdh_oldest_plusone));
        p2.setRole(dn0);
        DbProcess p3 = TestUtils.addProcessToHost(em, "host1", ImmutableSet.of(cdh_oldest_plusone));
        p3.setRole(dn1);
        DbProcess p4 = TestUtils.addProcessToHost(em, "host2", ImmutableSet.of(cdh_oldest_plustwo));
        p4.setRole(dn2);
        // Hosts that don't have a parcel activated yet.
        DbProcess p5 = TestUtils.addProcessToHost(em, "host3", ImmutableSet.of(cdh_oldest_plustwo),
            false);
        p5.setRole(dn3);
        DbProcess p6 = TestUtils.addProcessToHost(em, "host4", ImmutableSet.of(cdh_oldest_plusone));
        p6.setRole(amon);
        // Process on host5 without a role.
        TestUtils.addProcessToHost(em, "host5", ImmutableSet.of(cdh_oldest_plusone));
        DbProcess p8 = TestUtils.addProcessToHost(em, "host6", ImmutableSet.of(cdh_oldest_plustwo));
        p8.setRole(nn2);

        // Only three Processes use version 5.8 in cluster 'c'.
        Map<DbProcess, Set<DbRelease>> processes = ParcelHelpers.findProcessesUsingParcels(em, c,
                ImmutableSet.of(cdh_oldest_plusone));
        // 5.8.0 in c gives three processes, p1, p2 and p3. host0 contributes two, which is where
        // this count differs from the host test's 2. p6 (mgmt) and host5's roleless process are
        // excluded.
        assertEquals(3, processes.size());
        assertTrue(processes.keySet().containsAll(ImmutableSet.of(p1, p2, p3)));

        // Only one version 5.9 in cluster 'c'.
        processes = ParcelHelpers.findProcessesUsingParcels(em, c, ImmutableSet.of(cdh_oldest_plustwo));
        // 5.9.0 in c maps only p4. p5, which was added with false, and p8 in c2 are not included.
        assertEquals(1, processes.size());
        assertTrue(processes.containsKey(p4));

        // No version foo.
        processes = ParcelHelpers.findProcessesUsingParcels(em, c, ImmutableSet.of(foo));
        // A release no process uses yields an empty map.
        assertEquals(0, processes.size());

        // Two versions specified, but no cluster specified. Should find five
        // processes that use those 2 versions across two clusters.
        processes = ParcelHelpers.findProcessesUsingParcels(em, null, ImmutableSet.of(cdh_oldest_plusone,
            cdh_oldest_plustwo));
        // With no cluster and both versions, the five keys are p1, p2, p3, p4 and p8. p5, p6 and
        // the roleless process stay out even without the cluster filter, so p6's mgmt role is
        // excluded for a reason other than cluster membership.
        assertEquals(5, processes.size());
        assertTrue(processes.keySet().containsAll(ImmutableSet.of(p1, p2, p3, p4, p8)));

        // Null product versions, so same result as above.
        processes = ParcelHelpers.findProcessesUsingParcels(em, null, null);
        // A null version set gives the same five processes as passing both versions, so null acts
        // as no version filter.
        assertEquals(5, processes.size());
        assertTrue(processes.keySet().containsAll(ImmutableSet.of(p1, p2, p3, p4, p8)));
      }

    });
  }

  /**
   * Maps each cluster to the products that are available on its hosts.
   */
  @Test
  public void testGetAvailableProductsByCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // hosts
        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
        // All three hosts use the same redhat 6.2 distro, so the products found below differ only
        // through the available parcels set on each host.
        DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
        DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");

        // Create cluster and services
        DbCluster c0 = new DbCluster("c0", 4L);
        // No host is added to a cluster with addHost in this test. Each host is tied to a cluster
        // only by the datanode role placed on it: host0 and host1 in c0, host2 in c1.
        em.persistCluster(c0);
        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbTestUtils.createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        em.persistService(s0);

        DbCluster c1 = new DbCluster("c1", 4L);
        em.persistCluster(c1);
        DbService s1 = new DbService(c1, "hdfs1", "HDFS");
        DbTestUtils.createRole("datanode2", h2, HdfsServiceHandler.RoleNames.DATANODE.name(), s1);
        em.persistService(s1);

        // Make host0 have version "FOO-1.2" available;
        ParcelTestUtils.setAvailableParcels(em, Lists.newArrayList("host0"), "FOO", "1.2");

        // Make host2 have version "BAR-8.0" available.
        ParcelTestUtils.setAvailableParcels(em, Lists.newArrayList("host2"), "BAR", "8.0");

        // Only host0 (c0) and host2 (c1) have available parcels, and host1 has none. That gives
        // two entries: FOO under c0 and BAR under c1.
        Multimap<DbCluster, String> cluster2prod =
          ParcelHelpers.getAvailableProductsByCluster(em);
        assertEquals(2, cluster2prod.size());
        assertTrue(cluster2prod.get(c0).contains("FOO"));
        assertTrue(cluster2prod.get(c1).contains("BAR"));
      }
    });
  }

  /**
   * A role is stale when its processes' parcels do not match the cluster's activated set. Here the
   * activated set is 5.8.0 plus HADOOP_LZO 0.4.14.
   */
  @Test
  public void testGetRolesWithStaleActiveParcel() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // hosts
        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
        DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
        DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");

        DbCluster c0 = new DbCluster("c0", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c0);
        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbRole r0 = DbTestUtils.createRole("namenode0", h0, HdfsServiceHandler.RoleNames.NAMENODE.name(), s0);
        DbRole r1 = DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r2 = DbTestUtils.createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r3 = DbTestUtils.createRole("datanode2", h2, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        em.persistService(s0);

        // Activates by product-version name strings. Each process below is compared against this
        // pair.
        PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-5.8.0", "HADOOP_LZO-0.4.14"));

        // namenode0 runs a stale version of CDH
        TestUtils.addProcessToRole(em, r0.getName(),
          "nnProc", ImmutableSet.of(cdh_oldest, hadoop_lzo));
        // dnProc0 uses the activated 5.8.0 but not HADOOP_LZO. r1 is still reported stale, so
        // lacking an activated parcel is enough to count as stale.
        TestUtils.addProcessToRole(em, r1.getName(),
          "dnProc0", ImmutableSet.of(cdh_oldest_plusone));

        // dnProc1 uses exactly the activated pair, so r2 is the one role expected not to be stale.
        TestUtils.addProcessToRole(em, r2.getName(),
          "dnProc1", ImmutableSet.of(cdh_oldest_plusone, hadoop_lzo));

        // datanode2 is running a product not activated (not CDH)
        TestUtils.addProcessToRole(em, r3.getName(),
          "dnProc2", ImmutableSet.of(foo), false);

        // r3 gets a second process that uses only HADOOP_LZO, next to the foo process added with
        // false. Neither process matches the full activated set.
        TestUtils.addProcessToRole(em, r3.getName(),
          "someProc", ImmutableSet.of(hadoop_lzo));

        // The expected results: r0 is stale through an older CDH, r1 through a missing HADOOP_LZO,
        // r3 through foo and the partial process, and r2 is the only current role.
        assertTrue(ParcelHelpers.isRoleRunningStaleParcel(r0));
        assertTrue(ParcelHelpers.isRoleRunningStaleParcel(r1));
        assertFalse(ParcelHelpers.isRoleRunningStaleParcel(r2));
        assertTrue(ParcelHelpers.isRoleRunningStaleParcel(r3));
      }
    });
  }

  /**
   * Contrasts the releases set on a process with the subset it is predicted to use. The subset
   * depends on the role's service type. HDFS and IMPALA roles share hosts h0 to h2, and the
   * activated set equals the candidate set.
   */
  @Test
  public void testActiveVsRelevantParcels() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
        DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
        DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");

        DbCluster c0 = new DbCluster("c0", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c0);
        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbRole r0 =
            DbTestUtils.createRole("namenode0", h0, HdfsServiceHandler.RoleNames.NAMENODE.name(), s0);
        DbRole r1 =
            DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r2 =
            DbTestUtils.createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r3 =
            DbTestUtils.createRole("datanode2", h2, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        em.persistService(s0);

        DbService s1 = new DbService(c0, "impala0", "IMPALA");
        DbRole r4 =
            DbTestUtils.createRole("statestore0", h0, ImpalaServiceHandler.RoleNames.STATESTORE.name(), s1);
        DbRole r5 =
            DbTestUtils.createRole("impalad0", h0, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        DbRole r6 =
            DbTestUtils.createRole("impalad1", h1, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        DbRole r7 =
            DbTestUtils.createRole("impalad2", h2, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        em.persistService(s1);

        // Activates 5.7.0, IMPALA 1.0.0 and HADOOP_LZO. Each process gets all three as candidates
        // through makeParcelProcess.
        PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-5.7.0", "IMPALA-1.0.0",
            "HADOOP_LZO-0.4.14"));

        // Candidate set shared by impala and non-impala processes. Set entries aren't in product order.
        Set<DbRelease> candidates = ImmutableSet.of(cdh_oldest, impala1, hadoop_lzo);

        // Each makeParcelProcess call persists the process, sets its parcels, and writes the
        // predicted in-use subset into its heartbeat.
        DbProcess p0 = makeParcelProcess(em, r0, "nnProc", candidates);
        DbProcess p1 = makeParcelProcess(em, r1, "dnProc1", candidates);
        DbProcess p2 = makeParcelProcess(em, r2, "dnProc2", candidates);
        DbProcess p3 = makeParcelProcess(em, r3, "dnProc3", candidates);
        DbProcess p4 = makeParcelProcess(em, r4, "ssProc", candidates);
        DbProcess p5 = makeParcelProcess(em, r5, "idProc1", candidates);
        DbProcess p6 = makeParcelProcess(em, r6, "idProc2", candidates);
        DbProcess p7 = makeParcelProcess(em, r7, "idProc3", candidates);

        // verify inUse vs active for hdfs: inUse is a subset of all 3 parcels, and is not impala.
        for (DbProcess p : new DbProcess[] {p0, p1, p2, p3}) {
          // getParcelsFromProcess returns the heartbeat's in-use set. For HDFS roles the IMPALA
          // release has been filtered out of the three candidates, leaving cdh_oldest and
          // hadoop_lzo.
          assertEquals(ProductVersion.toProductVersions(ImmutableSet.of(cdh_oldest, hadoop_lzo)),
              ParcelHelpers.getParcelsFromProcess(p));
          // getParcels still holds all three releases, which here equal both the candidate set and
          // the activated set.
          assertEquals(ImmutableSet.of(cdh_oldest, impala1, hadoop_lzo), p.getParcels());
          // The tag lists are Lists, so the asserts also fix their order. HDFS roles require cdh
          // and list cdh-plugin and hdfs-plugin as optional.
          assertEquals(ImmutableList.of("cdh"), p.getRequiredParcelTags());
          assertEquals(ImmutableList.of("cdh-plugin", "hdfs-plugin"), p.getOptionalParcelTags());

          // The HDFS roles are satisfied by their required parcel of cdh.
          assertEquals(ImmutableSet.of(),
              ParcelHelpers.getUnsatisfiedRequiredParcelTags(p.getHost(), s0));
        }

        // verify inUse vs active for impala: inUse is the full set of 3 parcels, including impala.
        for (DbProcess p : new DbProcess[] {p4, p5, p6, p7}) {
          // IMPALA roles keep all three candidates, including hadoop_lzo, in their in-use set.
          assertEquals(ProductVersion.toProductVersions(ImmutableSet.of(cdh_oldest, impala1, hadoop_lzo)),
              ParcelHelpers.getParcelsFromProcess(p));
          assertEquals(ImmutableSet.of(cdh_oldest, impala1, hadoop_lzo), p.getParcels());
          // IMPALA roles require both cdh and impala, in that order, with hdfs-client-plugin and
          // impala-plugin as optional.
          assertEquals(ImmutableList.of("cdh", "impala"), p.getRequiredParcelTags());
          assertEquals(ImmutableList.of("hdfs-client-plugin", "impala-plugin"), p.getOptionalParcelTags());

          // Impala roles are satisfied by their required parcels of cdh, and impala.
          assertEquals(ImmutableSet.of(),
              ParcelHelpers.getUnsatisfiedRequiredParcelTags(p.getHost(), s1));
        }
      }
    });
  }

  /**
   * Same roles as the previous test, but no IMPALA release is activated or offered. This isolates
   * the unsatisfied-tag check.
   */
  @Test
  public void testUnsatisfiedParcels() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
        DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
        DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");

        DbCluster c0 = new DbCluster("c0", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c0);
        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbRole r0 =
            DbTestUtils.createRole("namenode0", h0, HdfsServiceHandler.RoleNames.NAMENODE.name(), s0);
        DbRole r1 =
            DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r2 =
            DbTestUtils.createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r3 =
            DbTestUtils.createRole("datanode2", h2, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        em.persistService(s0);

        DbService s1 = new DbService(c0, "impala0", "IMPALA");
        DbRole r4 =
            DbTestUtils.createRole("statestore0", h0, ImpalaServiceHandler.RoleNames.STATESTORE.name(), s1);
        DbRole r5 =
            DbTestUtils.createRole("impalad0", h0, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        DbRole r6 =
            DbTestUtils.createRole("impalad1", h1, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        DbRole r7 =
            DbTestUtils.createRole("impalad2", h2, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        em.persistService(s1);

        // Only 5.7.0 and HADOOP_LZO are activated, so no activated parcel provides the impala tag.
        PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-5.7.0", "HADOOP_LZO-0.4.14"));

        // Candidate set without impala. Set entries aren't in product order.
        Set<DbRelease> candidates = ImmutableSet.of(cdh_oldest, hadoop_lzo);

        // Every process, HDFS or IMPALA, receives the same two-release candidate set.
        DbProcess p0 = makeParcelProcess(em, r0, "nnProc", candidates);
        DbProcess p1 = makeParcelProcess(em, r1, "dnProc1", candidates);
        DbProcess p2 = makeParcelProcess(em, r2, "dnProc2", candidates);
        DbProcess p3 = makeParcelProcess(em, r3, "dnProc3", candidates);
        DbProcess p4 = makeParcelProcess(em, r4, "ssProc", candidates);
        DbProcess p5 = makeParcelProcess(em, r5, "idProc1", candidates);
        DbProcess p6 = makeParcelProcess(em, r6, "idProc2", candidates);
        DbProcess p7 = makeParcelProcess(em, r7, "idProc3", candidates);

        // verify inUse vs active for hdfs: inUse is both candidate parcels.
        for (DbProcess p : new DbProcess[] {p0, p1, p2, p3}) {
          // The HDFS roles see no change from the previous test apart from the absent IMPALA
          // release in getParcels.
          assertEquals(ProductVersion.toProductVersions(ImmutableSet.of(cdh_oldest, hadoop_lzo)),
              ParcelHelpers.getParcelsFromProcess(p));
          assertEquals(ImmutableSet.of(cdh_oldest, hadoop_lzo), p.getParcels());
          assertEquals(ImmutableList.of("cdh"), p.getRequiredParcelTags());
          assertEquals(ImmutableList.of("cdh-plugin", "hdfs-plugin"), p.getOptionalParcelTags());

          // The HDFS roles are satisfied by their required parcel of cdh.
          assertEquals(ImmutableSet.of(),
              ParcelHelpers.getUnsatisfiedRequiredParcelTags(p.getHost(), s0));
        }

        // verify inUse vs active for impala: no impala parcel is available.
        for (DbProcess p : new DbProcess[] {p4, p5, p6, p7}) {
          // IMPALA processes now use only cdh_oldest and hadoop_lzo, because no IMPALA release was
          // offered to filter in.
          assertEquals(ProductVersion.toProductVersions(ImmutableSet.of(cdh_oldest, hadoop_lzo)),
              ParcelHelpers.getParcelsFromProcess(p));
          assertEquals(ImmutableSet.of(cdh_oldest, hadoop_lzo), p.getParcels());
          // The required tags come from the role type, not from what is available, so they stay
          // cdh and impala even though impala cannot be met.
          assertEquals(ImmutableList.of("cdh", "impala"), p.getRequiredParcelTags());
          assertEquals(ImmutableList.of("hdfs-client-plugin", "impala-plugin"), p.getOptionalParcelTags());

          // Impala roles lack their required impala parcel.
          assertEquals(ImmutableSet.of("impala"),
              ParcelHelpers.getUnsatisfiedRequiredParcelTags(p.getHost(), s1));
        }
      }
    });
  }

  /**
   * Tracks host and role counts per release while activations change in three rounds. Processes
   * that are not updated in a round keep the in-use set from their last update.
   */
  @Test
  public void testGetRolesUsingParcels() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Create cluster and services
        DbCluster c0 = new DbCluster("c0", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // The cluster is persisted first, and the hosts are then added to it with addHost, unlike
        // the earlier tests that tie hosts to clusters only through roles.
        em.persistCluster(c0);

        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
        c0.addHost(h0);
        DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
        c0.addHost(h1);
        DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");
        c0.addHost(h2);

        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbRole r0 = DbTestUtils.createRole("namenode0", h0, HdfsServiceHandler.RoleNames.NAMENODE.name(), s0);
        DbRole r1 = DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r2 = DbTestUtils.createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);
        DbRole r3 = DbTestUtils.createRole("datanode2", h2, HdfsServiceHandler.RoleNames.DATANODE.name(), s0);

        DbService s1 = new DbService(c0, "impala0", "IMPALA");
        DbRole r4 = DbTestUtils.createRole("statestore0", h0, ImpalaServiceHandler.RoleNames.STATESTORE.name(), s1);
        DbRole r5 = DbTestUtils.createRole("impalad0", h0, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        DbRole r6 = DbTestUtils.createRole("impalad1", h1, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);
        DbRole r7 = DbTestUtils.createRole("impalad2", h2, ImpalaServiceHandler.RoleNames.IMPALAD.name(), s1);

        em.persistService(s0);
        em.persistService(s1);
        // Flushes the pending services and roles before parcels are activated and processes are
        // attached to them.
        em.flush();

        PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-5.7.0", "IMPALA-1.0.0",
            "HADOOP_LZO-0.4.14"));

        // Candidate set shared by impala and non-impala processes. Set entries aren't in product order.
        Set<DbRelease> candidates = ImmutableSet.of(cdh_oldest, impala1, hadoop_lzo);

        // Round one gives every process the same candidates. HDFS processes p0 to p3 end up using
        // 5.7.0 and HADOOP_LZO, and IMPALA processes on r4 to r7 use all three.
        DbProcess p0 = makeParcelProcess(em, r0, "nnProc", candidates);
        DbProcess p1 = makeParcelProcess(em, r1, "dnProc1", candidates);
        DbProcess p2 = makeParcelProcess(em, r2, "dnProc2", candidates);
        DbProcess p3 = makeParcelProcess(em, r3, "dnProc3", candidates);
        // The r4 and r7 processes are never updated again, so they remain on 5.7.0 and IMPALA
        // 1.0.0 in every later round.
        makeParcelProcess(em, r4, "ssProc", candidates);
        DbProcess p5 = makeParcelProcess(em, r5, "idProc1", candidates);
        DbProcess p6 = makeParcelProcess(em, r6, "idProc2", candidates);
        makeParcelProcess(em, r7, "idProc3", candidates);

        // Release 5.7:
        // datanode0, datanode1, datanode2, namenode0, statestore0, impalad0, impalad1, impalad2
        assertGetRolesUsingParcels(em, c0, cdh_oldest, 3, 8);
        // IMPALA 1.0.0 is used only by the four IMPALA roles: statestore0 and impalad0 on h0,
        // impalad1 on h1 and impalad2 on h2, giving 3 hosts and 4 roles.
        assertGetRolesUsingParcels(em, c0, impala1, 3, 4);
        assertGetRolesUsingParcels(em, c0, hadoop_lzo, 3, 8);
        // Nothing uses 5.8.0 yet, so both counts are zero.
        assertGetRolesUsingParcels(em, c0, cdh_oldest_plusone, 0, 0);

        // Clears the cluster's activated set in place, so the next activateParcels call starts
        // from an empty set.
        c0.getActivatedReleases().clear();
        PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-5.8.0", "IMPALA-1.0.0",
            "HADOOP_LZO-0.4.14"));
        candidates = ImmutableSet.of(cdh_oldest_plusone, impala1, hadoop_lzo);
        // Round two moves namenode0 (h0), datanode1 (h1) and impalad1 (h1) to 5.8.0.
        updateProcessParcels(p0, candidates);
        updateProcessParcels(p2, candidates);
        updateProcessParcels(p6, candidates);

        // Release 5.8:
        // datanode1, impalad1, namenode0
        assertGetRolesUsingParcels(em, c0, cdh_oldest, 2, 5);
        // After round two, 5.8.0 has 3 roles on h0 and h1, so 2 hosts. 5.7.0 keeps the other 5
        // roles on h0 and h2, as the earlier assert shows.
        assertGetRolesUsingParcels(em, c0, cdh_oldest_plusone, 2, 3);
        assertGetRolesUsingParcels(em, c0, hadoop_lzo, 3, 8);
        assertGetRolesUsingParcels(em, c0, impala1, 3, 4);

        // Round three clears and reactivates with 5.9.0 and IMPALA 1.0.1, leaving HADOOP_LZO
        // unchanged.
        c0.getActivatedReleases().clear();
        PersistTestUtils.activateParcels(em, c0, ImmutableList.of("CDH-5.9.0", "IMPALA-1.0.1",
            "HADOOP_LZO-0.4.14"));
        candidates = ImmutableSet.of(cdh_oldest_plustwo, impala101, hadoop_lzo);
        // Moves datanode0 (h0), datanode2 (h2) and impalad0 (h0) to 5.9.0 with IMPALA 1.0.1.
        updateProcessParcels(p1, candidates);
        updateProcessParcels(p3, candidates);
        updateProcessParcels(p5, candidates);

        // Release 5.9:
        // datanode0, datanode2, impalad0
        assertGetRolesUsingParcels(em, c0, cdh_oldest, 2, 2);
        // 5.7.0 is left with statestore0 (h0) and impalad2 (h2), giving 2 hosts and 2 roles. 5.8.0
        // keeps its 3 roles on 2 hosts from round two.
        assertGetRolesUsingParcels(em, c0, cdh_oldest_plusone, 2, 3);
        assertGetRolesUsingParcels(em, c0, cdh_oldest_plustwo, 2, 3);
        // IMPALA 1.0.0 drops to impalad1, impalad2 and statestore0, one per host. IMPALA 1.0.1 has
        // only impalad0.
        assertGetRolesUsingParcels(em, c0, impala1, 3, 3);
        assertGetRolesUsingParcels(em, c0, impala101, 1, 1);
        // HADOOP_LZO is in every candidate set in all three rounds, so it stays at 3 hosts and 8
        // roles.
        assertGetRolesUsingParcels(em, c0, hadoop_lzo, 3, 8);
      }
    });
  }

  /**
   * Creates a process for the role with the flag true and persists it before updateProcessParcels
   * runs, then returns it so callers can update it again later.
   */
  private static DbProcess makeParcelProcess(CmfEntityManager em, DbRole r, String name,
      Set<DbRelease> inUseParcels) {
    DbProcess p = DbTestUtils.makeProcess(r, name, true);
    em.persistEntity(p);
    updateProcessParcels(p, inUseParcels);
    return p;
  }

  private static void updateProcessParcels(DbProcess p, Set<DbRelease> inUseParcels) {
    // setParcelsForProcess runs first. predictParcelsInUse then narrows the given releases for
    // this process; for example, an HDFS process offered cdh_oldest, impala1 and hadoop_lzo keeps
    // cdh_oldest and hadoop_lzo.
    ParcelHelpers.setParcelsForProcess(p);
    Set<ProductVersion> filtered =
        ParcelHelpers.predictParcelsInUse(ProductVersion.toProductVersions(inUseParcels), p);
    // The filtered set becomes the heartbeat's in-use parcels. This is what getParcelsFromProcess
    // reads back, and what the usage queries are checked against in the tests above.
    TestUtils.setOrMakeProcessHeartbeatWithPV(p, filtered, true);
  }

  private static Map<String, String> getActiveParcels(DbHost host) {
    return ParcelHelpers.releasesToMap(ParcelHelpers.getActiveReleases(host));
  }

  /**
   * Checks both counts for one release in one cluster. hosts is a distinct-host count: after round
   * two of the role test, 5.7.0 has 5 roles spread over only 2 hosts.
   */
  private static void assertGetRolesUsingParcels(CmfEntityManager em,
      DbCluster cluster, DbRelease release, int hosts, int roles) {
    Set<DbRole> roleUsage = ParcelHelpers.findRolesUsingParcel(em, cluster, release);
    Set<DbHost> hostUsage = ParcelHelpers.findHostsUsingParcel(em, cluster, release);
    assertEquals(hosts, hostUsage.size());
    assertEquals(roles, roleUsage.size());
  }

  @Test
  public void testMajorVersion() {
    // The part before the first dot is parsed as a long, so 4.0.1 gives 4.
    long mv = ParcelHelpers.getMajorVersion("4.0.1");
    assertEquals(4L, mv);
  }

  @Test
  public void testMajorVersionNoPoints() {
    // A version with no dot is parsed whole, so 5 gives 5.
    long mv = ParcelHelpers.getMajorVersion("5");
    assertEquals(5L, mv);
  }

  /**
   * A null version is expected to throw NullPointerException, not return a default.
   */
  @Test(expected = NullPointerException.class)
  public void testMajorVersionNullVersion() {
    ParcelHelpers.getMajorVersion(null);
  }

  /**
   * Reports how far a product version has progressed in a cluster. A version that cannot be
   * placed, or a null input, yields null rather than an exception.
   */
  @Test
  public void testGetParcelStage() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        ProductVersion pv4 = new ProductVersion(cdh_oldest.getProduct(), cdh_oldest.getVersion());
        ProductVersion pv41 =
            new ProductVersion(cdh_oldest_plusone.getProduct(), cdh_oldest_plusone.getVersion());
        ProductVersion pv42 =
            new ProductVersion(cdh_oldest_plustwo.getProduct(), cdh_oldest_plustwo.getVersion());
        // A product and version for which before() created no release, used to test an unknown
        // input.
        ProductVersion pvBad = new ProductVersion("foo", "baro");
        // hosts
        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
        DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
        DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");

        // The cluster is created with the long 4L. Hosts are added before the cluster is
        // persisted.
        DbCluster c0 = new DbCluster("c0", 4L);
        c0.addHost(h0);
        c0.addHost(h1);
        c0.addHost(h2);
        em.persistCluster(c0);

        // Parcels exist only for 5.7.0 and 5.8.0, both RHEL6 and both AVAILABLE. 5.9.0 has a
        // release row but no parcel.
        DbParcel p1 =
            ParcelTestUtils.createParcel(cdh_oldest, CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
        DbParcel p2 =
            ParcelTestUtils.createParcel(cdh_oldest_plusone, CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
        em.persistParcel(p1);
        em.persistParcel(p2);
        // Passes pv4's string form, where other tests pass names such as CDH-5.8.0.
        PersistTestUtils.activateParcels(em, c0, ImmutableList.of(pv4.toString()));

        // 5.7.0 has a parcel and is activated, so its stage is ACTIVATED.
        assertEquals(ParcelStage.ACTIVATED, ParcelHelpers.getParcelStage(em, c0, pv4));
        // 5.8.0 has a persisted AVAILABLE parcel but is not activated, and its expected stage is
        // DOWNLOADED.
        assertEquals(ParcelStage.DOWNLOADED, ParcelHelpers.getParcelStage(em, c0, pv41));
        // A null product version yields null instead of throwing.
        assertNull(ParcelHelpers.getParcelStage(em, c0, null));
        assertNull(ParcelHelpers.getParcelStage(em, c0, pvBad));
        // 5.9.0 has a release but no parcel, and it yields null just like the unknown version.
        assertNull(ParcelHelpers.getParcelStage(em, c0, pv42));
      }
    });
  }

  /**
   * A parcel can be deleted only once its release is no longer activated in the cluster and no
   * running process uses it. Each of those two conditions alone is enough to keep the parcel.
   */
  @Test
  public void testSafeDeleteParcel() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c0 = new DbCluster("c0", 4L);
        em.persistCluster(c0);

        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");

        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbRole r0 = DbTestUtils.createRole("namenode0", h0, "NAMENODE", s0);
        em.persistService(s0);

        // The parcel is built directly from cdh_oldest with distro string EL6 and status
        // AVAILABLE, with no file parsing involved.
        DbParcel p = new DbParcel(cdh_oldest, "EL6", "foo.parcel", "hash", false,
            ParcelStatus.AVAILABLE);
        em.persistParcel(p);

        // Process on 5.7 is running, can't delete parcel
        c0.addActivatedRelease(cdh_oldest);
        // The release is activated directly on the cluster object, and the running namenode0
        // process uses it.
        DbProcess p0 = makeParcelProcess(em, r0, "nnProc", ImmutableSet.of(cdh_oldest));
        assertFalse(ParcelHelpers.safeDeleteParcel(em, p));

        // 5.7 is no longer the active release, but a process on it is still running.
        c0.removeActivatedRelease(cdh_oldest);
        // The activation is gone, but p0 still runs with 5.7.0 in its heartbeat, so the answer
        // stays false.
        assertFalse(ParcelHelpers.safeDeleteParcel(em, p));

        // No roles are running on 5.7, it's also not the active release. Ok to delete.
        p0.setRunning(false);
        // Once p0 stops running, neither condition holds and deletion is allowed.
        assertTrue(ParcelHelpers.safeDeleteParcel(em, p));
      }
    });
  }

  /**
   * Unlike the previous test, the process keeps running the whole time. Only its heartbeat's
   * in-use list is emptied.
   */
  @Test
  public void testSafeDeleteParcelNotReallyInUse() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c0 = new DbCluster("c0", 4L);
        em.persistCluster(c0);

        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");

        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbRole r0 = DbTestUtils.createRole("namenode0", h0, "NAMENODE", s0);
        em.persistService(s0);

        DbParcel p = new DbParcel(cdh_oldest, "EL6", "foo.parcel", "hash", false,
            ParcelStatus.AVAILABLE);
        em.persistParcel(p);

        // Role is running on 5.7.0 but is not actually using parcels;
        // the active release still can't be deleted.
        c0.addActivatedRelease(cdh_oldest);
        // The process's heartbeat is first written with 5.7.0 by makeParcelProcess.
        DbProcess p0 = makeParcelProcess(em, r0, "nnProc", ImmutableSet.of(cdh_oldest));
        // Empties the in-use list on the heartbeat status in place, so p0 runs but reports no
        // parcels.
        p0.getProcessHeartbeat().getStatus().getParcelsInUse().clear();
        // Activation alone still blocks deletion.
        assertFalse(ParcelHelpers.safeDeleteParcel(em, p));

        // Remove the activated version and it's okay to delete 5.7.0
        c0.removeActivatedRelease(cdh_oldest);
        // After deactivation the parcel can be deleted even though p0 is still running, because
        // its heartbeat lists no parcels in use.
        assertTrue(ParcelHelpers.safeDeleteParcel(em, p));
      }
    });
  }

  /**
   * Computes which of the given services must restart when moving between two of the 5.5.0
   * versions. The services and their config links are built through the CLI before the rollback
   * transaction starts.
   */
  @Test
  public void testServicesNeedingRestart() {
    // The two createconfig lines link zk0 to hdfs0 and hdfs0 to hbase0 through the
    // zookeeper_service and hdfs_service settings.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster c0 5",
        "createhost h1 h1 1.1.1.1 /default",
        "createservice zk0 ZOOKEEPER c0",
        "createservice hdfs0 HDFS c0",
        "createservice hbase0 HBASE c0",
        "createconfig zookeeper_service zk0 hdfs0",
        "createconfig hdfs_service hdfs0 hbase0"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Only hdfs0 and hbase0 are passed as candidates below, so zk0 can never appear in a
        // result.
        DbService hdfsService = em.findServiceByName("hdfs0");
        DbService hbaseService = em.findServiceByName("hbase0");
        Set<ProductVersion> cdh550Version = Sets.newHashSet(new ProductVersion(cdh550.getProduct(), cdh550.getVersion()));
        Set<ProductVersion> cdh550p1Version = Sets.newHashSet(new ProductVersion(cdh550p1.getProduct(), cdh550p1.getVersion()));
        // The expected sets line up with the restart map. Between cdh550p1 and cdh550p2 only the
        // HBASE entry at cdh550p2 lies in range, giving hbase0 alone. Between cdh550 and cdh550p2
        // the HDFS SERVICE_ONLY entry at cdh550p1 also applies, giving both hdfs0 and hbase0.
        Set<ProductVersion> cdh550p2Version = Sets.newHashSet(new ProductVersion(cdh550p2.getProduct(), cdh550p2.getVersion()));
        // Removing P2, so HBASE needs restart
        assertEquals(ParcelHelpers.servicesNeedingRestart(em, Sets.newHashSet(hdfsService, hbaseService), cdh550p2Version, cdh550p1Version, sdp.getConfigHelper()), Sets.newHashSet(hbaseService));
        // Adding P2, so both services need restart
        assertEquals(ParcelHelpers.servicesNeedingRestart(em, Sets.newHashSet(hdfsService, hbaseService), cdh550p2Version, cdh550Version, sdp.getConfigHelper()), Sets.newHashSet(hdfsService, hbaseService));
      }
    });
  }

  /**
   * Asks, per service, whether a change between two versions can skip a restart. impala0 is added
   * with links to both hbase0 and hdfs0.
   */
  @Test
  public void testSafeWithoutRestartOnParcelChange() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster c0 5",
        "createhost h1 h1 1.1.1.1 /default",
        "createservice zk0 ZOOKEEPER c0",
        "createservice hdfs0 HDFS c0",
        "createservice hbase0 HBASE c0",
        "createservice impala0 IMPALA c0",
        "createconfig zookeeper_service zk0 hdfs0",
        "createconfig hdfs_service hdfs0 hbase0",
        "createconfig hbase_service hbase0 impala0",
          "createconfig hdfs_service hdfs0 impala0"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Each assert swaps the two version arguments for some pairs. Every pair asserted in both
        // orders gets the same result both ways.
        DbService zkService = em.findServiceByName("zk0");
        DbService hdfsService = em.findServiceByName("hdfs0");
        DbService hbaseService = em.findServiceByName("hbase0");
        DbService impalaService = em.findServiceByName("impala0");
        Set<ProductVersion> cdh550Version = Sets.newHashSet(new ProductVersion(cdh550.getProduct(), cdh550.getVersion()));
        Set<ProductVersion> cdh550p1Version = Sets.newHashSet(new ProductVersion(cdh550p1.getProduct(), cdh550p1.getVersion()));
        Set<ProductVersion> cdh550p2Version = Sets.newHashSet(new ProductVersion(cdh550p2.getProduct(), cdh550p2.getVersion()));
        // Every pair that does not include cdh550p2 is expected false, including the same-version
        // pair for hdfs0. cdh550p2 is the only release that was given restart info in before().
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, zkService, cdh550p1Version, cdh550Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hdfsService, cdh550Version, cdh550Version, sdp.getConfigHelper()));

        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hbaseService, cdh550p1Version, cdh550Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, impalaService, cdh550p1Version, cdh550Version, sdp.getConfigHelper()));

        // zk0 is safe for every pair that includes cdh550p2. Its only entry, at cdh550, is
        // DEPENDENTS_ONLY.
        assertTrue(ParcelHelpers.safeWithoutRestartOnParcelChange(em, zkService, cdh550p2Version, cdh550Version, sdp.getConfigHelper()));
        assertTrue(ParcelHelpers.safeWithoutRestartOnParcelChange(em, zkService, cdh550p2Version, cdh550p1Version, sdp.getConfigHelper()));
        assertTrue(ParcelHelpers.safeWithoutRestartOnParcelChange(em, zkService, cdh550Version, cdh550p2Version, sdp.getConfigHelper()));
        assertTrue(ParcelHelpers.safeWithoutRestartOnParcelChange(em, zkService, cdh550p1Version, cdh550p2Version, sdp.getConfigHelper()));
        // hdfs0 is safe between cdh550p1 and cdh550p2, where only the HBASE entry applies. It is
        // not safe when the range reaches cdh550, which brings in the HDFS SERVICE_ONLY entry at
        // cdh550p1.
        assertTrue(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hdfsService, cdh550p2Version, cdh550p1Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hdfsService, cdh550p2Version, cdh550Version, sdp.getConfigHelper()));
        assertTrue(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hdfsService, cdh550p1Version, cdh550p2Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hdfsService, cdh550Version, cdh550p2Version, sdp.getConfigHelper()));
        // hbase0 is never safe: every pair that includes cdh550p2 covers its
        // SERVICE_AND_DEPENDENTS entry.
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hbaseService, cdh550p2Version, cdh550p1Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hbaseService, cdh550p2Version, cdh550Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hbaseService, cdh550p1Version, cdh550p2Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, hbaseService, cdh550Version, cdh550p2Version, sdp.getConfigHelper()));
        // impala0 is linked to hbase0 and is never safe across these pairs, which matches the
        // dependents part of the HBASE scope.
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, impalaService, cdh550p2Version, cdh550Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, impalaService, cdh550p2Version, cdh550p1Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, impalaService, cdh550Version, cdh550p2Version, sdp.getConfigHelper()));
        assertFalse(ParcelHelpers.safeWithoutRestartOnParcelChange(em, impalaService, cdh550p1Version, cdh550p2Version, sdp.getConfigHelper()));
      }
    });
  }

  /**
   * Uses Mockito mocks instead of the database. One service, one role and one host are wired so
   * that the helper reaches the host through service.getRoles() and role.getHost().
   */
  @Test
  public void testParcelInUse() {
    DbService service = mock(DbService.class);
    // The service version is Release.NULL, and the type is a name that no parcel below provides.
    when(service.getServiceVersion()).thenReturn(Release.NULL);
    when(service.getServiceType()).thenReturn("test_service_type");
    DbRole role = mock(DbRole.class);
    DbHost host = mock(DbHost.class);
    when(role.getService()).thenReturn(service);
    when(role.getHost()).thenReturn(host);
    // The service's role set contains only this role, so its host is the one host the helper can
    // consult.
    when(service.getRoles()).thenReturn(ImmutableSet.of(role));

    // Empty version set, definitely not used.
    assertFalse(ParcelHelpers.isParcelInUseForService(
        ImmutableSet.of(), service));

    // No host heartbeat info yet, so the parcel counts as in use.
    ProductVersion pv = new ProductVersion("a", "b");
    // host.getHeartbeat() is not stubbed yet, so Mockito returns null. With a non-empty version
    // set, that case counts as in use.
    assertTrue(ParcelHelpers.isParcelInUseForService(
        ImmutableSet.of(pv), service));

    // Stubs the heartbeat chain down to HostStatus, so parcel info becomes visible for the host.
    DbHostHeartbeat hhb = mock(DbHostHeartbeat.class);
    HostStatus hs = mock(HostStatus.class);
    when(hhb.getHostStatus()).thenReturn(hs);
    when(host.getHeartbeat()).thenReturn(hhb);
    // Parcel info is keyed by product and then version, matching pv's fields a and b.
    Map<String, Map<String, ParcelInfo>> parcelInfos = Maps.newHashMap();
    ParcelInfo pi = new ParcelInfo();
    pi.setProvides(ImmutableList.of("foo"));
    parcelInfos.put("a", Maps.<String, ParcelInfo>newHashMap());
    parcelInfos.get("a").put("b", pi);
    when(hs.getParcelInfo()).thenReturn(parcelInfos);

    // The parcel now provides only foo, which does not match test_service_type, so it is not in
    // use.
    assertFalse(ParcelHelpers.isParcelInUseForService(
        ImmutableSet.of(pv), service));

    // pi is changed in place. The stubbed map already holds this object, so the new provides list
    // takes effect without stubbing again, and * counts as providing for any service type.
    pi.setProvides(ImmutableList.of("*"));
    assertTrue(ParcelHelpers.isParcelInUseForService(
        ImmutableSet.of(pv), service));
  }
}
