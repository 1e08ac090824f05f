package com.wellerix.server.cmf.components;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.AuditEventPublisher;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class OperationsManagerImplTest extends BaseTest {

  private DbHost host;
  private DbCluster cluster;

  /**
   * Builds one host, cluster, service and role fixture and drives OperationsManager commands
   * against it. Each start method stubs the spied registry so the command it creates is the one
   * returned, then reads back audits and compares published events with an expected publisher.
   */
  private static class CmdAuditHelper {

    private static final String CLUSTER_NAME = "testCluster";

    private static final String HOST_NAME = "host0_name";
    private static final String HOST_ID = "host0";

    private static final String SERVICE_NAME = "testService";
    private static final String SERVICE_TYPE = "HDFS";

    private static final String ROLE_NAME = "testRole";
    private static final String ROLE_TYPE = "NAMENODE";

    private static final CommandEventCode GLOBAL_CMD_EV_CODE =
        CommandEventCode.EV_GLOBAL_COLLECT_HOST_STATS;
    private static final String GLOBAL_CMD_NAME = "globalCmd";

    private static final CommandEventCode CLUSTER_CMD_EV_CODE =
        CommandEventCode.EV_CLUSTER_STARTED;
    private static final String CLUSTER_CMD_NAME = "clusterCmd";

    private static final CommandEventCode SERVICE_CMD_EV_CODE =
        CommandEventCode.EV_SERVICE_STARTED;
    private static final String SERVICE_CMD_NAME = "serviceCmd";

    private static final CommandEventCode ROLE_CMD_EV_CODE =
        CommandEventCode.EV_ROLE_STARTED;
    private static final String ROLE_CMD_NAME = "roleCmd";

    private static final CommandEventCode HOST_CMD_EV_CODE =
        CommandEventCode.EV_HOST_INSPECTOR_RUN;
    private static final String HOST_CMD_NAME = "hostCmd";

    private static final String DEFAULT_USER = "clouderaManager";

    public static final String CMD_RESULT = "completed test cmd";

    /**
     * Expected events are built by calling the real AuditEventPublisher against this separate mock
     * publisher, so the comparison checks wording and attributes, not only that some event was
     * sent.
     */
    private final MockEventPublisher expPub = new MockEventPublisher();
    private final AuditEventPublisher expAuditPub =
        new AuditEventPublisher(expPub, SupportedLocale.ENGLISH);
    
    /**
     * The registry is spied rather than shared so stubs set here (helpers, handlers, abort) stay
     * on this helper and do not change the shared BaseTest.shr.
     */
    private final ServiceHandlerRegistry shr = spy(BaseTest.shr);
    private final OperationsManager om;

    public CmdAuditHelper(final MockEventPublisher evPub,
        HeartbeatRequester hbRequester) {
      // Setup
      TestUtils.createHost(emf, sdp, HOST_ID, HOST_NAME, "1.2.3.4");
      TestUtils.createCluster(emf, sdp, CLUSTER_NAME, 5L);
      TestUtils.createService(emf, sdp, SERVICE_NAME, SERVICE_TYPE, CLUSTER_NAME);
      TestUtils.createRole(emf, sdp, ROLE_NAME, SERVICE_NAME, HOST_ID, ROLE_TYPE);
      // The factory returns the caller's publisher, so events from the code under test land there
      // while expected ones land in expPub.
      this.om = new OperationsManagerImpl(shr, uhr,
          new EventPublishClientFactory() {
            public EventStorePublishAPI getPublishAPI() {
              return evPub;
            }
          }, hbRequester, SupportedLocale.ENGLISH,
          sessionService, fm, currentUserMgr, pwEnc);
    }

    /**
     * Returns null when no cluster with CLUSTER_NAME exists; the transaction is read-only and
     * closed in every case.
     */
    public Long getClusterId() {
      CmfEntityManager cmfEM = new CmfEntityManager(emf);
      try {
        cmfEM.beginForRollbackAndReadonly();
        DbCluster cluster = cmfEM.findClusterByName(CLUSTER_NAME);
        if (cluster == null) {
          return null;
        }
        return cluster.getId();
      } finally {
        cmfEM.close();
      }
    }

    public long startGlobalCommand(final CmdArgs cmdArgs) {
      // An AtomicLong carries the id out of the anonymous runnable, since locals it captures must
      // be effectively final.
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCommand cmd = CommandUtils.createCommand(GLOBAL_CMD_NAME);
            // Stubbed with doReturn so the spy's real helper is not run while the stub is being
            // set up; the arguments must match exactly, including the null parent command.
            doReturn(cmd).when(shr).executeGlobalCommandHelper(
                GLOBAL_CMD_NAME, cmdArgs, null);
            addCmdHandler(shr, cmd, GLOBAL_CMD_EV_CODE);
            om.executeGlobalCmd(cmfEM, GLOBAL_CMD_NAME, cmdArgs);
            // Read after executeGlobalCmd, since this command is not persisted explicitly here
            // before the call.
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startClusterCommand(final CmdArgs args) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCluster cluster = cmfEM.findClusterByName(CLUSTER_NAME);
            DbCommand cmd = CommandUtils.createCommand(
                cluster, CLUSTER_CMD_NAME);
            // Persisted before the call so the command has an id and the audit rows written during
            // execution can refer to it.
            cmfEM.persistCommand(cmd);
            doReturn(cmd).when(shr).executeClusterCommandHelper(
                CLUSTER_CMD_NAME, cluster, args, null);
            addCmdHandler(shr, cmd, CLUSTER_CMD_EV_CODE);
            om.executeClusterCmd(cmfEM, cluster, CLUSTER_CMD_NAME, args);
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startServiceCommand(final SvcCmdArgs args) {
      return startServiceCommand(args, false, false, false);
    }

    /**
     * skipAudit calls the registry directly, bypassing OperationsManager, so no command audit
     * should be written. finishCmdImmediately marks the command finished with the given success
     * flag before it is persisted.
     */
    public long startServiceCommand(final SvcCmdArgs args,
        final boolean skipAudit, final boolean finishCmdImmediately,
        final boolean success) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbService service = cmfEM.findServiceByName(SERVICE_NAME);
            DbCommand cmd = CommandUtils.createCommand(
                service, SERVICE_CMD_NAME);
            if (finishCmdImmediately) {
              cmd.finish(Enums.CommandState.FINISHED, success, CMD_RESULT);
            }
            cmfEM.persistCommand(cmd);
            doReturn(cmd).when(shr).executeCommandHelper(
                service, SERVICE_CMD_NAME, args, null);
            addCmdHandler(shr, cmd, SERVICE_CMD_EV_CODE);
            if (skipAudit) {
              shr.executeCommand(service, SERVICE_CMD_NAME, args);
            } else {
              om.executeServiceCmd(cmfEM, service, SERVICE_CMD_NAME, args);
            }
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startRoleCommand(final CmdArgs args) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbRole role = cmfEM.findRoleByName(ROLE_NAME);
            DbCommand cmd = CommandUtils.createCommand(
                role, ROLE_CMD_NAME);
            cmfEM.persistCommand(cmd);
            doReturn(cmd).when(shr).executeRoleCommandHelper(
                role, ROLE_CMD_NAME, args, null);
            addCmdHandler(shr, cmd, ROLE_CMD_EV_CODE);
            om.executeRoleCommand(cmfEM, role, ROLE_CMD_NAME, args);
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startHostCommand(final CmdArgs args) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbHost host = cmfEM.findHostByHostId(HOST_ID);
            DbCommand cmd = CommandUtils.createCommand(
                host, HOST_CMD_NAME);
            cmfEM.persistCommand(cmd);
            // Matchers are needed here because the HostHandler argument is not known in advance;
            // Mockito requires every argument to be a matcher once one is.
            doReturn(cmd).when(shr).executeHostCommandHelper(
                isA(HostHandler.class), eq(host), eq(HOST_CMD_NAME), eq(args),
                isNull(DbCommand.class));
            addCmdHandler(shr, cmd, HOST_CMD_EV_CODE);
            om.executeHostCommand(cmfEM, host, HOST_CMD_NAME, args);
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public void abortCommand(final long cmdId) {
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCommand cmd = cmfEM.findCommand(cmdId);
            // Aborting on the spy is replaced by an answer that marks the passed command
            // CANCELLED, unsuccessful, with CMD_RESULT, standing in for real cancellation.
            doAnswer(new Answer<Void>() {
                public Void answer(InvocationOnMock invocation) {
                  DbCommand c = (DbCommand)invocation.getArguments()[0];
                  c.finish(Enums.CommandState.CANCELLED, false, CMD_RESULT);
                  return null;
                }
            }).when(shr).abortCommand(cmd);
            om.abortCmd(cmfEM, cmdId);
          }
      });
    }

    /**
     * Checks both the stored audit row and the last published event; expAudits is the exact number
     * of audit rows expected for this command.
     */
    public void validateGlobalCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_GLOBAL, auditStr);
      expAuditPub.publishGlobalCommandEvent(DEFAULT_USER,
          GLOBAL_CMD_NAME, cmdId, cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(GLOBAL_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    public void validateClusterCmdAudit(Long clusterId, long cmdId,
        List<String> cmdArgs, String cmdResult, CommandStatus cmdStatus,
        long expAudits, String auditStr, Event e, boolean alert) {
      // Cluster commands are expected to be audited as COMMAND_GLOBAL; there is no cluster audit
      // type used here.
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_GLOBAL, auditStr);
      expAuditPub.publishClusterCommandEvent(DEFAULT_USER,
          CLUSTER_NAME, clusterId, CLUSTER_CMD_NAME, cmdId,
          cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(CLUSTER_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    public void validateServiceCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_SERVICE, auditStr);
      expAuditPub.publishServiceCommandEvent(DEFAULT_USER,
          SERVICE_NAME, SERVICE_TYPE, SERVICE_CMD_NAME, cmdId, cmdArgs,
          cmdResult, cmdStatus, alert,
          toEventCode(SERVICE_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    public void validateRoleCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_ROLE, auditStr);
      expAuditPub.publishRoleCommandEvent(DEFAULT_USER,
          ROLE_NAME, ROLE_TYPE, SERVICE_NAME, SERVICE_TYPE,
          HOST_NAME, HOST_ID, ROLE_CMD_NAME, cmdId,
          cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(ROLE_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    public void validateHostCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_HOST, auditStr);
      expAuditPub.publishHostCommandEvent(DEFAULT_USER,
          HOST_NAME, HOST_ID, HOST_CMD_NAME, cmdId,
          cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(HOST_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    /**
     * Any command whose name equals this command's name gets a mock handler reporting the given
     * event code, so the event code in published events is fixed by the test.
     */
    private static void addCmdHandler(ServiceHandlerRegistry mockShr,
        DbCommand cmd, CommandEventCode code) {
      CommandHandler mockCh = mock(CommandHandler.class);
      when(mockCh.getCommandEventCode()).thenReturn(code);
      final String cmdName = cmd.getName();
      ArgumentMatcher<DbCommand> cmdArgMatcher = new ArgumentMatcher<DbCommand>() {
        // Objects.equal makes a null name match only another null name instead of throwing.
        public boolean matches(Object argument) {
          DbCommand c = (DbCommand)argument;
          return Objects.equal(c.getName(), cmdName);
        }
      };
      doReturn(mockCh).when(mockShr).getCommandHandler(
          (DbCommand)argThat(cmdArgMatcher));
    }

    private static void validateCmdDbAudit(final long cmdId,
        final long numAudits,
        final Enums.AuditType auditType,
        final String auditStr) {
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCommand cmd = cmfEM.findCommand(cmdId);
            // The count must match exactly, and at least one row must have the audit type and
            // contain both auditStr and the command name, or the test fails.
            List<DbAudit> audits = cmfEM.findAudit("commandId", cmdId);
            assertEquals(numAudits, audits.size());
            for (DbAudit audit : audits) {
              if (auditType == audit.getAuditTypeEnum() &&
                  audit.getMessage().contains(auditStr) &&
                  audit.getMessage().contains(cmd.getName())) {
                return;
              }
            }
            fail("No matching audit found");
          }
      });
    }

    /**
     * Relies on EventCode having a constant with the same name as each CommandEventCode used;
     * valueOf throws IllegalArgumentException otherwise.
     */
    private static EventCode toEventCode(CommandEventCode cmdEvCode) {
      return EventCode.valueOf(cmdEvCode.toString());
    }

    /**
     * Throws if nothing has been published, because get(-1) is out of range.
     */
    private static Event getLastEvent(MockEventPublisher mockPub) {
      return mockPub.getEvents().get(mockPub.getEvents().size()-1);
    }

    private static void validateEvent(Event exp, Event act) {
      assertEquals(exp.getContent(), act.getContent());
      // The failure message shows the map difference so a mismatch names the differing attributes.
      assertTrue("Difference in event attributes - "+
          Maps.difference(exp.getAttributes(), act.getAttributes()),
          exp.getAttributes().equals(act.getAttributes()));
    }
  }

  /**
   * A unit test for the regular expression that determines if a rackname is
   * considered valid.
   */
  @Test
  public void testRackRe() {
    // Valid rack
    assertTrue(OperationsManagerImpl.VALID_RACK.matcher("/valid").matches());

    // no whitespace
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("/trailingwhitespace ").matches());
    // Fails for the missing leading slash; the trailing space is a second reason.
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("noleadingslash/trailingwhitespace").matches());

    // allow multiple hierarchies
    assertTrue(OperationsManagerImpl.VALID_RACK.matcher("/lots/of/h/i/e/a/r/c/h/y").matches());

    // must not end in a slash
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("/notrailingcomponent/").matches());

    // special characters are rejected
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("/funny***business/").matches());

    // Further rack strings that must be accepted, including ones with
    // dots, dashes and underscores.
    List<String> validRacks = Lists.newArrayList(
        "/00",
        "/0000",
        "/x0",
        "/x00",
        "/x-00",
        "/x0-0",
        "/x0-00",
        "/x00x0x0",
        "/xx00",
        "/xx-00",
        "/xx-000000",
        "/xx/0000000000000",
        "/xx0/xxxx0",
        "/xx0/xxxx00",
        "/xx0/xxxx-xx00",
        "/xxx",
        "/xxx0/0xx",
        "/xxx00.xx00.xx000",
        "/xxx0x0",
        "/xxx0/x0",
        "/xxx0x0xxxx0",
        "/xxxx0",
        "/xxxx00",
        "/xxx-x00",
        "/xxx-x0-0",
        "/xxxx-00",
        "/xxxx000",
        "/xxxx0xxxx00",
        "/xxxx-xx00",
        "/xxxxxxx",
        "/xxxxxxx0",
        "/xxxxxxx/xxx",
        "/xxxxxxx/xxxx0",
        "/xxxxxxx/xxxx000",
        "/xxx/xxx_xxxxxx_0"
        );

    // Each rack is reported by name so a failure shows which string was rejected.
    for (String r : validRacks) {
      assertTrue("Rack " + r + " should have passed.",
          OperationsManagerImpl.VALID_RACK.matcher(r).matches());
    }
  }
}
