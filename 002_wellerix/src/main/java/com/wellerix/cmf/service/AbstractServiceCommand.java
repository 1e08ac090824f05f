/*
 * Runs a service command directly. execute() first rejects an exclusive command that would clash
 * with active commands, then rejects an unhealthy target, and otherwise creates and persists a
 * DbCommand before handing it to the subclass's executeImpl. Both rejections come back as failed
 * commands, not exceptions. Confirmation text, context and auth scope are all derived from the
 * target service.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base class for service commands.
 */
@Deprecated // should extend AbstractServiceCmdWorkCommand
public abstract class AbstractServiceCommand<A extends SvcCmdArgs> extends
    AbstractCommandHandler<DbService, A> implements ServiceCommandHandler<A> {

  protected AbstractServiceCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public final DbCommand execute(DbService service, A arg, DbCommand parent) {
    // An empty set stands in for missing args, so hasActiveCommands and executeImpl get no target
    // roles when arg is null.
    Set<DbRole> roles = Collections.emptySet();
    if (arg != null) {
      roles = arg.targetRoles;
    }

    // Check to see if there are any conflicting commands.
    if (isExclusive() && hasActiveCommands(service, roles, parent)) {
      // A conflict yields a failed command record instead of an exception, so callers always
      // receive a DbCommand.
      return CommandUtils.createFailedCommand(getName(), service,
          "There is already a pending command on this service.", parent);
    }

    // Check the health of the target service.
    MessageWithArgs healthErr = checkTargetHealth(service);
    if (healthErr != null) {
      return CommandUtils.createFailedCommand(getName(), service, I18n.t(healthErr), parent);
    }

    // Create the command and optionally add parent.
    DbCommand cmd = CommandUtils.createCommand(service, getName());
    cmd.setParent(parent);

    // Persist the command before executing it.
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);

    // Do the real execution.
    executeImpl(cmd, service, roles, arg);

    // Return the newly created command.
    return cmd;
  }

  /**
   * Called only after the command has been persisted and given its parent; roles is the args'
   * targetRoles, or an empty set when args were null.
   */
  protected abstract void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles, A args);

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return false;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService target, A args) {
    String msg;
    // No target roles means the whole service, so the prompt names the service; otherwise a
    // role-instance prompt is used.
    if (args.targetRoles == null || args.targetRoles.isEmpty()) {
      msg = I18n.t("message.service.commandConfirm",
        getDisplayName(), target.getDisplayName());
    } else {
      msg = I18n.t("message.roleInstances.commandConfirm",
        getDisplayName());
    }
    return ConfirmCommandInfo.create(msg, getConfirmCommandWarning(target, args));
  }

  /**
   * Subclasses override this to add a warning to the confirmation; null means no warning.
   */
  protected String getConfirmCommandWarning(DbService target, A args) {
    return null;
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em,
      DbCommand cmd) {
    // Unlike AbstractServiceCmdWorkCommand, target roles in the args are ignored here and the
    // context is only the service.
    return ImmutableList.of(cmd.getService());
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return Authorizer.SERVICE_TO_AUTHSCOPE.apply(cmd.getService());
  }

}
