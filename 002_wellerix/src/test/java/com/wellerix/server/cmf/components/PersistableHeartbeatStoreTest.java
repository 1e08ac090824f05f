/*
 * Tests for PersistableHeartbeatStore that store host, process and client-config heartbeats and
 * then read, update, delete and reap them against the database that BaseTest provides. Before each
 * test, three hosts are seeded, each with one process and one client config bound only to that
 * host, and the database is wiped after each test. Writes run inside runInTransaction blocks, and
 * checks run in later runInRollbackAndReadOnlyTransaction blocks, so every check reads what an
 * earlier committed block left behind. The three createHeartbeat overloads build fully populated
 * heartbeats stamped with the current time, and passing null to a setter removes the stored
 * heartbeat.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PersistableHeartbeatStoreTest extends BaseTest {

  /**
   * Recreated before every test over the emf from BaseTest, so no store-side state carries between
   * tests.
   */
  private PersistableHeartbeatStore store;

  @After
  public void cleanup() {
    // Wiping after each test keeps the exact counts asserted through the get...HeartbeatsSize
    // calls from seeing rows left by another test.
    cleanDatabase();
  }

  @Before
  public void prepareTestData() {
    store = new PersistableHeartbeatStore(emf);
    runInTransaction((em) -> {
      // Each host gets exactly one process and one client config whose host set holds only that
      // host, which is why later code can take cc.getHosts().iterator().next() as that config's
      // host. The host is persisted first, then the entities that refer to it.
      DbHost host = new DbHost("h1", "host1", "10.0.0.1", "/rack0");
      DbProcess process = new DbProcess("p1");
      DbClientConfig cc = new DbClientConfig("test1", "text1", new byte[]{1, 1});
      cc.setHosts(Sets.newHashSet(host));
      process.setHost(host);
      em.persistHost(host);
      em.persistEntity(process);
      em.persistEntity(cc);

      // Same layout for h2, p2 and test2, and below for h3, p3 and test3, with filenames differing
      // so findCC can tell them apart.
      host = new DbHost("h2", "host2", "10.0.0.2", "/rack0");
      process = new DbProcess("p2");
      cc = new DbClientConfig("test2", "text2", new byte[]{1, 1});
      cc.setHosts(Sets.newHashSet(host));
      process.setHost(host);
      em.persistHost(host);
      em.persistEntity(process);
      em.persistEntity(cc);

      host = new DbHost("h3", "host3", "10.0.0.3", "/rack0");
      process = new DbProcess("p3");
      cc = new DbClientConfig("test3", "text3", new byte[]{1, 1});
      cc.setHosts(Sets.newHashSet(host));
      process.setHost(host);
      em.persistHost(host);
      em.persistEntity(process);
      em.persistEntity(cc);
    });
  }

  @Test
  public void testHostHeartbeatPersistence() {
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = store.getHostHeartbeat(host);
      Assert.assertNotNull(hhb);
      Assert.assertEquals(host.getId(), hhb.getHostId());
    });

    // The value is 10,000 ms ahead of now, so it cannot equal the timestamp createHeartbeat set,
    // and the equality check below proves the update was stored.
    Instant lastSeen = Instant.now().plus(10_000L);
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = store.getHostHeartbeat(host);
      Assert.assertNotNull(hhb);
      hhb.setLastSeen(lastSeen);
      store.setHostHeartbeat(host, hhb);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = store.getHostHeartbeat(host);
      Assert.assertNotNull(hhb);
      Assert.assertEquals(lastSeen, hhb.getLastSeen());
    });

    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = store.getHostHeartbeat(host);
      Assert.assertNotNull(hhb);
      // A null heartbeat removes the entry rather than storing an empty one, as the null check in
      // the next block requires.
      store.setHostHeartbeat(host, null);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = store.getHostHeartbeat(host);
      Assert.assertNull(hhb);
    });
  }

  /**
   * Outside a transaction each call of the store runs in its own, so the heartbeat read back is
   * detached; saving it again updates its row.
   */
  @Test
  public void testDetachedHostHeartbeatUpdate() {
    // A one-element array lets the lambda hand the host out, because captured locals must be
    // effectively final.
    DbHost[] host = new DbHost[1];
    runInTransaction((cmf) -> {
      host[0] = cmf.findHostByHostId("h1");
      store.setHostHeartbeat(host[0], createHeartbeat(host[0]));
    });
    DbHostHeartbeat hhb = store.getHostHeartbeat(host[0]);
    Instant lastSeen = Instant.now().plus(10_000L);
    hhb.setLastSeen(lastSeen);
    store.setHostHeartbeat(host[0], hhb);
    runInRollbackAndReadOnlyTransaction((cmf) -> {
      // A size of 1 shows the second save replaced the existing row instead of adding another for
      // the same host.
      Assert.assertEquals(1, store.getHostHeartbeatsSize());
      Assert.assertEquals(lastSeen, store.getHostHeartbeat(host[0]).getLastSeen());
    });
  }

  @Test
  public void testProcessHeartbeatPersistence() {
    runInTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p1");
      DbProcessHeartbeat hb = createHeartbeat(process);
      store.setProcessHeartbeat(process, hb);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p1");
      DbProcessHeartbeat hb = store.getProcessHeartbeat(process);
      Assert.assertNotNull(hb);
      Assert.assertEquals(process.getId(), hb.getProcessId());
    });

    Instant lastSeen = Instant.now().plus(10_000L);
    runInTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p1");
      DbProcessHeartbeat hb = store.getProcessHeartbeat(process);
      Assert.assertNotNull(hb);
      hb.setTimestamp(lastSeen);
      store.setProcessHeartbeat(process, hb);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p1");
      DbProcessHeartbeat hb = store.getProcessHeartbeat(process);
      Assert.assertNotNull(hb);
      Assert.assertEquals(lastSeen, hb.getTimestamp());
    });

    runInTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p1");
      DbProcessHeartbeat hb = store.getProcessHeartbeat(process);
      Assert.assertNotNull(hb);
      store.setProcessHeartbeat(process, null);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p1");
      DbProcessHeartbeat hb = store.getProcessHeartbeat(process);
      Assert.assertNull(hb);
    });
  }

  @Test
  public void testClientConfigHeartbeatPersistence() {
    runInTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test1");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = createHeartbeat(cc, host);
      store.setClientConfigHeartbeat(cc, host, hb);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test1");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = store.getClientConfigHeartbeat(cc, host);
      Assert.assertNotNull(hb);
      Assert.assertEquals(cc.getId(), hb.getClientConfigId());
      Assert.assertEquals(host.getId(), hb.getHostId());
    });

    Instant lastSeen = Instant.now().plus(10_000L);
    runInTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test1");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = store.getClientConfigHeartbeat(cc, host);
      hb.setLastSeen(lastSeen);
      store.setClientConfigHeartbeat(cc, host, hb);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test1");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = store.getClientConfigHeartbeat(cc, host);
      Assert.assertNotNull(hb);
      Assert.assertEquals(lastSeen, hb.getLastSeen());
    });

    runInTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test1");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = store.getClientConfigHeartbeat(cc, host);
      Assert.assertNotNull(hb);
      store.setClientConfigHeartbeat(cc, host, null);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test1");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = store.getClientConfigHeartbeat(cc, host);
      Assert.assertNull(hb);
    });
  }

  @Test
  public void testGetAllHostHbs() {
    runInTransaction((cmf) -> {
      Collection<DbHostHeartbeat> all = store.getAllHostHeartbeats();
      Assert.assertNotNull(all);
      Assert.assertTrue(all.isEmpty());
    });
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h2");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h3");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });
    runInTransaction((cmf) -> {
      Collection<DbHostHeartbeat> all = store.getAllHostHeartbeats();
      Assert.assertNotNull(all);
      Assert.assertEquals(3, all.size());
    });
  }

  @Test
  public void testReapStale() {
    // 360,000,000 ms is 360,000 s, or 100 hours, well beyond the 3,600-second threshold used
    // below, so entries stamped with this value count as stale.
    Instant lastSeen = Instant.now().minus(360_000_000L);
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h2");
      DbHostHeartbeat hhb = createHeartbeat(host);
      hhb.setLastSeen(lastSeen);
      store.setHostHeartbeat(host, hhb);
    });
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h3");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });
    runInTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p1");
      DbProcessHeartbeat hb = createHeartbeat(process);
      store.setProcessHeartbeat(process, hb);
    });
    runInTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p2");
      DbProcessHeartbeat hb = createHeartbeat(process);
      hb.setTimestamp(lastSeen);
      store.setProcessHeartbeat(process, hb);
    });
    runInTransaction((cmf) -> {
      DbProcess process = cmf.findProcessByName("p3");
      DbProcessHeartbeat hb = createHeartbeat(process);
      store.setProcessHeartbeat(process, hb);
    });
    runInTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test1");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = createHeartbeat(cc, host);
      store.setClientConfigHeartbeat(cc, host, hb);
    });
    runInTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test2");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = createHeartbeat(cc, host);
      hb.setLastSeen(lastSeen);
      store.setClientConfigHeartbeat(cc, host, hb);
    });
    runInTransaction((cmf) -> {
      DbClientConfig cc = findCC(cmf, "test3");
      DbHost host = cc.getHosts().iterator().next();
      DbClientConfigHeartbeat hb = createHeartbeat(cc, host);
      store.setClientConfigHeartbeat(cc, host, hb);
    });

    runInRollbackAndReadOnlyTransaction((cmf) -> {
      // All nine heartbeats are stored before reaping: three of each kind, with the second of each
      // backdated.
      Assert.assertEquals(3, store.getHostHeartbeatsSize());
      Assert.assertEquals(3, store.getProcessHeartbeatsSize());
      Assert.assertEquals(3, store.getClientConfigHeartbeatsSize());
    });

    runInTransaction((cmf) -> {
      long thresholdSeconds = 3_600L;
      // The assertions that follow require that only entries both listed here and seen within
      // 3,600 seconds survive. h1 is listed and fresh and stays, h2 is listed but 100 hours old
      // and goes, and h3 is fresh but unlisted and goes. Processes and configs follow the same
      // pattern.
      store.reapStaleHeartbeats(
          Sets.newHashSet(cmf.findHostByHostId("h1").getId(), cmf.findHostByHostId("h2").getId()),
          Sets.newHashSet(cmf.findProcessByName("p1").getId(), cmf.findProcessByName("p2").getId()),
          Sets.newHashSet(findCC(cmf, "test1").getId(), findCC(cmf, "test2").getId()),
          thresholdSeconds
      );
    });
    runInRollbackAndReadOnlyTransaction((cmf) -> {
      // One of each kind remains, and the checks below pin it to h1, p1 and test1.
      Assert.assertEquals(1, store.getHostHeartbeatsSize());
      Assert.assertEquals(1, store.getProcessHeartbeatsSize());
      Assert.assertEquals(1, store.getClientConfigHeartbeatsSize());
      DbClientConfig cc = findCC(cmf, "test1");
      // test1 was seeded with host h1 only, so this is the config heartbeat stored for that pair.
      Assert.assertNotNull(store.getClientConfigHeartbeat(cc, cmf.findHostByHostId("h1")));
      Assert.assertNotNull(store.getHostHeartbeat(cmf.findHostByHostId("h1")));
      Assert.assertNotNull(store.getProcessHeartbeat(cmf.findProcessByName("p1")));
    });
  }

  @Test
  public void testReadOnlyTxInCommitableTx() {
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });
    runInTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = store.getHostHeartbeat(host);
      Assert.assertNotNull(hhb);
      Assert.assertEquals(host.getId(), hhb.getHostId());
    });
  }

  @Test(expected = IllegalStateException.class)
  public void testCommitableTxCannotRunInReadonlyTx() {
    runInRollbackAndReadOnlyTransaction((cmf) -> {
      DbHost host = cmf.findHostByHostId("h1");
      DbHostHeartbeat hhb = createHeartbeat(host);
      store.setHostHeartbeat(host, hhb);
    });
  }

  /**
   * Matches on filename ignoring case and returns null when nothing matches; callers dereference
   * the result at once, so an unknown name fails the test with a NullPointerException. findAny is
   * enough here because the seeded filenames are distinct.
   */
  private DbClientConfig findCC(CmfEntityManager cmf, String ccFile) {
    return cmf.findAllClientConfigs().stream()
        .filter(c -> ccFile.equalsIgnoreCase(c.getFilename()))
        .findAny().orElse(null);
  }

  private DbHostHeartbeat createHeartbeat(DbHost host) {
    // Every status field is filled, with empty collections rather than null. The IP address is the
    // same fixed value for every host, so the tests never rely on it.
    HostStatus status = new HostStatus();
    status.setActiveParcels(ImmutableMap.of("k1", "v1", "k2", "v2"));
    status.setAgentUrl("http://test/url");
    status.setHostName(host.getName());
    status.setIpAddress("10.0.0.1");
    status.setFilesystemInfo(Collections.emptyList());
    status.setAgentToken(ByteBuffer.wrap(new byte[0]));
    status.setComponentInfo(Collections.emptyList());
    status.setParcelsDirectory("/tmp/dir");
    status.setParcelInfo(Collections.emptyMap());
    status.setParcelErr(Collections.emptyMap());
    status.setEphemeralPortRange(Collections.emptyList());

    HostStats stats = new HostStats();
    stats.setLoadAvg(ImmutableList.of(1.0f, 2.0f, 3.0f));
    stats.setMountpointAvailableSpaceBytes(Collections.emptyMap());
    stats.setParcelDownloads(Collections.emptyList());

    // No host id is set on this object, yet the first test expects getHostId to equal the host's
    // id after saving; that id comes from the host passed to setHostHeartbeat.
    DbHostHeartbeat hhb = new DbHostHeartbeat();
    hhb.setHostStats(stats);
    hhb.setHostStatus(status);
    // Stamped with the current time, so the heartbeat stays fresh for reaping unless a test
    // overwrites lastSeen.
    hhb.setLastSeen(new Instant());
    hhb.setStatusHash(ByteBuffer.wrap("testhash".getBytes()));
    return hhb;
  }

  /**
   * Builds a process heartbeat named after the process, with fixed status strings and 90 percent
   * CPU.
   */
  private DbProcessHeartbeat createHeartbeat(DbProcess db) {
    ProcessStatus status = new ProcessStatus();
    status.setName(db.getName());
    status.setStatus("ACTIVE");
    status.setCmStatusCode("cmStatus");
    status.setStdoutTail("std_out_tail");
    status.setStderrTail("std_err_tail");
    status.setParcelsInUse(Collections.emptyMap());
    ProcessStats stats = new ProcessStats();
    stats.setCpuPercent(90d);

    DbProcessHeartbeat phb = new DbProcessHeartbeat();
    phb.setStats(stats);
    phb.setStatus(status);
    // Current time, so the heartbeat is fresh unless testReapStale backdates it.
    phb.setTimestamp(Instant.now());

    return phb;
  }

  private DbClientConfigHeartbeat createHeartbeat(DbClientConfig db, DbHost host) {
    ClientConfigStatus status = new ClientConfigStatus();
    status.setAltName("altName");
    status.setPath(db.getFilename());
    status.setStdoutTail("std_out_tail");
    status.setStderrTail("std_err_tail");
    status.setParcelsInUse(Collections.emptyMap());

    // The config and host ids go into the constructor; they are what the persistence test compares
    // against after reading back.
    DbClientConfigHeartbeat cchb = new DbClientConfigHeartbeat(db.getId(), host.getId());
    // Current time, as with the other builders, so only an explicit backdating makes it stale.
    cchb.setLastSeen(Instant.now());
    cchb.setStatus(status);

    return cchb;
  }
}
