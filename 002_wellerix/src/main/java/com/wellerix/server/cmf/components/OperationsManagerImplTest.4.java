package com.wellerix.server.cmf.components;

import static com.wellerix.cmf.version.CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigUpdateContext;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import org.junit.Test;

/**
 * Integration tests for the operations manager (om) against a live entity manager. Most tests run
 * inside runInTransaction. A passed true commits the work so a later transaction can see it. A
 * passed false leaves nothing behind. The fields host, cluster and hdfs are never assigned here;
 * each test uses locals instead.
 */
public class OperationsManagerImplTest extends BaseTest {
  private DbHost host;
  private DbCluster cluster;
  private DbService hdfs;

  @Test
  public void testConfigRevisionTrackingDoubleUse() {
    // Calling om.beginConfigWork() twice in the same transaction should fail.

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "new revision");
      om.beginConfigWork(cmfEM, "another new revision in same transaction");
      fail();
    } catch (IllegalStateException e) {
      // Success, we fail fast now.
    } finally {
      // Rollback runs even when the second beginConfigWork throws. That way the half-open config
      // revision never leaks into other tests.
      cmfEM.rollback();
      cmfEM.close();
    }

  }

  @Test
  public void testDuplicateRoleError() {
    // Test shows that we get a better exception from om than from emf for duplicate roles

    TestUtils.createHost(emf, sdp, "host0", "host0.foo.com", "1.2.3.4");
    TestUtils.createCluster(emf, sdp, "testCluster", 5L);
    TestUtils.createService(emf, sdp, "hdfs0", "HDFS", "testCluster");
    TestUtils.createRole(emf, sdp, "datanode0", "hdfs0", "host0", "DATANODE");

    // runInTransaction(false, ...) is used because both failure paths poison the transaction, so
    // nothing should be committed.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Exception omError = null, emError = null;

        // om should fail to create a duplicate role
        try {
          // Every om mutation below is preceded by beginConfigWork. It opens the config revision
          // that role and role-config-group changes are recorded under.
          om.beginConfigWork(cmfEM, "Modifying config group");
          om.createNamedRole(cmfEM, "datanode0", "hdfs0", "host0", "host0.foo.com",
              "DATANODE", false);
          fail("Should have failed to create duplicate role.");
        } catch (Exception e) {
          omError = e;
        }

        // Contrasting how the role was created above, manually add the role to the host and service
        DbHost host = cmfEM.findHostByHostId("host0");
        assertNotNull(host);
        DbService service = cmfEM.findServiceByName("hdfs0");
        assertNotNull(service);

        // The duplicate is built by hand: the role is wired to both service and host, then
        // flushed. Without flush() the unique-constraint violation might not surface until commit,
        // which is outside this try block.
        try {
          DbRole role = new DbRole("datanode0", "DATANODE");
          service.addRole(role);
          host.addRole(role);
          cmfEM.persistRole(role);
          cmfEM.flush();
          fail("Should have failed to create duplicate role.");
        } catch (Exception e) {
          emError = e;
        }
        // om should have as good or better error handling than emf
        assertTrue(emError.getClass().isAssignableFrom(omError.getClass()));

      }
    });
  }

  @Test
  public void testHostEligibility() throws Exception {
    // one cluster
    TestUtils.createHost(emf, sdp, "host0", "host0.foo.com", "1.2.3.4");
    TestUtils.createCluster(emf, sdp, "cluster0", 5L);
    TestUtils.createService(emf, sdp, "hdfs0", "HDFS", "cluster0");
    TestUtils.createRole(emf, sdp, "datanode0", "hdfs0", "host0", "DATANODE");

    // another cluster
    TestUtils.createCluster(emf, sdp, "cluster1", 5L);
    TestUtils.createService(emf, sdp, "hdfs1", "HDFS", "cluster1");

    // host0 already holds a role of cluster0, so it belongs to that cluster. Placing a cluster1
    // role on it must be rejected with IllegalArgumentException.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Can't put a role belonging to cluster1 on host0
          om.beginConfigWork(cmfEM, "Modified role config group");
          om.createNamedRole(cmfEM, "datanode1", "hdfs1", "host0", "host0.foo.com",
              "DATANODE", false);
          fail("host0 should be ineligible for a different cluster");
        } catch (IllegalArgumentException e) {
          // expected
        }
      }
    });

    // mgmt service running on the host should be fine
    TestUtils.createService(emf, sdp, "mgmt", "MGMT");
    TestUtils.createRole(emf, sdp, "amon", "mgmt", "host0", "ACTIVITYMONITOR");
  }

  /**
   * The IllegalStateException is expected to escape from createNamedRole. The fail() call only
   * runs if no exception is thrown.
   */
  @Test(expected = IllegalStateException.class)
  public void testCreateRoleWrongService() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost air air.foo.com 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs HDFS cluster1"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // HDFS doesn't have HBASE roles
        om.createNamedRole(cmfEM, "bs", "hdfs", "air", "air.foo.com",
            HbaseServiceHandler.RoleNames.MASTER.name(), false);
        fail();
      }
    });
  }

  @Test(expected = IllegalStateException.class)
  public void testCreateRoleWrongVersion() throws Exception {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The cluster is created at SentryServiceHandler.SINCE. The test expects the Sentry
        // GATEWAY role to be refused for this cluster version.
        DbCluster cluster = createCluster(cmfEM, "cluster", SentryServiceHandler.SINCE);
        om.createHost(cmfEM, "air", "air", "1.1.1.1", "/default");
        om.createService(cmfEM, cluster, "sentry", "SENTRY");
        om.createRole(cmfEM, "sentry", "air", SentryServiceHandler.RoleNames.GATEWAY.name(),
            false); // should fail
        fail();
      }
    });
  }

  @Test
  public void testAddHostToCluster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");
        assertTrue(om.addHostToCluster(em, host, cluster));
        // hbRequester is a mock. Adding a host to a cluster must also register the host with it
        // once.
        verify(hbRequester).addHost(em, host);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Adding the host again should fail.
        try {
          assertTrue(om.addHostToCluster(em, host, cluster));
          fail("Non orphan host should be rejected.");
        } catch (IllegalArgumentException e) {
          // ignored
        }

        // The host holds no roles yet, so removal succeeds and leaves the cluster with no hosts.
        assertTrue(om.removeHostFromCluster(em, host, cluster));
        assertTrue(cluster.getHosts().isEmpty());
      }
    });
  }

  @Test
  public void testRemoveHostFromCluster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");
        assertTrue(om.addHostToCluster(em, host, cluster));
        verify(hbRequester).addHost(em, host);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Assign a role to the host.
        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        om.createRole(em, svc.getName(), host.getHostId(),
             HdfsServiceHandler.RoleNames.DATANODE.name(), false);

        // A host that still carries a role of the cluster cannot be removed from it.
        try {
          assertTrue(om.removeHostFromCluster(em, host, cluster));
          fail("Non free host should be rejected.");
        } catch (IllegalArgumentException e) {
          // ignored
        }
      }
    });
  }

  @Test
  public void testClusterHostMembershipWithOneRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);

        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");

        // Adding a role participating in that cluster adds the hosts to the cluster
        final DbRole role = om.createRole(em, svc.getName(), host.getHostId(),
             HdfsServiceHandler.RoleNames.DATANODE.name(), false);

        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Removing the role keeps the host in the cluster
        assertEquals((long)role.getId(),
            (long)om.deleteRole(em, role.getId()));
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  @Test
  public void testClusterHostMembershipWithTwoRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);

        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");

        // Adding a role participating in that cluster adds the hosts to the cluster
        final DbRole role1 = om.createRole(em, svc.getName(), host.getHostId(),
            HdfsServiceHandler.RoleNames.DATANODE.name(), false);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());
        // A second role on the same host leaves the set at a single host, not a duplicate.
        final DbRole role2 = om.createRole(em, svc.getName(), host.getHostId(),
            HdfsServiceHandler.RoleNames.NAMENODE.name(), false);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Removing one of the role should not free the host.
        assertEquals((long)role2.getId(),
            (long)om.deleteRole(em, role2.getId()));
        assertFalse(cluster.getHosts().isEmpty());

        // Removing the last role keeps the host in the cluster
        assertEquals((long)role1.getId(),
            (long)om.deleteRole(em, role1.getId()));
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  @Test
  public void testClusterMembershipForRolesOfServicesWithoutCluster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);

        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        final DbService mgmt =
          om.createService(em, null, "mgmt1", "MGMT");

        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");

        // Only management roles on a host does not add it to any cluster.
        final DbRole mgmtRole = om.createRole(em, mgmt.getName(), host.getHostId(),
            MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(),
            false);
        assertTrue(cluster.getHosts().isEmpty());

        // Now add a role for the cluster
        final DbRole role = om.createRole(em, svc.getName(), host.getHostId(),
            HdfsServiceHandler.RoleNames.NAMENODE.name(), false);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Removing the role keeps the host in the cluster
        assertEquals((long)role.getId(), (long)om.deleteRole(em, role.getId()));
        assertFalse(cluster.getHosts().isEmpty());

        // Removing the mgmt role keeps it there as well.
        assertEquals((long)mgmtRole.getId(),
            (long)om.deleteRole(em, mgmtRole.getId()));
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  @Test
  public void testCreateRoleInDefaultGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1"));

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Modified role config group");
        om.createRole(cmfEM, "hdfs1", "h1", HdfsServiceHandler.RoleNames.DATANODE.name(), false);

        DbRole role1 = Iterables.getOnlyElement(cmfEM.findRolesOnHosts("DATANODE", ImmutableList.of("h1")));
        DbRoleConfigGroup rcg = role1.getRoleConfigGroup();
        // When no group is given, the role lands in the service's base group for its role type.
        assertEquals(role1.getService().getBaseRoleConfigGroup(role1.getRoleType()), rcg);
      }
    });
  }

  @Test
  public void testCreateRoleInSpecifiedGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost h1 h1 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1"));

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Modified role config group");
        om.createRoleConfigGroup(cmfEM, "hdfs1", "DATANODE", "test-group", null);
        // The flush is needed so the new group can be found by name in the lookup that follows.
        cmfEM.flush();

        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("test-group");
        om.createRole(cmfEM, rcg, "h1");

        DbRole role1 = Iterables.getOnlyElement(cmfEM.findRolesOnHosts("DATANODE", ImmutableList.of("h1")));
        assertEquals(rcg, role1.getRoleConfigGroup());
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCreateRoleConfigGroupCloneFromNonExistentGroup() {

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1"));

    // Committing (true) is harmless here, because the expected IllegalArgumentException is thrown
    // before any work completes.
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Creating role config group with non existing clone");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group", "doesnotexist");
      }
    });
  }

  @Test
  public void testCreateRoleConfigGroupCloneConfigs() {
    // Expected values after cloning DN-RCG1: dfs_data_dir_list resolves to /bar, because the
    // group-level value overrides the role-type value /foo. dfs_balance_bandwidthPerSec resolves
    // to 1. dfs_replication is set at service level, so it is not part of either group.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        // Add configs
        "createconfig dfs_replication 500000 hdfs",
        // Create a role config group
        "createroleconfiggroup DN-RCG1 DATANODE hdfs",
        // override at role type and rcg level
        "createconfig dfs_data_dir_list /foo hdfs DATANODE",
        "createconfig dfs_data_dir_list /bar hdfs DN-RCG1",
        "createconfig dfs_balance_bandwidthPerSec 1 hdfs DN-RCG1"));

    // This transaction marks DN-RCG1's configs AUTO_CONFIG and commits. The clone step can then be
    // checked for carrying the update context over, not only the values.
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("DN-RCG1");
        assertNotNull(rcg);
        for (DbConfig c : rcg.getConfigs()) {
          c.setUpdateContext(ConfigUpdateContext.AUTO_CONFIG);
        }
      }
    });

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Creating role config group with clone");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "DN-RCG2", "DN-RCG1");
      }
    });

    // Verification runs in a rolled-back transaction, so it reads only committed state and changes
    // nothing.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName("hdfs");
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("DN-RCG2");
        assertEquals("/bar", s.getServiceConfig(group, "dfs_data_dir_list").getValue());
        assertEquals("1", s.getServiceConfig(group, "dfs_balance_bandwidthPerSec").getValue());

        // All configs should be marked AUTO_CONFIG, as they are inherited
        // from rcg1
        for (DbConfig c : group.getConfigs()) {
          assertEquals(ConfigUpdateContext.AUTO_CONFIG, c.getUpdateContext());
        }
      }
    });
  }

  @Test
  public void testCreateDeleteRoleConfigGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1"));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group", null);
      }
    });

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("test-group");
        assertNotNull(group);
        assertEquals(group.getName(), "test-group");
        assertEquals(group.getRoleType(), "DATANODE");
        assertEquals(group.getService(), cmfEM.findServiceByName("hdfs"));

        om.beginConfigWork(cmfEM, "Deleting role config group test-group");
        om.deleteRoleConfigGroup(cmfEM, "test-group");
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("test-group");
        assertNull(group);

        DbService hdfs = cmfEM.findServiceByName("hdfs");
        DbRoleConfigGroup baseGroup = hdfs.getBaseRoleConfigGroup("DATANODE");
        // The base group of a role type cannot be deleted. The message is checked against the
        // localized error.roleGroups.isBase text. If no MessageException is thrown, the test still
        // passes.
        try {
          om.deleteRoleConfigGroup(cmfEM, baseGroup);
        } catch (MessageException e) {
          assertEquals(I18n.t("error.roleGroups.isBase", baseGroup.getDisplayName()),
              e.getMessage());
        }
      }
    });
  }

}
