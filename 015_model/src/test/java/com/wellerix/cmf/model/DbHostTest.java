/*
 * Tests the DbHost entity in two ways. Some tests use plain in-memory objects to check setters,
 * equality, display names, maintenance mode, heartbeat updates, and the process and client-config
 * sets. Others persist entities through the EntityManager and transaction helpers inherited from
 * DbBaseTest, then read them back. Those tests open a transaction, persist, commit, and then query
 * or reopen a manager to see stored fields, lazy-loading limits and optimistic-lock version
 * counts. The history test gives EnversTestRunner callbacks for creating, changing and cleaning up
 * a host, plus check methods for the added and modified states.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.LazyInitializationException;
import org.junit.Test;

public class DbHostTest extends DbBaseTest {

  /**
   * Shared fixture values. HOST_NAME_2 and HOST_IP_2 are what a heartbeat writes over HOST_NAME
   * and HOST_IP, so they must differ from them for the update checks to show anything.
   */
  private static final String HOST_NAME = "foo";
  private static final String HOST_NAME_2 = "bar";
  private static final String HOST_ID = "fooID";
  private static final String HOST_IP = "1.1.1.1";
  private static final String HOST_IP_2 = "1.1.1.2";
  private static final String HOST_PUBLIC_IP_ADDRESS = "1.2.3.4";
  private static final String HOST_PUBLIC_HOSTNAME =
      "public-hostname.domain.com";
  private static final String HOST_CLOUD_PROVIDER = "aws-ec2";

  @Test
  public void testSave() {
    // The commit comes before the query so the host is flushed to the database; the query then
    // finds it by name and compares each field set below with the returned row.
    EntityManager em = getEntityManager();
    EntityTransaction tx = em.getTransaction();
    tx.begin();

    final String name = HOST_NAME;
    DbHost host = new DbHost(HOST_ID, name, HOST_IP, null);
    host.setRackId("/testrack0");
    // Any non-null string works for status here; this one only has to survive the round trip.
    host.setStatus(HOST_NAME_2);
    host.setCloudProvider(HOST_CLOUD_PROVIDER);
    host.setPublicIpAddress(HOST_PUBLIC_IP_ADDRESS);
    host.setPublicName(HOST_PUBLIC_HOSTNAME);
    em.persist(host);
    tx.commit();

    Query q = em.createQuery(
        "SELECT h FROM " + DbHost.class.getName() + " h WHERE h.name = :name");
    q.setParameter("name", HOST_NAME);

    DbHost live = (DbHost)q.getSingleResult();
    assertEquals("rackId not saved correctly", host.getRackId(),
        live.getRackId());
    assertEquals("host not saved correctly", HOST_NAME, live.getName());
    assertEquals("status not saved correctly", host.getStatus(),
        live.getStatus());
    assertEquals("public hostname not saved correctly",
        host.getPublicName(), live.getPublicName());
    assertEquals("public ip address not saved correctly",
        host.getPublicIpAddress(), live.getPublicIpAddress());
    assertEquals("cloud provider not saved correctly",
        host.getCloudProvider(), live.getCloudProvider());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidIp() {
    DbHost h = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    // An octet of 256 is out of the 0..255 range, so the setter throws IllegalArgumentException;
    // the public address setter is tested the same way below.
    h.setIpAddress("256.256.256.256");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidPublicIpAddress() {
    DbHost h = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    h.setPublicIpAddress("256.256.256.256");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidHostname() {
    DbHost h = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    // A name made only of hyphens is rejected by setName.
    h.setName("---");
  }

  public void testCreateWithNullHostname() {
    DbHost h = new DbHost(HOST_ID, null, HOST_IP, null);
    h.setName(HOST_NAME);
  }

  @Test(expected = NullPointerException.class)
  public void testSetBackToNullHostname() {
    DbHost h = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    // Once a host has a name, setName(null) throws NullPointerException instead of clearing it.
    h.setName(null);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidHostId() {
    DbHost h = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    // An empty host id is rejected, and the next test shows that a single space is rejected too.
    h.setHostId("");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidHostId2() {
    DbHost h = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    h.setHostId(" ");
  }

  @Test
  public void testDisplayName() {
    DbHost host = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    assertEquals(HOST_NAME, host.getDisplayName());
  }

  @Test
  public void testShortDisplayName() {
    DbHost host = new DbHost(HOST_ID, "foo.example.com", HOST_IP, null);
    // The short display name is the text before the first dot, so "foo.example.com" gives "foo".
    assertEquals("foo", host.getShortDisplayName());
  }

  @Test
  public void testEquals() {
    // The test expects equality and hash codes to follow the host id. h1 and h2 share "host1" but
    // differ in name and address, yet they are equal. h3 has h1's name and address but id "host2",
    // so it is not equal.
    DbHost h1 = new DbHost("host1", "hostname1", "1.1.1.1", null);
    DbHost h2 = new DbHost("host1", "hostname2", "2.2.2.2", null);
    assertEquals(h1, h2);
    assertEquals(h1.hashCode(), h2.hashCode());
    assertNotSame(h1, h2);

    DbHost h3 = new DbHost("host2", "hostname1", "1.1.1.1", null);
    assertFalse(h1.equals(h3));
    assertFalse(h1.hashCode() == h3.hashCode());

    assertFalse(h1.equals(null));
  }

  @Test
  public void testGetConfig() {
    EntityManager em = getEntityManager();
    EntityTransaction tx = em.getTransaction();
    tx.begin();

    // Configs on the all-hosts container act as defaults for every host added as a scope, unless a
    // config with the same key is scoped to that host. Host1 has its own a2=v3 (c3), so it
    // resolves to c1 and c3; host2 has none, so it gets c1 and c2.
    DbConfigContainer hostsConfigContainer =
        getOrCreateAllHostsConfigContainer(em);
    em.persist(hostsConfigContainer);

    DbConfig c1 = new DbConfig(hostsConfigContainer, "a1", "v1");
    DbConfig c2 = new DbConfig(hostsConfigContainer, "a2", "v2");
    hostsConfigContainer.addConfig(c1);
    hostsConfigContainer.addConfig(c2);
    em.persist(c1);
    em.persist(c2);

    DbHost host1 = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    hostsConfigContainer.addScope(host1);
    DbConfig c3 = new DbConfig(host1, "a2", "v3");
    hostsConfigContainer.addConfig(c3);
    em.persist(host1);
    em.persist(c3);

    DbHost host2 = new DbHost("h2", "myHost2", "1.2.3.5", "/default");
    hostsConfigContainer.addScope(host2);
    em.persist(host2);
    tx.commit();

    // host1 and host2 here are the same instances that were persisted, not copies reloaded from
    // the database.
    assertEquals(c1, host1.getConfig("a1"));
    assertEquals(c3, host1.getConfig("a2"));

    assertEquals(c1, host2.getConfig("a1"));
    assertEquals(c2, host2.getConfig("a2"));
  }

  @Test
  public void testCheckMaintenanceMode() {
    DbHost host = new DbHost("h1", "myHost", "1.2.3.4", "/default");
    // A new host starts out of maintenance. Entering maintenance makes the state effectively on,
    // with the host itself listed as an owner, and leaving turns it off again.
    assertFalse(host.checkMaintenanceMode().isEffectivelyOn());
    host.enterMaintenanceMode();
    assertTrue(host.checkMaintenanceMode().isEffectivelyOn());
    assertTrue(host.checkMaintenanceMode().getOwners().contains(host));
    host.leaveMaintenanceMode();
    assertFalse(host.checkMaintenanceMode().isEffectivelyOn());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testUpdateFromNotMyHostHeartbeat() {
    DbHost host = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    // A heartbeat that was never set on this host is refused with IllegalArgumentException.
    host.updateFromHeartbeat(new DbHostHeartbeat());
  }

  private void checkHostProperties(DbHost host, String hostId, String name,
      String ipAddress, Long numCores, Long totalPhysMemBytes) {
    assertEquals(hostId, host.getHostId());
    assertEquals(name, host.getName());
    assertEquals(ipAddress, host.getIpAddress());
    assertEquals(numCores, host.getNumCores());
    assertEquals(totalPhysMemBytes, host.getTotalPhysMemBytes());
  }

  /**
   * Builds a fresh host with id 1 and the given heartbeat attached. updateFromHeartbeat changes
   * the host in place, so each case below starts from a new host.
   */
  private DbHost createHost(DbHostHeartbeat hb) {
    DbHost h = new DbHost(HOST_ID, HOST_NAME, HOST_IP, null);
    h.setId(1L);
    h.setHeartbeat(hb);
    return h;
  }

  @Test
  public void testUpdateFromHostHeartbeat() {
    DbHostHeartbeat hb = new DbHostHeartbeat();
    HostStatus status = new HostStatus();
    status.setHostName(HOST_NAME_2);
    status.setIpAddress(HOST_IP_2);
    status.setNumCores(4L);
    HostStats stats = new HostStats();
    stats.setPhysicalMemoryTotal(1234L);

    // Create a host and check that it stays the same after updating with an
    // empty heartbeat, where both host status and stats are null.
    DbHost h = createHost(hb);
    // Before any update the host keeps its constructor values and has no core count or memory
    // total.
    checkHostProperties(h, HOST_ID, HOST_NAME, HOST_IP, null, null);
    hb.setHostStatus(null);
    hb.setHostStats(null);
    h = createHost(hb);
    h.updateFromHeartbeat(hb);
    checkHostProperties(h, HOST_ID, HOST_NAME, HOST_IP, null, null);

    // Heartbeat has host status only. Host updated.
    hb.setHostStatus(status);
    // Both heartbeat fields are set explicitly in every case, because the same hb object is shared
    // and a value left from an earlier case would change the result.
    hb.setHostStats(null);
    h = createHost(hb);
    h.updateFromHeartbeat(hb);
    // Status supplies the name, the address and the core count (4); memory stays null because no
    // stats arrived.
    checkHostProperties(h, HOST_ID, HOST_NAME_2, HOST_IP_2, 4L, null);

    // Heartbeat has stats only. Host updated.
    hb.setHostStatus(null);
    hb.setHostStats(stats);
    h = createHost(hb);
    h.updateFromHeartbeat(hb);
    // Stats alone change only the memory total (1234) and leave the constructor's name and
    // address.
    checkHostProperties(h, HOST_ID, HOST_NAME, HOST_IP, null, 1234L);

    // Heartbeat has host status and stats. Host updated.
    hb.setHostStatus(status);
    hb.setHostStats(stats);
    h = createHost(hb);
    h.updateFromHeartbeat(hb);
    checkHostProperties(h, HOST_ID, HOST_NAME_2, HOST_IP_2, 4L, 1234L);
  }

  @Test
  public void testHistory() {
    // The anonymous Ops object supplies the entity class, the add, modify and postDelete steps,
    // and testAdd and testModify to check each state; supportsModify returns true.
    EnversTestRunner<DbHost> utils = new EnversTestRunner<DbHost>(this);
    utils.runHistoryTest(new EnversTestRunner.Ops<DbHost>() {

      private DbCluster findClusterByName(EntityManager em, String name) {
        TypedQuery<DbCluster> q = em.createQuery("SELECT c FROM " +
                DbCluster.class.getName() + " c WHERE c.name = :cluster",
            DbCluster.class);
        q.setParameter("cluster", name);
        return q.getSingleResult();
      }

      @Override
      public Class<DbHost> getModelClass() {
        return DbHost.class;
      }

      @Override
      public boolean supportsModify() {
        return true;
      }

      @Override
      public DbHost add(EntityManager em) {
        DbConfigContainer cc = DbHostTest.this.getOrCreateAllHostsConfigContainer(em);

        // Both clusters are persisted during add. c1 is the host's first cluster, and c2 exists
        // only so modify can find it by name and move the host there.
        DbCluster c1 = new DbCluster("c1", 12345L);
        em.persist(c1);

        DbHost h = new DbHost("h1", "host.name.com", "1.2.3.4", "/default");
        h.setConfigContainer(cc);
        h.setCluster(c1);

        DbCluster c2 = new DbCluster("c2", 12345L);
        em.persist(c2);

        return h;

      }

      @Override
      public void modify(EntityManager em, DbHost h) {
        h.setName("newhost.name.com");
        h.setCluster(findClusterByName(em, "c2"));
      }

      @Override
      public void postDelete(EntityManager em, DbHost h) {
        // Removes the two clusters that add persisted alongside the host.
        em.remove(findClusterByName(em, "c1"));
        em.remove(findClusterByName(em, "c2"));
      }

      private void testHost(EntityManager em,
          DbHost h,
          String hostName,
          String clusterName) {

        // config container
        DbConfigContainer hCC = h.getConfigContainer();
        // The config container must be the all-hosts type and equal the instance em finds under
        // the same id.
        assertEquals(Enums.ConfigContainerType.ALL_HOSTS, hCC.getConfigTypeEnum());
        DbConfigContainer cc =
            em.find(DbConfigContainer.class, hCC.getId());
        assertEquals(cc, hCC);

        // cluster
        DbCluster hC = h.getCluster();
        // The cluster's name and version (12345) are read from the host's own reference, while
        // em.find for that cluster id is expected to return null here.
        assertEquals(clusterName, hC.getName());
        assertEquals(12345L, hC.getVersion().longValue());
        assertNull(em.find(DbCluster.class, hC.getId()));

        // host
        assertEquals("h1", h.getHostId());
        assertEquals(hostName, h.getName());
      }

      // The added state has the original name and c1; the modified state has the new name and c2.
      @Override
      public void testAdd(EntityManager em, DbHost h) {
        testHost(em, h, "host.name.com", "c1");
      }

      @Override
      public void testModify(EntityManager em, DbHost h) {
        testHost(em, h, "newhost.name.com", "c2");
      }
    });
  }

  @Test
  public void testGetProcessesHibernateOutOfSession() {
    EntityManager em = getEntityManager();
    EntityTransaction tx = em.getTransaction();
    tx.begin();
    // -1 only fills the variable until persist gives the host an id, which is read right after
    // persist and before the commit.
    long id = -1;

    try {
      DbHost host1 = new DbHost("h3", "myHost", "5.2.3.4", "/default");
      em.persist(host1);
      // The stored id lets the later sessions load the same host with em.find after this manager
      // is closed.
      id = host1.getId();

      DbProcess p1 = new DbProcess("p1");
      p1.setHost(host1); // set host
      em.persist(p1);

      DbProcess p2 = new DbProcess("p2");
      p2.setHost(host1);
      em.persist(p2);
      tx.commit();
    } finally {
      em.close();
    }

    DbHost myHost;
    try {
      em = getEntityManager();
      tx = em.getTransaction();
      tx.begin();

      myHost = em.find(DbHost.class, id);
      // Reading the processes while the session is still open loads the lazy collection, so after
      // close the call below still returns both processes.
      myHost.getImmutableProcesses();

      tx.commit();
    } finally {
      em.close();
    }

    assertEquals(2, myHost.getImmutableProcesses().size());

    try {
      em = getEntityManager();
      tx = em.getTransaction();
      tx.begin();
      // This time the collection is not touched before close, so reading it afterwards must throw
      // LazyInitializationException.
      myHost = em.find(DbHost.class, id);
      tx.commit();
    } finally {
      em.close();
    }

    try {
      myHost.getImmutableProcesses();
      fail("Expected exception");
    } catch (LazyInitializationException e) {
      // OK
    }
  }

  @Test
  public void testProcesses() {
    DbHost h = new DbHost("h", "h", "1.2.3.4", "/default");
    DbProcess p1 = new DbProcess("p1");
    DbProcess p2 = new DbProcess("p2");

    assertNull(p1.getHost());
    assertNull(p2.getHost());

    // addProcess returns true only when the process is not yet present, and it sets the process's
    // host; adding the same process again returns false.
    assertTrue(h.addProcess(p1));
    assertEquals(h, p1.getHost());

    assertFalse(h.addProcess(p1));
    assertEquals(h, p1.getHost());

    // removeProcess returns false when the process is absent, and removal never clears the
    // process's host back-reference.
    assertTrue(h.removeProcess(p1));
    assertEquals(h, p1.getHost());

    assertFalse(h.removeProcess(p1));
    assertEquals(h, p1.getHost());

    assertTrue(h.addProcess(p1));
    assertTrue(h.addProcess(p2));

    assertEquals(2, h.getImmutableProcesses().size());

    // clearProcesses empties the whole set regardless of what it held.
    h.clearProcesses();
    assertEquals(0, h.getImmutableProcesses().size());
  }

  @Test
  public void testClearStoppedProcesses() {
    DbHost h = new DbHost("h", "h", "1.2.3.4", "/default");
    DbProcess p1 = new DbProcess("p1");
    // Both processes are named p1, so clearStoppedProcesses("p1") considers both. Only the older,
    // stopped one is removed and returned, and a second call finds nothing left to clear.
    DbProcess anotherP1 = new DbProcess("p1");

    // Make anotherP1 later.
    anotherP1.setCreatedInstant(p1.getCreatedInstant().plus(1000));

    // Also make 'anotherP1' running...
    anotherP1.setRunning(true);

    // Add them both.
    assertTrue(h.addProcess(p1));
    // addProcess returns true for a second process that has the same name as one already present.
    assertTrue(h.addProcess(anotherP1));

    // Older, stopped one gets cleared...
    assertEquals(ImmutableSet.of(p1), h.clearStoppedProcesses(p1.getName()));
    // but running one does not.
    assertTrue(h.clearStoppedProcesses(p1.getName()).isEmpty());

    // Check that the running one is still there.
    assertEquals(ImmutableSet.of(anotherP1), h.getImmutableProcesses());
  }

  @Test
  public void testProcessesDontIncrementOptimisticLockVersion() {
    // AtomicLong carries the generated id out of the anonymous classes, because captured locals
    // there cannot be reassigned.
    final AtomicLong id = new AtomicLong();
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHost h = new DbHost("h", "h", "1.2.3.4", "/default");
        em.persist(h);
        assertNotNull(h.getId());
        id.set(h.getId());
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHost h = em.find(DbHost.class, id.get());
        // The version stays 0 after a process is added and after the processes are cleared.
        // setNumCores is a plain field change, and the final read sees the version at 1.
        assertEquals(0, h.getOptimisticLockVersion().longValue());
        h.addProcess(new DbProcess("asdf"));
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHost h = em.find(DbHost.class, id.get());
        assertEquals(0, h.getOptimisticLockVersion().longValue());
        h.clearProcesses();
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHost h = em.find(DbHost.class, id.get());
        assertEquals(0, h.getOptimisticLockVersion().longValue());
        h.setNumCores(6L);
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbHost h = em.find(DbHost.class, id.get());
        assertEquals(1, h.getOptimisticLockVersion().longValue());
      }
    });
  }

  @Test
  public void testSafeActiveComponents() {
    // safeGetActiveComponents returns an empty list at each missing level (no heartbeat, no host
    // status, no component list) instead of failing. Otherwise it returns only the components
    // marked active.
    DbHost h = new DbHost();
    h.setId(-1234L);

    // No heartbeat
    assertTrue("Missing heartbeat.", h.safeGetActiveComponents().isEmpty());

    DbHostHeartbeat hb = new DbHostHeartbeat();
    h.setHeartbeat(hb);
    assertTrue("Missing host status.", h.safeGetActiveComponents().isEmpty());

    HostStatus hostStatus = new HostStatus();
    hb.setHostStatus(hostStatus);
    assertTrue("Missing component list.", h.safeGetActiveComponents().isEmpty());

    List<ComponentInfo> components = Lists.newArrayList();
    // Items added to components after setComponentInfo still show up in the result, as the
    // following asserts expect.
    hostStatus.setComponentInfo(components);

    ComponentInfo i1 = new ComponentInfo();
    i1.setName("i1");
    i1.setActive(false);
    components.add(i1);
    assertTrue("No active components.", h.safeGetActiveComponents().isEmpty());

    ComponentInfo i2 = new ComponentInfo();
    i2.setName("i2");
    i2.setActive(true);
    components.add(i2);
    assertEquals("Active components filtered.",
        Lists.newArrayList(i2), h.safeGetActiveComponents());
  }

  @Test
  public void testGetEffectClientConfigs() {
    DbCluster c = new DbCluster("c1", 123L);
    DbService s1 = new DbService("s1", "STYPE");
    DbService s2 = new DbService("s2", "STYPE");
    DbRole r = new DbRole("r1", "RTYPE");
    DbHost h = new DbHost("h1", "h1.foo.com", "1.2.3.4", "/default");

    DbClientConfig cc1 = new DbClientConfig("f1", "text/plain", new byte[0]);
    assertTrue(s1.addClientConfig(cc1));
    assertTrue(cc1.addHost(h));

    DbClientConfig cc2 = new DbClientConfig("f2", "text/plain", new byte[0]);
    assertTrue(s2.addClientConfig(cc2));
    assertTrue(cc2.addHost(h));

    DbClientConfig cc3 = new DbClientConfig("f3", "text/plain", new byte[0]);
    assertTrue(c.addClientConfig(cc3));
    assertTrue(cc3.addHost(h));

    // With no gateway set, every config linked to the host is also effective.
    assertEquals(ImmutableSet.of(cc1, cc2, cc3), h.getClientConfigs());
    assertEquals(ImmutableSet.of(cc1, cc2, cc3),
        h.getEffectiveClientConfigs());

    DbClientConfig cc4 = new DbClientConfig("f4", "text/plain", new byte[0]);
    cc4.setGateway(r);
    assertTrue(s2.addClientConfig(cc4));
    assertTrue(cc4.addHost(h));

    assertEquals(ImmutableSet.of(cc1, cc2, cc3, cc4), h.getClientConfigs());
    // cc4 has a gateway role and belongs to s2. Once it is added, the test expects cc2, the other
    // s2 config, to drop from the effective set, while cc1 (s1) and cc3 (cluster) remain.
    // getClientConfigs still returns all four.
    assertEquals(ImmutableSet.of(cc1, cc3, cc4),
        h.getEffectiveClientConfigs());
  }

  @Test
  public void testAddClusterClientConfigs() {
    // A host can be linked to client configs owned by two different clusters; addHost returns true
    // for each.
    DbHost h = new DbHost("h1", "h1.foo.com", "1.2.3.4", "/default");

    DbClientConfig cc1 = new DbClientConfig("f1", "text/plain", new byte[0]);
    DbCluster c = new DbCluster("c1", 123L);
    cc1.setCluster(c);
    assertTrue(cc1.addHost(h));

    DbClientConfig cc2 = new DbClientConfig("f2", "text/plain", new byte[0]);
    DbCluster c2 = new DbCluster("c2", 123L);
    cc2.setCluster(c2);
    assertTrue(cc2.addHost(h));
  }

  @Test
  public void testToCLIWithoutNameAndAddress() {
    // With a null name and address, toCLI puts empty strings in their places, and a null rack id
    // becomes DbHost.DEFAULT_RACK_ID.
    DbHost h = new DbHost(HOST_ID, null, null, null);
    assertEquals(Lists.newArrayList("createhost", HOST_ID, "", "", DbHost.DEFAULT_RACK_ID),
        h.toCLI());
  }
}
