package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * A base class for service commands of type {@link CmdWorkCommand}.
 */
public abstract class AbstractServiceCmdWorkCommand<A extends SvcCmdArgs>
        extends CmdWorkCommand<DbService, A> implements ServiceCommandHandler<A> {

  protected AbstractServiceCmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * A service command should not be executed while its target role instances
   * have active commands.
   */
  @Override
  protected boolean hasActiveCommands(DbService target, A args, DbCommand parent) {
    // The command's own target roles and name are passed so active-command detection is limited to
    // those roles.
    return CommandUtils.hasActiveCommandsSkipReplication(target, args.targetRoles, parent,
            getName());
  }

  /**
   * By default service-commands are NOT applicable to all role-instances.
   */
  @Override
  public boolean isApplicableToAllRoleInstances() {
    return false;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(
          DbService target, A args) {
    // An empty target role set asks for confirmation on the whole service; otherwise the message
    // names only the selected role instances.
    if (args.targetRoles == null || args.targetRoles.isEmpty()) {
      return ConfirmCommandInfo.i18n("message.service.commandConfirm",
              getDisplayName(), target.getDisplayName());
    } else {
      return ConfirmCommandInfo.i18n("message.roleInstances.commandConfirm",
              getDisplayName());
    }
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    CmdArgs cmdArgs = CommandUtils.getCmdArguments(cmd);
    // Arguments that are null or not service arguments also fall back to the service as the
    // context.
    if (cmdArgs != null && cmdArgs instanceof SvcCmdArgs) {
      SvcCmdArgs svcCmdArgs = (SvcCmdArgs) cmdArgs;
      // No target role IDs means the command applies to the whole service.
      if (svcCmdArgs.targetRoleIds.isEmpty()) {
        return ImmutableList.of(cmd.getService());
      } else {
        // Get all of the service's roles:
        Set<DbRole> allServiceRoles = cmd.getService().getRoles();
        // Get the target roles for the command:
        Set<DbRole> targetRoles = ImmutableSet.copyOf(em.findRoles(Lists.newArrayList(svcCmdArgs.targetRoleIds)));
        // If they are the same, pass in the whole service as context.
        if (allServiceRoles.equals(targetRoles)) {
          return ImmutableList.of(cmd.getService());
        }
        // Otherwise pass in the individual roles as context.
        return em.findRoles(Lists.newArrayList(svcCmdArgs.targetRoleIds));
      }
    } else {
      return ImmutableList.of(cmd.getService());
    }
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return Authorizer.SERVICE_TO_AUTHSCOPE.apply(cmd.getService());
  }
}
