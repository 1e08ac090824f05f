package com.wellerix.server.cmf.components;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class OperationsManagerImplTest extends BaseTest {
  /**
   * Passes only if the event's EVENTCODE attribute is present and its value list contains the
   * code's string form; the cast assumes the attribute is stored as a list of strings.
   */
  private void assertEvent(Event ev, EventCode evCode) {
    String attr = EventAttribute.EVENTCODE.name();
    assertTrue(ev.getAttributes().containsKey(attr));
    @SuppressWarnings("unchecked")
    List<String> val = (List<String>) ev.getAttributes().get(attr);
    assertTrue(val.contains(evCode.toString()));
  }

  @Test
  public void testCmdScheduleDeletion() {
    // Each schedule gets a start time before it is persisted; the global one is attached to no
    // entity and must survive every deletion below.
    final DbCommandSchedule gs = new DbCommandSchedule("global");
    gs.setStartTime(Instant.now());
    final DbCommandSchedule cs = new DbCommandSchedule("cluster");
    cs.setStartTime(Instant.now());
    final DbCommandSchedule ss = new DbCommandSchedule("service");
    ss.setStartTime(Instant.now());
    final DbCommandSchedule rs = new DbCommandSchedule("role");
    rs.setStartTime(Instant.now());
    final DbCommandSchedule hs = new DbCommandSchedule("host");
    hs.setStartTime(Instant.now());

    // Create cluster with service with role and host and schedule for each
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.persistCommandSchedule(gs);
        DbCluster c1 = createCluster(em, "c1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbHost h1 = om.createHost(em, "h1", "h1", "1.1.1.1", null);
        DbService s1 = om.createService(em, c1, "s1", "GREET");
        DbRole r1;
        // Role creation runs inside config work, so the work is begun first.
        om.beginConfigWork(em, "Modifying role group");
        r1 = om.createRole(em, "s1", "h1", "ENGLISH", false);
        cs.setCluster(c1);
        em.persistCommandSchedule(cs);
        ss.setService(s1);
        em.persistCommandSchedule(ss);
        rs.setRole(r1);
        em.persistCommandSchedule(rs);
        hs.setHost(h1);
        em.persistCommandSchedule(hs);
      }
    });

    // Register a listener
    OperationsManager.CmdScheduleDelListener listener =
        mock(OperationsManager.CmdScheduleDelListener.class);
    om.addCmdScheduleDelListener(listener);

    // Delete role, verify that one schedule is removed, and four are left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.deleteRole(em, rs.getRole().getName());
        assertNull(em.findCommandSchedule(rs.getId()));
        // Five schedules were created (global, cluster, service, role, host); deleting the role
        // must drop only its own, leaving 4.
        assertEquals(4, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    // The listener is notified once the transaction has ended, with the exact schedule that
    // cascaded away with the role.
    verify(listener).onCmdScheduleDeletion(rs);
    // Clears recorded calls so the next never() check inside the transaction sees only
    // notifications from the following deletion.
    reset(listener);

    // Delete service, verify that one more schedule is removed, and three are left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The role was already removed, so deleting the service cascades to just the service
        // schedule: 5 - 2 = 3 left.
        om.deleteService(em, "s1");
        assertNull(em.findCommandSchedule(ss.getId()));
        assertEquals(3, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    verify(listener).onCmdScheduleDeletion(ss);
    reset(listener);

    // Delete cluster, verify that one more schedule is removed, and two are left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The cluster now holds no service, so only the cluster schedule goes, leaving the global
        // and host ones.
        om.deleteCluster(em, "c1");
        assertNull(em.findCommandSchedule(cs.getId()));
        assertEquals(2, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    verify(listener).onCmdScheduleDeletion(cs);
    reset(listener);

    // Delete host, verify that one more schedule is removed, and only the global one is left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Host deletion takes the entity, not the name, so the host is looked up again in this
        // transaction; only the unscoped global schedule should remain afterwards.
        om.deleteHost(em, om.getHost(em, "h1"));
        assertNull(em.findCommandSchedule(hs.getId()));
        assertEquals(1, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    verify(listener).onCmdScheduleDeletion(hs);
  }

  // Verifies that a role config group name can't be reused by another service.
  @Test(expected = IllegalArgumentException.class)
  public void testRoleConfigGroupNameGlobalUniqueness() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createservice mr1 MAPREDUCE cluster1"));

    // The second createRoleConfigGroup reuses "group_1" under a different service and is expected
    // to throw IllegalArgumentException, which the test annotation requires.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Created role groups for test.");
        om.createRoleConfigGroup(cmfEM, "hdfs1", "DATANODE", "group_1", null);
        om.createRoleConfigGroup(cmfEM, "mr1", "TASKTRACKER", "group_1", null);
      }
    });
  }

  // Test role config group naming generation.
  @Test
  public void testRoleConfigGroupNameGeneration() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s = new DbService("s", "stype");
        cmfEM.persistService(s);
        String roleType = "RT";

        DbRoleConfigGroup first = null;
        // Names are numbered from 1 per service and role type: with no groups the first is
        // "s-RT-1", then "s-RT-2", "s-RT-3" as each is added.
        for (int i = 1; i <= 3; i++) {
          String name = om.generateGroupName(cmfEM, s.getName(), roleType);
          assertEquals("s-RT-" + i, name);
          DbRoleConfigGroup g = new DbRoleConfigGroup(roleType, name);
          if (first == null) {
            first = g;
          }
          s.addRoleConfigGroup(g);
        }

        // Delete the first config and check the name that will be generated.
        s.removeRoleConfigGroup(first);
        assertEquals("s-RT-1", om.generateGroupName(cmfEM, s.getName(), roleType));
      }
    });
  }

  @Test
  public void testCommandStartAudits() throws IOException {
    currentUserMgr.setUsername("clouderaManager");
    // Validate that start events get posted properly.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    BasicCmdArgs testArgs = BasicCmdArgs.of("test args");
    List<String> testArgsList = Lists.newArrayList(testArgs.toString());
    SvcCmdArgs svcTestArgs = SvcCmdArgs.of("test args");
    List<String> svcTestArgsList = Lists.newArrayList(svcTestArgs.toString());
    long cmdId;

    // Each start publishes exactly one STARTED event; the expected count 1L and message "Started"
    // are checked against that single event.
    cmdId = cah.startGlobalCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateGlobalCmdAudit(cmdId, testArgsList, null, CommandStatus.STARTED,
        1L, "Started", pub.getEvents().get(0), false);
    // The cluster id comes from the helper after the global command, so the cluster command's
    // audit can be checked against it.
    Long clusterId = cah.getClusterId();

    // The shared publisher accumulates events, so it is cleared before each command to keep get(0)
    // pointing at the new one.
    pub.getEvents().clear();
    cmdId = cah.startClusterCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateClusterCmdAudit(clusterId, cmdId, testArgsList, null,
        CommandStatus.STARTED, 1L, "Started", pub.getEvents().get(0), false);

    pub.getEvents().clear();
    cmdId = cah.startServiceCommand(svcTestArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, svcTestArgsList, null,
        CommandStatus.STARTED, 1L, "Started", pub.getEvents().get(0), false);

    pub.getEvents().clear();
    cmdId = cah.startRoleCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateRoleCmdAudit(cmdId, testArgsList, null, CommandStatus.STARTED,
        1L, "Started", pub.getEvents().get(0), false);

    pub.getEvents().clear();
    cmdId = cah.startHostCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateHostCmdAudit(cmdId, testArgsList, null, CommandStatus.STARTED,
        1L, "Started", pub.getEvents().get(0), false);
  }

  @Test
  public void testCommandAbortAudits() throws IOException {
    currentUserMgr.setUsername("clouderaManager");
    // Validate that abort events get posted properly.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    BasicCmdArgs testArgs = BasicCmdArgs.of("test args");
    List<String> testArgsList = Lists.newArrayList(testArgs.toString());
    SvcCmdArgs svcTestArgs = SvcCmdArgs.of("test args");
    List<String> svcTestArgsList = Lists.newArrayList(svcTestArgs.toString());
    long cmdId;

    // Start by testing global commands.
    cmdId = cah.startGlobalCommand(testArgs);
    // The start event is discarded so that the only event left after abort is the ABORTED one,
    // counted 2L because a start preceded it.
    pub.getEvents().clear();
    cah.abortCommand(cmdId);
    assertEquals(1, pub.getEvents().size());
    cah.validateGlobalCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.ABORTED, 2L, "Aborted", pub.getEvents().get(0), false);

    // Test service commands.
    cmdId = cah.startServiceCommand(svcTestArgs);
    pub.getEvents().clear();
    cah.abortCommand(cmdId);
    assertEquals(1, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, svcTestArgsList, "completed test cmd",
        CommandStatus.ABORTED, 2L, "Aborted", pub.getEvents().get(0), false);

    // No start event is published here; the abort still publishes one.
    pub.getEvents().clear();
    // With these flags no start event is published, so the abort event carries a count of 1L
    // instead of 2L.
    cmdId = cah.startServiceCommand(svcTestArgs, true, false, false);
    assertEquals(0, pub.getEvents().size());
    cah.abortCommand(cmdId);
    assertEquals(1, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, svcTestArgsList, "completed test cmd",
        CommandStatus.ABORTED, 1L, "Aborted", pub.getEvents().get(0), false);

    // A command whose stored arguments can't be parsed should still yield an
    // event, with "unknown" as its arguments.
    pub.getEvents().clear();
    // The stored arguments are overwritten in a separate transaction so abortCommand reads the
    // unparsable value from the database.
    final long id = cah.startServiceCommand(svcTestArgs, true, false, false);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = cmfEM.findCommand(id);
        cmd.setArguments("some junk");
      }
    });
    cah.abortCommand(id);
    assertEquals(1, pub.getEvents().size());
    // Unparsable stored arguments are reported as the single argument "unknown" rather than
    // failing the audit.
    cah.validateServiceCmdAudit(id, Arrays.asList("unknown"),
        "completed test cmd", CommandStatus.ABORTED, 1L, "Aborted", pub.getEvents().get(0), false);
  }

  @Test
  public void testCompletedCmdAudits() throws IOException {
    currentUserMgr.setUsername("clouderaManager");
    // Validate that completion events get posted properly.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    SvcCmdArgs testArgs = SvcCmdArgs.of("test args");
    List<String> testArgsList = Lists.newArrayList(testArgs.toString());
    long cmdId;

    // The flags here publish a start and a completion; a false last flag ends the command as
    // FAILED, both events carrying a count of 2L.
    cmdId = cah.startServiceCommand(testArgs, false, true, false);
    assertEquals(2, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.FAILED, 2L, "Failed", pub.getEvents().get(1), false);

    pub.getEvents().clear();
    // Same as above, but a true last flag ends the command as SUCCEEDED.
    cmdId = cah.startServiceCommand(testArgs, false, true, true);
    assertEquals(2, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.SUCCEEDED, 2L, "Succeeded", pub.getEvents().get(1), false);
  }

  @Test
  public void testCmdAuditAlerts() throws IOException {
    currentUserMgr.setUsername("clouderaManager");
    // Validate that cmd audit events are ok with alert filters. In particular,
    // verify that the alert bit is only set when it should be.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    SvcCmdArgs testArgs = SvcCmdArgs.of("test args");
    long cmdId;
    CmdAlertConfig alertCfg = new CmdAlertConfig();
    // The alert config is shared by reference, so each setter below changes the arguments of the
    // next command; every flag is reset afterwards so only one alert type is active at a time.
    testArgs.setAlertConfig(alertCfg);
    List<String> testArgsList;

    // Start off by testing the various types of alerting.
    alertCfg.setAlertOnStart(true);
    cmdId = cah.startServiceCommand(testArgs, false, true, true);
    assertEquals(2, pub.getEvents().size());
    // The argument string is rebuilt after each flag change because it includes the alert config,
    // so the expected list has to match the current settings.
    testArgsList = Lists.newArrayList(testArgs.toString());
    // With alert on start only the STARTED event carries the alert bit; the SUCCEEDED event must
    // not.
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), true);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.SUCCEEDED, 2L, "Succeeded", pub.getEvents().get(1), false);
    alertCfg.setAlertOnStart(false);

    pub.getEvents().clear();
    alertCfg.setAlertOnSuccess(true);
    cmdId = cah.startServiceCommand(testArgs, false, true, true);
    assertEquals(2, pub.getEvents().size());
    testArgsList = Lists.newArrayList(testArgs.toString());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    // Alert on success marks only the completion event, never the start.
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.SUCCEEDED, 2L, "Succeeded", pub.getEvents().get(1), true);
    alertCfg.setAlertOnSuccess(false);

    pub.getEvents().clear();
    alertCfg.setAlertOnFail(true);
    cmdId = cah.startServiceCommand(testArgs, false, true, false);
    assertEquals(2, pub.getEvents().size());
    testArgsList = Lists.newArrayList(testArgs.toString());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    // Alert on fail marks only the FAILED completion.
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.FAILED, 2L, "Failed", pub.getEvents().get(1), true);
    alertCfg.setAlertOnFail(false);

    pub.getEvents().clear();
    alertCfg.setAlertOnAbort(true);
    cmdId = cah.startServiceCommand(testArgs);
    // Alert on abort requires a plain start followed by abort; only the ABORTED event is alerted.
    cah.abortCommand(cmdId);
    assertEquals(2, pub.getEvents().size());
    testArgsList = Lists.newArrayList(testArgs.toString());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.ABORTED, 2L, "Aborted", pub.getEvents().get(1), true);
    alertCfg.setAlertOnAbort(false);
  }
}
