/*
 * Base for role commands that run directly rather than through CmdWork. The final execute method
 * runs the checks and creates the command in a fixed order: first the exclusivity check, then the
 * target health check, then creating and persisting the command, and only then executeImpl. A
 * failed check returns a command already marked failed instead of throwing. It also builds the
 * message used when a command cannot run in the role's configured state.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Base class for all role commands.
 */
@Deprecated
public abstract class AbstractRoleCommand<A extends CmdArgs>
  extends AbstractCommandHandler<DbRole, A>
  implements RoleCommandHandler<A> {

  /**
   * The key declares four arguments, matching the four values that
   * getUnavailableMessageForRoleState passes in order.
   */
  @VisibleForTesting
  public static final I18nKey UNAVAILABLE_FOR_CONFIGURED_ROLE_STATE = new I18nKey() {
    @Override
    public String getKey() {
      return "message.command.role.unavailableForRoleState";
    }

    @Override
    public int getNumArgs() {
      return 4;
    }
  };

  /**
   * The arguments are the command's display name, the role's display name, the localized required
   * state and the localized configured state of the role.
   */
  protected MessageWithArgs getUnavailableMessageForRoleState(
    RoleState roleState, DbRole target) {
    return MessageWithArgs.of(
      UNAVAILABLE_FOR_CONFIGURED_ROLE_STATE,
      getDisplayName(), target.getDisplayName(), I18n.t(roleState.resourceId),
      I18n.t(target.getConfiguredStatusEnum().resourceId));
  }

  protected AbstractRoleCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public final DbCommand execute(DbRole target, A args, DbCommand parent) {
    // Prevent multiple commands from running concurrently if the command is
    // only allowed to run singly.
    if (isExclusive() && hasActiveCommands(target, parent)) {
      return CommandUtils.createFailedCommand(getName(), target,
        "There is already a pending command on this role.", parent);
    }

    MessageWithArgs healthErr = checkTargetHealth(target);
    if (healthErr != null) {
      // The health message is localized into the failure text.
      return CommandUtils.createFailedCommand(getName(), target, I18n.t(healthErr), parent);
    }

    DbCommand cmd = CommandUtils.createCommand(target, getName());
    cmd.setParent(parent);
    // The command is persisted and linked to its parent before executeImpl runs, so the subclass
    // always receives a stored command.
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);

    executeImpl(cmd, target, args);
    return cmd;
  }

  /**
   * Called only after every check in execute has passed, with the persisted command.
   */
  protected abstract void executeImpl(DbCommand cmd, DbRole target, A args);

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole target, A args)
  {
    return ConfirmCommandInfo.create(
            I18n.t("message.roleInstance.commandConfirm", getDisplayName(),
                    target.getDisplayName()), getConfirmCommandWarning(target, args));
  }

  protected String getConfirmCommandWarning(DbRole role, A args) {
    return null;
  }

  @Override
  public Set<ConfigScope> getValidationScopes()
  {
    return ImmutableSet.of(ConfigScope.CLUSTER, ConfigScope.SERVICE, ConfigScope.ROLE);
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand command) {
    return ImmutableList.of(command.getRole());
  }

  @Override
  public AuthScope getAuthScope(DbCommand command)
  {
    checkNotNullArgsAndTxState(command);
    return Authorizer.ROLE_TO_AUTHSCOPE.apply(command.getRole());
  }
}
