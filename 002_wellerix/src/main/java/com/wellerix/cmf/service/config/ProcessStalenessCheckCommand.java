/*
 * Global command that wraps the staleness check: each run constructs a new
 * ProcessStalenessCheckCmdWork, whose update applies the detector's result. The command is always
 * available and is flagged internal and hidden. Its COMMAND_NAME is also the key
 * ProcessStalenessCheckCmdWork uses to find this handler when it aborts a cancelled check.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

public class ProcessStalenessCheckCommand
    extends AbstractGlobalCmdWorkCommand<BasicCmdArgs> {

  public static final String COMMAND_NAME = "ProcessStalenessCheckCommand";

  public ProcessStalenessCheckCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbNull target, BasicCmdArgs args)
    throws CmdNoopException {
    return new ProcessStalenessCheckCmdWork();
  }

  @Override
  protected String getMsgKeyInfix() {
    // Matches the configStalenessCheck part of the message keys used by the work.
    return "configStalenessCheck";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CONFIG_STALENESS_CHECK;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
