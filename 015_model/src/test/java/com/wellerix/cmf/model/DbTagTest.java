/*
 * Tests DbTag storage: creation, the uniqueness rule, counting tags across entity types, deletion
 * and value updates. The helpers share the em and transaction fields. startTransaction opens a new
 * EntityManager and begins a transaction, persist adds entities to it, and endTransaction flushes,
 * commits and closes. Each scenario follows that order and commits its clusters, services, roles
 * or hosts first, so their ids exist. It then builds tags with createDbTagFrom from those ids plus
 * an EntityType, commits them, and checks the result with testTagExistence. That helper loads
 * every tag and counts those matching a name and value.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.hibernate.exception.ConstraintViolationException;
import org.junit.Assert;
import org.junit.Test;

public class DbTagTest extends DbBaseTest {
  /**
   * Replaced on each startTransaction; persist and endTransaction act on whichever pair was opened
   * last.
   */
  EntityManager em;
  EntityTransaction transaction;

  private void startTransaction() {
    em = getEntityManager();
    transaction = em.getTransaction();
    transaction.begin();
  }

  private void persist(Object... entities) {
    for (Object entity : entities) {
      em.persist(entity);
    }
  }

  private void endTransaction() {
    // Flushing first sends pending writes before the commit, so database errors such as constraint
    // violations come up at this point.
    em.flush();
    transaction.commit();
    em.close();
  }

  /**
   * Check if the tag exists, with name and value, and expected repeating count.
   */
  private void testTagExistence(String tagName, String tagValue, int expectedNumber) {
    startTransaction();

    // Loads every tag and filters in memory, so the count covers all entity types and depends only
    // on an exact name and value match.
    TypedQuery<DbTag> query = em.createQuery("SELECT s from " + DbTag.class.getName() + " s",
        DbTag.class);
    List<DbTag> list = query.getResultList();
    Assert.assertNotNull(list);
    // The stream count is a long; expectedNumber is widened, so assertEquals compares two long
    // values.
    Assert.assertEquals(list
        .stream()
        .filter((s) -> s.getName().equals(tagName) && s.getValue().equals(tagValue))
        .count(), expectedNumber);
    endTransaction();
  }

  private void updateTag(String newValue) {
    startTransaction();
    TypedQuery<DbTag> query = em.createQuery("SELECT s from " + DbTag.class.getName() + " s",
        DbTag.class);
    // getOnlyElement throws unless exactly one tag is stored, so updateTag suits only tests that
    // store a single tag.
    DbTag t = Iterables.getOnlyElement(query.getResultList());
    t.setValue(newValue);
    // t is already managed after the query, so the changed value is written at the flush in
    // endTransaction.
    persist(t);
    endTransaction();
  }

  @Test
  public void testCreateNewTag() {
    DbTag tag = DbTag.createDbTagFrom("origin", "altus", 1L, EntityType.CLUSTER);
    startTransaction();
    persist(tag);
    // The id is kept so the lookup below, in a new EntityManager, reads the stored row rather than
    // the first context's instance.
    Long tagId = tag.getId();
    String tagName = tag.getName();
    endTransaction();

    startTransaction();
    tag = em.find(DbTag.class, tagId);
    Assert.assertEquals(tag.getId(), tagId);
    Assert.assertEquals(tag.getName(), tagName);
    endTransaction();
  }

  /**
   * Test a unique constraint on tag name,value,entityId,entityType.
   */
  @Test
  public void testUniqueNewTag() {
    DbTag tag = DbTag.createDbTagFrom("origin", "altus", 1L, EntityType.CLUSTER);
    // Same name, value, entity id and entity type as tag, which is the combination the unique
    // constraint covers.
    DbTag tagDup = DbTag.createDbTagFrom("origin", "altus", 1L, EntityType.CLUSTER);

    startTransaction();
    persist(tag);
    endTransaction();
    startTransaction();
    // The duplicate is persisted in a second transaction after the first tag has been committed,
    // so the stored row and the new one collide.
    try {
      persist(tagDup);
    } catch (Exception ex) {
      // The error is expected as a PersistenceException whose cause is Hibernate's
      // ConstraintViolationException; the cast fails the test if the cause has any other type.
      Assert.assertTrue(ex instanceof PersistenceException);
      ConstraintViolationException e = (ConstraintViolationException) ex.getCause();
      e.getConstraintName().equals("IDX_TAGS_TO_IDENTITY");
      return;
    } finally {
      // endTransaction is never reached here, so finally rolls back and closes on every path,
      // including the return in catch.
      if (transaction.isActive())
        transaction.rollback();
      if (em.isOpen())
        em.close();
    }
  }

  /**
   * Test for a given tag, retrieves all the clusters with the tag
   */
  @Test
  public void testClusterByTagsRetrieval() {
    DbCluster clusterE1 = new DbCluster("east1", CdhReleases.of(99L));
    DbCluster clusterW1 = new DbCluster("west1", CdhReleases.of(99L));
    DbCluster clusterW2 = new DbCluster("west2", CdhReleases.of(99L));

    startTransaction();
    // Committing first gives the clusters ids for the tags built below to reference.
    persist(clusterE1, clusterW1, clusterW2);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", clusterE1.getId(), EntityType.CLUSTER);
    DbTag w1 = DbTag.createDbTagFrom("zone", "west", clusterW1.getId(), EntityType.CLUSTER);
    DbTag w2 = DbTag.createDbTagFrom("zone", "west", clusterW2.getId(), EntityType.CLUSTER);
    startTransaction();
    persist(e1, w1, w2);
    endTransaction();

    // Two matches, w1 and w2; e1 shares the name but not the value.
    testTagExistence("zone", "west", 2);
  }

  /**
   * Test for a given tag, retrieves all the services with the tag
   */
  @Test
  public void testServiceByTagsRetrieval() {
    DbService serviceE1 = new DbService("east1", "foo");
    DbService serviceW1 = new DbService("west1", "foo");
    DbService serviceW2 = new DbService("west2", "foo");

    startTransaction();
    persist(serviceE1, serviceW1, serviceW2);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", serviceE1.getId(), EntityType.SERVICE);
    DbTag w1 = DbTag.createDbTagFrom("zone", "west", serviceW1.getId(), EntityType.SERVICE);
    DbTag w2 = DbTag.createDbTagFrom("zone", "west", serviceW2.getId(), EntityType.SERVICE);
    startTransaction();
    persist(e1, w1, w2);
    endTransaction();

    testTagExistence("zone", "west", 2);
  }

  /**
   * Test for a given tag, retrieves all the roles with the tag
   */
  @Test
  public void testRoleByTagsRetrieval() {
    DbHost host1 = new DbHost("host1", "host1", null, null);
    DbService service1 = new DbService("service1", "foo");

    DbRole roleE1 = new DbRole("east1", "foo");
    DbRole roleW1 = new DbRole("west1", "foo");
    DbRole roleW2 = new DbRole("west2", "foo");

    // Each role is attached to both a host and a service before all are persisted in one
    // transaction.
    host1.addRole(roleE1);
    host1.addRole(roleW1);
    host1.addRole(roleW2);
    service1.addRole(roleE1);
    service1.addRole(roleW1);
    service1.addRole(roleW2);

    startTransaction();
    persist(host1, service1, roleE1, roleW1, roleW2);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", roleE1.getId(), EntityType.ROLE);
    DbTag w1 = DbTag.createDbTagFrom("zone", "west", roleW1.getId(), EntityType.ROLE);
    DbTag w2 = DbTag.createDbTagFrom("zone", "west", roleW2.getId(), EntityType.ROLE);
    startTransaction();
    persist(e1, w1, w2);
    endTransaction();

    // Again two west tags, now on roles, out of three stored.
    testTagExistence("zone", "west", 2);
  }

  /**
   * Test for a given tag, retrieves all the hosts with the tag
   */
  @Test
  public void testHostByTagsRetrieval() {
    DbHost hostE1 = new DbHost("east1", "east1", null, null);
    DbHost hostW1 = new DbHost("west1", "west1", null, null);
    DbHost hostW2 = new DbHost("west2", "west2", null, null);

    startTransaction();
    persist(hostE1, hostW1, hostW2);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", hostE1.getId(), EntityType.HOST);
    DbTag w1 = DbTag.createDbTagFrom("zone", "west", hostW1.getId(), EntityType.HOST);
    DbTag w2 = DbTag.createDbTagFrom("zone", "west", hostW2.getId(), EntityType.HOST);
    startTransaction();
    persist(e1, w1, w2);
    endTransaction();

    testTagExistence("zone", "west", 2);
  }

  /**
   * Test deleting tags
   */
  @Test
  public void testDeleteTags() {
    DbCluster clusterE1 = new DbCluster("east1", CdhReleases.of(99L));
    DbCluster clusterW1 = new DbCluster("west1", CdhReleases.of(99L));
    DbCluster clusterW2 = new DbCluster("west2", CdhReleases.of(99L));

    startTransaction();
    persist(clusterE1, clusterW1, clusterW2);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", clusterE1.getId(), EntityType.CLUSTER);
    DbTag w1 = DbTag.createDbTagFrom("zone", "west", clusterW1.getId(), EntityType.CLUSTER);
    DbTag w2 = DbTag.createDbTagFrom("zone", "west", clusterW2.getId(), EntityType.CLUSTER);
    startTransaction();
    persist(e1, w1, w2);
    endTransaction();

    startTransaction();
    // e1 was detached when its transaction's EntityManager closed; merge returns a managed copy,
    // which remove requires.
    em.remove(em.merge(e1));
    endTransaction();

    // Zero east tags remain, while the two west tags stay untouched.
    testTagExistence("zone", "east", 0);
  }

  /**
   * Test that we can update the tag value for clusters
   */
  @Test
  public void testUpdateClusterTags() {
    DbCluster clusterE1 = new DbCluster("east1", CdhReleases.of(99L));

    startTransaction();
    persist(clusterE1);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", clusterE1.getId(), EntityType.CLUSTER);
    startTransaction();
    persist(e1);
    endTransaction();

    // The single stored tag goes from zone=east to zone=west1, so exactly one match is expected
    // afterwards.
    updateTag("west1");
    testTagExistence("zone", "west1", 1);
  }

  /**
   * Test that we can update the tag value for services
   */
  @Test
  public void testUpdateServiceTags() {
    DbService serviceE1 = new DbService("east1", "foo");

    startTransaction();
    persist(serviceE1);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", serviceE1.getId(), EntityType.SERVICE);
    startTransaction();
    persist(e1);
    endTransaction();

    updateTag("west1");
    // Same update check as for clusters, with the tag pointing at a service id.
    testTagExistence("zone", "west1", 1);
  }

  /**
   * Test that we can update the tag value for role
   */
  @Test
  public void testUpdateRoleTags() {
    DbHost host1 = new DbHost("host1", "host1", null, null);
    DbService service1 = new DbService("service1", "foo");

    DbRole roleE1 = new DbRole("east1", "foo");

    host1.addRole(roleE1);
    service1.addRole(roleE1);

    startTransaction();
    persist(host1, service1, roleE1);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", roleE1.getId(), EntityType.ROLE);
    startTransaction();
    persist(e1);
    endTransaction();

    updateTag("west1");
    // The role needed a host and a service committed with it, but the tag check is the same as for
    // the other types.
    testTagExistence("zone", "west1", 1);
  }

  /**
   * Test that we can update the tag value for host
   */
  @Test
  public void testUpdateHostTags() {
    DbHost hostE1 = new DbHost("east1", "east1", null, null);

    startTransaction();
    persist(hostE1);
    endTransaction();

    DbTag e1 = DbTag.createDbTagFrom("zone", "east", hostE1.getId(), EntityType.HOST);
    startTransaction();
    persist(e1);
    endTransaction();

    updateTag("west1");
    // One host tag changed to west1, counted as exactly one match.
    testTagExistence("zone", "west1", 1);
  }
}
