/*
 * Exposes a one-off role command as a service command: it picks one role of the configured type
 * and runs the wrapped role command on it as a child of the service command. isAvailable and
 * executeImpl use the same selection. The first role in the set's iteration order whose configured
 * status equals the wrapped command's required state is chosen, or the first role if no state is
 * required. update copies the single child's result onto the parent, and prepareForRetry delegates
 * the child's retry to the wrapped command. Display name, help, purpose, event code and authority
 * all come from the wrapped command.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that runs a role command on a service. The actual implementation
 * delegates to a specific AbstractOneOffRoleCommand. If there are multiple
 * instances of the specified role type, the first one in the required role
 * state is used (except for role command retries - then the wrapped command
 * prepares the retry of the previous child command).
 * If there is no role of the requested type, this command is unavailable.
 */
public class RoleCommandServiceWrapper extends AbstractServiceCommand<SvcCmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(RoleCommandServiceWrapper.class);

  private final AbstractOneOffRoleCommand<CmdArgs> cmd;
  private final Enum<?> roleType;
  /**
   * Returned by isInternal. The three-argument constructor sets it to false.
   */
  private final boolean serviceLevelIsInternal;


  public RoleCommandServiceWrapper(ServiceDataProvider sdp,
                                   AbstractOneOffRoleCommand<CmdArgs> cmd,
                                   Enum<?> roleType) {
    this(sdp, cmd, roleType, false);
  }

  public RoleCommandServiceWrapper(ServiceDataProvider sdp,
                                   AbstractOneOffRoleCommand<CmdArgs> cmd,
                                   Enum<?> roleType, boolean serviceLevelIsInternal) {
    super(sdp);
    Preconditions.checkNotNull(cmd);
    Preconditions.checkNotNull(roleType);

    this.cmd = cmd;
    this.roleType = roleType;
    this.serviceLevelIsInternal = serviceLevelIsInternal;
  }

  private Set<DbRole> getRelevantRoles(DbService service) {
    return service.getRolesWithType(roleType.name());
  }

  @Override
  public final boolean isAvailable(DbService service) {
    // Only roles in the wrapped command's required state (if any) are eligible.
    DbRole eligibleRole = null;
    for (DbRole role : getRelevantRoles(service)) {
      if (cmd.getRequiredRoleState() == null ||
          cmd.getRequiredRoleState() == role.getConfiguredStatusEnum()) {
        eligibleRole = role;
        break;
      }
    }
    // If no role matches, the wrapped command's isAvailable is never consulted.
    return eligibleRole != null && cmd.isAvailable(eligibleRole);
  }

  @Override
  protected final void executeImpl(DbCommand cmd, DbService service, Set<DbRole> rolesArg, SvcCmdArgs arg) {
    List<String> arguments = arg.getArgs();
    // The wrapper accepts no arguments; any argument fails the command without creating a child.
    if (arguments.size() > 0) {
      cmd.fail(I18n.t("message.command.expectedNoArguments", getDisplayName()));
      return;
    }

    DbRole roleToUse = null;
    Set<DbRole> roles = getRelevantRoles(service);
    if (roles.isEmpty()) {
      cmd.fail(I18n.t("message.command.service.roleCmdWrapper.noRoles",
          Humanize.humanizeRoleType(roleType.name())));
      return;
    }

    // And we repeat the same search. In other words, if isAvailable would have
    // found a role to execute the command on, then here it can happen too.
    for (DbRole role : roles) {
      if (this.cmd.getRequiredRoleState() == null ||
          this.cmd.getRequiredRoleState() == role.getConfiguredStatusEnum()) {
        roleToUse = role;
        break;
      }
    }
    // Throws NullPointerException when roles of the type exist but none is in the required state.
    // The selection matches isAvailable, so this happens only if role states changed after
    // availability was checked.
    Preconditions.checkNotNull(roleToUse);

    // The child runs with empty arguments and the service command as its parent. It is then added
    // to the children and persisted, so update and prepareForRetry find exactly one child.
    DbCommand child = sdp.getServiceHandlerRegistry().executeRoleCommand(roleToUse, this.cmd.getName(), BasicCmdArgs.of(), cmd);

    cmd.getChildren().add(child);
    CmfEntityManager.currentCmfEntityManager().persistCommand(child);
    LOG.info("Added {} command to service {}.", getName(), service);
  }

  @Override
  public final void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public final void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // getOnlyElement throws if there is no child or more than one, so update relies on executeImpl
    // having added one.
    DbCommand child = Iterables.getOnlyElement(command.getChildren());
    if (child.isActive()) {
      LOG.info("{} command ({}) is still active on service {}.",
          getName(), command.getId(), command.getService());
    } else {
      LOG.info("{} command ({}) has finished on service {}.",
          getName(), command.getId(), command.getService());
      // The parent takes the child's success flag and result message once the child is no longer
      // active.
      command.finish(CommandState.FINISHED,
          child.isSuccess(),
          child.getResultMessage());
    }
  }

  @Override
  public String getName() {
    return constructName(cmd.getName());
  }

  @Override
  public String getDisplayName() {
    return cmd.getDisplayName();
  }

  @Override
  public String getHelp() {
    return cmd.getHelp();
  }

  @Override
  public CommandPurpose getPurpose() {
    return cmd.getPurpose();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return cmd.getCommandEventCode();
  }

  @Override
  protected String getConfirmCommandWarning(DbService target, SvcCmdArgs args) {
    // Unlike execution, this takes the first role without checking the required state. It returns
    // null when the service has no role of the type.
    DbRole role = Iterables.getFirst(getRelevantRoles(target), null);
    if (role == null) {
      return null;
    }
    return cmd.getConfirmCommandWarning(role, BasicCmdArgs.of());
  }

  @Override
  public String getAuthority() {
    return cmd.getAuthority();
  }

  public static String constructName(String roleCmdName) {
    // For example, "Restart" becomes "RestartServiceCommand".
    return roleCmdName + "ServiceCommand";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand dbCmd, boolean dryRun) {
    retryPreconditions(dbCmd);
    Set<DbCommand> children = dbCmd.getChildren();
    // If execution failed before a child existed, the whole command is retried as is.
    if (children.isEmpty()) {
      // The child command was never created.
      return simpleRetry(dbCmd, dryRun);
    }

    DbCommand child = Iterables.getOnlyElement(children);
    DbCommand retryChild = cmd.prepareForRetry(child, dryRun);
    // On a dry run the wrapped command is still asked about the child, but the parent's children
    // are left untouched.
    if (dryRun) {
      return dbCmd;
    }
    if (retryChild == null) {
      return simpleRetry(dbCmd, dryRun);
    }

    // The old child is swapped for its retry so the parent still has exactly one child.
    children.remove(child);
    children.add(retryChild);
    return dbCmd;
  }

  @Override
  public boolean isInternal() {
    return serviceLevelIsInternal;
  }
}
