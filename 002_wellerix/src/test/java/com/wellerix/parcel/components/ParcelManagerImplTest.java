/*
 * Exercises ParcelManagerImpl: download, delete, distribute and undistribute, automatic
 * distribution and cleanup, activation with dependency handling, cancel, remote repository
 * bookkeeping and restart planning. before() persists a fixed set of releases and wraps a real
 * ParcelManagerImpl in a Mockito spy whose collaborators are mostly mocks, and after() empties the
 * database again. Most tests run inside a transaction with a real entity manager. They check the
 * outcome through the diagnostic START events recorded and through verifyDistribute, which reads
 * the download URLs each host would be sent. The rest use a mocked entity manager and stub the
 * spy's own methods, so only one step of the manager's logic runs.
 */
package com.wellerix.parcel.components;

import static com.wellerix.cmf.model.DbTestUtils.createRole;
import static com.wellerix.cmf.persist.PersistTestUtils.makeHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Enums.DiagnosticsEventPhase;
import com.wellerix.cmf.model.Enums.DiagnosticsEventType;
import com.wellerix.cmf.model.ParcelServicesRestartInfo;
import com.wellerix.cmf.model.ParcelServicesRestartInfo.VersionInfo;
import com.wellerix.cmf.model.ParcelServicesRestartInfo.VersionInfo.RestartScope;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ParcelInfo;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.NonCachedParcelActiveStatusProvider;
import com.wellerix.parcel.ParcelDependencyManager;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelMgmtStatus;
import com.wellerix.parcel.ParcelRelationsException;
import com.wellerix.parcel.ParcelRelationsException.Violation;
import com.wellerix.parcel.ParcelRestartInfo;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ParcelManagerImplTest extends BaseTest {

  /**
   * Mocked, so download tests can count which parcels were handed over without fetching anything;
   * cancel tests check stopDownload on it.
   */
  @Mock
  private ParcelDownloader dler;
  /**
   * Mocked local parcel manager; testDeleteParcel swaps in a fresh mock and checks deleteParcel
   * calls on it, and cancelNoop demands it sees no calls at all.
   */
  @Mock
  private LocalParcelManagerImpl lpm;
  /**
   * Mocked registry; the restart test makes get(cluster) return a mocked ClusterHandler so restart
   * availability can be controlled.
   */
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private HeartbeatRequester hr;
  @Mock
  private UpgradeHandlerRegistry uhr;
  /**
   * Mocked dependency manager, so activation tests choose which releases are obsoleted and whether
   * validation throws a ParcelRelationsException.
   */
  @Mock
  private ParcelDependencyManager pdm;
  private ConfigHelper ch = mock(ConfigHelper.class);
  /**
   * Spy around the inherited operations manager, handed to pm so activation tests can verify
   * whether updateRelease was called with "Parcel Activate".
   */
  private OperationsManager spyOm = spy(om);

  /**
   * Two CDH versions of one product: 4.0.1 drives the download and distribute tests, and 4.1 is
   * the diff target and the CDH activation case.
   */
  private DbRelease cdh4 = new DbRelease("CDH", "4.0.1");
  private DbRelease cdh41 = new DbRelease("CDH", "4.1");
  /**
   * Two versions of the same non-CDH product, so activating one while the other is active can be
   * tested.
   */
  private DbRelease nonCdh = new DbRelease("foo", "0.5.0");
  private DbRelease nonCdh1 = new DbRelease("foo", "1.0.0");

  /**
   * Three consecutive 5.5.0 releases used only by the restart test; before() gives the newest one
   * a per-version restart table.
   */
  private DbRelease cdh550 = new DbRelease("CDH", "5.5.0_GA");
  private DbRelease cdh550p1 = new DbRelease("CDH", "5.5.0.p1");
  private DbRelease cdh550p2 = new DbRelease("CDH", "5.5.0.p2");

  // Used for auto-activation with dependent requirements.
  private DbRelease a2 = new DbRelease("A", "2.0.0");
  private DbRelease b2 = new DbRelease("B", "2.0.0");

  /**
   * Rebuilt in before() for every test; testDeleteParcel replaces it with an unspied instance.
   */
  private ParcelManagerImpl pm;

  @Before
  public void before() {
    // Persists every release the tests look up by product and version, so find calls during
    // distribute and activate resolve to these rows.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.persistRelease(cdh4);
        em.persistRelease(cdh41);
        em.persistRelease(nonCdh);
        em.persistRelease(nonCdh1);
        em.persistRelease(a2);
        em.persistRelease(b2);

        // One entry per 5.5.0 release, each mapping a service type to a restart scope. The second
        // and third constructor arguments name the neighbouring releases (5.5.0 -> p1 -> p2), with
        // null at both ends of the chain.
        Map<String, VersionInfo> vi = ImmutableMap.<String, VersionInfo>builder()
            .put(cdh550p2.getVersion(), new VersionInfo(ImmutableMap.<String, RestartScope>builder()
                    .put("HBASE", RestartScope.SERVICE_AND_DEPENDENTS)
                    .build(), cdh550p1.getVersion(), null))
            .put(cdh550p1.getVersion(), new VersionInfo(ImmutableMap.<String, RestartScope>builder()
                    .put("HDFS", RestartScope.SERVICE_ONLY)
                    .build(), cdh550.getVersion(), cdh550p2.getVersion()))
            .put(cdh550.getVersion(), new VersionInfo(ImmutableMap.<String, RestartScope>builder()
                    .put("ZOOKEEPER", RestartScope.DEPENDENTS_ONLY)
                    .build(), null, cdh550p1.getVersion()))
            .build();
        // The table is attached only to the newest release; computeRestartInfo is later asked
        // about both p2 and p1 against this same data.
        cdh550p2.setServicesRestartInfo(new ParcelServicesRestartInfo(vi));
        em.persistRelease(cdh550);
        em.persistRelease(cdh550p1);
        em.persistRelease(cdh550p2);
      }
    });
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // pm is a spy so tests can stub its internal steps (getParcelStatus, activateSingleParcel,
    // undistribute) with doReturn/doNothing and verify calls it makes on itself.
    pm = spy(new ParcelManagerImpl(spyOm, lpm, dler,
        shr, emf, ch, hr, new NullPublishClientFactory(), SupportedLocale.ENGLISH, uhr,
        scmParamTrackerStore, pdm, new NonCachedParcelActiveStatusProvider()));
  }

  @After
  public void after() {
    // Clears what before() and each test persisted, so releases, hosts and parcels do not leak
    // into the next test.
    cleanDatabase();
  }

  /**
   * Only parcels whose distro matches some host's OS and that are not already local should be
   * downloaded.
   */
  @Test
  public void testDownloadParcel() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Make hosts with several OSes
        makeHost(em, "hmm", "redhat", "6.7.2");
        // The redhat 5 host gives RHEL5 a match for p3, the redhat 6 host matches p1, and both
        // SuSE hosts match p2; no host runs Debian, so p4 has no match.
        makeHost(em, "foo", "redhat", "5.1.2.3.4");
        makeHost(em, "bar", "SuSE", "11.1.3");
        makeHost(em, "baz", "SuSE", "11.3.0.7");

        // Emulate available packages
        DbParcel p1 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
        DbParcel p2 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.SLES11, ParcelStatus.MISSING);
        DbParcel p3 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL5, ParcelStatus.AVAILABLE_REMOTELY);
        DbParcel p4 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.DEBIAN_SQUEEZE,  ParcelStatus.AVAILABLE_REMOTELY);
        em.persistParcel(p1);
        em.persistParcel(p2);
        em.persistParcel(p3);
        em.persistParcel(p4);

        // Try to download those packages
        pm.downloadParcel(em, cdh4.getProduct(), cdh4.getVersion());
        // Two START events are expected because exactly two parcels (p2 and p3) are sent to the
        // downloader; the multiset counts duplicates, so a third or a missing event fails the
        // check.
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
            DiagnosticsEventType.PARCEL_DOWNLOAD, cdh4.getProduct(), cdh4.getVersion()));
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
            DiagnosticsEventType.PARCEL_DOWNLOAD, cdh4.getProduct(), cdh4.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);

        // verify on a mock declares ParcelException here, and run() cannot throw checked
        // exceptions, so it is rethrown unchecked.
        try {
          // Must not download available parcels
          verify(dler,never()).download(em, p1);
          // Must download missing parcels
          verify(dler, times(1)).download(em, p2);
          // Must download all available-remotely that's meant for our OSes...
          verify(dler, times(1)).download(em, p3);
          // .. but not a different OS
          verify(dler, never()).download(em, p4);

        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Asks for version "foo", which was never persisted; downloadParcel must return without
   * throwing.
   */
  @Test
  public void testDownloadParcelFailure() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Make hosts with several OSes
        makeHost(em, "hmm", "redhat", "6.7.2");
        makeHost(em, "foo", "redhat", "5.1.2.3.4");
        makeHost(em, "bar", "SuSE", "11.1.3");
        makeHost(em, "baz", "SuSE", "11.3.0.7");

        // Emulate available packages
        DbParcel p1 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);

        // Try to download those packages
        pm.downloadParcel(em, cdh4.getProduct(), "foo");
        // An empty expectation means no diagnostic event at all may be recorded when the version
        // is unknown.
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
      }
    });
  }

  @Test
  public void testDownloadDiffWithoutBase() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Make hosts with several OSes
        makeHost(em, "foo", "redhat", "6.7.2");
        makeHost(em, "bar", "redhat", "6.1.2.3.4");

        // Emulate available packages
        DbParcel base = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE_REMOTELY);
        // The base parcel is built but never persisted; only the diff reaches the database, so 4.1
        // is known only through its diff.
        DbParcel diff = ParcelTestUtils.createDiff(base, cdh41.getVersion(),
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE_REMOTELY);
        em.persistParcel(diff);

        // The diff must be downloaded once even though its base is missing, with one START event
        // for 4.1.
        pm.downloadParcel(em, cdh41.getProduct(), cdh41.getVersion());
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
            DiagnosticsEventType.PARCEL_DOWNLOAD, cdh41.getProduct(), cdh41.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
        try {
          // Must download the diff..
          verify(dler, times(1)).download(em, diff);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testDeleteParcel() throws ParcelException {
    // One parcel per status: AVAILABLE and INVALID_HASH exist locally, while AVAILABLE_REMOTELY
    // and DELETED have no local file.
    DbParcel p1 = ParcelTestUtils.createParcel(cdh4,
        CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
    DbParcel p2 = ParcelTestUtils.createParcel(cdh4,
        CDHResources.Distro.SLES11, ParcelStatus.INVALID_HASH);
    DbParcel p3 = ParcelTestUtils.createParcel(cdh4,
        CDHResources.Distro.DEBIAN_SQUEEZE,  ParcelStatus.AVAILABLE_REMOTELY);
    DbParcel p4 = ParcelTestUtils.createParcel(cdh4,
        CDHResources.Distro.UBUNTU_LUCID, ParcelStatus.DELETED);

    // A fresh mock so the only deleteParcel calls seen are the ones made by this pm.
    lpm = mock(LocalParcelManagerImpl.class);
    // Built without a spy and with the real om and a real ParcelDependencyManagerImpl, since
    // nothing here needs stubbing of pm itself.
    pm = new ParcelManagerImpl(om, lpm, dler, shr, emf, ch, hr,
        new NullPublishClientFactory(), SupportedLocale.ENGLISH, uhr, scmParamTrackerStore, new ParcelDependencyManagerImpl(),
        new NonCachedParcelActiveStatusProvider());

    // Mocked entity manager; findParcelsByProductVersion is the only lookup stubbed, returning all
    // four parcels.
    CmfEntityManager em = mock(CmfEntityManager.class);
    when(em.findParcelsByProductVersion(cdh4.getProduct(), cdh4.getVersion())).
        thenReturn(ImmutableList.of(p1, p2, p3, p4));
    pm.deleteParcel(em, cdh4.getProduct(), cdh4.getVersion());
    // Only the two parcels with a local copy reach the local manager; the remote and already
    // deleted ones are skipped.
    verify(lpm).deleteParcel(em, p1);
    verify(lpm).deleteParcel(em, p2);
    verify(lpm, never()).deleteParcel(em, p3);
    verify(lpm, never()).deleteParcel(em, p4);
  }

  /**
   * AVAILABLE is the only status here for which distribute succeeds and the hosts get the parcel.
   */
  @Test
  public void testDistributeAvailable() throws IOException {
    testDistributeSimple(ParcelStatus.AVAILABLE);
  }

  /**
   * The helper rethrows a ParcelException from distribute as a RuntimeException, so this passes
   * when distribute refuses a parcel that is only available remotely.
   */
  @Test(expected = RuntimeException.class)
  public void testDistributeAvailableRemotely() throws IOException {
    testDistributeSimple(ParcelStatus.AVAILABLE_REMOTELY);
  }

  /**
   * Same as the remote case: a MISSING parcel has nothing to send, and distribute must fail.
   */
  @Test(expected = RuntimeException.class)
  public void testDistributeMissing() throws IOException {
    testDistributeSimple(ParcelStatus.MISSING);
  }

  /**
   * Two RHEL6 hosts carrying HDFS datanodes in one cluster and one RHEL6 parcel with the given
   * status; distribution is checked only when distribute does not throw.
   */
  private void testDistributeSimple(final ParcelStatus status) throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Hosts with roles
        DbHost h0 = makeHost(em, "host0", "redhat", "6.7.2");
        DbHost h1 = makeHost(em, "host1", "redhat", "6.1.2.3.4");
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        final String PRODUCT = "CDH";
        final String VERSION = "4.0.1";

        // Parcels
        DbParcel p1 = ParcelTestUtils.createParcel(PRODUCT, VERSION,
            CDHResources.Distro.RHEL6, status);

        em.persistParcel(p1);

        try {
          // Any ParcelException leaves through the RuntimeException below, which the two failure
          // tests expect.
          pm.distribute(em, c, PRODUCT, VERSION);

        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        // One START event per distribute call, not per host.
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, PRODUCT, VERSION));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);

        verifyDistribute(h0, p1, true);
        verifyDistribute(h1, p1, true);
      }
    });
  }

  /**
   * Parcels go only to hosts whose OS matches the parcel's distro: both redhat hosts take the
   * RHEL6 parcel and both SuSE hosts take the SLES11 one.
   */
  @Test
  public void testDistribute() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Hosts with roles
        DbHost h0 = makeHost(em, "host0", "redhat", "6.7.2");
        // Another 6.x minor release still maps to RHEL6, like host0.
        DbHost h1 = makeHost(em, "host1", "redhat", "6.1.2.3.4");
        DbHost h2 = makeHost(em, "host2", "SuSE", "11.1.3");
        DbHost h3 = makeHost(em, "host3", "SuSE", "11.3.0.7");
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode2", h2, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode3", h3, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        final String PRODUCT = "CDH";
        final String VERSION = "4.0.1";

        // Parcels
        DbParcel p1 = ParcelTestUtils.createParcel(PRODUCT, VERSION,
            CDHResources.Distro.RHEL6,  ParcelStatus.AVAILABLE);
        DbParcel p2 = ParcelTestUtils.createParcel(PRODUCT, VERSION,
            CDHResources.Distro.SLES11, ParcelStatus.AVAILABLE);

        em.persistParcel(p1);
        em.persistParcel(p2);

        try {
          pm.distribute(em, c, PRODUCT, VERSION);

        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        // A single START event even though two parcels and four hosts are involved.
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, PRODUCT, VERSION));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);

        verifyDistribute(h0, p1, true);
        verifyDistribute(h0, p2, false);
        verifyDistribute(h1, p1, true);
        verifyDistribute(h1, p2, false);
        verifyDistribute(h2, p1, false);
        verifyDistribute(h2, p2, true);
        verifyDistribute(h3, p1, false);
        verifyDistribute(h3, p2, true);
      }
    });
  }

  /**
   * Hosts without a heartbeat are left out of distribution, and distribute fails when no host is
   * left.
   */
  @Test
  public void testDistributeWithHostsWithoutHeartbeat() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Hosts with roles
        DbHost h0 = makeHost(em, "host0", "redhat", "6.0");
        DbHost h1 = makeHost(em, "host1", "redhat", "6.0");
        // host1 is left without a heartbeat before distributing.
        h1.setHeartbeat(null);
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        // Hosts join the cluster through the operations manager rather than through roles.
        om.addHostToCluster(em, h0, c);
        om.addHostToCluster(em, h1, c);

        // Parcels
        DbParcel p1 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6,  ParcelStatus.AVAILABLE);
        em.persistParcel(p1);

        try {
          pm.distribute(em, c, cdh4.getProduct(), cdh4.getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }

        // Only the host with a heartbeat gets the parcel URL.
        verifyDistribute(h0, p1, true);
        verifyDistribute(h1, p1, false);
        // Now neither host has a heartbeat, so the second distribute has no target.
        h0.setHeartbeat(null);

        // The failure must be a ParcelException; fail() raises an AssertionError, which this catch
        // does not swallow.
        try {
          pm.distribute(em, c, cdh4.getProduct(), cdh4.getVersion());
          fail("Should fail if none of the hosts are distributable");
        } catch (ParcelException e) {
          // ignored
        }

        // Both calls record a START event, including the one that then fails, so the event is
        // published before the host check rejects the call.
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
      }
    });
  }

  /**
   * A repeat distribute of a parcel the hosts already have leaves the hosts' URLs unchanged but
   * still records its own START event.
   */
  @Test
  public void testDistributeAlreadyDistributedHasNoEffect() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Hosts with roles
        DbHost h0 = makeHost(em, "host0", "redhat", "6.7.2");
        DbHost h1 = makeHost(em, "host1", "redhat", "6.7.2");
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        // Parcel
        DbParcel parcel = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
        em.persistParcel(parcel);

        // Checked before distributing, so a true result afterwards is known to come from the call.
        verifyDistribute(h0, parcel, false);
        verifyDistribute(h1, parcel, false);
        try {
          pm.distribute(em, c, cdh4.getProduct(), cdh4.getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        verifyDistribute(h0, parcel, true);
        verifyDistribute(h1, parcel, true);

        // The second distribute must not throw and must keep the parcel on both hosts.
        try {
          pm.distribute(em, c, cdh4.getProduct(), cdh4.getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }

        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
            DiagnosticsEventType.PARCEL_DISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
            DiagnosticsEventType.PARCEL_DISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);

        verifyDistribute(h0, parcel, true);
        verifyDistribute(h1, parcel, true);
      }
    });
  }

  /**
   * autoDistribute does nothing until some host reports a parcel; after that both CDH versions
   * with local parcels are distributed, each only to hosts of a matching OS.
   */
  @Test
  public void testAutoDistribute() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Hosts with roles
        DbHost h0 = makeHost(em, "host0", "redhat", "6.2");
        DbHost h1 = makeHost(em, "host1", "redhat", "6.2");
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        // Available parcels
        DbParcel p1 = ParcelTestUtils.createParcel(cdh4.getProduct(), "3.0",
            CDHResources.Distro.RHEL6,  ParcelStatus.AVAILABLE);
        // p1 (CDH 3.0, RHEL6), p2 (CDH 4.0.1, RHEL6) and p3 (CDH 4.0.1, SLES11) are all local;
        // both hosts are RHEL6.
        DbParcel p2 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
        DbParcel p3 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.SLES11, ParcelStatus.AVAILABLE);
        em.persistParcel(p1);
        em.persistParcel(p2);
        em.persistParcel(p3);

        // Kept empty for the first run, which must record no event.
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        try {
          pm.autoDistribute(em);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }

        // They should have been noops, since no host reported any parcels yet
        verifyDistribute(h0, p2, false);
        // None of these four checks may find the parcel yet.
        verifyDistribute(h0, p3, false);
        verifyDistribute(h0, p2, false);
        verifyDistribute(h0, p3, false);
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);

        // Lets play with some parcels
        ParcelTestUtils.setAvailableParcels(ImmutableMultimap.of(
          h0, p1));

        // h0 now reports the 3.0 parcel as present.
        try {
          pm.autoDistribute(em);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }

        // The hosts should now have parcels, via autodistribute
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, cdh4.getProduct(), "3.0"));
        // The expected events are one distribute for the reported 3.0 version and one for 4.0.1.
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
        // Both RHEL6 hosts get the RHEL6 4.0.1 parcel and neither gets the SLES11 one.
        verifyDistribute(h0, p2, true);
        verifyDistribute(h0, p3, false);
        verifyDistribute(h1, p2, true);
        verifyDistribute(h1, p3, false);
      }
    });
  }

  /**
   * Everything is mocked; the cleanup threshold decides how many older activations of each product
   * are undistributed. The expectations fit keeping the newest historical version plus threshold
   * older ones: thresholds 3, 1 and 0 remove 0, 1 and 3 versions across the two products.
   */
  @Test
  public void testAutoCleanup() throws ParcelException {
    DbCluster cluster = mock(DbCluster.class);
    DbRelease release1 = mock(DbRelease.class);
    DbRelease release2 = mock(DbRelease.class);
    DbConfigContainer container = mock(DbConfigContainer.class);
    DbConfigContainerConfigProvider provider = mock(DbConfigContainerConfigProvider.class);
    DbRevisionDao dao = mock(DbRevisionDao.class);
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbRelease p1v1 = new DbRelease("product1", "1.0.0");
    DbRelease p1v2 = new DbRelease("product1", "2.0.0");
    DbRelease p1v3 = new DbRelease("product1", "3.0.0");
    DbRelease p2v1 = new DbRelease("product2", "1.0.0");
    DbRelease p2v2 = new DbRelease("product2", "2.0.0");
    // Mutable and returned by the provider on every call, so each put below changes what the next
    // autoCleanup reads.
    Map<String, String> configMap = Maps.newHashMap();
    // Historical activations, newest first: product1 has three versions, product2 two.
    Set<String> p1History = ImmutableSet.of("3.0.0", "2.0.0", "1.0.0");
    Set<String> p2History = ImmutableSet.of("2.0.0", "1.0.0");

    when(release1.getProduct()).thenReturn("product1");
    when(release2.getProduct()).thenReturn("product2");
    // Mocked releases that only answer getProduct; they tell autoCleanup which products to look at
    // on this cluster.
    when(cluster.getActivatedReleases()).thenReturn(ImmutableSet.of(release1, release2));
    when(container.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);

    when(provider.getConfigContainer()).thenReturn(container);
    // Together these stubs make em.getScmConfigProvider() return a provider with an SCM container
    // whose settings are configMap.
    when(provider.getConfigContainerConfigsMap()).thenReturn(configMap);
    when(dao.getHistoricalParcelActivations(eq(cluster), eq("product1"))).thenReturn(p1History);
    when(dao.getHistoricalParcelActivations(eq(cluster), eq("product2"))).thenReturn(p2History);
    when(em.getScmConfigProvider()).thenReturn(provider);
    when(em.getRevisionDao()).thenReturn(dao);
    when(em.findAllClusters()).thenReturn(ImmutableList.of(cluster));
    when(cluster.getManagedReleases()).thenReturn(ImmutableSet.of(p1v1, p1v2, p1v3, p2v1, p2v2));
    // The five-argument undistribute is stubbed on the spy, so autoCleanup's calls are recorded
    // but nothing is undistributed.
    doNothing().when(pm).undistribute(any(CmfEntityManager.class), any(DbCluster.class), anyString(), anyString(), anyBoolean());

    // With automatic cleanup turned off nothing is undistributed.
    configMap.put(ScmParams.PARCEL_CLEANUP_AUTOMATICALLY.getTemplateName(), "false");
    pm.autoCleanup(em);
    // Checks the four-argument overload, the call a test makes directly; the five-argument
    // overload is verified once calls are expected.
    verify(pm, never()).undistribute(eq(em), eq(cluster), anyString(), anyString());

    // Enabled with threshold 3: product1 (three versions) and product2 (two) both stay within the
    // limit, so there are no calls.
    configMap.put(ScmParams.PARCEL_CLEANUP_AUTOMATICALLY.getTemplateName(), "true");
    configMap.put(ScmParams.PARCEL_CLEANUP_THRESHOLD.getTemplateName(), "3");
    pm.autoCleanup(em);
    verify(pm, never()).undistribute(eq(em), eq(cluster), anyString(), anyString());

    // Threshold 1: product1 loses only 1.0.0 and keeps 3.0.0 and 2.0.0, while product2 keeps both
    // of its versions.
    configMap.put(ScmParams.PARCEL_CLEANUP_THRESHOLD.getTemplateName(), "1");
    pm.autoCleanup(em);
    // The final argument passed by autoCleanup is always false in these expectations.
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product1"), eq("1.0.0"), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product1"), anyString(), eq(false));
    verify(pm, never()).undistribute(eq(em), eq(cluster), eq("product2"), anyString(), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), anyString(), anyString(), eq(false));

    // reset drops both recorded calls and stubs on the spy, so the counts below start from zero
    // and the doNothing stub has to be set again.
    reset(pm);
    doNothing().when(pm).undistribute(any(CmfEntityManager.class), any(DbCluster.class), anyString(), anyString(), anyBoolean());
    // Threshold 0: each product keeps only its newest version, giving three calls (1.0.0 and 2.0.0
    // of product1, 1.0.0 of product2).
    configMap.put(ScmParams.PARCEL_CLEANUP_THRESHOLD.getTemplateName(), "0");
    pm.autoCleanup(em);
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product1"), eq("1.0.0"), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product1"), eq("2.0.0"), eq(false));
    verify(pm, times(2)).undistribute(eq(em), eq(cluster), eq("product1"), anyString(), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product2"), eq("1.0.0"), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product2"), anyString(), eq(false));
    verify(pm, times(3)).undistribute(eq(em), eq(cluster), anyString(), anyString(), eq(false));

    // Same threshold again, after a reset.
    reset(pm);
    doNothing().when(pm).undistribute(any(CmfEntityManager.class), any(DbCluster.class), anyString(), anyString(), anyBoolean());
    // product1 1.0.0 is no longer a managed release, so it is not a candidate even though it is in
    // the history.
    when(cluster.getManagedReleases()).thenReturn(ImmutableSet.of(p1v2, p1v3, p2v1, p2v2));
    pm.autoCleanup(em);
    // Only 2.0.0 of product1 and 1.0.0 of product2 remain, two calls in total.
    verify(pm, never()).undistribute(eq(em), eq(cluster), eq("product1"), eq("1.0.0"), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product1"), eq("2.0.0"), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product1"), anyString(), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product2"), eq("1.0.0"), eq(false));
    verify(pm, times(1)).undistribute(eq(em), eq(cluster), eq("product2"), anyString(), eq(false));
    verify(pm, times(2)).undistribute(eq(em), eq(cluster), anyString(), anyString(), eq(false));
  }

  /**
   * Undistributing a release marks it on the cluster so autoDistribute skips it; distributing it
   * by hand clears the mark, and autoDistribute then also brings new hosts up to date.
   */
  @Test
  public void testUndistributedReleasesDoNotAutoDistribute() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost h0 = makeHost(em, "host0", "redhat", "6.2");
        DbHost h1 = makeHost(em, "host1", "redhat", "6.2");
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        DbParcel p1 = ParcelTestUtils.createParcel(cdh4.getProduct(), "3.0",
            CDHResources.Distro.RHEL6,  ParcelStatus.AVAILABLE);
        DbParcel p2 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);

        em.persistParcel(p1);
        em.persistParcel(p2);

        try {
          pm.distribute(em, c, p1.getProduct(), p1.getVersion());
          pm.distribute(em, c, p2.getProduct(), p2.getVersion());
          // The hand undistribute of 3.0 is what places it on the cluster's undistributed list.
          pm.undistribute(em, c, p1.getProduct(), p1.getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        // Two distribute START events and one undistribute START event, in any order.
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, p1.getProduct(), p1.getVersion()));
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, p2.getProduct(), p2.getVersion()));
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_UNDISTRIBUTE, p1.getProduct(), p1.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);

        verifyDistribute(h0, p1, false);
        verifyDistribute(h1, p1, false);

        verifyDistribute(h0, p2, true);
        verifyDistribute(h1, p2, true);

        // The cluster's undistributed releases must hold exactly this one release, or
        // getOnlyElement throws.
        DbRelease undistributedRelease = em.findReleaseByProductVersion(p1.getProduct(), p1.getVersion());
        assertEquals(undistributedRelease, Iterables.getOnlyElement(c.getUndistributedReleases()));

        // Simulate a new host coming in with an additional parcel to an existing cluster
        ParcelTestUtils.setAvailableParcels(ImmutableMultimap.of(
          h0, p2));

        // h0 reports p2, so autoDistribute runs again but must leave the undistributed 3.0 alone.
        try {
          pm.autoDistribute(em);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }

        // This run adds one more START event for 4.0.1 and none for 3.0.
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, p2.getProduct(), p2.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);

        // But there should still be no change to h0 or h1
        verifyDistribute(h0, p1, false);
        verifyDistribute(h1, p1, false);

        // If we distribute by hand, we should have parcels again, which will clear out
        // the status of p1 as an undistributed release.
        try {
          // Distributing the undistributed release again by hand removes its mark.
          pm.distribute(em, c, p1.getProduct(), p1.getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        // With the mark gone, autoDistribute is free to distribute 3.0 again.
        assertTrue(c.getUndistributedReleases().isEmpty());

        // Create a new host, and ensure autodistribute brings it up to date as we'd expect
        DbHost h2 = makeHost(em, "host2", "redhat", "6.2");
        // h2 joins the cluster by taking a datanode role in the existing service.
        createRole("datanode2", h2, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);

        try {
          pm.autoDistribute(em);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }

        // After the mark is cleared, autoDistribute gives 3.0 to every host, the new one included.
        verifyDistribute(h0, p1, true);
        verifyDistribute(h1, p1, true);
        verifyDistribute(h2, p1, true);
      }
    });
  }

  /**
   * Decides whether a host would be told to fetch a parcel, using the URL list app builds for that
   * host at the current generation and matching it against the parcel's file name.
   */
  private void verifyDistribute(DbHost host, DbParcel parcel, boolean expected) {
    long generation = app.getGeneration();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Reloaded through the entity manager of the running transaction, since the passed instance
    // may hold state from before the last change.
    host = em.findHost(host.getId());
    boolean managed;
    try {
      managed = false;
      // Each URL is compared by suffix against the parcel file name, so any URL ending in that
      // name counts as a match.
      List<String> managedUrls = app.getParcelDownloadUrls(em,
          host, generation);
      for (String managedUrl : managedUrls) {
        if (managedUrl.endsWith(parcel.getFilename())) {
          managed = true;
          break;
        }
      }
      assertEquals(expected, managed);
    } catch (IllegalStateException e) {
      // An IllegalStateException while building the URL list is taken as "no parcel for this
      // host", which only satisfies a check that expects false.
      assertFalse(expected);
    }
  }

  /**
   * Distribute followed by undistribute: both hosts gain the parcel URL and then lose it again,
   * with one START event per call.
   */
  @Test
  public void testUndistribute() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Hosts with roles
        DbHost h0 = makeHost(em, "host0", "redhat", "6.7.2");
        DbHost h1 = makeHost(em, "host1", "redhat", "6.7.2");
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        createRole("datanode1", h1, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);
        DbParcel p1 = ParcelTestUtils.createParcel(cdh4,
            CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
        em.persistParcel(p1);


        try {
          pm.distribute(em, c, cdh4.getProduct(), cdh4.getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_DISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
        verifyDistribute(h0, p1, true);
        verifyDistribute(h1, p1, true);

        try {
          pm.undistribute(em, c, cdh4.getProduct(), cdh4.getVersion());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_UNDISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
        // After undistribute neither host is handed the parcel URL any more.
        verifyDistribute(h0, p1, false);
        verifyDistribute(h1, p1, false);
      }
    });
  }

  /**
   * A process on the host still uses the release, so undistribute must throw a ParcelException,
   * yet its START event is still recorded.
   */
  @Test
  public void testUndistributeFailsIfInUse() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Hosts with roles
        DbHost h0 = makeHost(em, "host0", "redhat", "6.7.2");
        DbCluster c = new DbCluster("testCluster", 4);
        em.persistCluster(c);
        DbService svc = new DbService(c, "hdfs0", "HDFS");
        DbRole dn = createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);
        // Add a process that is using the parcel
        TestUtils.addProcessToHost(em, h0.getName(), ImmutableSet.of(cdh4))
            .setRole(dn);

        // The process is tied to the datanode role on h0 and reports using CDH 4.0.1, the release
        // being undistributed.
        try {
          pm.undistribute(em, c, cdh4.getProduct(), cdh4.getVersion());
          fail("Undistribute should fail because parcel still in use by host");
        } catch (ParcelException e) {
          // Expected
        }
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        expected.add(ParcelDiagnosticTestEvent.of(DiagnosticsEventPhase.START,
              DiagnosticsEventType.PARCEL_UNDISTRIBUTE, cdh4.getProduct(), cdh4.getVersion()));
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
      }
    });
  }

  /**
   * foo 0.5.0 is already active, so activateSingleParcel for foo 1.0.0 must raise
   * IllegalStateException rather than swap versions, and record no diagnostic event.
   */
  @Test
  public void testActivateDoesNotDeactivateSameProduct() throws Exception {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = spy(new DbCluster("bar", CdhReleases.CDH4_0_0));
        c.addActivatedRelease(nonCdh);
        // An IllegalStateException is the expected outcome and is swallowed; a ParcelException
        // fails the test.
        try {
          pm.activateSingleParcel(em, c, nonCdh1.getProduct(), nonCdh1.getVersion(), true);
          fail();
        } catch (IllegalStateException e) {
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        Multiset<ParcelDiagnosticTestEvent> expected = HashMultiset.create();
        ParcelDiagnosticTestEvent.checkDiagEvents(em, expected);
      }
    });
  }

  /**
   * Activating a non-CDH product must not change the cluster's CDH release through updateRelease.
   */
  @Test
  public void testActivateNonCdh() throws Exception {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = new DbCluster("bar", CdhReleases.CDH4_0_0);
        try {
          pm.activateSingleParcel(em, c, nonCdh.getProduct(), nonCdh.getVersion(), true);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        // Checked against spyOm because pm was built with the spy in before().
        try {
          verify(spyOm, never()).updateRelease(em, c, Release.parse(nonCdh.getProduct(),
              nonCdh.getVersion()), "Parcel Activate");
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Activating a CDH release with the final argument true must update the cluster's release
   * through the operations manager.
   */
  @Test
  public void testActivateCdh() throws Exception {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = new DbCluster("bar", CdhReleases.CDH4_0_0);
        try {
          pm.activateSingleParcel(em, c, cdh41.getProduct(), cdh41.getVersion(), true);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        // The expected Release is parsed from product and version, and the reason string must be
        // "Parcel Activate".
        try {
          verify(spyOm).updateRelease(em, c, Release.parse(cdh41.getProduct(),
              cdh41.getVersion()), "Parcel Activate");
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * The same CDH activation with the final argument false must leave the cluster release
   * untouched.
   */
  @Test
  public void testActivateCdhNoUpdate() throws Exception {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = new DbCluster("bar", CdhReleases.CDH4_0_0);
        try {
          pm.activateSingleParcel(em, c, cdh41.getProduct(), cdh41.getVersion(), false);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        try {
          verify(spyOm, never()).updateRelease(em, c, Release.parse(cdh41.getProduct(),
              cdh41.getVersion()), "Parcel Activate");
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * A parcel that is DISTRIBUTED and flagged as manually distributed must still be activated:
   * activateParcel has to look up the release and call activateSingleParcel with the same
   * arguments.
   */
  @Test
  public void testActivateManuallyDistributed() throws Exception {
    ProductVersion pv = new ProductVersion("foo", "1.0");
    DbRelease r = new DbRelease(pv.product, pv.version);

    CmfEntityManager em = mock(CmfEntityManager.class);
    when(em.findReleaseByProductVersion(pv.product, pv.version)).thenReturn(r);

    DbCluster c = mock(DbCluster.class);
    // mockParcelStage stubs pm.getParcelStatus for this em and cluster and returns the info so it
    // can be stubbed further.
    ClusterParcelStatus.Info info = mockParcelStage(em, c, pv, ParcelStage.DISTRIBUTED);

    // The manual flag is read from the management info attached to the stage info.
    ParcelMgmtStatus.Info mgmtInfo = mock(ParcelMgmtStatus.Info.class);
    when(mgmtInfo.isManuallyDistributed()).thenReturn(true);

    when(info.getMgmtInfo()).thenReturn(mgmtInfo);

    // Both inner steps are stubbed on the spy, so the test covers only activateParcel's own choice
    // of steps.
    doReturn(r).when(pm).findOrCreateRelease(em, pv.product, pv.version);
    doNothing().when(pm).activateSingleParcel(em, c, pv.product, pv.version, true);

    pm.activateParcel(em, c, pv.product, pv.version, true);

    verify(pm).findOrCreateRelease(em, pv.product, pv.version);
    verify(pm).activateSingleParcel(em, c, pv.product, pv.version, true);
  }
  
  /**
   * Deactivation is expected to be activateParcel with a null version and the final flag false.
   */
  @Test
  public void testDeactivate() throws Exception {
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbCluster c = mock(DbCluster.class);
    String product = "product";

    doNothing().when(pm).activateParcel(em, c, product, null, false);

    pm.deactivateParcel(em, c, product);

    verify(pm).activateParcel(em, c, product, null, false);
  }

  /**
   * On activation, every release the dependency manager reports as obsoleted is deactivated by
   * product, and dependencies are validated only when the final flag is true.
   */
  @Test
  public void testDependencyManagement() throws ParcelException {
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbCluster c = mock(DbCluster.class);

    DbRelease activatedRelease = new DbRelease("FOO", "2.0");
    DbRelease replacedRelease1 = new DbRelease("BAR", "0.1");
    DbRelease replacedRelease2 = new DbRelease("BAZ", "1.0");

    when(em.findReleaseByProductVersion(
        activatedRelease.getProduct(), activatedRelease.getVersion()
    )).thenReturn(
        activatedRelease
    );

    // Activating FOO 2.0 is stubbed to obsolete BAR and BAZ.
    when(pdm.getObsoletedReleases(
        c, activatedRelease
    )).thenReturn(
        ImmutableList.of(replacedRelease1, replacedRelease2)
    );

    // Stage DISTRIBUTED, stubbed for the exact FOO 2.0 product version.
    ClusterParcelStatus.Info info = mockParcelStage(
        em, c, new ProductVersion(activatedRelease.getProduct(), activatedRelease.getVersion()), ParcelStage.DISTRIBUTED
    );
    // A second status mock answers getInfo for any product version, replacing the stub made by
    // mockParcelStage, so every lookup sees DISTRIBUTED.
    ClusterParcelStatus cps = mock(ClusterParcelStatus.class);
    when(cps.getInfo(any(ProductVersion.class))).thenReturn(info);
    doReturn(cps).when(pm).getParcelStatus(em, c);
    // For simplicity, we'll mock out the relationship info and activation
    // for this test
    doNothing().when(pm).deactivateParcel(any(CmfEntityManager.class), any(DbCluster.class), anyString());
    // Deactivation and the single-parcel activation are stubbed out, so only activateParcel's
    // orchestration runs.
    doNothing().when(pm).activateSingleParcel(any(CmfEntityManager.class), any(DbCluster.class), anyString(), anyString(), anyBoolean());

    // Each obsoleted release is deactivated by its product name alone.
    pm.activateParcel(em, c, activatedRelease.getProduct(), activatedRelease.getVersion(), true);
    // The obsoleted releases should be deactivated
    verify(pm).deactivateParcel(em, c, replacedRelease1.getProduct());
    verify(pm).deactivateParcel(em, c, replacedRelease2.getProduct());
    // Validation call must be made
    verify(pdm).validateDependenciesForActivation(c, activatedRelease);

    // reset clears both recorded calls and stubs on pdm, so getObsoletedReleases now returns
    // Mockito's default empty list.
    reset(pdm);

    // validation should not be made when 'auto activate deps' is set to false
    pm.activateParcel(em, c, activatedRelease.getProduct(), activatedRelease.getVersion(), false);
    // With the final flag false the validation call must not happen at all.
    verify(pdm, times(0)).validateDependenciesForActivation(c, activatedRelease);
  }

  /**
   * When validation throws a ParcelRelationsException that carries releases to deactivate and to
   * activate, activateParcel with these flags applies both sets alongside the requested release.
   */
  @Test
  public void testActivateAutoResolveViolations() throws Exception {
    DbCluster c = new DbCluster("bar", CdhReleases.CDH4_0_0);
    c.addActivatedRelease(a2);

    // The violation content is not inspected here; only the sets carried by the exception matter.
    Violation violation = mock(ParcelRelationsException.Violation.class);
    List<Violation> violations = ImmutableList.of(violation);
    Set<DbRelease> toDeactivate = Sets.newHashSet(a2);
    Set<DbRelease> toActivate = Sets.newHashSet(b2);

    // a2 is to be deactivated and b2 activated; the boolean argument is true here.
    ParcelRelationsException ex = new ParcelRelationsException(violations, true, toDeactivate, toActivate);

    // Thrown only for activation of nonCdh on this cluster.
    doThrow(ex).when(pdm).validateDependenciesForActivation(c, nonCdh);

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          // The seven-argument overload; the two extra flags are false and true.
          pm.activateParcel(em, c, nonCdh.getProduct(), nonCdh.getVersion(), true, false, true);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
        // Afterwards the active releases are exactly nonCdh plus b2, and a2 is gone.
        assertEquals(Sets.union(ImmutableSet.of(nonCdh), toActivate), c.getActivatedReleases());
        assertEquals(ImmutableSet.of(),
            Sets.intersection(c.getActivatedReleases(), toDeactivate));
      }
    });
  }

  /**
   * Cancelling while DOWNLOADING must stop the download of every parcel file of that product
   * version.
   */
  @Test
  public void testCancelDownloading() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        ProductVersion pv = new ProductVersion("CDH", "4.0.1");
        // The cluster is not persisted; the stubbed getParcelStatus is what supplies the stage.
        DbCluster c = new DbCluster("testCluster", 4);

        // Available parcels
        DbParcel p1 = ParcelTestUtils.createParcel(pv.product, pv.version,
            CDHResources.Distro.RHEL6,  ParcelStatus.AVAILABLE);
        em.persistParcel(p1);
        DbParcel p2 = ParcelTestUtils.createParcel(pv.product, pv.version,
            CDHResources.Distro.SLES11, ParcelStatus.AVAILABLE);
        em.persistParcel(p2);

        try {
          // Forces the stage cancel sees, whatever the parcels' stored status is.
          mockParcelStage(em, c, pv, ParcelStage.DOWNLOADING);

          pm.cancel(em, c, pv.product, pv.version);

          // One stopDownload per parcel file name, for both distros.
          verify(dler).stopDownload(em, p1.getFilename());
          verify(dler).stopDownload(em, p2.getFilename());
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Cancelling while DISTRIBUTING is expected to turn into an undistribute of the same product
   * version.
   */
  @Test
  public void testCancelDistributing() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        ProductVersion pv = new ProductVersion("CDH", "4.0.1");
        DbCluster c = new DbCluster("testCluster", 4);

        // Available parcels
        DbParcel p1 = ParcelTestUtils.createParcel(pv.product, pv.version,
            CDHResources.Distro.RHEL6,  ParcelStatus.AVAILABLE);
        em.persistParcel(p1);
        DbParcel p2 = ParcelTestUtils.createParcel(pv.product, pv.version,
            CDHResources.Distro.SLES11, ParcelStatus.AVAILABLE);
        em.persistParcel(p2);

        try {
          mockParcelStage(em, c, pv, ParcelStage.DISTRIBUTING);
          // Stubbed on the spy so the test checks only the delegation, not the undistribute
          // itself.
          doNothing().when(pm).undistribute(em, c, pv.product, pv.version);

          pm.cancel(em, c, pv.product, pv.version);

          verify(pm).undistribute(em, c, pv.product, pv.version);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * For each of these stages cancel must do nothing to the local manager, the downloader or the
   * service registry.
   */
  @Test
  public void testCancelNoop() {
    cancelNoop(ParcelStage.ACTIVATED);
    cancelNoop(ParcelStage.DOWNLOADED);
    cancelNoop(ParcelStage.DISTRIBUTED);
    cancelNoop(ParcelStage.AVAILABLE_REMOTELY);
    cancelNoop(ParcelStage.UNDISTRIBUTING);
  }

  /**
   * addRemoteRepo and removeRemoteRepo return whether the list actually changed: adding a
   * duplicate or removing an absent URL gives false.
   */
  @Test
  public void testAddRemoveRemoteRepo() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Can't remove a non-existent repo.
        String remoteRepoUrl = "http://myurl.com";
        // Removing a URL that was never added reports false.
        assertFalse(pm.removeRemoteRepo(em, remoteRepoUrl));

        // Can add
        assertTrue(pm.addRemoteRepo(em, remoteRepoUrl));

        // But only once.
        assertFalse(pm.addRemoteRepo(em, remoteRepoUrl));

        // List all the repos.
        assertTrue(pm.getRemoteRepos(em).contains(remoteRepoUrl));

        // But once added, we can remove the repo.
        assertTrue(pm.removeRemoteRepo(em, remoteRepoUrl));
        assertFalse(pm.getRemoteRepos(em).contains(remoteRepoUrl));

        // Double-remove should not work either.
        assertFalse(pm.removeRemoteRepo(em, remoteRepoUrl));
      }
    });
  }

  /**
   * Computes which services must restart for a 5.5.0 patch release, using the per-version restart
   * table persisted in before() and stubbed service dependencies.
   */
  @Test
  public void testServicesNeedingRestart() {
    // Everything is undone when the transaction rolls back, including the cluster, host and
    // services.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = new DbCluster("c0", Release.parse("CDH 5.5.0"));
        em.persistCluster(cluster);

        DbHost h = new DbHost("h1", "h1", "1.1.1.1", "/default");
        em.persistHost(h);

        // The host's heartbeat reports CDH 5.5.0 as present.
        setParcelInfoHeartbeat(h);
        cluster.addHost(h);

        DbService zkService = new DbService(cluster, "zk0", "ZOOKEEPER");
        DbService hdfsService = new DbService(cluster, "hdfs0", "HDFS");
        DbService hbaseService = new DbService(cluster, "hbase0", "HBASE");

        em.persistService(zkService);
        em.persistService(hdfsService);
        em.persistService(hbaseService);

        // Each service gets one role on the single host, so all three services run where the
        // parcel is.
        DbRole dbRole = new DbRole("zk_server", ZooKeeperServiceHandler.RoleNames.SERVER.name());
        h.addRole(dbRole);
        zkService.addRole(dbRole);

        dbRole = new DbRole("hdfs_nn", HdfsServiceHandler.RoleNames.NAMENODE.name());
        h.addRole(dbRole);
        hdfsService.addRole(dbRole);

        dbRole = new DbRole("hbase_regionserver",
                HbaseServiceHandler.RoleNames.REGIONSERVER.name());
        h.addRole(dbRole);
        hbaseService.addRole(dbRole);

        em.persistService(zkService);
        em.persistService(hdfsService);
        em.persistService(hbaseService);

        ProductVersion cdh550Pv = new ProductVersion(cdh550.getProduct(), cdh550.getVersion());
        ProductVersion cdh550p1Pv = new ProductVersion(cdh550p1.getProduct(), cdh550p1.getVersion());
        ProductVersion cdh550p2Pv = new ProductVersion(cdh550p2.getProduct(), cdh550p2.getVersion());

        // The four-argument form gives a service's dependents, and the five-argument form with
        // true also includes the service itself: ZooKeeper -> HDFS, HBase; HDFS -> HBase; HBase ->
        // none.
        when(ch.getDependentServices(em, zkService, false, false)).thenReturn(Lists.newArrayList(hdfsService, hbaseService));
        when(ch.getDependentServices(em, zkService, false, false, true)).thenReturn(Lists.newArrayList(zkService, hdfsService, hbaseService));
        when(ch.getDependentServices(em, hdfsService, false, false)).thenReturn(Lists.newArrayList(hbaseService));
        when(ch.getDependentServices(em, hdfsService, false, false, true)).thenReturn(Lists.newArrayList(hdfsService, hbaseService));
        when(ch.getDependentServices(em, hbaseService, false, false)).thenReturn(Lists.newArrayList());
        when(ch.getDependentServices(em, hbaseService, false, false, true)).thenReturn(Lists.newArrayList(hbaseService));

        // From here ch names this local ClusterHandler mock, which hides the ConfigHelper field of
        // the same name.
        ClusterHandler ch = mock(ClusterHandler.class);
        ClusterCommandHandler restartHandler = mock(ClusterCommandHandler.class);
        ClusterCommandHandler rollingRestartHandler = mock(ClusterCommandHandler.class);
        when(shr.get(cluster)).thenReturn(ch);
        when(ch.getClusterCommand(CommandPurpose.RESTART)).thenReturn(restartHandler);
        when(ch.getClusterCommand(CommandPurpose.ROLLING_RESTART)).thenReturn(rollingRestartHandler);
        // A null availability message means the command can run, so both restart kinds start out
        // available.
        when(restartHandler.checkAvailability(any(DbCluster.class))).thenReturn(null);
        when(rollingRestartHandler.checkAvailability(any(DbCluster.class))).thenReturn(null);


        // Test computeRestartInfo when the parcels have not been activated already
        when(pdm.getObsoletedReleases(cluster, cdh550p2)).thenReturn(ImmutableList.of(cdh550));
        // Before any activation, moving to p2 with 5.5.0 obsoleted expects HDFS and HBase only,
        // matching p1's HDFS SERVICE_ONLY entry and p2's HBASE entry whose dependents list is
        // empty; ZooKeeper is not in the set.
        ParcelRestartInfo pri = pm.computeRestartInfo(em, cluster, cdh550p2.getProduct(), cdh550p2.getVersion());
        assertEquals(cdh550p2Pv, pri.getIntendedVersion());
        assertEquals(Sets.newHashSet(hdfsService.getName(), hbaseService.getName()),
                Sets.newHashSet(pri.getServicesToRestart()));
        // No full cluster restart, so a rolling restart and a plain restart are both offered.
        assertFalse(pri.isClusterRestartNeeded());
        assertTrue(pri.isRollingRestartAvailable());
        assertTrue(pri.isRestartAvailable());

        // Activate 5.5.0
        when(pdm.getObsoletedReleases(cluster, cdh550p2)).thenReturn(ImmutableList.of(cdh550));
        // With 5.5.0 active, the expected result for p2 is unchanged.
        cluster.setActivatedReleases(ImmutableSet.of(cdh550));

        pri = pm.computeRestartInfo(em, cluster, cdh550p2.getProduct(), cdh550p2.getVersion());
        assertEquals(cdh550p2Pv, pri.getIntendedVersion());
        assertEquals(Sets.newHashSet(hdfsService.getName(), hbaseService.getName()),
                Sets.newHashSet(pri.getServicesToRestart()));
        assertFalse(pri.isClusterRestartNeeded());
        assertTrue(pri.isRollingRestartAvailable());
        assertTrue(pri.isRestartAvailable());

        // A non-null message now marks rolling restart as unavailable.
        when(rollingRestartHandler.checkAvailability(any(DbCluster.class)))
                .thenReturn(MessageWithArgs.of("a"));

        // Test activating 5.5.0.p1
        when(pdm.getObsoletedReleases(cluster, cdh550p1)).thenReturn(Lists.newArrayList(cdh550));
        // Moving to p1 instead expects all three services and a full cluster restart; rolling
        // restart is reported unavailable and a plain restart stays available.
        pri = pm.computeRestartInfo(em, cluster, cdh550p1.getProduct(), cdh550p1.getVersion());
        assertEquals(cdh550p1Pv, pri.getIntendedVersion());
        assertEquals(Sets.newHashSet(hdfsService.getName(), hbaseService.getName(),
                zkService.getName()), Sets.newHashSet(pri.getServicesToRestart()));
        assertTrue(pri.isClusterRestartNeeded());
        assertFalse(pri.isRollingRestartAvailable());
        assertTrue(pri.isRestartAvailable());
      }
    });
  }

  /**
   * Gives the host a mocked heartbeat whose status reports the CDH 5.5.0 parcel, nested by product
   * and then by version.
   */
  private void setParcelInfoHeartbeat(DbHost h) {
    DbHostHeartbeat dbhh = mock(DbHostHeartbeat.class);
    HostStatus status = new HostStatus();
    // Outer key is the product, inner key the version.
    Map<String, Map<String, ParcelInfo>> parcelInfos = Maps.newHashMap();

    Map<String, ParcelInfo> parcelInfo = Maps.newHashMap();
    ParcelInfo cdhInfo = new ParcelInfo();
    cdhInfo.setName("CDH");
    cdhInfo.setVersion(cdh550.getVersion());
    parcelInfo.put(cdh550.getVersion(), cdhInfo);

    parcelInfos.put(cdh550.getProduct(), parcelInfo);
    status.setParcelInfo(parcelInfos);

    // Only getHostStatus is stubbed; other heartbeat getters return Mockito defaults.
    when(dbhh.getHostStatus()).thenReturn(status);
    h.setHeartbeat(dbhh);
  }

  /**
   * Cancels at the given stage and checks that none of the local manager, downloader or registry
   * mocks was touched.
   */
  private void cancelNoop(final ParcelStage stage) {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        ProductVersion pv = new ProductVersion("CDH", "4.0.1");
        DbCluster c = new DbCluster("testCluster", 4);

        // Available parcels
        DbParcel p1 = ParcelTestUtils.createParcel(pv.product, pv.version,
            CDHResources.Distro.RHEL6,  ParcelStatus.AVAILABLE);
        em.persistParcel(p1);
        DbParcel p2 = ParcelTestUtils.createParcel(pv.product, pv.version,
            CDHResources.Distro.SLES11, ParcelStatus.AVAILABLE);
        em.persistParcel(p2);

        try {
          mockParcelStage(em, c, pv, stage);

          // Runs against the stubbed stage; the verify below records the call made here.
          pm.cancel(em,  c,  pv.product, pv.version);

          verify(pm).cancel(em, c, pv.product, pv.version);
          // No interaction at all with the three collaborators proves cancel was a no-op for this
          // stage.
          Mockito.<Object>verifyZeroInteractions(lpm, dler, shr);
        } catch (ParcelException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Stubs the spy's getParcelStatus for this exact em and cluster and returns the stage info so
   * callers can stub more of it, such as getMgmtInfo.
   */
  private ClusterParcelStatus.Info mockParcelStage(CmfEntityManager em,
      DbCluster c, ProductVersion pv, ParcelStage stage) throws ParcelException {
    ClusterParcelStatus status = mock(ClusterParcelStatus.class);
    ClusterParcelStatus.Info info = mock(ClusterParcelStatus.Info.class);
    when(info.getStage()).thenReturn(stage);
    // getInfo returns this info only for an argument equal to pv; any other product version gets
    // Mockito's default null.
    when(status.getInfo(pv)).thenReturn(info);

    // For simplicity we just mock
    doReturn(status).when(pm).getParcelStatus(em, c);
    // Returned so tests can add stubs to the same info object that pm will read.
    return info;
  }
}
