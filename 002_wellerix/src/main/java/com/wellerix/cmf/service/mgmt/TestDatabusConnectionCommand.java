/*
 * Exposes the databus connection test as the role command "TestDatabusConnection", which
 * TelemetryPublisherRoleHandler registers. For a target role it builds a
 * TestDatabusConnectionCmdWork from the role's id. The command is offered only while the role's
 * configured status is STOPPED. Help and display texts come from message keys under
 * service.testDatabusConnection.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;

public class TestDatabusConnectionCommand
    extends AbstractRoleCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "TestDatabusConnection";

  public TestDatabusConnectionCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_TEST_DBUS_CONNECTION;
  }

  @Override
  public CmdWork constructWork(DbRole target,
                               CmdArgs args) throws CmdNoopException {
    // Only the role id is used, and args is ignored, so the work is the same for every invocation
    // on one role.
    return TestDatabusConnectionCmdWork.of(target.getId());
  }

  @Override
  protected String getMsgKeyInfix() {
    // Equals the middle part of the message keys used for the help text and the display name.
    return "service.testDatabusConnection";
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.testDatabusConnection.help");
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.testDatabusConnection.name");
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Only available while the role is stopped.
    return target.getConfiguredStatusEnum() == RoleState.STOPPED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.TELEMETRYPUBLISHER_TEST_DBUS_CONNECTION;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // A base of 120 seconds goes through getHBAdjustedTimeout, and its result is the timeout
    // actually used.
    return getHBAdjustedTimeout(120);
  }
}
