package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.CdhVersionChangeDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.TooNewCdhException;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import java.util.List;
import org.junit.Test;

public class OperationsManagerImplTest extends BaseTest {

  private DbCluster cluster;
  private DbService hdfs;

  @Test
  public void testCreateServiceAddGeneration() {
    final Release version = CdhReleases.of(5, 1, 99);
    final long gen = 2;
    // Keep the registered handler so the finally block can put it back. Otherwise later tests
    // would see the overridden generation.
    HdfsServiceHandler oldHandler =
        (HdfsServiceHandler) shr.get("HDFS", version);
    // Anonymous subclass whose only change is a fixed generation. It checks that createService
    // copies the handler's generation onto the new service.
    HdfsServiceHandler newHandler = new HdfsServiceHandler(sdp, version) {
      @Override
      public long getGeneration() {
        return gen;
      }
    };
    // Swap handlers before the transaction so createService resolves HDFS to newHandler. The
    // finally block restores the registry even when an assertion fails.
    try {
      shr.remove(oldHandler);
      shr.add(newHandler);
      runInTransaction(false, new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbCluster cluster = createCluster(cmfEM, "c", version);
          DbService service = om.createService(cmfEM, cluster, "s", "HDFS");
          assertEquals(gen, service.getGeneration());
        }
      });
    } finally {
      // Remove before adding, so the registry never holds two HDFS handlers for this version.
      shr.remove(newHandler);
      shr.add(oldHandler);
    }
  }

  @Test
  public void testCreateServiceCreatesRoleConfigGroups() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = createCluster(cmfEM, "c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbService service = om.createService(cmfEM, cluster, "s", "HDFS");
        // Every role type the handler declares must have exactly one group right after creation.
        // getSingleRoleConfigGroup yields the group checked here.
        for (RoleHandler rh : shr.get(service).getRoleHandlers()) {
          assertNotNull(service.getSingleRoleConfigGroup(rh.getRoleName()));
        }
      }
    });
  }

  public void testCannotDeleteBaseRoleConfigGroup() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = createCluster(cmfEM, "c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbService service = om.createService(cmfEM, cluster, "s", "HDFS");
        DbRoleConfigGroup group = service.getSingleRoleConfigGroup(
            HdfsServiceHandler.RoleNames.NAMENODE.name());
        try {
          om.deleteRoleConfigGroup(cmfEM, group);
          fail("Should have thrown!");
        } catch (IllegalArgumentException e) {
          // pass
        }
        try {
          om.deleteRoleConfigGroup(cmfEM, group.getName());
          fail("Should have thrown!");
        } catch (IllegalArgumentException e) {
          // pass
        }
      }
    });
  }

  /**
   * Passes only if deleteRoleConfigGroup throws IllegalArgumentException. The setup calls above
   * must not throw it, or the test passes without reaching the delete.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testCannotDeleteNonEmptyRoleConfigGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    // Committed transaction, so that interpretCli's data and the new group are visible together.
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("dn");
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group",
            null);
        om.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), "test-group");
        // delete group with member should throw
        om.deleteRoleConfigGroup(cmfEM, "dn");
      }});
  }

  @Test
  public void testChangeRoleConfigGroupMembership() {
    // create cluster, service, host and role
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    // verify that the role is in the base group
    final String baseGroupName = DbRoleConfigGroup.getBaseName("hdfs", "DATANODE");
    // This transaction commits (true), so the rollback transaction below reads the persisted
    // membership change rather than session state.
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // before config changes, the role should be in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals(baseGroupName, role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        // The base group starts with exactly the one role created by the CLI script.
        assertEquals(baseGroup.getRoles().size(), 1);

        // create a group and move the role from base to this group
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group",
            null);
        om.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), "test-group");
      }
    });

    // should be reading new data in a roll back transaction
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // verify that the role is no longer in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals("test-group", role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        assertTrue(baseGroup.getRoles().isEmpty());
      }});
  }

  @Test
  public void testChangeRoleConfigGroup() {
    // create cluster, service, host and role
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    // verify that the role is in the base group
    final String baseGroupName = DbRoleConfigGroup.getBaseName("hdfs", "DATANODE");
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // before config changes, the role should be in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals(baseGroupName, role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        assertEquals(baseGroup.getRoles().size(), 1);

        // create a group and move the role from base to this group
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        DbRoleConfigGroup group = om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group",
            null);
        // Same as the membership test, but it uses the overload that takes the group object
        // instead of its name.
        om.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), group);
      }
    });

    // should be reading new data in a roll back transaction
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // verify that the role is no longer in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals("test-group", role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        assertTrue(baseGroup.getRoles().isEmpty());
      }});
  }

  @Test
  public void testRenameRoleConfigGroup() {
    // create cluster, service, host and role
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        DbRoleConfigGroup baseGroup = hdfs.getBaseRoleConfigGroup("DATANODE");

        // create a new group
        om.beginConfigWork(cmfEM, "Created newGroupName datanode group");
        DbRoleConfigGroup newGroup = om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE",
            "newGroupName", null);

        // test renaming and get display name
        assertFalse(om.renameRoleConfigGroup(cmfEM, newGroup, newGroup.getDisplayName()));
        assertTrue(om.renameRoleConfigGroup(cmfEM, newGroup, "foo"));
        assertEquals("foo", newGroup.getDisplayName());

        // test existing group error
        try {
          // No fail() follows this call, so a rename that does not throw still passes. When it
          // does throw, only the message text is checked.
          om.renameRoleConfigGroup(cmfEM, newGroup, newGroup.getName());
        } catch (MessageException e) {
          assertEquals(I18n.t("error.roleGroups.existingGroup", newGroup.getName()),
              e.getMessage());
        }

        // rename base group
        assertTrue("rename base group", om.renameRoleConfigGroup(cmfEM, baseGroup, "bar"));
        assertEquals("bar", baseGroup.getDisplayName());
      }
    });
  }

  @Test
  public void testCreateClusterName() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Generated cluster names depend on which names exist, so the test starts from no
        // clusters.
        assertTrue(em.findAllClusters().isEmpty());

        DbCluster one = createAndCheckCluster(em, 1, 5);
        DbCluster two = createAndCheckCluster(em, 2, 6);

        // Deleting "cluster" frees index 1. The next generated name reuses the lowest free slot:
        // "cluster" again, while "cluster2" is still taken. After two is deleted, index 2 is
        // reused and then 3 follows.
        em.deleteCluster(one);
        DbCluster three = createAndCheckCluster(em, 1, 6);
        em.deleteCluster(three);
        createAndCheckCluster(em, 1, 5);
        em.deleteCluster(two);
        createAndCheckCluster(em, 2, 6);
        createAndCheckCluster(em, 3, 5);
      }
    });
  }

  @Test
  public void testClusterUpdateRelease() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster one = createAndCheckCluster(em, 1, 5);
        assertEquals(CdhReleases.LATEST_CDH5_RELEASE, one.getCdhVersion());
        try {
          om.updateRelease(em, one, CdhReleases.CDH6_0_0, "test");
        } catch (VersionChangeException e) {
          fail(e.getMessage());
        }
        assertEquals(CdhReleases.CDH6_0_0, one.getCdhVersion());

        DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
        List<DbDiagnosticsEvent> eventList = diagnosticsEventDao.findAll();
        assertEquals(1, eventList.size());
        CdhVersionChangeDiagnosticsEventDetails details =
            (CdhVersionChangeDiagnosticsEventDetails)
                (eventList.get(0).getDetailsInternal());
        assertEquals(Enums.DiagnosticsEventPhase.SUCCESS, details.getPhase());

        // Test that an update based on a super specific release version yields a more sane result.
        Release superSpecific = Release.parse("CDH", "4.4.0-1.cdh4.4.0.p0.39");
        try {
          om.updateRelease(em, one, superSpecific, "test");
        } catch (VersionChangeException e) {
          fail(e.getMessage());
        }

        eventList = diagnosticsEventDao.findAll();
        // Each successful update appends one SUCCESS event. The second event records the previous
        // version, CDH6_0_0, as fromVersion.
        assertEquals(2, eventList.size());
        details =
            (CdhVersionChangeDiagnosticsEventDetails)
                (eventList.get(1).getDetailsInternal());
        assertEquals(Enums.DiagnosticsEventPhase.SUCCESS, details.getPhase());
        assertEquals("CDH 4.4.0-1.cdh4.4.0.p0.39", details.getToVersion());
        assertEquals(CdhReleases.CDH6_0_0.toString(), details.getFromVersion());
        assertEquals(superSpecific.roundOff(), one.getCdhVersion());
      }
    });
  }

  @Test
  public void testClusterUpdateReleaseSame() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster one = createAndCheckCluster(em, 1, 5);
        assertEquals(CdhReleases.LATEST_CDH5_RELEASE, one.getCdhVersion());
        try {
          // Updating to the version the cluster already has must record no diagnostics event. A
          // TooNewCdhException is tolerated, but any other VersionChangeException fails the test.
          om.updateRelease(em, one, CdhReleases.LATEST_CDH5_RELEASE, "test");
        } catch (TooNewCdhException e) {
          // tolerated; no diagnostics event is expected either way
        } catch (VersionChangeException e) {
          fail("Should not have thrown this exception.");
        }
        DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
        List<DbDiagnosticsEvent> eventList = diagnosticsEventDao.findAll();
        assertEquals(0, eventList.size());
      }
    });
  }

  @Test
  public void testClusterUpdateReleaseTooNew() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster one = createAndCheckCluster(em, 1, 5);
        assertEquals(CdhReleases.LATEST_CDH5_RELEASE, one.getCdhVersion());
        // Bump minor version
        Release cmRelease = VersionData.getRelease();
        // One minor version beyond the running CM release, for example 7.1 gives 7.2.0. This is
        // outside the supported range, so the update is rejected.
        Release tooNew = Release.of("CDH", cmRelease.major(), cmRelease.minor() + 1, 0);
        try {
          om.updateRelease(em, one, tooNew, "test");
        } catch (TooNewCdhException e) {
          // expected because not in supported range by CM
        } catch (VersionChangeException e) {
          fail("Should not have thrown this exception.");
        }

        DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
        List<DbDiagnosticsEvent> eventList = diagnosticsEventDao.findAll();
        // A rejected update still records exactly one event, in the FAILURE phase.
        assertEquals(1, eventList.size());
        CdhVersionChangeDiagnosticsEventDetails details =
            (CdhVersionChangeDiagnosticsEventDetails)
                (eventList.get(0).getDetailsInternal());
        assertEquals(Enums.DiagnosticsEventPhase.FAILURE, details.getPhase());
      }
    });
  }


  @Test
  public void testClusterRename() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllClusters().isEmpty());

        DbCluster one = createAndCheckCluster(em, 1, 5);
        DbCluster two = createAndCheckCluster(em, 2, 6);

        // rename one to existing cluster
        assertEquals(2, em.findAllClusters().size());
        try {
          // No fail() follows, so the assertion below runs only if the rename throws. Cluster
          // names must be unique.
          om.renameCluster(em, one, two.getName());
        } catch (MessageException e) {
          assertEquals(I18n.t("message.clusterAlreadyExists", two.getName()), e.getMessage());
        }

        // normal rename
        final String oneName = one.getName();
        // As with role groups, renaming to the current display name returns false.
        assertFalse(om.renameCluster(em, one, one.getDisplayName()));
        assertTrue(om.renameCluster(em, one, "New Name"));
        // renameCluster changes only the display name. The internal name stays fixed.
        assertEquals(oneName, one.getName());
        assertEquals("New Name", one.getDisplayName());

        // test existing cluster error
        try {
          // Renaming to a display name that equals another cluster's internal name is expected to
          // hit the same uniqueness error.
          om.renameCluster(em, two, oneName);
        } catch (MessageException e) {
          assertEquals(I18n.t("message.clusterAlreadyExists", oneName), e.getMessage());
        }

        // rename to self
        assertTrue(om.renameCluster(em, one, oneName));
        assertEquals(oneName, one.getName());
        assertEquals(oneName, one.getDisplayName());
      }
    });
  }

  /**
   * Creates a cluster with a generated name and checks the naming scheme. Index 1 gives "cluster"
   * / "Cluster 1", and index n gives "clustern" / "Cluster n", for example 3 gives "cluster3" /
   * "Cluster 3".
   */
  private DbCluster createAndCheckCluster(CmfEntityManager em, int idx, long cdhVersion) {
    DbCluster c;
    try {
      c = om.createNamedCluster(em, cdhVersion);
    } catch (VersionChangeException e) {
      // createNamedCluster declares a checked exception. Wrapping it makes any version problem
      // fail the calling test.
      throw new IllegalStateException(e);
    }
    String expected = "cluster" + (idx == 1 ? "" : String.valueOf(idx));
    String expectedDisplayName = String.format("Cluster %d", idx);
    assertEquals(expected, c.getName());
    assertEquals(expectedDisplayName, c.getDisplayName());
    return c;
  }

  @Test
  public void testClusterNameCollision() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        createCluster(cmfEM, "cluster", 5);
        DbCluster c;
        try {
          c = om.createNamedCluster(cmfEM, 5L);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        // An existing cluster named "cluster" occupies index 1, so generation moves on to
        // "cluster2".
        assertEquals("Should skip over cluster", "cluster2", c.getName());
      }
    });
  }

  @Test
  public void testClusterTooNewMajor() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Create too new. Will bump major release.
          om.createCluster(cmfEM, "cluster", VersionData.getRelease().nextMajorRelease());
        } catch (VersionChangeException e) {
          // Any VersionChangeException counts as a pass here, not only TooNewCdhException.
          return;
        }
        fail("Should have thrown TooNewCdhException");
      }
    });
  }

  @Test
  public void testClusterTooNewMinor() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Create too new. Will bump minor release.
          Release cmVersion = VersionData.getRelease();
          // Next minor release of the CM version, which is newer than CM supports.
          Release tooNew = CdhReleases.of(cmVersion.major(), cmVersion.minor() + 1);
          om.createCluster(cmfEM, "cluster", tooNew);
        } catch (VersionChangeException e) {
          return;
        }
        fail("Should have thrown TooNewCdhException");
      }
    });
  }

}
