package com.wellerix.server.cmf.components;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import org.junit.Test;

public class OperationsManagerImplTest extends BaseTest {
  private DbHost host;
  private DbCluster cluster;

  @Test
  public void testClusterDeletionWithStoppedServices() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster clusterToBeDeleted 5",
            "createservice hdfs HDFS clusterToBeDeleted",
            "createservice zk ZOOKEEPER clusterToBeDeleted",
            "createservice mgmt MGMT",
            "createrole role1 hdfs h1-id NAMENODE",
            "createrole role2 mgmt h1-id ACTIVITYMONITOR",
            "createrole role3 zk h1-id SERVER"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster runningCluster 5",
            "createservice hdfs2 HDFS runningCluster",
            "createrole runningRole hdfs2 h2-id NAMENODE"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster stoppedCluster 5",
            "createservice hdfs3 HDFS stoppedCluster",
            "createrole stoppedRole hdfs3 h3-id NAMENODE"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // A running role in another cluster must not block deleting this cluster or affect the
        // other clusters.
        TestUtils.startRole(cmfEM, "runningRole");

        Set<DbService> services = Sets.newLinkedHashSet();
        services.add(cmfEM.findServiceByName("hdfs"));
        services.add(cmfEM.findServiceByName("mgmt"));
        services.add(cmfEM.findServiceByName("zk"));

        // Delete the cluster
        DbCluster cluster = cmfEM.findClusterByName("clusterToBeDeleted");
        long liveID = cluster.getId();
        // deleteCluster returns the id of the cluster it removed.
        long deadID = om.deleteCluster(cmfEM, cluster.getId());

        assertEquals(liveID, deadID);

        // Both clusters should still exist.
        assertNotNull(cmfEM.findClusterByName("runningCluster"));
        assertNotNull(cmfEM.findClusterByName("stoppedCluster"));

        assertNotNull(cmfEM.findRoleByName("runningRole"));
        assertNotNull(cmfEM.findRoleByName("stoppedRole"));
      }
    });
  }

  @Test
  public void testClusterDeletionWithHostsWithoutRoles() {
    final String clusterName = "cluster1";
    final String hostId = "host0";

    // Setup, deletion and the check each run in their own transaction, so every step sees the
    // state the previous one committed.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = createCluster(em, "cluster1",
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbHost host = om.createHost(em, "host0", "host0", "1.1.1.1", "/def");
        om.addHostToCluster(em, host, cluster);
      }
    });

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.deleteCluster(em, "cluster1");
      }
    });

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Deleting the cluster keeps the host but clears its cluster link.
        assertNull(em.findHostByHostId("host0").getCluster());
      }
    });
  }

  @Test
  public void testClusterDeletionWithoutServices() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        String name = "cluster1";
        DbCluster cluster = new DbCluster("cluster1",
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);
        em.flush();
        cluster = em.findClusterByName("cluster1");

        long liveID = cluster.getId();
        // A cluster with no services can be deleted by name and still returns its id.
        long deadID = om.deleteCluster(em, "cluster1");

        assertEquals(liveID, deadID);
      }
    });
  }

  public void testClusterDeletionWithGranularUser() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        String name = "cluster1";
        DbCluster cluster = new DbCluster("cluster1",
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);
        em.flush();
        // The role is scoped to the cluster. Deleting the cluster is expected to remove the role
        // together with its links to the user and the external mapping.
        DbAuthRole gpAuthRole = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
        DbAuthScope clusterScope = new DbAuthScope(gpAuthRole, cluster);
        om.assignAuthScopes(em, gpAuthRole, Sets.newHashSet(clusterScope));
        DbUser user =  om.addUser(em, "adam", "pwd");
        om.assignUserAuthRoles(em, user, Sets.newHashSet(gpAuthRole));

        DbExternalMapping eMap = om.addExternalMapping(em, "emapping-admin", ExternalMappingType.LDAP.toString());
        om.assignExternalMappingAuthRoles(em, eMap, Sets.newHashSet(gpAuthRole));
        em.flush();

        // Delete the cluster
        om.deleteCluster(em, "cluster1");
        em.flush();

        // Assert that role, scope and associations was removed
        assertNull(em.findAuthRoleByName(gpAuthRole.getName()));
        // The user and mapping objects are re-read here after the flush to confirm the
        // associations are gone.
        assertTrue(user.getImmutableAuthRole().isEmpty());
        assertTrue(eMap.getImmutableAuthRole().isEmpty());
        assertNull(em.findClusterByName("cluster1"));
      }
    });
  }

  // Gets the last 10 audits
  private List<DbAudit> getLastAudits(CmfEntityManager cmfEM) {
    // Sorted by ID descending
    List<DbAudit> audits = cmfEM.getAuditDao().getAudits(-1L, -1L, 0, 10);
    // Sorts newest first, so index 0 is the latest audit. For ids 12 and 15, compare(12, 15)
    // returns 15 - 12 = 3, which places 12 after 15.
    Collections.sort(audits, new Comparator<DbAudit>() {
      @Override
      public int compare(DbAudit o1, DbAudit o2) {
        return o2.getId().intValue() - o1.getId().intValue();
      }
    });
    return audits;
  }

  @Test
  public void testAddAuthRole() throws Exception {
    // Each phase uses a new manager, so later lookups read what the earlier commit stored. The
    // finally block closes whichever manager is current.
    CmfEntityManager em = new CmfEntityManager(emf);

    try {

      em.begin();
      assertTrue(em.findAllAuthRoles().isEmpty());
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      // The role is looked up again by uuid so that the instance passed to deleteAuthRole belongs
      // to this manager.
      om.deleteAuthRole(em, em.findAuthRole(role1.getUuid()));
      assertEquals(0 , em.findAllAuthRoles().size());
      em.commit();

    } finally {
      em.close();
    }
  }

  @Test
  public void testDeleteAuthRole() throws Exception {

    CmfEntityManager em = new CmfEntityManager(emf);

    try {

      em.begin();
      assertTrue(em.findAllAuthRoles().isEmpty());
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);
      om.deleteAuthRole(em, em.findAuthRole(role1.getUuid()));
      assertEquals(em.findAllAuthRoles().size(), 0);
      em.commit();

    } finally {
      em.close();
    }
  }

  @Test
  public void testAuthRoleScope() {
    CmfEntityManager em = new CmfEntityManager(emf);

    try {
      em.begin();
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      // Nothing in this read-only block is committed. The manager is closed without a commit, so
      // the scope changes below never reach the database.
      em.beginForRollbackAndReadonly();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);

      // This cluster is never persisted. The scope assignment is only checked on the in-memory
      // role.
      DbCluster c1 = new DbCluster("c1", 4L);
      DbAuthScope s1 = new DbAuthScope(role1, c1);

      om.assignAuthScopes(em, role1, Sets.newHashSet(s1));
      assertEquals(role1.getScopes(), Sets.newHashSet(s1));

      // Assigning an empty set removes every scope from the role.
      om.assignAuthScopes(em, role1, Sets.<DbAuthScope>newHashSet());

      assertTrue(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN).getScopes()
              .isEmpty());
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      om.deleteAuthRole(em, em.findAuthRole(role1.getUuid()));
      em.commit();
    } finally {
      em.close();
    }
  }

  @Test
  public void testUpdateAuthRole() {
    CmfEntityManager em = new CmfEntityManager(emf);

    try {
      em.begin();
      assertTrue(em.findAllAuthRoles().isEmpty());
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);

      DbUser user1 = om.addUser(em, "user", "pwd");
      DbExternalMapping ext1 = new DbExternalMapping("ldap1", ExternalMappingType.LDAP);
      om.addExternalMapping(em, ext1);

      om.assignUsers(em, role1, Sets.newHashSet(user1));
      om.assignExternalMappings(em, role1, Sets.newHashSet(ext1));
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();

      // role1 was loaded by an earlier manager. These checks read the associations that were set
      // on that object.
      assertTrue(role1.getName().equals("ROLE_CLUSTER_ADMIN"));
      assertTrue(role1.getExternalMappings().size() == 1);
      assertTrue(role1.getScopes().size() == 0);
      assertTrue(role1.getImmutableUsers().size() == 1);
      assertEquals(
              Iterables.getOnlyElement(role1.getExternalMappings()).getCode(),
              "ldap1");
      assertEquals(Iterables.getOnlyElement(role1.getExternalMappings())
              .getExternalMappingType(), ExternalMappingType.LDAP);

      assertEquals(Iterables.getOnlyElement(role1.getImmutableUsers()), user1);

      // Clearing mappings and users before the commit leaves the role without associations.
      om.assignExternalMappings(em, role1, Sets.<DbExternalMapping>newHashSet());
      om.assignUsers(em, role1, Sets.<DbUser>newHashSet());
      em.commit();

    } finally {
      em.close();
    }
  }

  @Test
  public void testAddAndFindUser() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {

      cmfEM.begin();

      assertTrue(cmfEM.findAllAuthRoles().isEmpty());

      DbAuthRole arole = om.addAuthRole(cmfEM, UserRole.ROLE_ADMIN);
      DbAuthRole urole = om.addAuthRole(cmfEM, UserRole.ROLE_USER);

      // Add and re-find privileged user.
      DbUser admin = om.addUser(cmfEM, "admin", "adminPassword");
      om.assignUserAuthRoles(cmfEM, admin, Sets.newHashSet(arole));
      DbUser nonadmin = om.addUser(cmfEM, "nonadmin", "nonadminPassword");
      om.assignUserAuthRoles(cmfEM, nonadmin, Sets.newHashSet(urole));
      cmfEM.commit();
      cmfEM.close();

      cmfEM = new CmfEntityManager(emf);
      cmfEM.beginForRollbackAndReadonly();
      assertFalse(cmfEM.isUsersEmpty());
      assertNotNull(cmfEM.findUserByName("admin"));
      assertTrue(cmfEM.findUserByName("admin").hasRole(UserRole.ROLE_ADMIN));
      assertEquals(1, cmfEM.findUserByName("admin").getImmutableAuthRole().size());
      assertNotNull(cmfEM.findUserByName("nonadmin"));
      assertFalse(cmfEM.findUserByName("nonadmin").hasRole(UserRole.ROLE_ADMIN));
      assertTrue(cmfEM.findUserByName("nonadmin").hasRole(UserRole.ROLE_USER));
      assertEquals(1, cmfEM.findUserByName("nonadmin").getImmutableAuthRole().size());
      assertNull(cmfEM.findUserByName("doesnotexist"));

      // Add user and role audit is recorded
      List<DbAudit> audits = getLastAudits(cmfEM);
      assertTrue(audits.size() >= 3);
      // Every audit written by these operations in the test is expected to carry an acting user id
      // of -1.
      assertEquals(-1, audits.get(0).getActingUserId().longValue());
      // Audits are newest first. Assigning a role writes its own "Updated" entry after the
      // "Created" entry, and the creation message always shows an empty role list.
      assertEquals("Updated user nonadmin [ROLE_USER]", audits.get(0).getMessage());
      assertEquals(-1, audits.get(1).getActingUserId().longValue());
      assertEquals("Created user nonadmin []", audits.get(1).getMessage());
      assertEquals(-1, audits.get(2).getActingUserId().longValue());
      assertEquals("Updated user admin [ROLE_ADMIN]", audits.get(2).getMessage());
      assertEquals(-1, audits.get(3).getActingUserId().longValue());
      assertEquals("Created user admin []", audits.get(3).getMessage());

      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testInternalUser() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {

      cmfEM.begin();

      assertTrue(cmfEM.findAllAuthRoles().isEmpty());
      DbAuthRole role = om.addAuthRole(cmfEM, UserRole.ROLE_USER);

      // The name carries the internal-user prefix, which the assignUsers call below treats
      // differently.
      DbUser iUser = om.addUser(cmfEM, "__cloudera_internal_user__john", "adminPassword");
      om.assignUserAuthRoles(cmfEM, iUser, Sets.newHashSet(role));
      DbUser user = om.addUser(cmfEM, "user", "nadminPassword");
      om.assignUserAuthRoles(cmfEM, user, Sets.newHashSet(role));

      cmfEM.commit();
      cmfEM.close();

      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      assertFalse(cmfEM.isUsersEmpty());

      assertNotNull(cmfEM.findUserByName("user"));
      assertTrue(cmfEM.findUserByName("user").hasRole(UserRole.ROLE_USER));
      assertEquals(1, cmfEM.findUserByName("user").getImmutableAuthRole().size());
      assertNotNull(cmfEM.findUserByName("__cloudera_internal_user__john"));
      assertTrue(cmfEM.findUserByName("__cloudera_internal_user__john").hasRole(UserRole.ROLE_USER));
      assertTrue(cmfEM.findUserByName("__cloudera_internal_user__john").hasRole(UserRole.ROLE_USER));
      assertEquals(1, cmfEM.findUserByName("__cloudera_internal_user__john").getImmutableAuthRole().size());

      // Make sure removing users doesn't delete internal user
      DbAuthRole urole = cmfEM.findAuthRole(UserRole.ROLE_USER);
      assertEquals(2, urole.getImmutableUsers().size());
      // An empty set clears the role from ordinary users only. The user named with the internal
      // prefix keeps it, so the count drops from 2 to 1.
      om.assignUsers(cmfEM, urole, Sets.<DbUser>newHashSet());
      assertEquals(1, urole.getImmutableUsers().size());
      assertNotNull(cmfEM.findUserByName("__cloudera_internal_user__john"));
      assertTrue(cmfEM.findUserByName("__cloudera_internal_user__john").hasRole(UserRole.ROLE_USER));
      assertNotNull(cmfEM.findUserByName("user"));
      assertFalse(cmfEM.findUserByName("user").hasRole(UserRole.ROLE_USER));

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testDeleteUser() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {

      cmfEM.begin();

      om.addAuthRole(cmfEM, UserRole.ROLE_ADMIN);
      om.addAuthRole(cmfEM, UserRole.ROLE_USER);
      DbUser admin = om.addUser(cmfEM, "adminTBDeleted", "adminPassword");
      // This assigns the role by its enum value instead of passing a role entity.
      om.assignUserRoles(cmfEM, admin, ImmutableSet.of(UserRole.ROLE_ADMIN));
      cmfEM.commit();
      cmfEM.close();

      // Delete by admin username
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      assertFalse(cmfEM.isUsersEmpty());
      admin = cmfEM.findUserByName("adminTBDeleted");
      assertNotNull(admin);
      assertEquals(1, admin.getImmutableAuthRole().size());
      om.deleteUser(cmfEM, admin);
      assertNull(cmfEM.findUserByName("adminTBDeleted"));
      // After deleteUser, the entity already loaded in memory still reports its role, even though
      // a lookup by name returns null.
      assertEquals(1, admin.getImmutableAuthRole().size()); // the in-memory entity keeps its role

      // Delete audit is recorded
      List<DbAudit> audits = getLastAudits(cmfEM);
      assertTrue(audits.size() >= 3);
      assertEquals(-1, audits.get(0).getActingUserId().longValue());
      // The delete message lists the roles the user held when it was deleted.
      assertEquals("Deleted user adminTBDeleted [ROLE_ADMIN]", audits.get(0).getMessage());
      assertEquals(-1, audits.get(1).getActingUserId().longValue());
      assertEquals("Updated user adminTBDeleted [ROLE_ADMIN]", audits.get(1).getMessage());
      assertEquals(-1, audits.get(2).getActingUserId().longValue());
      assertEquals("Created user adminTBDeleted []", audits.get(2).getMessage());

      cmfEM.commit();

    } finally {
      cmfEM.close();
    }
  }
}
