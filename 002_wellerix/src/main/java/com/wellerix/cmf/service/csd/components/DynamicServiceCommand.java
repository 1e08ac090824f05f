/*
 * Runs one role command over roles of a single type in a service, as configured by a service
 * command descriptor. checkAvailabilityImpl and constructWork share two guards. First, an optional
 * role type (minimum instance count zero) with no instances is skipped. Second, the role command's
 * required state filters candidate roles. The run mode picks the roles to run on: every match
 * (ALL), the first match (SINGLE), or the matches among the caller's target roles (TARGET).
 * Several picks are fanned out through a scatter work.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.csd.descriptors.RoleCommandDescriptor;
import com.wellerix.csd.descriptors.ServiceCommandDescriptor;
import com.wellerix.csd.descriptors.components.RoleStateMapper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A {@link com.wellerix.cmf.service.ServiceCommand} that is defined dynamically based on
 * a {@link com.wellerix.csd.descriptors.ServiceCommandDescriptor} from a CSD.
 */
public class DynamicServiceCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  private final ServiceCommandDescriptor desc;
  /**
   * Only this descriptor's required role state is read here; the command actually run is named by
   * desc.getRoleCommand().
   */
  private final RoleCommandDescriptor roleCmdDesc;
  /**
   * Role type whose instances are searched; the factory passes the name of the role descriptor
   * that desc.getRoleName() resolves to.
   */
  private final String targetRoleName;

  public DynamicServiceCommand(ServiceDataProvider sdp,
                               ServiceCommandDescriptor desc,
                               RoleCommandDescriptor roleCmdDesc,
                               String roleName) {
    super(sdp);
    this.desc = desc;
    this.roleCmdDesc = roleCmdDesc;
    this.targetRoleName = roleName;
  }

  @Override
  public String getName() {
    return desc.getName();
  }

  @Override
  public String getDisplayName() {
    return desc.getLabel();
  }

  @Override
  public String getHelp() {
    return desc.getDescription();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DYNAMIC_SERVICE_COMMAND_EXECUTED;
  }

  /**
   * Always reports a role state change, whatever the descriptor contains.
   */
  @Override
  public boolean changesRoleState() {
    // TODO should we try and add another flag to determine this?
    // true by default...
    return true;
  }

  @Override
  public String getPublicName() {
    return getName();
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return true;
  }

  @Override
  public boolean isInternal() {
    return desc.isInternal();
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    // Without a required state any role qualifies, so the command is reported available without
    // further checks.
    if (roleCmdDesc.getRequiredRoleState() == null) {
      // no required state
      return null;
    }
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(target, desc.getRoleName());
    // if minInstanceCount is 0 and no roles with that type exist, Don't throw exception.
    if (rh.getMinInstanceCount() == 0 && target.getRolesWithType(targetRoleName).isEmpty()) {
      return null;
    }
    RoleState requiredState = RoleStateMapper.map(roleCmdDesc.getRequiredRoleState());
    // All three run modes share one test: available if at least one role of the type is in the
    // required state, otherwise a message naming the humanized role type and the required state.
    switch (desc.getRunMode()) {
      case ALL:
      case SINGLE:
      case TARGET:
        // make sure some role of this type is in the required state
        return CommandHelpers.anyRolesWithState(target.getRolesWithType(targetRoleName), requiredState)
            ? null
            : MessageWithArgs.of("message.csd.service.command.unavailable.noneInRequiredState",
            new String[]{Humanize.humanizeRoleType(targetRoleName), requiredState.toString()});
      default:
        // Any run mode outside the three handled values ends in a RuntimeException.
        throw new RuntimeException("Unexpected RunMode " + desc.getRunMode());
    }
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args)
      throws CmdNoopException {
    // Mapped once up front; a null result disables state filtering in every loop below.
    RoleState requiredState = RoleStateMapper.map(roleCmdDesc.getRequiredRoleState());
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(target, desc.getRoleName());
    // if minInstanceCount is 0 and no roles with that type exist, throw exception.
    if (rh.getMinInstanceCount() == 0 && target.getRolesWithType(targetRoleName).isEmpty()) {
      throw new CmdNoopException(
          MessageWithArgs.of("message.csd.service.command.optionalRole.not.available",
              new String[]{targetRoleName}));
    }
    switch (desc.getRunMode()) {
      // Each matching role gets its own ExecRoleCmdWork with empty arguments, and all of them run
      // through one scatter work; if nothing matches, the scatter receives an empty list.
      case ALL: {
        List<CmdWork> works = Lists.newArrayList();
        for (DbRole role : target.getRolesWithType(targetRoleName)) {
          if (requiredState == null || role.getConfiguredStatusEnum() == requiredState) {
            works.add(ExecRoleCmdWork.of(role, desc.getRoleCommand(), BasicCmdArgs.of()));
          }
        }
        return ScatterCmdWork.of(works);
      }
      // Uses the first matching role in the order getRolesWithType returns, regardless of host
      // state.
      case SINGLE:
        // TODO ideally we'd consider roles on live hosts first.
        for (DbRole role : target.getRolesWithType(targetRoleName)) {
          if ((requiredState == null || role.getConfiguredStatusEnum() == requiredState)) {
            return ExecRoleCmdWork.of(role, desc.getRoleCommand(), BasicCmdArgs.of());
          }
        }
        // Reached only when the loop found no role of the type in the required state.
        throw new CmdWorkCreationException(MessageWithArgs.of("message.csd.service.command.unavailable.noneInRequiredState",
            new String[]{Humanize.humanizeRoleType(targetRoleName),
                requiredState.toString()}));
      case TARGET: {
        List<CmdWork> works = Lists.newArrayList();
        // Only roles the caller explicitly targeted are considered; targets of another type or in
        // another state are skipped without error.
        for (DbRole role : args.targetRoles) {
          if (targetRoleName.equals(role.getRoleType())) {
            if (requiredState == null || requiredState.equals(role.getConfiguredStatusEnum())) {
              works.add(ExecRoleCmdWork.of(role, desc.getRoleCommand(), BasicCmdArgs.of()));
            }
          }
        }
        return ScatterCmdWork.of(works);
      }
      default:
        throw new RuntimeException("Unexpected run mode " + desc.getRunMode());
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    // Use a generic infix for all dynamic service commands
    return "dynamicServiceCommand";
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService target, SvcCmdArgs args) {
    // Failure and success messages both take the command label followed by the service name.
    return ImmutableList.of(desc.getLabel(), target.getName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService target, SvcCmdArgs args) {
    return ImmutableList.of(desc.getLabel(), target.getName());
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries are delegated to the base class's advancedRetry.
    return advancedRetry(cmd, dryRun);
  }
}
