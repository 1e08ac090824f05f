/*
 * Deletes the keytab of every role on the named hosts, then runs the global GenerateCredentials
 * command, as two sequential steps. Construction refuses to build any work if the host list is
 * empty or if any role there is configured in a state other than STOPPED or NA. The delete works
 * for all roles are gathered into one scatter step.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.collect.Lists;

import java.util.List;

public class HostsRegenerateKeytabCommand
    extends AbstractGlobalCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "HostsRegenerateKeytab";

  protected HostsRegenerateKeytabCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_REGENERATE_KEYTAB;
  }

  @Override
  public CmdWork constructWork(DbNull target, CmdArgs args)
      throws CmdNoopException {
    List<String> hostNames = args.getArgs();
    // With no host names there is nothing to regenerate, so work creation fails with a message
    // instead of producing an empty flow.
    if (hostNames.isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.command.hostsRegenerateKeytab.noHosts"));
    }

    List<CmdStep> steps = Lists.newArrayList();

    List<CmdWork> delWorks = Lists.newArrayList();
    for (DbRole r : CmfEntityManager
        .currentCmfEntityManager().findRolesOnHosts(null, hostNames)) {
      // Every role is checked before its delete work is added, and the first role in a disallowed
      // state aborts the whole construction. Example: a role configured as STARTED throws, and the
      // message carries its display name and that state's name.
      if (r.getConfiguredStatusEnum() != RoleState.STOPPED &&
          r.getConfiguredStatusEnum() != RoleState.NA) {
        throw new CmdWorkCreationException(MessageWithArgs.of(
            "message.command.hostsRegenerateKeytab.badState", r.getDisplayName(),
            r.getConfiguredStatusEnum().toString()));
      }
      delWorks.add(DeleteKeytabCmdWork.of(r));
    }
    // Deletion is placed before credential generation, so generation runs only after the delete
    // step in the sequence.
    steps.add(CmdStep.of(
        ScatterCmdWork.of(delWorks), MessageWithArgs.of(
            "message.command.hostsRegenerateKeytab.deleteKeytab")));

    // GenerateCredentials is called with empty arguments, so these host names are not passed to
    // it.
    steps.add(CmdStep.of(
        ExecGlobalCmdWork.of("GenerateCredentials",
        BasicCmdArgs.of()), MessageWithArgs.of(
        "message.command.hostsRegenerateKeytab.genCredentials")));

    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "hostsRegenerateKeytab";
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbNull target) {
    return null;
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    // Authorization is based on the host names stored in the command's arguments, so the user must
    // be authorized for each of those hosts.
    checkNotNullArgsAndTxState(cmd);
    return CommandUtils.getHostNamesAuthScope(cmd.getArguments());
  }
}
