/*
 * Base for role commands whose work runs through CmdWork. It supplies the role-level pieces shared
 * by every such command: the active-command check, the confirmation text, the validation scopes,
 * the context entities and the authorization scope, all derived from the target role or the
 * command's role.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Base class for working with CmdWork based commands for a
 * particular role.
 *
 */
public abstract class AbstractRoleCmdWorkCommand<A extends CmdArgs>
  extends CmdWorkCommand<DbRole, A>
  implements RoleCommandHandler<A> {

  protected AbstractRoleCmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * The check runs against the role's service, limited to this one role, and the parent command is
   * passed along so it can be told apart from other active commands.
   */
  @Override
  protected boolean hasActiveCommands(final DbRole target,
      final A args,
      final DbCommand parent) {
    return CommandUtils.hasActiveCommands(target.getService(),
        ImmutableSet.of(target),
        parent);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole target, A args)
  {
    // The warning comes from getConfirmCommandWarning, which subclasses can override. Its default
    // of null means the confirmation carries no warning.
    return ConfirmCommandInfo.create(
            I18n.t("message.roleInstance.commandConfirm", getDisplayName(),
                    target.getDisplayName()), getConfirmCommandWarning(target,
                    args));
  }

  protected String getConfirmCommandWarning(DbRole role, A args) {
    return null;
  }

  @Override
  public Set<ConfigScope> getValidationScopes()
  {
    return ImmutableSet.of(ConfigScope.CLUSTER, ConfigScope.SERVICE,
                           ConfigScope.ROLE);
  }

  /**
   * The context is the command's role alone.
   */
  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em,
                                                DbCommand command) {
    return ImmutableList.of(command.getRole());
  }

  @Override
  public AuthScope getAuthScope(DbCommand command)
  {
    // The arguments and transaction state are checked before the role is mapped to an
    // authorization scope.
    checkNotNullArgsAndTxState(command);
    return Authorizer.ROLE_TO_AUTHSCOPE.apply(
            command.getRole());
  }

}
