/*
 * Tests StaleEntityEvictionThread against heartbeats, node requests, old commands and parcel
 * tracking. Each test builds entities through runInTransaction or runInRollbackTransaction and
 * ages chosen items by stamping them with LONG_TIME_AGO. It then calls runSingly or one of the
 * thread's reaping methods and checks what remains. Heartbeats are counted in the HeartbeatStore
 * singleton, and the expected counts show entries staying there after a rollback. Committed rows
 * are wiped by the @After hook between tests. The command-range and result-reaping tests use
 * Mockito mocks for the entity manager, DAO and registry instead of the database.
 */
package com.wellerix.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandReapMetadata;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelMgmtStatus;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.parcel.components.ParcelTrackStatus;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.StaleEntityEvictionThread;
import com.wellerix.server.cmf.node.MockNodeConfiguratorService;
import com.wellerix.server.cmf.node.MockNodeScannerService;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.cmf.node.NodeParser;
import com.wellerix.server.cmf.node.NodeScannerService;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Test;

/**
 * emf, sdp, shr, scmParamTrackerStore, cmdMgr and the transaction helpers are not declared here,
 * so they come from BaseTest or its parents.
 */
public class EntityEvictionTest extends BaseTest {

  // a long time ago
  private static final Instant LONG_TIME_AGO = new Instant(
          new DateTime(1982, 1, 1, 0, 0, 0, 0));

  @After
  public void after() {
    // Tests commit rows through runInTransaction and the CLI, so the database is wiped after each
    // one to keep later counts exact.
    cleanDatabase();
  }

  @Test
  public void testHostHeartbeatEviction() {
    // Both hosts are committed first so the transaction below can find them by host id.
    TestUtils.createHost(emf, sdp, "h1", "h1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "h2", "h2", "1.1.1.2");
    final DbHostHeartbeat hb1 = makeHostHb();
    final HeartbeatStore heartbeatStore = HeartbeatStore.getInstance();
    // A final array lets the anonymous callback hand the three hosts back out; the lookups after
    // the transaction key the heartbeat store by these objects.
    final DbHost[] hosts = new DbHost[3];
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host1 = cmfEM.findHostByHostId("h1");
        DbHost host2 = cmfEM.findHostByHostId("h2");
        host1.setHeartbeat(hb1);
        host2.setHeartbeat(makeHostHb());
        // Setting a heartbeat on a host shows up in the store at once, still inside the
        // transaction.
        assertEquals(2, heartbeatStore.getHostHeartbeatsSize());
        // Deleting host1 does not drop its heartbeat: the count after the transaction is three,
        // one for each host including the deleted one.
        cmfEM.deleteHost(host1); // the deleted host will be transient
        cmfEM.persistHost(new DbHost("h3", "h3", "1.1.1.3", null));
        cmfEM.flush();  // can't heart-beat on newly persisted host
        DbHost host3 = cmfEM.findHostByHostId("h3");
        host3.setHeartbeat(makeHostHb());
        hosts[0] = host1;
        hosts[1] = host2;
        hosts[2] = host3;
      }
    });
    assertEquals(3, heartbeatStore.getHostHeartbeatsSize());
    createStaleEntityEvicThread().runSingly();
    // All three heartbeats were seen just now, so the first sweep keeps every one, the deleted
    // host's too; the test expects eviction to turn on lastSeen age rather than on whether the
    // host still exists.
    assertEquals(3, heartbeatStore.getHostHeartbeatsSize());
    // hb1 is the object handed to host1, and ageing it in place is expected to make that entry
    // stale for the next sweep.
    hb1.setLastSeen(LONG_TIME_AGO);
    createStaleEntityEvicThread().runSingly();
    // Only host1's aged heartbeat goes; h2 and h3 stay because their lastSeen is recent.
    assertEquals(2, heartbeatStore.getHostHeartbeatsSize());
    assertNull(heartbeatStore.getHostHeartbeat(hosts[0]));
    assertNotNull(heartbeatStore.getHostHeartbeat(hosts[1]));
    assertNotNull(heartbeatStore.getHostHeartbeat(hosts[2]));
  }

  private StaleEntityEvictionThread createStaleEntityEvicThread() {
    // Uses the registry from the base test; the overload below lets a test pass its own mock
    // registry.
    return createStaleEntityEvicThread(shr);
  }

  private StaleEntityEvictionThread createStaleEntityEvicThread(ServiceHandlerRegistry shr) {
    // Builds the four-argument form with no node scanner or configurator service; the scanner and
    // configurator tests use a five-argument form instead.
    return new StaleEntityEvictionThread(emf, shr, scmParamTrackerStore, cmdMgr);
  }

  private DbHostHeartbeat makeHostHb() {
    DbHostHeartbeat hb1 = new DbHostHeartbeat();
    // A lastSeen of now keeps the heartbeat fresh, so a sweep evicts it only after a test ages it.
    hb1.setLastSeen(new Instant());
    return hb1;
  }

  @Test
  public void testProcessHeartbeatEviction() {
    final HeartbeatStore heartbeatStore = HeartbeatStore.getInstance();
    // We just create an object within a session, don't persist.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = new DbHost("host", "host", "2.2.2.2", null);
        cmfEM.persistHost(host);
        DbService service = new DbService("X", "Y");
        cmfEM.persistService(service);
        DbRole role = DbTestUtils.createRole("x", host, "Z", service);
        cmfEM.persistService(service);
        DbProcess process = DbTestUtils.makeProcess(role);
        cmfEM.flush();  // can't heart-beat on newly persisted process
        // After the flush the service is loaded again and the process is reached through its first
        // role's first process, so the heartbeat goes on that instance rather than on the object
        // makeProcess returned.
        service = cmfEM.findService(service.getId());
        process = service.getRoles().iterator().next().getImmutableProcesses().iterator().next();
        DbProcessHeartbeat hb = TestUtils.makeProcessHeartbeat(process, ProcessState.RUNNING);
        // The old timestamp makes this heartbeat stale from the start, so one sweep is enough to
        // evict it.
        hb.setTimestamp(LONG_TIME_AGO);
        process.setProcessHeartbeat(hb);
      }
    });
    // The entry is still counted even though the transaction rolled back.
    assertEquals(1, heartbeatStore.getProcessHeartbeatsSize());
    createStaleEntityEvicThread().runSingly();
    assertEquals(0, heartbeatStore.getProcessHeartbeatsSize());
  }

  @Test
  public void testClientConfigHeartbeatEviction() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost h = new DbHost("host", "host", "2.2.2.2", null);
        cmfEM.persistHost(h);
        DbService s = new DbService("X", "Y");
        cmfEM.persistService(s);
        // The content bytes are arbitrary; the test only needs a client config linked to both the
        // service and the host.
        DbClientConfig cc =
            new DbClientConfig("foo", "text/plain", "deadbeef".getBytes());
        s.addClientConfig(cc);
        cc.addHost(h);
        cmfEM.flush();  // can't heart-beat on newly persisted clconf
        // The heartbeat is keyed by the config and host ids read after the flush, and is aged at
        // once so the sweep evicts it.
        DbClientConfigHeartbeat hb = new DbClientConfigHeartbeat(cc.getId(), h.getId());
        hb.setLastSeen(LONG_TIME_AGO);
        cc.setClientConfigHeartbeat(h, hb);
      }
    });
    HeartbeatStore heartbeatStore = HeartbeatStore.getInstance();
    // As in the process test, the rolled-back transaction still leaves one entry in the store.
    assertEquals(1, heartbeatStore.getClientConfigHeartbeatsSize());
    createStaleEntityEvicThread().runSingly();
    assertEquals(0, heartbeatStore.getClientConfigHeartbeatsSize());
  }

  @Test
  public void testOldProcessEviction() {
    final DbHost host = new DbHost("host", "host", "2.2.2.2", null);
    final DbService service = new DbService("X", "Y");
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cmfEM.persistHost(host);
        cmfEM.persistService(service);
        DbRole role = DbTestUtils.createRole("x", host, "Z", service);
        cmfEM.persistService(service);
        DbProcess process = DbTestUtils.makeProcess(role);
        // A stopped process whose last update was long ago is the case set up for the process
        // sweep.
        process.setRunning(false);
        process.setUpdatedInstant(LONG_TIME_AGO);
        cmfEM.flush();
        // Exactly one process row is committed before the sweep.
        assertEquals(1, cmfEM.getProcessDao().countAll());
      }
    });
    // Nothing is asserted afterwards; the test only requires the sweep to finish without throwing
    // on this data.
    createStaleEntityEvicThread().runSingly();
  }

  private void createService() {
    // Commits cluster1 and an HDFS service named hdfs1 through the CLI interpreter, giving the
    // node-request tests a service in the database.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1"));
  }

  @Test
  public void testScannerEviction() throws NodeParser.NodeParserException {
    // Four requests are submitted with the same input; two are aged below and two stay fresh.
    NodeScannerService nss = new MockNodeScannerService();
    NodeScannerService.Request reqGood1 = nss.submit("GOOD.");
    NodeScannerService.Request reqGood2 = nss.submit("GOOD.");
    NodeScannerService.Request reqStale1 = nss.submit("GOOD.");
    NodeScannerService.Request reqStale2 = nss.submit("GOOD.");

    // This constructor also takes the scanner service, so the sweep covers its requests.
    StaleEntityEvictionThread sev = new StaleEntityEvictionThread(
            emf, shr, scmParamTrackerStore, cmdMgr, nss);

    // Mark the two stale ones as stale!
    reqStale1.touch(LONG_TIME_AGO);
    reqStale2.touch(LONG_TIME_AGO);

    // Run the sweep
    sev.runSingly();

    // Nothing should have been evicted.
    assertEquals(reqStale1, nss.getRequest(reqStale1.getId()));
    assertEquals(reqStale2, nss.getRequest(reqStale2.getId()));
    assertEquals(reqGood1, nss.getRequest(reqGood1.getId()));
    assertEquals(reqGood2, nss.getRequest(reqGood2.getId()));

    // Now, our SEV knows about the existence of a service!
    createService();

    // Mark the two stale ones as stale!
    reqStale1.touch(LONG_TIME_AGO);
    reqStale2.touch(LONG_TIME_AGO);

    // Run again. This time we should evict.
    sev.runSingly();

    // Evicted references no longer in service.
    assertNull(nss.getRequest(reqStale1.getId()));
    assertNull(nss.getRequest(reqStale2.getId()));
    // Fresh references.
    assertEquals(reqGood1, nss.getRequest(reqGood1.getId()));
    assertEquals(reqGood2, nss.getRequest(reqGood2.getId()));
  }

  @Test
  public void testConfiguratorEviction() {
    NodeConfiguratorService ncs = new MockNodeConfiguratorService();
    // Requests are created under ids 10 to 13 and fetched by the same ids later, so 12 and 13 are
    // the aged pair.
    NodeConfiguratorService.Request reqGood1 = ncs.createRequest(10L);
    NodeConfiguratorService.Request reqGood2 = ncs.createRequest(11L);
    NodeConfiguratorService.Request reqStale1 = ncs.createRequest(12L);
    NodeConfiguratorService.Request reqStale2 = ncs.createRequest(13L);

    // Same order as the scanner test: one sweep with no service, where nothing may go, then one
    // after createService, where the aged pair must go.
    StaleEntityEvictionThread sev = new StaleEntityEvictionThread(
            emf, shr, scmParamTrackerStore, cmdMgr, ncs);

    // Mark the two stale ones as stale!
    reqStale1.touch(LONG_TIME_AGO);
    reqStale2.touch(LONG_TIME_AGO);

    // Run the sweep
    sev.runSingly();

    // Nothing should have been evicted.
    assertEquals(reqStale1, ncs.getRequest(12L));
    assertEquals(reqStale2, ncs.getRequest(13L));
    assertEquals(reqGood1, ncs.getRequest(10L));
    assertEquals(reqGood2, ncs.getRequest(11L));

    // Now, our SEV knows about the existence of a service!
    createService();

    // Mark the two stale ones as stale!
    reqStale1.touch(LONG_TIME_AGO);
    reqStale2.touch(LONG_TIME_AGO);

    // Run again. This time we should evict.
    sev.runSingly();

    // Evicted references no longer in service.
    assertNull(ncs.getRequest(12L));
    assertNull(ncs.getRequest(13L));
    // Fresh references.
    assertEquals(reqGood1, ncs.getRequest(10L));
    assertEquals(reqGood2, ncs.getRequest(11L));
  }


  @Test
  public void testAncientCommandReaping() throws IOException {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        // One instant shared by c3 and c6, so both count as new.
        Instant NOW = new Instant();

        // Eight commands cover the cases: old and finished, new, old but active, an old parent
        // with a new child, and old standalone ones.
        DbCommand c1 = CommandUtils.createCommand("oldchild");
        c1.setStartInstant(LONG_TIME_AGO);
        c1.setActive(false);
        DbCommand c2 = CommandUtils.createCommand("oldparent");
        c2.setStartInstant(LONG_TIME_AGO);
        c2.setActive(false);
        DbCommand c3 = CommandUtils.createCommand("new");
        c3.setStartInstant(NOW);
        c3.setActive(false);
        DbCommand c4 = CommandUtils.createCommand("oldactive");
        c4.setStartInstant(LONG_TIME_AGO);
        c4.setActive(true);  // Not yet finalized, need to retain.

        DbCommand c5 = CommandUtils.createCommand("oldparent2");
        c5.setStartInstant(LONG_TIME_AGO);
        c5.setActive(false);

        DbCommand c6 = CommandUtils.createCommand("newchildofoldparent2");
        c6.setStartInstant(NOW);
        c6.setActive(false);

        DbCommand c7 = CommandUtils.createCommand("oldstandalone");
        c7.setStartInstant(LONG_TIME_AGO);
        c7.setActive(false);

        DbCommand c8 = CommandUtils.createCommand("oldstandalone2");
        c8.setStartInstant(LONG_TIME_AGO);
        c8.setActive(false);

        // Both sides of each parent-child link are set. c2 is parent of c1 and both are old; c5 is
        // old but its child c6 is new.
        c1.setParent(c2);
        c2.getChildren().add(c1);

        c5.getChildren().add(c6);
        c6.setParent(c5);

        // ensure we persist
        cmfEM.persistCommand(c1);
        cmfEM.persistCommand(c2);
        cmfEM.persistCommand(c3);
        cmfEM.persistCommand(c4);
        cmfEM.persistCommand(c5);
        cmfEM.persistCommand(c6);
        cmfEM.persistCommand(c7);
        cmfEM.persistCommand(c8);
      }
    });

    // This test method should end up doing 2 batches
    int batchesDone = createStaleEntityEvicThread().reapAncientCommands(2);
    // The survivors checked below leave four commands reaped (oldchild, oldparent, oldstandalone,
    // oldstandalone2), which the call reports as two batches when passed 2.
    assertEquals(2, batchesDone);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Set<String> cmds2 = Sets.newHashSet();
        // Reads the remaining command names in a transaction that is rolled back, since it only
        // reads.
        for (DbCommand cmd : cmfEM.findAllCommands()) {
          cmds2.add(cmd.getName());
        }
        // oldparent2 survives where the otherwise identical oldstandalone is reaped, the
        // difference being its new child; oldactive survives because it is active. The repeated
        // "oldactive" collapses in the set, so exactly four names are expected.
        assertEquals(Sets.newHashSet("new", "oldactive",
                "newchildofoldparent2", "oldactive", "oldparent2"), cmds2);
      }
    });
  }

  @Test
  public void testRangeFindDeprecatedCommands() throws Exception {

    // The entity manager, DAO and registry are all mocks, so the method runs without a database.
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbCommandDao2 dao = mock(DbCommandDao2.class);
    when(em.getCommandDao()).thenReturn(dao);

    final DbCommand cmd1 = mock(DbCommand.class);
    when(cmd1.getId()).thenReturn(1L);
    final DbCommand cmd2 = mock(DbCommand.class);
    when(cmd2.getId()).thenReturn(2L);

    // The range query stubbed for (0, 1000) returns both commands in id order.
    when(em.findCommandsInIdRange(0L, 1000)).thenReturn(ImmutableList.of(cmd1, cmd2));

    // This local mock hides the base test's registry and is the one passed to the thread below.
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

    // cmd1 has a command handler, so it is not deprecated.
    when(shr.getCommandHandler(cmd1)).thenReturn(mock(CommandHandler.class));

    // cmd2 has no command handler, so it is deprecated.
    when(shr.getCommandHandler(cmd2)).thenReturn(null);

    List<Long> cmdIds = Lists.newArrayList();
    // cmdIds and lastId are filled by the method: deprecated ids go into the list, and lastId ends
    // at 2, the id of the last command returned.
    AtomicLong lastId = new AtomicLong(0L);
    int examined =
        createStaleEntityEvicThread(shr).rangeFindDeprecatedCommands(0L, 1000, em, cmdIds, lastId);

    // Both commands are examined, but only cmd2, whose registry lookup gives null, is listed.
    assertEquals(2, examined);
    assertEquals(cmd2.getId().longValue(), lastId.get());

    assertFalse(cmdIds.contains(cmd1.getId()));
    assertTrue(cmdIds.contains(cmd2.getId()));
  }

  @Test
  public void testReapCommandResultsNoLocalStorage() {
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbCommandDao2 dao = mock(DbCommandDao2.class);
    when(em.getCommandDao()).thenReturn(dao);
    DbCommand cmd1 = mock(DbCommand.class);
    when(cmd1.getId()).thenReturn(1L);
    DbCommand cmd2 = mock(DbCommand.class);
    when(cmd2.getId()).thenReturn(2L);

    // An anonymous subclass with an instance initializer sets localStorageEnabled and leaves the
    // rest of the metadata at its defaults.
    CommandReapMetadata crm = new CommandReapMetadata() {
      {
        localStorageEnabled = false;
      }
    };

    // By default, Mockito will return an empty list for
    // methods returning lists whose parameters weren't
    // explicitly stubbed.
    when(dao.getReapableCommandsByNameBeforeStartTime(anyString(), any(Instant.class),
            any(Integer.class))).thenReturn(Lists.newArrayList(cmd1, cmd2));

    // The DAO query matches any name, instant and integer, so the name and the trailing 1L do not
    // change which commands come back.
    StaleEntityEvictionThread.reapResultsForCommand("fooName", crm, em, 1L);

    // With local storage off, result data is reaped on both returned commands.
    verify(cmd1).reapResultData();
    verify(cmd2).reapResultData();

    // verifyNoMoreInteractions also counts stubbed calls, so these checks require that getId is
    // never called on either command.
    verifyNoMoreInteractions(cmd1);
    verifyNoMoreInteractions(cmd2);
  }

  @Test
  public void testReapCommandResultsWithLocalStorage() {
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbCommandDao2 dao = mock(DbCommandDao2.class);
    when(em.getCommandDao()).thenReturn(dao);
    DbCommand cmd1 = mock(DbCommand.class);
    when(cmd1.getId()).thenReturn(1L);
    DbCommand cmd2 = mock(DbCommand.class);
    when(cmd2.getId()).thenReturn(2L);

    CommandReapMetadata crm = new CommandReapMetadata() {
      {
        localStorageEnabled = true;
      }
    };
    when(dao.getReapableCommandsByNameBeforeStartTime(anyString(), any(Instant.class),
            any(Integer.class))).thenReturn(Lists.newArrayList(cmd1, cmd2));

    StaleEntityEvictionThread.reapResultsForCommand("fooName", crm, em, 1L);

    // The same two commands come back, but with local storage on only cmd1 has its results reaped,
    // and cmd2 must receive no calls at all.
    verify(cmd1).reapResultData();

    verifyNoMoreInteractions(cmd1);
    verifyNoMoreInteractions(cmd2);
  }

  @Test
  public void testParcelTrackingReaping() {
    ParcelTrackStatus parcelTrackStatus =
        AppContext.getBeanByClass(ParcelTrackStatus.class);
    // Both clusters use a release built from the running version's major number.
    Release cdhRelease = CdhReleases.of(VersionData.getRelease().major());
    final DbCluster cluster1 = new DbCluster("foo", cdhRelease);
    final DbCluster cluster2 = new DbCluster("foo2", cdhRelease);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cmfEM.persistCluster(cluster1);
        cmfEM.persistCluster(cluster2);
      }
    });

    // No stale requests because we just created the clusters and there is no pending parcel activity
    int removed = createStaleEntityEvicThread().reapStaleParcelsActivity();
    // Right after the clusters are created, the no-argument call finds nothing to remove.
    assertEquals(0, removed);

    // Check that a stale request is removed including its parcels
    ParcelMgmtStatus parcelMgmtStatus1 = mock(ParcelMgmtStatus.class);
    // Each mock status reports one parcel, hdfs 1.9; getParcels returns the map's key set and get
    // returns the mock info stored for it.
    Map<ProductVersion,ParcelMgmtStatus.Info> parcel2info1 = Maps.newHashMap();
    ParcelMgmtStatus.Info info1 = mock(ParcelMgmtStatus.Info.class);
    ProductVersion hdfs = new ProductVersion("hdfs", "1.9");
    parcel2info1.put(hdfs, info1);
    when(parcelMgmtStatus1.getParcels()).thenReturn(parcel2info1.keySet());
    when(parcelMgmtStatus1.get(hdfs)).thenReturn(parcel2info1.get(hdfs));
    // Tracks parcel activity for cluster1; cluster2 gets its own status below.
    parcelTrackStatus.update(cluster1, parcelMgmtStatus1);

    ParcelMgmtStatus parcelMgmtStatus2 = mock(ParcelMgmtStatus.class);
    Map<ProductVersion,ParcelMgmtStatus.Info> parcel2info2 = Maps.newHashMap();
    ParcelMgmtStatus.Info info2 = mock(ParcelMgmtStatus.Info.class);
    parcel2info2.put(hdfs, info2);
    when(parcelMgmtStatus2.getParcels()).thenReturn(parcel2info2.keySet());
    when(parcelMgmtStatus2.get(hdfs)).thenReturn(parcel2info2.get(hdfs));
    parcelTrackStatus.update(cluster2, parcelMgmtStatus2);

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // cluster1 is looked up again inside this transaction and that instance is deleted, rather
        // than the object persisted in the earlier transaction.
        DbCluster tmp = cmfEM.findCluster(cluster1.getId());
        cmfEM.deleteCluster(tmp);
      }
    });

    // 1 stale request because we deleted one cluster with an associated parcel request but the other one
    // is for a cluster that still exists so it isn't removed.
    StaleEntityEvictionThread thread = createStaleEntityEvicThread();
    // The reference instant is passed in, so the next call can test ageing without waiting.
    removed = thread.reapStaleParcelsActivity(new Instant());
    assertEquals(1, removed);

    // Two days later the other request is stale as well, since no real parcel heartbeats
    // the parcelTrackStatus service
    removed = thread.reapStaleParcelsActivity(new Instant().plus(Duration.standardDays(2)));
    // Two days on, the remaining cluster's entry is also expected to be stale; the check is only
    // that something was removed, not an exact count.
    assertTrue(removed > 0);
  }
}
