/*
 * Restart commands for a whole service and for one role, both built as a stop step followed by a
 * start step that run in order. The service variant runs the service handler's STOP command only
 * when a checked role is running, then always runs its START command. The role variant runs the
 * bring-down command only when it is available, then always runs the bring-up command with the
 * caller's arguments. Both are offered only when at least one of the two states can be reached,
 * and both share the RESTART purpose and the same command name.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AbstractRestartCommands {

  /**
   * Returned by getName() in both nested commands, so service and role restarts share one command
   * name.
   */
  public static final String COMMAND_NAME = "Restart";

  /**
   * Service-wide restart, built from the handler's STOP and START commands, which are looked up by
   * purpose each time work is built.
   */
  public static class GenericRestartServiceCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

    private final ServiceHandler sh;

    public GenericRestartServiceCommand(
        ServiceHandler sh,
        ServiceDataProvider sdp) {
      super(sdp);
      this.sh = sh;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.RESTART;
    }

    @Override
    public boolean changesRoleState() {
      return true;
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_SERVICE_RESTARTED;
    }

    /**
     * True as soon as any role is configured RUNNING or STOPPED, so a service with no roles is
     * never available. A role belonging to a different service throws IllegalArgumentException.
     */
    @Override
    public boolean isAvailable(DbService service) {
      for (DbRole role : service.getRoles()) {
        Preconditions.checkArgument(role.getService().equals(service));

        RoleState cs = role.getConfiguredStatusEnum();
        if (cs == RoleState.RUNNING ||
            cs == RoleState.STOPPED) {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean isApplicableToAllRoleInstances() {
      return true;
    }

    @Override
    public Set<ConfigScope> getValidationScopes()
    {
      return ImmutableSet.of(ConfigScope.CLUSTER, ConfigScope.SERVICE);
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs arg)
        throws CmdNoopException {

      List<CmdStep> steps = Lists.newArrayList();
      // A null or empty target set falls back to every role of the service for the state check,
      // but the stop and start steps below still get arg.targetRoles exactly as passed.
      Set<DbRole> rolesToCheck = arg.targetRoles != null && !arg.targetRoles.isEmpty() ?
          arg.targetRoles : service.getRoles();
      boolean oneRunning = false;
      for (DbRole r : rolesToCheck) {
        RoleState rs = r.getConfiguredStatusEnum();
        if (rs == RoleState.RUNNING) {
          oneRunning = true;
        } else if (rs != RoleState.STOPPED && rs != RoleState.NA) {
          throw new CmdWorkCreationException(
              MessageWithArgs.of("message.command.service.restart.badState",
                  r.getDisplayName(), rs.toString()));
        }
      }
      // Example: roles {RUNNING, STOPPED} give a stop step then a start step; roles {STOPPED, NA}
      // give only the start step.
      if (oneRunning) {
        steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
            sh.getServiceCommand(CommandPurpose.STOP).getName(),
            SvcCmdArgs.of(arg.targetRoles))));
      }
      // For one specific service type, the start step is told to skip roles that are unavailable
      // rather than treat them as errors.
      boolean skipUnavailable = StringUtils.equals(service.getServiceType(), "KNOX");
      steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
          sh.getServiceCommand(CommandPurpose.START).getName(),
          SvcCmdArgs.of(arg.targetRoles),
          skipUnavailable)));
      return SeqCmdWork.of(steps);
    }

    @Override
    public ConfirmCommandInfo getConfirmCommandInfo(DbService service, SvcCmdArgs arg) {
      // Starts from the stop confirmation because a restart first stops the service.
      ConfirmCommandInfo info =
          AbstractBringUpBringDownCommands.GenericBringDownServiceCommand.makeConfirmCommandInfoForStop(service,
              arg, getDisplayName(), sdp);
      // A rolling restart is suggested only if the handler has such a command and its availability
      // check returns null, meaning it can run.
      if (sh.getServiceCommand(CommandPurpose.ROLLING_RESTART) != null
              && sh.getServiceCommand(CommandPurpose.ROLLING_RESTART).checkAvailability(service) == null) {
        info.suggestedAlternative = I18n.t(
                "message.command.service.restart.suggestRollingRestart");
      }
      return info;
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      return MessageWithArgs.of("message.command.service.restart.unavailable");
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.restart";
    }

    @Override
    public String getAuthority() {
      return sh.getAuthorityForPowerState();
    }

    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return simpleRetry(cmd, dryRun);
    }

  }


  /**
   * Restart for a single role, which runs the bring-down command and then the bring-up command in
   * one sequential flow command.
   */
  public static class GenericRestartRoleCommand extends AbstractRoleCommand<CmdArgs> {

    private final DaemonRoleHandler roleHandler;
    private final RoleCommandHandler<?> bringDown;
    private final GenericBringUpRoleCommand bringUp;

    public GenericRestartRoleCommand(
        DaemonRoleHandler roleHander,
        RoleCommandHandler<?> bringDown,
        GenericBringUpRoleCommand bringUp,
        ServiceDataProvider sdp) {
      super(sdp);
      this.roleHandler = roleHander;
      this.bringDown = bringDown;
      this.bringUp = bringUp;
    }

    @VisibleForTesting
    public SeqCmdWork constructWork(DbRole role, CmdArgs args) {

      List<CmdStep> steps = Lists.newArrayList();

      // A null availability message means bring-down can run. A role that cannot be brought down,
      // for example one already stopped, gets only the bring-up step.
      if (this.bringDown.checkAvailability(role) == null) {
        steps.add(CmdStep.of(ExecRoleCmdWork.of(
            role,
            this.bringDown.getName(),
            BasicCmdArgs.of())));
      }
      // A role with no service never skips unavailable targets, and the null check keeps
      // getServiceType from being called on a missing service.
      boolean skipUnavailable = role.getService() != null &&
          StringUtils.equals(role.getService().getServiceType(), "KNOX");
      steps.add(CmdStep.of(ExecRoleCmdWork.of(role, this.bringUp.getName(), args,
          skipUnavailable)));
      return SeqCmdWork.of(steps);
    }

    @Override
    protected void executeImpl(DbCommand cmd, DbRole role, CmdArgs args) {
      // The work is rebuilt from the role's current state each time the command executes, so the
      // steps match the state at that moment.
      SeqFlowCmd fcmd = SeqFlowCmd.of(cmd, constructWork(role, args));
      fcmd.setSuccessMsg(MessageWithArgs.of("message.command.role.restart.success"));
      fcmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
    }

    @Override
    public void update(CmfEntityManager cmfEm, DbCommand command) throws CommandException {
      // Progress and abort are delegated to the sequential flow, which tracks the stop and start
      // steps stored with the command.
      SeqFlowCmd.update(command, cmfEm, sdp);
    }

    @Override
    public void abort(DbCommand command) throws CommandException {
      SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
    }

    @Override
    public boolean changesRoleState() {
      return true;
    }

    @Override
    public String getHelp() {
      return I18n.t("message.command.role.restart.help");
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.RESTART;
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_ROLE_RESTARTED;
    }

    @Override
    public String getDisplayName() {
      return I18n.t("message.command.role.restart.name",
        Humanize.humanizeRoleType(roleHandler.getRoleName()));
    }

    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbRole target) {
      // A null message means available. The role counts as unavailable only when neither step can
      // run, and then the bring-up reason is reported. Example: bring-down unavailable and
      // bring-up available gives null, so the command is offered.
      MessageWithArgs bringDownAvail = this.bringDown.checkAvailability(target);
      MessageWithArgs bringUpAvail = this.bringUp.checkAvailability(target);
      if (bringDownAvail != null && bringUpAvail != null) {
        // Well, can't restart if both old and new states of the world are
        // unavailable.
        return bringUpAvail;
      } else {
        return null;
      }
    }

    @Override
    public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
      return ConfirmCommandInfo.i18n(
          "message.roleInstance.commandConfirm.restart",
          role.getDisplayName());
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      return MessageWithArgs.of("message.command.role.restart.unavailable");
    }

    @Override
    public String getAuthority() {
      return roleHandler.getAuthorityForPowerState();
    }

    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return simpleRetry(cmd, dryRun);
    }
  }
}
