/*
 * Tests DbCluster both as a plain object and as a JPA entity, using the EntityManager and
 * transaction helpers from DbBaseTest. Persistence tests write in one EntityManager and
 * transaction, close it, then reload by id through a fresh EntityManager, so assertions read what
 * was stored rather than in-memory state. Areas covered include value equality, the legacy int
 * version against the CDH Release, commands, hosts, releases, client configs, maintenance mode,
 * UUIDs, the data-context-driven cluster type, delete constraints and Envers history. Two tests
 * count declared constructors by reflection, so adding a constructor fails them until it is
 * covered.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.RollbackException;

import org.junit.Assert;
import org.junit.Test;

public class DbClusterTest extends DbBaseTest {

  @Test
  public void testEquals() {
    DbCluster c1 = new DbCluster("cluster1", 3);
    DbCluster c2 = new DbCluster("cluster1", 3);
    // Two clusters with the same name and version must compare equal and hash alike while being
    // distinct objects; a different name must change both equality and the hash code, and
    // comparing with null must return false rather than throw.
    Assert.assertEquals(c1, c2);
    Assert.assertEquals(c1.hashCode(), c2.hashCode());
    Assert.assertNotSame(c1, c2);
    DbCluster c3 = new DbCluster("cluster2", 3);
    Assert.assertFalse(c1.equals(c3));
    Assert.assertFalse(c1.hashCode() == c3.hashCode());
    Assert.assertFalse(c1.equals(null));
  }

  @Test
  public void testDeprecatedVersion() {
    DbCluster c = new DbCluster("cluster1", 3);
    // The int constructor must yield a legacy version equal to the major part of the derived CDH
    // release, and the reverse holds when built from a Release, e.g. CdhReleases.of(2, 2) gives
    // getVersion() of 2.
    Assert.assertEquals(c.getVersion().intValue(), c.getCdhVersion().major());

    Release ver = CdhReleases.of(2, 2);
    DbCluster c2 = new DbCluster("cluster1", ver);
    Assert.assertEquals(ver.major(), c2.getVersion().intValue());
  }

  @Test
  public void testVersion() {
    // Each getter result must equal the exact Release passed in, including the patch part (1.2.3,
    // then 1.2.4), and also the latest known release.
    Release release = CdhReleases.of(1, 2, 3);
    DbCluster c = new DbCluster("cluster1", release);
    Assert.assertEquals(release, c.getCdhVersion());

    release = CdhReleases.of(1, 2, 4);
    c.setCdhVersion(release);
    Assert.assertEquals(release, c.getCdhVersion());

    release = CdhReleases.LATEST_CDH_RELEASE;
    c.setCdhVersion(release);
    Assert.assertEquals(release, c.getCdhVersion());
  }
  @Test(expected = IllegalArgumentException.class)
  public void testNonCdhVersion() {
    new DbCluster("cluster1", Release.of("foo", 1, 0, 0));
  }



  @Test
  public void testActiveCommands() {
    DbCluster c = new DbCluster("testactivecommands", 3);
    EntityManager em = getEntityManager();
    EntityTransaction et = em.getTransaction();
    et.begin();
    em.persist(c);
    // The first command is left as constructed and the second is marked inactive, so after reload
    // getActiveCommands must hold exactly one while the JPQL count below still sees both rows.
    em.persist(new DbCommand(c, "foo"));
    DbCommand inactive = new DbCommand(c, "bar");
    inactive.setActive(false);
    em.persist(inactive);
    long id = c.getId();
    et.commit();
    em.close();

    // A new EntityManager makes find load from the database instead of returning the instance
    // persisted above.
    em = getEntityManager();
    c = em.find(DbCluster.class, id);
    Assert.assertEquals(1, c.getActiveCommands().size());

    // Make sure that we have two total commands for the cluster
    Assert.assertEquals(Long.valueOf(2), em.createQuery(
        "SELECT COUNT(c) FROM DbCommand c WHERE c.cluster = :cluster")
        .setParameter("cluster", c)
        .getSingleResult());

    em.close();
  }

  @Test
  public void testHosts() {
    DbCluster c = new DbCluster("testhosts", 3);
    EntityManager em = getEntityManager();
    EntityTransaction et = em.getTransaction();
    et.begin();

    // Check adds.
    em.persist(c);
    DbHost host0 = new DbHost("host0", "host0", "1.2.3.4", "/def");
    em.persist(host0);
    // addHost returns true here because each host is new to the cluster's host set.
    Assert.assertTrue(c.addHost(host0));
    DbHost host1 = new DbHost("host1", "host1", "1.2.3.5", "/def");
    em.persist(host1);
    Assert.assertTrue(c.addHost(host1));
    long id = c.getId();
    et.commit();
    em.close();

    em = getEntityManager();
    et = em.getTransaction();
    et.begin();
    c = em.find(DbCluster.class, id);
    // The reloaded host set must equal the original detached host objects, so DbHost equality
    // cannot rest on object identity.
    Assert.assertEquals(Sets.newHashSet(host0, host1), c.getHosts());

    // Check removes.
    Assert.assertEquals(host0, c.removeHost(em.find(DbHost.class, host0.getId())));
    et.commit();
    em.close();

    em = getEntityManager();
    c = em.find(DbCluster.class, id);
    Assert.assertEquals(Sets.newHashSet(host1), c.getHosts());

    em.close();
  }


  /**
   * Counts every declared constructor of DbCluster, private ones included; fail() aborts the test
   * if the class cannot be loaded, so the return never runs with a null class.
   */
  int getConstructorCount(){
    Class<?> c = null;
    try {
      c = Class.forName(DbCluster.class.getName());
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      fail();
    }
    return c.getDeclaredConstructors().length;
  }

  @Test
  public void testDataContext(){
    /*
     * Test all empty and invisible constructors.
     * Make sure the number of constructors is the same as the number of these
     * tests. That way, if a new constructor is added, and this is not updated
     * an error will pop-up immediately.
     */
    int testAllConstructors = 0;

    DbDataContext dataContext = new DbDataContext();
    // Only the three-argument constructor takes a data context; the other three leave it null.
    DbCluster cluster1 = new DbCluster("cluster1", CdhReleases.of(3), dataContext);
    DbCluster cluster2 = new DbCluster("cluster2", CdhReleases.of(3));
    DbCluster cluster3 = new DbCluster("cluster3", 3);
    DbCluster cluster4 = new DbCluster();

    assertEquals(cluster1.getFromDataContext(), dataContext);
    testAllConstructors++;
    assertEquals(cluster2.getFromDataContext(), null);
    testAllConstructors++;
    assertEquals(cluster3.getFromDataContext(), null);
    testAllConstructors++;
    assertEquals(cluster4.getFromDataContext(), null);
    testAllConstructors++;

    //Check the number of constructors covered here
    assertEquals(testAllConstructors, getConstructorCount());

    assertEquals(cluster2.getClusterType(), ClusterType.BASE_CLUSTER);
    // Setting a data context later turns a base cluster into COMPUTE_CLUSTER, so the type follows
    // the data context rather than being fixed at construction.
    cluster2.setFromDataContext(dataContext);
    assertEquals(cluster2.getFromDataContext(), dataContext);
    assertEquals(cluster2.getClusterType(), ClusterType.COMPUTE_CLUSTER);
  }

  @Test
  public void testClusterTypes() {
    /*
     * Test all empty and invisible constructors.
     * Make sure the number of constructors is the same as the number of these
     * tests. That way, if a new constructor is added, and this is not updated
     * an error will pop-up immediately.
     */

    int testAllConstructors = 0;

    DbDataContext dataContext = new DbDataContext();
    DbCluster cluster1 = new DbCluster("cluster1", CdhReleases.of(3), dataContext);
    DbCluster cluster2 = new DbCluster("cluster2", CdhReleases.of(3));
    DbCluster cluster3 = new DbCluster("cluster3", 3);
    DbCluster cluster4 = new DbCluster();

    // The one cluster built with a data context is COMPUTE_CLUSTER; every other constructor,
    // including the no-argument one, gives BASE_CLUSTER.
    assertEquals(cluster1.getClusterType(), ClusterType.COMPUTE_CLUSTER);
    testAllConstructors++;
    assertEquals(cluster2.getClusterType(), ClusterType.BASE_CLUSTER);
    testAllConstructors++;
    assertEquals(cluster3.getClusterType(), ClusterType.BASE_CLUSTER);
    testAllConstructors++;
    assertEquals(cluster4.getClusterType(), ClusterType.BASE_CLUSTER);
    testAllConstructors++;

    //Check the number of constructors covered here
    assertEquals(testAllConstructors, getConstructorCount());
  }

  @Test
  public void testClusterDeleteWithExistingService(){
    DbCluster cluster1 = new DbCluster("cluster1", 3);
    // The service references cluster1, so once both are stored the cluster row is still
    // referenced.
    DbService service1 = new DbService(cluster1, "service1", "fooService");

    EntityManager entityManager = getEntityManager();
    EntityTransaction entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    entityManager.persist(cluster1);
    entityManager.persist(service1);
    entityManager.flush(); // Make both cluster and services ids non -1.
    entityTransaction.commit();
    entityManager.close();

    //Create a new EntityManager
    entityManager = getEntityManager();
    entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();

    //Remove the cluster
    entityManager.remove(entityManager.merge(cluster1));
    try {
      // Deleting a cluster that still has a service must fail at commit, which JPA reports as
      // RollbackException; finally closes the EntityManager on either path.
      entityTransaction.commit();
      Assert.fail("Commit should raise exception");
    } catch (Exception ex) {
      assertTrue(ex instanceof RollbackException);
    } finally {
      entityManager.close();
    }
  }

  @Test
  public void testCheckMaintenanceMode() {
    DbCluster c1 = new DbCluster("cluster1", 3);
    // A new cluster starts out of maintenance mode; after enterMaintenanceMode the cluster lists
    // itself among the owners, and leaveMaintenanceMode turns it off again.
    assertFalse(c1.checkMaintenanceMode().isEffectivelyOn());
    c1.enterMaintenanceMode();
    assertTrue(c1.checkMaintenanceMode().isEffectivelyOn());
    assertTrue(c1.checkMaintenanceMode().getOwners().contains(c1));
    c1.leaveMaintenanceMode();
    assertFalse(c1.checkMaintenanceMode().isEffectivelyOn());
  }

  @Test
  public void testParcels() {
    DbCluster c = new DbCluster("testparcels", 3);
    EntityManager em = getEntityManager();
    EntityTransaction et = em.getTransaction();
    et.begin();

    // Add.
    em.persist(c);
    // r0 ends up both managed and activated while r1 is only managed, so the two sets can be
    // checked apart.
    DbRelease r0 = new DbRelease("CDH", "3");
    em.persist(r0);
    DbRelease r1 = new DbRelease("CDH", "4");
    em.persist(r1);
    Assert.assertTrue(c.addManagedRelease(r0));
    Assert.assertTrue(c.addManagedRelease(r1));
    Assert.assertTrue(c.addActivatedRelease(r0));

    et.commit();
    em.close();

    // Confirm adds.
    em = getEntityManager();
    et = em.getTransaction();
    et.begin();
    c = em.find(DbCluster.class, c.getId());
    Assert.assertEquals(Sets.newHashSet(r0), c.getActivatedReleases());
    Assert.assertEquals(Sets.newHashSet(r0, r1), c.getManagedReleases());

    // Remove managedRelease.
    Assert.assertEquals(r0, c.removeManagedRelease(r0));

    et.commit();
    em.close();

    // Confirm remove.
    em = getEntityManager();
    c = em.find(DbCluster.class, c.getId());
    Assert.assertEquals(Sets.newHashSet(r0), c.getActivatedReleases());
    Assert.assertEquals(Sets.newHashSet(r1), c.getManagedReleases());

    // Remove DbCluster and confirm that DbRelease still exists.
    em.remove(c);
    em.close();

    // These lookups run in a transaction that is rolled back, so they change nothing stored.
    em = getEntityManager();
    et = em.getTransaction();
    et.begin();
    Assert.assertNotNull(em.find(DbRelease.class, r0.getId()));
    Assert.assertNotNull(em.find(DbRelease.class, r1.getId()));
    et.rollback();
    em.close();
  }

  @Test
  public void testDisplayNames() {
    DbCluster c = new DbCluster("foo", 1);
    // If no display name, use cluster name.
    Assert.assertEquals(c.getName(), c.getDisplayName());
    // setDisplayName changes only what getDisplayName returns; getName keeps the original name.
    c.setDisplayName("foobar");
    Assert.assertEquals("foobar", c.getDisplayName());
    Assert.assertEquals("foo", c.getName());
  }

  @Test
  public void testUUID() {
    // Two clusters with the same name and release still get different non-null UUIDs, so a UUID is
    // generated per instance at construction.
    DbCluster c1 = new DbCluster("cluster1", CdhReleases.of(5, 0));
    DbCluster c2 = new DbCluster("cluster1", CdhReleases.of(5, 0));

    assertNotNull(c1.getUuid());
    assertNotNull(c2.getUuid());
    assertNotEquals(c1.getUuid(), c2.getUuid());
  }

  @Test(expected = IllegalStateException.class)
  public void testUUIDImmutable() {
    DbCluster c1 = new DbCluster("cluster1", CdhReleases.of(5, 0));
    // The constructor has already assigned a UUID, so a later setUuid must throw
    // IllegalStateException.
    c1.setUuid("foo");
  }

  @Test
  public void testRemoveHostCleansClientConfigs() {
    // Two hosts share one client config; the test expects the config to survive removal of the
    // first host and to be deleted once the cluster has no host left.
    final DbCluster c = new DbCluster("testClientConfigs", 5);
    final String firstHost = "hostid";
    final String secondHost = "hostid2";

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        em.persist(c);
        DbHost host = new DbHost(firstHost, "host1", "1.1.1.1", "/default");
        em.persist(host);
        c.addHost(host);
        DbHost host2 = new DbHost(secondHost, "host2", "1.1.1.2", "/default");
        em.persist(host2);
        c.addHost(host2);

        DbClientConfig cc = new DbClientConfig("filename", "mimetype",
            "configArchive".getBytes());
        em.persist(cc);
        c.addClientConfig(cc);
        cc.addHost(host);
        cc.addHost(host2);
      }
    });

    // Confirm that we added the client config to the host.
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // Each block reloads the cluster by id, so its assertions see the state the previous block
        // committed.
        DbCluster fetchedCluster = em.find(DbCluster.class, c.getId());
        assertNotNull(fetchedCluster);
        assertEquals(2, fetchedCluster.getHosts().size());
        DbHost host = null;
        for (DbHost hostInCluster : fetchedCluster.getHosts()) {
          if (hostInCluster.getHostId().equals(firstHost)) {
            host = hostInCluster;
          }
        }
        assertNotNull(host);
        assertEquals(1, host.getClientConfigs().size());
        // The client config still has it's reference to both hosts.
        assertEquals(1, fetchedCluster.getClientConfigs().size());
        fetchedCluster.removeHost(host);
      }
    });

    // Remove the second host from the cluster.
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster fetchedCluster = em.find(DbCluster.class, c.getId());
        DbHost host = Iterables.getOnlyElement(fetchedCluster.getHosts());
        assertNotNull(host);
        assertEquals(secondHost, host.getHostId());
        // After the first host was removed, the shared config is still linked to the second host
        // and still listed by the cluster.
        assertEquals(1, host.getClientConfigs().size());
        assertEquals(1, fetchedCluster.getClientConfigs().size());
        // This removes the last host linked to the config, after which the final block expects
        // both the cluster's configs and the whole DbClientConfig table to be empty.
        fetchedCluster.removeHost(host);
      }
    });

    // Confirm that the host is gone and that the host client configs got deleted.
    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster fetchedCluster = em.find(DbCluster.class, c.getId());
        assertTrue(fetchedCluster.getHosts().isEmpty());
        assertTrue(fetchedCluster.getClientConfigs().isEmpty());
        List<DbClientConfig> cc = em.createQuery("select s from DbClientConfig s",
          DbClientConfig.class).getResultList();
        assertTrue(cc.isEmpty());
      }
    });
  }

  @Test
  public void testHistory() {
    // EnversTestRunner drives the callbacks below: add builds and stores the entity, modify
    // changes it, testAdd and testModify check the state, and postDelete removes the releases the
    // cluster referenced.
    EnversTestRunner<DbCluster> utils = new EnversTestRunner<DbCluster>(this);
    utils.runHistoryTest(new EnversTestRunner.Ops<DbCluster>() {
      @Override
      public Class<DbCluster> getModelClass() {
        return DbCluster.class;
      }

      @Override
      public DbCluster add(EntityManager em) {
        DbCluster c = new DbCluster("foo", 4);
        c.setDisplayName("bar");
        em.persist(c);
        DbRelease r = new DbRelease("product1", "1.0");
        em.persist(r);
        Assert.assertTrue(c.addActivatedRelease(r));
        return c;
      }

      @Override
      public void postDelete(EntityManager em, DbCluster c) {
        // Releases are separate entities the cluster only references, so they are removed
        // explicitly here.
        for (DbRelease r : c.getActivatedReleases()) {
          em.remove(r);
        }
      }

      @Override
      public void testAdd(EntityManager em, DbCluster c) {
        Assert.assertEquals("foo", c.getName());
        Assert.assertEquals("bar", c.getDisplayName());
        Assert.assertEquals(Long.valueOf(4), c.getVersion());
        // Comparing with newly built DbRelease objects requires DbRelease equality to depend on
        // product and version rather than on the persisted id.
        Assert.assertEquals(ImmutableSet.of(new DbRelease("product1", "1.0")),
            c.getActivatedReleases());
      }

      @Override
      public boolean supportsModify() {
        return true;
      }

      @Override
      public void modify(EntityManager em, DbCluster c) {
        // The change both adds a second activated release and renames the cluster, so testModify
        // expects product1 and product2 plus the display name "grumble".
        DbRelease r = new DbRelease("product2", "1.0");
        em.persist(r);
        c.addActivatedRelease(r);
        c.setDisplayName("grumble");
      }

      @Override
      public void testModify(EntityManager em, DbCluster c) {
        Assert.assertEquals(
            ImmutableSet.of(new DbRelease("product1", "1.0"), new DbRelease("product2", "1.0")),
            c.getActivatedReleases());
        Assert.assertEquals("grumble", c.getDisplayName());
      }
    });
  }
}
