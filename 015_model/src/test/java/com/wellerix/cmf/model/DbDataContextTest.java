/*
 * Checks how data contexts are stored together with their base services and with the clusters that
 * point at them. Each test persists entities in one transaction and closes that manager. It then
 * opens a new manager to reload the entities by id and compare them, so relationships are checked
 * as read back rather than as held in memory. The last test expects the commit to fail when a data
 * context is removed while a cluster still refers to it.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.RollbackException;

import org.junit.Assert;
import org.junit.Test;

public class DbDataContextTest extends DbBaseTest {

  @Test
  public void testServicesToDataContainerPersistence() {
    DbService dbService = new DbService("someService", "serviceType");

    DbDataContext dataContext = DbDataContext.createDbDataContextFrom("dc",
        "dc", "mybase", Sets.newHashSet(dbService));

    EntityManager entityManager = getEntityManager();
    EntityTransaction entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    entityManager.persist(dbService);
    entityManager.persist(dataContext);
    // The ids are taken after persist but before commit, so both entities must have them by this
    // point; once the manager closes, the ids are the only link to the rows.
    long dataContextId = dataContext.getId();
    long serviceId = dbService.getId();

    entityTransaction.commit();
    entityManager.close();

    entityManager = getEntityManager();
    entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    dataContext = entityManager.find(DbDataContext.class, dataContextId);
    dbService = entityManager.find(DbService.class, serviceId);
    // Set equality compares the reloaded base services with a set holding the separately found
    // service, so DbService equality decides the outcome.
    Assert.assertTrue(dataContext.getBaseServices().equals(Sets.newHashSet(dbService)));
    entityTransaction.commit();
    entityManager.close();
  }

  // Cluster and DataContainer relationship
  // DataContainer should have a list of computeClusters and each DbCluster can have
  // a fromDataContainer reference
  @Test
  public void testClusterToDataContainerPersistence() {
    // Passing null for the services gives a data context with no base services; only the cluster
    // links matter in this test.
    DbDataContext dataContext = DbDataContext.createDbDataContextFrom("dc", "dc",
        "mybase", null);
    // cluster gets the data context through its constructor and cluster2 through the setter after
    // being created as a base cluster; cluster3 never gets one. The reload therefore covers all
    // three paths.
    DbCluster cluster = new DbCluster("test", CdhReleases.of(99L), dataContext);
    DbCluster cluster2 = new DbCluster("test2", CdhReleases.of(99L));
    DbCluster cluster3 = new DbCluster("test3", CdhReleases.of(99L));
    Assert.assertTrue(cluster2.getClusterType() == ClusterType.BASE_CLUSTER);

    // Setting a data context on a cluster built without one must turn it into a compute cluster,
    // as the checks after the reload require.
    cluster2.setFromDataContext(dataContext);

    EntityManager entityManager = getEntityManager();
    EntityTransaction entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();

    entityManager.persist(cluster);
    entityManager.persist(cluster2);
    entityManager.persist(cluster3);
    entityManager.persist(dataContext);
    long id = cluster.getId();
    long id2 = cluster2.getId();
    long id3 = cluster3.getId();
    long dataContextId = dataContext.getId();

    entityTransaction.commit();
    entityManager.close();

    entityManager = getEntityManager();
    entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    cluster = entityManager.find(DbCluster.class, id);
    cluster2 = entityManager.find(DbCluster.class, id2);
    cluster3 = entityManager.find(DbCluster.class, id3);

    dataContext = entityManager.find(DbDataContext.class, dataContextId);

    Assert.assertTrue(cluster.getClusterType() == ClusterType.COMPUTE_CLUSTER);
    Assert.assertTrue(cluster2.getClusterType() == ClusterType.COMPUTE_CLUSTER);
    Assert.assertTrue(cluster3.getClusterType() == ClusterType.BASE_CLUSTER);

    // Only cluster and cluster2 point at the data context, so its compute cluster set after the
    // reload must hold exactly those two and not cluster3.
    Assert.assertEquals(dataContext.getComputeClusters().size(), 2L);
    Assert.assertEquals(dataContext.getComputeClusters(), new HashSet(Arrays.asList(cluster, cluster2)));
    Assert.assertTrue(dataContext.equals(cluster.getFromDataContext()));
    Assert.assertTrue(dataContext.equals(cluster2.getFromDataContext()));
    Assert.assertEquals(cluster3.getFromDataContext(), null);
    Assert.assertTrue(cluster3.getClusterType() == ClusterType.BASE_CLUSTER);

    entityTransaction.commit();
    entityManager.close();
  }

  @Test
  public void testServiceDeleteWithExistingDataContext() {
    // cluster1 owns service1, which is the data context's base service, while cluster2 points at
    // the data context; this gives the removal below a live reference.
    DbCluster cluster1 = new DbCluster("cluster1", 999l);
    DbService service1 = new DbService(cluster1, "service1", "fooService");
    DbDataContext dataContext = DbDataContext.createDbDataContextFrom("datacontext", "dc",
        "base", Sets.newHashSet(service1));
    DbCluster cluster2 = new DbCluster("cluster2", 123l);
    cluster2.setFromDataContext(dataContext);

    EntityManager entityManager = getEntityManager();
    EntityTransaction entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();

    entityManager.persist(cluster1);
    entityManager.persist(cluster2);
    entityManager.persist(service1);
    entityManager.persist(dataContext);
    entityManager.flush();
    entityTransaction.commit();
    entityManager.close();

    // Deleting a data context that a cluster still refers to must fail on commit
    entityManager = getEntityManager();
    entityTransaction = entityManager.getTransaction();
    entityTransaction.begin();
    entityManager.remove(entityManager.merge(dataContext));
    // Assert.fail throws an AssertionError, which is not an Exception, so it passes through the
    // catch. The catch therefore sees only a failure of the commit and requires it to be a
    // RollbackException.
    try {
      entityTransaction.commit();
      Assert.fail("Commit should raise exception");
    } catch (Exception ex) {
      Assert.assertTrue(ex instanceof RollbackException);
    } finally {
      // The manager is closed on every path, including when an assertion fails.
      entityManager.close();
    }
  }
}
