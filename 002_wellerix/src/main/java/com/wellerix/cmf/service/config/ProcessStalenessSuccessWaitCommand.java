/*
 * Global command whose only work is a ProcessStalenessSuccessWaitCmdWork, which waits until the
 * staleness detector reports a successful check. It is always available and marked internal.
 * Unlike ProcessStalenessCheckCommand, it does not override isHidden, so it keeps the base class's
 * setting.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

public class ProcessStalenessSuccessWaitCommand
    extends AbstractGlobalCmdWorkCommand<BasicCmdArgs> {

  public static final String COMMAND_NAME = "ProcessStalenessSuccessWaitCommand";

  public ProcessStalenessSuccessWaitCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbNull target, BasicCmdArgs args)
    throws CmdNoopException {
    return new ProcessStalenessSuccessWaitCmdWork();
  }

  @Override
  protected String getMsgKeyInfix() {
    // Matches the configStalenessSuccessWait part of the wait work's message keys.
    return "configStalenessSuccessWait";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CONFIG_STALENESS_SUCCESS_WAIT;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
