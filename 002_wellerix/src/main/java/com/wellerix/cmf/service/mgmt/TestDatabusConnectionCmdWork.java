/*
 * Defines the one-off process work that runs a databus connection test for one role, identified by
 * its roleId. Before the process is created, it makes sure the role's internal user exists, sets
 * the process to run as that role, and points it at mgmt/mgmt.sh with the single argument
 * "test-dbus-connection". That argument is also the process name. The role's state is left as it
 * is both during and after the run.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

public class TestDatabusConnectionCmdWork extends  OneOffRoleProcCmdWork{
  private static final String PROCESS_ARG = "test-dbus-connection";
  private static final String DBUS_TEST_CONNECTION_PROGRAM = "mgmt/mgmt.sh";

  private TestDatabusConnectionCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.testDatabusConnection.name");
  }

  @Override
  public String getProcessName() {
    return PROCESS_ARG;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process,
                                       DbRole role) {
    // A role that has never started may not have its internal user yet.
    if (!role.getHasEverStarted()) {
      // The cast requires the registry to return a DaemonRoleHandler for this role, or a
      // ClassCastException is thrown.
      HandlerUtil.createOrUpdateInternalUser(ctx.getCmfEM(),
          (DaemonRoleHandler)ctx.getServiceDataProvider().getServiceHandlerRegistry()
          .getRoleHandler(role),
          ctx.getServiceDataProvider(), role);
    }

    ctx.getServiceDataProvider().getProcessHelper().runAsRole(process, role);
    process.setProgram(DBUS_TEST_CONNECTION_PROGRAM);
    // The launch script takes this argument, which is the same string returned as the process
    // name.
    process.setArguments(ImmutableList.of(PROCESS_ARG));
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    // Leave the role state unchanged.
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
                                               CmdWorkCtx ctx) {
    // Leave the role state unchanged.
    return null;
  }

  /**
   * The parameter becomes roleId; TestDatabusConnectionCommand passes the target role's id.
   */
  public static TestDatabusConnectionCmdWork of(Long masterId) {
    return new TestDatabusConnectionCmdWork(masterId);
  }
}
