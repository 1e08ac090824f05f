package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Tests for OperationsManagerImpl, using the om, evPub, sdp and emf fields from BaseTest. Each
 * test checks the state change, the audit rows and the published events, and most state changes
 * run in their own transaction.
 */
public class OperationsManagerImplTest extends BaseTest {

  private List<DbHost> hosts;
  private DbCluster cluster;
  private DbService hdfs;

  @Test
  public void testServiceRename() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllServices().isEmpty());

        DbCluster c = createAndCheckCluster(em, 1, 5L);

        DbService s1 = om.createService(em, c, "service1", "HDFS");
        DbService s2 = om.createService(em, c, "service2", "MAPREDUCE");
        assertEquals(2L, em.findAllServices().size());
        assertEquals(s1.getName(), s1.getDisplayName());
        assertEquals(s2.getName(), s2.getDisplayName());

        try {
          // The try has no fail() after this call, so the test still passes if no MessageException
          // is thrown. Only the message text is checked when one is thrown.
          om.renameService(em, s1, s2.getDisplayName());
        } catch (MessageException e) {
          assertEquals(I18n.t("message.serviceAlreadyExists",
              s2.getDisplayName()), e.getMessage());
        }
        // Renaming to the current display name returns false, so a false result means nothing
        // changed, not that the rename failed.
        assertFalse(om.renameService(em, s1, s1.getDisplayName()));

        // Reset the publisher so the last event read after the transaction comes from this rename
        // and not from service creation.
        evPub.reset();
        // Snapshot the audits so the set difference below holds only the rows written by this
        // rename. The rename must leave the internal name "service1" alone and change only the
        // display name.
        Set<DbAudit> auditsBeforeRename = Sets.newHashSet(em.findAllAudits());
        String newDisplayName = "New Name";
        assertTrue(om.renameService(em, s1, newDisplayName));
        assertEquals(newDisplayName, s1.getDisplayName());
        assertEquals("service1", s1.getName());
        Set<DbAudit> auditsAfterRename = Sets.newHashSet(em.findAllAudits());
        Sets.SetView<DbAudit> newAudits =
            Sets.difference(auditsAfterRename, auditsBeforeRename);
        assertAudit(newAudits, s1.getName());
        assertAudit(newAudits, newDisplayName);
      }
    });
    // This is checked after runInTransaction returns, which suggests events are published when the
    // transaction ends. getLast is used because creating the services may have published events as
    // well.
    assertEvent(Iterables.getLast(evPub.getEvents()), EventCode.EV_SERVICE_RENAMED);
  }

  @Test
  public void testServiceDeletion() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster c " + CdhReleases.CDH5_0_0.getVersion(),
        "createservice hdfs HDFS c",
        "createservice zk ZOOKEEPER c",
        "createservice mgmt MGMT",
        "createrole role1 hdfs h0 NAMENODE",
        "createrole role2 mgmt h0 ACTIVITYMONITOR",
        "createrole role3 zk h0 SERVER"
    ));

    // The false flag is passed here, while the tests below pass true or nothing. The deletions in
    // this block still run against the hosts created through the CLI.
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("c");
        Set<DbHost> hosts = Sets.newHashSet(cmfEM.findHostByHostId("h0"));
        assertEquals(hosts, cluster.getHosts());

        // Delete cluster service, hosts should stay.
        om.deleteService(cmfEM, "hdfs");
        // Deleting a service must not detach its hosts from the cluster, even after the last
        // cluster service and then the management service are gone.
        assertEquals(hosts, cluster.getHosts());

        // Delete cluster service, hosts should not be cleared.
        om.deleteService(cmfEM, "zk");
        assertFalse(cluster.getHosts().isEmpty());

        // Delete management service, hosts should still not be cleared.
        om.deleteService(cmfEM, "mgmt");
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  @Test
  public void testServiceDeletionWithCommandsAndCommandSchedules()  {
    // Test the deletion of a service along with its associated commands and
    // command schedules.

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster c " + CdhReleases.CDH5_0_0.getVersion(),
        "createhost h0 h0 1.2.3.4 ",
        "createservice zk ZOOKEEPER c",
        "createservice hdfs HDFS c",
        "createrole role1 zk h0 SERVER"
    ));

    // The value is set inside the anonymous class, so it must be effectively final. AtomicLong
    // serves as a mutable holder for the command id.
    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("c");
        Set<DbHost> hosts = Sets.newHashSet(cmfEM.findHostByHostId("h0"));
        assertEquals(hosts, cluster.getHosts());

        DbService service = cmfEM.findServiceByName("zk");

        // Start the service
        DbCommand cmd = om.executeServiceCmd(cmfEM, service, "Start",
            SvcCmdArgs.of(service.getRoles()));
        cmdId.set(cmd.getId());

        // Finish the children before the parent so the start command is complete when zk is
        // deleted in the next transaction.
        for (DbCommand childCmd : cmd.getChildren()) {
          childCmd.finish(Enums.CommandState.FINISHED, true, "");
        }
        cmd.finish(Enums.CommandState.FINISHED, true, "");

        // Schedule an hdfs replication command
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        String commandName = "HdfsReplicationCommand";
        DbCommandSchedule schedule = new DbCommandSchedule(commandName);
        schedule.setCluster(cluster);
        schedule.setService(hdfs);
        // The schedule is paused so the scheduler does not fire it during the test. It exists only
        // so there is a schedule linked to hdfs.
        schedule.setPaused(true);

        sdp.getScheduleManager().addCommandSchedule(cmfEM, schedule);

        // Run the command
        SvcCmdArgs cmdArgs = SvcCmdArgs.of("test");
        DbCommand replicationCmd = om.executeServiceCmd(cmfEM, hdfs,
            commandName, cmdArgs);

        // Associate the schedule with the command
        replicationCmd.setSchedule(schedule);
      }
    });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        List<DbCommandSchedule> schedules = cmfEM.findCommandSchedulesByService(
            hdfs);
        assertNotNull(schedules);
        // Confirm the schedule was persisted before deleting, so the deletion really has to handle
        // it.
        assertNotEquals(schedules.size(), 0L);

        // Delete hdfs
        om.deleteService(cmfEM, "hdfs");

        // Delete zookeeper
        om.deleteService(cmfEM, "zk");
      }
    });

  }

  /**
   * This test is ignored, so it does not run by default. It builds 1000 DATANODE roles on one host
   * to put load on service deletion.
   */
  @Test @Ignore
  public void testServiceDeletionWithManyRoles() {
    final int NUM_ROLES = 1000;

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster c = new DbCluster("c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(c);

        DbHost h = new DbHost("h0", "h0", "1.1.1.1", "/def");
        cmfEM.persistHost(h);

        DbService s = new DbService(c, "hdfs", "HDFS");
        for (int i = 0; i < NUM_ROLES; i++) {
          DbTestUtils.createRole("r" + i, h,
              HdfsServiceHandler.RoleNames.DATANODE.name(), s);
        }
        // The roles are attached before the service is persisted, so they are expected to be
        // persisted together with it.
        cmfEM.persistService(s);
      }
    });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.deleteService(cmfEM, "hdfs");
      }
    });
  }

  @Test
  public void testCommandInternationalization() {
    TestUtils.createHost(emf, sdp, "host0", "host0", "1.2.3.4");
    TestUtils.createCluster(emf, sdp, "testCluster", 5L);

    // This test manages its own entity manager so it can roll back, and so the locale reset in
    // finally always runs.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {
      cmfEM.begin();

      // By default, should execute the command and use the en_US locale.
      DbCommand cmd = om.executeGlobalCmd(cmfEM,
          "Hello World", BasicCmdArgs.of("now"));
      assertEquals("Hello World!", cmd.getResultMessage());

      // Set the locale to German.
      I18n.setLocale(Locale.GERMAN);

      // Create a global command
      cmd = om.executeGlobalCmd(cmfEM, "Hello World",
          BasicCmdArgs.of("now"));
      // The result stays in English even when the thread locale is German, because the server
      // locale decides command messages. The thread locale must still be German afterwards.
      assertEquals("Hello World!", cmd.getResultMessage());
      assertEquals("Locale should be restored", Locale.GERMAN, I18n.getLocale());

      // Change the server locale.
      OperationsManagerImpl newOM = new OperationsManagerImpl(shr, uhr,
          new NullPublishClientFactory(),
          hbRequester, SupportedLocale.GERMAN, sessionService, fm, currentUserMgr,
          pwEnc);

      cmd = newOM.executeGlobalCmd(cmfEM, "Hello World",
          BasicCmdArgs.of("now"));
      assertEquals("Server language should be german.",
          "Hallo!", cmd.getResultMessage());

      // Test recursive execution.
      cmd = om.executeGlobalCmd(cmfEM, "Hello World",
          BasicCmdArgs.of("recurse"));
      assertEquals("Hello World!", cmd.getResultMessage());
      assertEquals("Hello World!", Iterables.getOnlyElement(
          cmd.getChildren()).getResultMessage());

      // Roll back so the commands created here do not leak into other tests.
      cmfEM.rollback();
    } finally {
      // Restore the locale even when an assertion fails. Otherwise later tests would run with the
      // German locale.
      I18n.setLocale(Locale.ENGLISH);
      cmfEM.close();
    }
  }

  @Test
  public void testMaintenanceMode() {
    final String clusterName = "mmCluster";

    // Create cluster
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllClusters().isEmpty());
        DbCluster c = createCluster(em, clusterName, 4L);
        assertFalse(c.checkMaintenanceMode().isOn());
      }
    });

    // Enter maintenance mode
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = em.findClusterByName(clusterName);
        evPub.reset();
        assertFalse(c.checkMaintenanceMode().isOn());
        om.enterMaintenanceMode(em, c);
      }
    });
    // Entering maintenance mode publishes exactly one event. Entering it again publishes none.
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_CLUSTER_MAINTENANCE_MODE_ENTERED);

    // Enter maintenance mode again, should be a no-op
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = em.findClusterByName(clusterName);
        evPub.reset();
        assertTrue(c.checkMaintenanceMode().isOn());
        om.enterMaintenanceMode(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Check the audit
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Entered Maintenance Mode");

        // Exit maintenance mode
        DbCluster c = em.findClusterByName(clusterName);
        assertTrue(c.checkMaintenanceMode().isOn());
        evPub.reset();
        om.exitMaintenanceMode(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_CLUSTER_MAINTENANCE_MODE_EXITED);

    // Exit maintenance mode again, should be a no-op
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = em.findClusterByName(clusterName);
        // After exit, isEffectivelyOn is checked instead of isOn.
        assertFalse(c.checkMaintenanceMode().isEffectivelyOn());
        evPub.reset();
        om.exitMaintenanceMode(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Check the audit
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Exited Maintenance Mode");
        DbCluster c = em.findClusterByName(clusterName);
        assertFalse(c.checkMaintenanceMode().isEffectivelyOn());
      }
    });
  }

  @Test
  public void testDecommission() {
    final String hostName = "decomHost";

    // These local evPub and om hide the inherited fields. They are wired together through a
    // factory that returns this publisher, so events from this om are recorded here.
    final MockEventPublisher evPub = new MockEventPublisher();

    final OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new EventPublishClientFactory() {
          @Override
          public EventStorePublishAPI getPublishAPI() {
            return evPub;
          }
        }, hbRequester, SupportedLocale.ENGLISH, sessionService, fm,
          currentUserMgr, pwEnc);

    // Create host
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllHosts().isEmpty());
        DbHost c = om.createHost(em, hostName, hostName, "1.1.1.1", "/default");
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
      }
    });

    // Finish decommissioning a commissioned host, no-op.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
        // Finishing decommission on a host that is still COMMISSIONED does nothing and publishes
        // no event. The legal order is COMMISSIONED, then DECOMMISSIONING, then DECOMMISSIONED,
        // then back to COMMISSIONED.
        om.finishDecommissioning(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Start decommissioning on a commissioned host, creates event.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
        // This moves the host from COMMISSIONED to DECOMMISSIONING and publishes one event.
        om.startDecommissioning(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_HOST_START_DECOMMISSION);

    // Start decommissioning again, no-op, check the audit.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Started Decommission");
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.DECOMMISSIONING, c.getCommissionState());
        // Starting decommission again while already DECOMMISSIONING publishes nothing.
        om.startDecommissioning(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Finish decommissioning a decommissioning host.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Started Decommission");
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.DECOMMISSIONING, c.getCommissionState());
        om.finishDecommissioning(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_HOST_FINISH_DECOMMISSION);

    // Recommission a decommissioned host.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Finished Decommission");
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.DECOMMISSIONED, c.getCommissionState());
        om.recommission(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_HOST_RECOMMISSION);

    // Recommission again, no-op
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
        // Recommissioning a host that is already COMMISSIONED publishes nothing.
        om.recommission(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Check the audit
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Recommissioned");
        DbHost c = em.findHostByHostName(hostName);
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
      }
    });
  }

  @Test
  public void testCmPeers() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCmPeer peer = om.createCmPeer(em, new DbCmPeer("peer1", "url1",
            "user1", "passwd", CmPeerType.REPLICATION, true));
        assertEquals("peer1", peer.getName());
        assertEquals("url1", peer.getUrl());
        assertEquals("user1", peer.getUsername());
        assertEquals("passwd", peer.getPassword());
        assertEquals(CmPeerType.REPLICATION, peer.getType());
        assertEquals(true, peer.getCreatedRemoteUser());

        // Update the user
        peer = om.updateCmPeer(em, peer, "peer1", null, "user2", "passwd", null);
        assertEquals("peer1", peer.getName());
        assertEquals("url1", peer.getUrl());
        assertEquals("user2", peer.getUsername());
        assertEquals("passwd", peer.getPassword());
        assertEquals(CmPeerType.REPLICATION, peer.getType());
        assertEquals(true, peer.getCreatedRemoteUser());

        // Update the URL
        peer = om.updateCmPeer(em, peer, "peer1", "url2", null, null,
            CmPeerType.REPLICATION);
        assertEquals("peer1", peer.getName());
        assertEquals("url2", peer.getUrl());
        assertEquals("user2", peer.getUsername());
        assertEquals("passwd", peer.getPassword());
        assertEquals(CmPeerType.REPLICATION, peer.getType());

        // Illegal update, name changed.
        try {
          // The name cannot be changed through an update, and neither can the type, checked below.
          // Both raise IllegalArgumentException.
          om.updateCmPeer(em, peer, "peer2", "url2", "user2", "passwd",
              null);
          fail();
        } catch (IllegalArgumentException e) { /* Expected. */ }

        // Illegal update, type changed.
        try {
          om.updateCmPeer(em, peer, "peer1", null, null, null,
              CmPeerType.STATUS_AGGREGATION);
          fail();
        } catch (IllegalArgumentException e) { /* Expected. */ }

        // Illegal update, user changed without passing a password.
        try {
          om.updateCmPeer(em, peer, "peer1", "url2", "user2", null, null);
          fail();
        } catch (IllegalArgumentException e) { /* Expected. */ }

        // Create a second peer
        DbCmPeer peer2 = om.createCmPeer(em, new DbCmPeer("peer2", "url2", "user2",
            "passwd", CmPeerType.STATUS_AGGREGATION, false));
        assertEquals("peer2", peer2.getName());
        assertEquals("url2", peer2.getUrl());
        assertEquals("user2", peer2.getUsername());
        assertEquals("passwd", peer2.getPassword());
        assertEquals(CmPeerType.STATUS_AGGREGATION, peer2.getType());
        assertEquals(false, peer2.getCreatedRemoteUser());

        // Delete the peers
        om.deleteCmPeer(em, peer);
        om.deleteCmPeer(em, peer2);
      }
    });

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        List<DbAudit> audits = em.findAllAudits();
        // The six audits are two creates, two updates and two deletes. The failed updates add no
        // audit rows.
        assertEquals(6, audits.size());
        assertAudit(audits, "Created CM peer");
        assertAudit(audits, "Updated CM peer");
        assertAudit(audits, "Deleted CM peer");
      }
    });
  }
}
