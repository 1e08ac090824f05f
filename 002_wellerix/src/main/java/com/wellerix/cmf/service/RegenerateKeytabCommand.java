/*
 * Builds the work to regenerate keytabs for chosen roles of a service. It fails unless roles are
 * given and each is stopped or has no state. It then runs a sequence: first delete every chosen
 * role's keytab as one scattered step, then, only if the service handler says the service needs
 * credentials, run the global GenerateCredentials command.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Regenerate keytabs of roles of a service.
 */
public class RegenerateKeytabCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  final public static String COMMAND_NAME = "RegenerateKeytab";

  /**
   * Only used to ask whether the target service needs credentials, which decides if the second
   * step is added.
   */
  final private ServiceHandler sh;

  protected RegenerateKeytabCommand(ServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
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
  public CmdWork constructWork(DbService target, SvcCmdArgs args)
      throws CmdNoopException {
    // A null or empty role list is rejected with an error, not treated as a no-op.
    if (args.targetRoles == null || args.targetRoles.isEmpty()) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of("message.command.service.regenerateKeytab.noRoles"));
    } else {
      // Check that all the roles are stopped (or have no state).
      List<CmdStep> steps = Lists.newArrayList();
      List<CmdWork> delWorks = Lists.newArrayList();
      for (DbRole r : args.targetRoles) {
        // One role in any other state, such as running, aborts the whole command before any work
        // is built.
        if (r.getConfiguredStatusEnum() != RoleState.STOPPED &&
            r.getConfiguredStatusEnum() != RoleState.NA) {
          throw new CmdWorkCreationException(
              MessageWithArgs.of("message.command.service.regenerateKeytab.badState",
                  r.getDisplayName(), r.getConfiguredStatusEnum().toString()));
        }
        delWorks.add(DeleteKeytabCmdWork.of(r));
      }

      // ScatterCmdWork groups the per-role deletions into one step; SeqCmdWork below makes
      // credential generation wait until this step is done.
      steps.add(CmdStep.of(ScatterCmdWork.of(delWorks),
          MessageWithArgs.of("message.command.service.regenerateKeytab.deleteKeytab")));

      // Uses the entity manager bound to the current context, not one passed in.
      if (sh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(),
          target)) {
        steps.add(CmdStep
            .of(ExecGlobalCmdWork.of("GenerateCredentials",
                BasicCmdArgs.of()),
                MessageWithArgs
                .of("message.command.service.regenerateKeytab.genCredentials")));
      }

      return SeqCmdWork.of(steps);
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.regenerateKeytab";
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    return null;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.REGENERATE_KEYTABS;
  }
}
