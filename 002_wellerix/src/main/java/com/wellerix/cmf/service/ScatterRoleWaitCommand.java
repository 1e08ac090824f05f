/*
 * Builds a two-step work for an internal service command. The first step waits until the listed
 * commands are done on each target role, and the second then runs one role command on all those
 * roles. Both steps come from the same target role list, so each role gets exactly one wait work
 * and one exec work. The wait step's works are scattered and wrapped in a polling wait, and the
 * exec works are scattered together.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.ScatterRoleWaitCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.PollingWaitCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A service-level command that waits until the specified commands on the
 * target roles are finished and then scatters a role command to those roles.
 */
public class ScatterRoleWaitCommand extends AbstractServiceCmdWorkCommand<ScatterRoleWaitCmdArgs> {

  public static final String COMMAND_NAME = "ScatterRoleCmdWithWait";

  /**
   * The service handler argument is accepted but not kept.
   */
  public ScatterRoleWaitCommand(ServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // No event code is reported for this command.
    return null;
  }

  @Override
  public CmdWork constructWork(DbService target, ScatterRoleWaitCmdArgs args)
      throws CmdNoopException {
    List<CmdWork> waitWorks = Lists.newArrayList();
    List<CmdWork> cmdWorks = Lists.newArrayList();

    // An empty targetRoles list produces two steps whose scatters contain no works.
    for (DbRole r : args.targetRoles) {
      waitWorks.add(RoleCommandWaitCmdWork.of(r, args.getCmdsToWaitFor()));
      cmdWorks.add(ExecRoleCmdWork.of(r, args.getCmdToRun(), BasicCmdArgs.of(args.getArgs())));
    }

    // The wait step's message joins the waited-for command names with '/', so waiting for "Start"
    // and "Restart" shows "Start/Restart".
    return SeqCmdWork.of(
        CmdStep.of(PollingWaitCmdWork.of(ScatterCmdWork.of(waitWorks)),
            MessageWithArgs.of("message.command.scatterRoleWait.waitStep", Joiner.on('/')
                .join(args.getCmdsToWaitFor()))),
        CmdStep.of(ScatterCmdWork.of(cmdWorks),
            MessageWithArgs.of("message.command.scatterRoleWait.cmdStep", args.getCmdToRun())));
  }

  @Override
  protected String getMsgKeyInfix() {
    return "scatterRoleWait";
  }

  @Override
  public boolean isAvailable(DbService target) {
    // ScatterRoleWaitCmd works for all services.
    return true;
  }

  @Override
  public boolean isInternal() {
    // This may not be invoked through the UI.
    return true;
  }

  @Override
  public boolean isExclusive() {
    // Not exclusive, so it does not claim the service for itself.
    return false;
  }
}
