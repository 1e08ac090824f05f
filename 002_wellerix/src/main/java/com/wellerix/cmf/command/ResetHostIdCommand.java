/*
 * An internal one-off host command that resets a host's identifier by running a support script on
 * that host as root, with the new id as its single argument. The base class drives the run through
 * the hooks here: the process name, the expected exit code 0, and the host health required
 * beforehand, GOOD. The display name and help text come from message keys.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.service.AbstractOneOffHostCommand;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

public class ResetHostIdCommand extends AbstractOneOffHostCommand<ResetHostIdCommandArgs> {

  public static final String COMMAND_NAME = "resetHostId";
  public static final String COMMAND_DISPLAY_NAME = "Reset Host Id";

  public static final String PROCESS_NAME = "host-id-reset";

  public ResetHostIdCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOST_RESET_ID;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.host.resetId.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.host.resetId.help");
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected int getExpectedExitCode() {
    return 0;
  }

  @Override
  protected Enums.ScmHealth getRequiredHostHealth() {
    return Enums.ScmHealth.GOOD;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected DbProcess makeProcess(DbHost host, ResetHostIdCommandArgs arguments) {
    // Builds the process the base class launches: named host-id-reset, run as user and group root,
    // with the script path relative to the agent's program root and newId as the only argument.
    DbProcess process = new DbProcess(getProcessName());
    setUserGroup(process, "root", "root");
    process.setProgram("support/reset_host_id.sh");
    List<String> args = Lists.newArrayList(arguments.newId);
    process.setArguments(args);
    return process;
  }
}
