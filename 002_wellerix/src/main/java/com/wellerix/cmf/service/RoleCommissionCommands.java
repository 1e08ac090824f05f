/*
 * Role-level decommission, recommission and recommission-with-start commands. Each one runs the
 * service command for its purpose with an argument list holding just the target role. The shared
 * base looks up that service command through the role handler's service handler on every call.
 * Display name, help, event code and base availability come from the service command, and each
 * subclass adds a commission-state gate. All three use the authority "AUTH_DECOMMISSION_OTHER" and
 * declare no validation scopes.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

/**
 * Role-level decommission and recommission commands that delegate to the
 * matching service-level command of the role's service.
 **/
public class RoleCommissionCommands {
  /**
   * Holds the purpose that selects the service command and the role command name used for getName
   * and message keys.
   */
  private static abstract class AbstractRoleCommissionCommand
      extends AbstractRoleCmdWorkCommand<CmdArgs> {
    private final CommandPurpose commandPurpose;
    private final RoleHandler rh;
    private final String roleCmdName;

    protected AbstractRoleCommissionCommand(RoleHandler rh,
                                            ServiceDataProvider sdp,
                                            CommandPurpose commandPurpose,
                                            String roleCmdName) {
      super(sdp);
      this.rh = rh;
      this.commandPurpose = commandPurpose;
      this.roleCmdName = roleCmdName;
    }

    @Override
    public CommandPurpose getPurpose() {
      return commandPurpose;
    }

    @Override
    public boolean isAvailable(DbRole target) {
      // The role is available only when the matching service command is available on the role's
      // service. Subclasses AND a commission-state check onto this.
      return getServiceCommand().isAvailable(target.getService());
    }

    @Override
    public String getName() {
      return roleCmdName;
    }

    @Override
    public String getDisplayName() {
      return getServiceCommand().getDisplayName();
    }

    @Override
    public String getHelp() {
      return getServiceCommand().getHelp();
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return getServiceCommand().getCommandEventCode();
    }

    @Override
    public CmdWork constructWork(DbRole target, CmdArgs args)
        throws CmdNoopException {
      // The target is the only element of the service command's arguments, so the service-level
      // command acts on this role alone.
      return ExecSvcCmdWork.of(target.getService(),
          getServiceCommand().getName(),
          SvcCmdArgs.of(ImmutableList.of(target)));
    }

    @Override
    protected String getMsgKeyInfix() {
      // For example, "RoleDecommission" becomes "roleDecommission".
      return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, roleCmdName);
    }

    @Override
    public Set<ConfigScope> getValidationScopes() {
      return Collections.emptySet();
    }

    private ServiceCommandHandler<?> getServiceCommand() {
      // Looked up on each call rather than stored, so it follows whatever command the service
      // handler returns for the purpose.
      return rh.getServiceHandler().getServiceCommand(commandPurpose);
    }

    @Override
    public String getAuthority() {
      return "AUTH_DECOMMISSION_OTHER";
    }
  }

  public static class RoleDecommissionCommand
      extends AbstractRoleCommissionCommand {
    public RoleDecommissionCommand(RoleHandler rh,
                                   ServiceDataProvider sdp) {
      super(rh, sdp, CommandPurpose.DECOMMISSION, "RoleDecommission");
    }

    @Override
    public boolean isAvailable(DbRole target) {
      // Offered only for roles that are fully commissioned.
      return super.isAvailable(target) &&
          target.getCommissionState() == CommissionState.COMMISSIONED;
    }
  }

  public static class RoleRecommissionCommand
      extends AbstractRoleCommissionCommand {
    /**
     * Recommission is offered both while decommissioning is under way and after it has finished.
     */
    private static final Set<CommissionState> AVAILABLE_STATES =
        ImmutableSet.of(CommissionState.DECOMMISSIONING,
            CommissionState.DECOMMISSIONED);

    public RoleRecommissionCommand(RoleHandler rh,
                                   ServiceDataProvider sdp) {
      super(rh, sdp, CommandPurpose.RECOMMISSION, "RoleRecommission");
    }

    @Override
    public boolean isAvailable(DbRole target) {
      return super.isAvailable(target) &&
          AVAILABLE_STATES.contains(target.getCommissionState());
    }
  }

  public static class RoleRecommissionWithStartCommand
      extends AbstractRoleCommissionCommand {
    public static final String COMMAND_NAME = "RoleRecommissionWithStart";

    private static final Set<CommissionState> AVAILABLE_STATES =
        ImmutableSet.of(CommissionState.DECOMMISSIONING,
            CommissionState.DECOMMISSIONED);

    public RoleRecommissionWithStartCommand(RoleHandler rh,
                                            ServiceDataProvider sdp) {
      super(rh, sdp, CommandPurpose.RECOMMISSION_WITH_START, COMMAND_NAME);
    }

    @Override
    public boolean isAvailable(DbRole target) {
      return super.isAvailable(target) &&
          AVAILABLE_STATES.contains(target.getCommissionState());
    }

    @Override
    public boolean isInternal() {
      // Marks this variant internal, unlike the other two commands.
      return true;
    }
  }
}
