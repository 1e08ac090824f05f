/*
 * Exercises DbHostTemplate persistence and its rules about role config groups. Each test builds
 * clusters, services, role config groups and templates inside runInTransaction blocks, linking
 * them through the entities' add and set methods. Some tests persist only the cluster and service
 * and then read the templates and groups back in a later block. Two tests expect
 * addRoleConfigGroup to throw IllegalArgumentException: one for a group from a service in another
 * cluster, and one for a second group of a role type the template already holds.
 */
package com.wellerix.cmf.model;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.Assert;
import org.junit.Test;

public class DbHostTemplateTest extends DbBaseTest {
  @Test
  public void testSave() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // The cluster is persisted before the template that refers to it.
        DbCluster cluster = new DbCluster("cluster1", 3L);
        em.persist(cluster);

        DbHostTemplate template = new DbHostTemplate("template1", cluster);
        em.persist(template);
      }
    });
  }

  @Test
  public void testDelete() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // The whole graph is linked in memory first: service to cluster, group to service, group
        // to template and template to cluster.
        DbCluster c1 = new DbCluster("cluster1", 3L);
        DbService s1 = new DbService("s1", "st1");
        s1.setCluster(c1);
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("rt1", "rcg1");
        s1.addRoleConfigGroup(rcg1);

        DbHostTemplate t1 = new DbHostTemplate("template1", c1);
        t1.addRoleConfigGroup(rcg1);
        c1.addHostTemplate(t1);

        // Only the service and the cluster are persisted, yet the later queries find the template
        // and the group, so both are expected to be saved through those links.
        em.persist(s1);
        em.persist(c1);
      }
    });

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        TypedQuery<DbCluster> q3 =
            em.createQuery("SELECT c from " + DbCluster.class.getName() + " c ", DbCluster.class);
        // getSingleResult expects exactly one cluster to exist at this point.
        DbCluster c1 = q3.getSingleResult();
        Assert.assertEquals(1, c1.getHostTemplates().size());

        // Delete the host template.
        TypedQuery<DbHostTemplate> q1 =
            em.createQuery("SELECT ht from " + DbHostTemplate.class.getName() + " ht",
                DbHostTemplate.class);
        DbHostTemplate ht = q1.getSingleResult();
        // The template is removed through its cluster's collection, not by deleting it from the
        // EntityManager directly, and the call must return non-null.
        Assert.assertNotNull(ht.getCluster().removeHostTemplate(ht));
        // Flushing writes the removal before q1 is run again.
        em.flush();

        // It should be gone, but the RCG should remain.
        Assert.assertTrue(q1.getResultList().isEmpty());
        TypedQuery<DbRoleConfigGroup> q2 =
            em.createQuery("SELECT rcg from " + DbRoleConfigGroup.class.getName() + " rcg",
                DbRoleConfigGroup.class);
        // The group must survive its template's removal, so removing a template does not cascade
        // to its groups.
        DbRoleConfigGroup rcg1 = q2.getSingleResult();
        Assert.assertEquals("rcg1", rcg1.getName());
      }
    });
  }

  @Test
    public void testEquals() {
      runInTransaction(new RunnableWithEM() {
        @Override
        public void run(EntityManager em) {
          DbCluster c1 = new DbCluster("cluster1", 3L);
          DbCluster c2 = new DbCluster("cluster2", 3L);
          em.persist(c1);
          em.persist(c2);

          DbHostTemplate t1 = new DbHostTemplate("template1", c1);
          DbHostTemplate t2 = new DbHostTemplate("template1", c2);
          // Two templates with the same name are expected to be equal even though they belong to
          // different clusters.
          Assert.assertTrue(t1.equals(t2));

          DbHostTemplate t3 = new DbHostTemplate("template1", c1);
          Assert.assertTrue(t1.equals(t3));
        }
      });
  }

  /**
   * The exception must come out of runInTransaction for this test to pass.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testCantAddRCGFromDifferentCluster() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster c1 = new DbCluster("cluster1", 3L);
        DbCluster c2 = new DbCluster("cluster2", 3L);

        DbService s1 = new DbService("s1", "st1");
        s1.setCluster(c1);
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("rt1", "rcg1");
        s1.addRoleConfigGroup(rcg1);

        DbHostTemplate template = new DbHostTemplate("template1", c2);
        // rcg1 belongs to a service in cluster1 while the template belongs to cluster2, so this
        // add is expected to throw.
        template.addRoleConfigGroup(rcg1);
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCantAddRCGsForExistingRoleTypes() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster cluster = new DbCluster("cluster1", 3L);
        em.persist(cluster);

        DbService s1 = new DbService("s1", "st1");
        s1.setCluster(cluster);

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("rt1", "rcg1");
        s1.addRoleConfigGroup(rcg1);

        // rcg2 has the same role type "rt1" as rcg1.
        DbRoleConfigGroup rcg2 = new DbRoleConfigGroup("rt1", "rcg2");
        s1.addRoleConfigGroup(rcg2);

        DbHostTemplate template = new DbHostTemplate("template1", cluster);
        template.addRoleConfigGroup(rcg1);
        // Adding a second group of role type rt1 to the same template is expected to throw.
        template.addRoleConfigGroup(rcg2);
      }
    });
  }

  @Test
  public void testRCGInMultipleTemplates() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbCluster c1 = new DbCluster("cluster1", 3L);
        DbService s1 = new DbService("s1", "st1");
        s1.setCluster(c1);
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("rt1", "rcg1");
        s1.addRoleConfigGroup(rcg1);
        // rcg2 uses a different role type from rcg1, so both can go into the same template.
        DbRoleConfigGroup rcg2 = new DbRoleConfigGroup("rt2", "rcg2");
        s1.addRoleConfigGroup(rcg2);

        DbHostTemplate template = new DbHostTemplate("template1", c1);
        template.addRoleConfigGroup(rcg1);
        template.addRoleConfigGroup(rcg2);
        c1.addHostTemplate(template);

        DbHostTemplate template2 = new DbHostTemplate("template2", c1);
        // rcg1 is added to a second template while it is already in the first, which must be
        // allowed.
        template2.addRoleConfigGroup(rcg1);
        c1.addHostTemplate(template2);

        em.persist(c1);
        em.persist(s1);
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        // Make sure both host templates are present.
        TypedQuery<DbCluster> q1 =
            em.createQuery("SELECT c from " + DbCluster.class.getName() + " c ", DbCluster.class);
        DbCluster c1 = q1.getSingleResult();
        // Both templates must have been saved through the cluster.
        Assert.assertEquals(2, c1.getHostTemplates().size());

        // Make sure that both the RCGs got added to the templates.
        TypedQuery<DbRoleConfigGroup> q2 =
            em.createQuery("SELECT rcg from " + DbRoleConfigGroup.class.getName() +
                " rcg where rcg.name=:name", DbRoleConfigGroup.class);
        // The same query is reused, and only its name parameter changes between the two lookups.
        q2.setParameter("name", "rcg1");
        DbRoleConfigGroup rcg1 = q2.getSingleResult();
        // rcg1 was added to both templates, so every template in the cluster must contain it.
        for (DbHostTemplate ht : c1.getHostTemplates()) {
          Assert.assertTrue(ht.getRoleConfigGroups().contains(rcg1));
        }

        q2.setParameter("name", "rcg2");
        DbRoleConfigGroup rcg2 = q2.getSingleResult();
        for (DbHostTemplate ht : c1.getHostTemplates()) {
          // rcg2 was added only to template1, so template2 must not contain it.
          if (ht.getName().equals("template1")) {
            Assert.assertTrue(ht.getRoleConfigGroups().contains(rcg2));
          } else {
            Assert.assertFalse(ht.getRoleConfigGroups().contains(rcg2));
          }
        }
      }
    });
  }
}
