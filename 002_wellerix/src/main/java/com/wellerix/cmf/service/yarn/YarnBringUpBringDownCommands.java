package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Container class for ordered start and stop commands for YARN. Resource
 * Managers are handled in a separate step from the remaining roles.
 */
public class YarnBringUpBringDownCommands {
  /**
   * Extends {@link AbstractServiceCmdWorkCommand} to provide common
   * code for both the bringUp and bringDown commands.
   */
  private abstract static class AbstractYarnOrderedStopStartCommand
  extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
    private final YarnServiceHandler sh;
    private final ServiceCommandHandler<?> ch;
    private final boolean rmFirst;

    protected AbstractYarnOrderedStopStartCommand(YarnServiceHandler sh,
        ServiceCommandHandler<?> ch, ServiceDataProvider sdp,
        boolean rmFirst) {
      super(sdp);
      this.sh = sh;
      this.ch = ch;
      this.rmFirst = rmFirst;
    }

    /**
     * Since an ExecSvcCmd is created directly, we simply return the
     * event code of the referenced command handler.
     */
    @Override
    public CommandEventCode getCommandEventCode() {
      return ch.getCommandEventCode();
    }

    @Override
    public CmdWork constructWork(DbService yarn, SvcCmdArgs arg)
        throws CmdNoopException {
      List<CmdStep> steps = Lists.newArrayList();
      // With no target roles, every role of the service is used. The RM removal below works on a
      // copy, so neither yarn.getRoles() nor arg.targetRoles changes.
      Set<DbRole> rolesToCheck = Sets.newHashSet((arg.targetRoles == null || arg.targetRoles.isEmpty())
          ? yarn.getRoles() : arg.targetRoles);

      Set<DbRole> rms = Sets.newHashSet();

      // find YARN Resource Managers.
      for (DbRole rm : sh.getResourceManagers(yarn)) {
        if (rolesToCheck.contains(rm)) {
          rms.add(rm);
          // remove RM so it doesn't get processed with other roles below.
          rolesToCheck.remove(rm);
        }
      }
      // A step is added only if its group has a role that needs acting on; if neither group does,
      // the sequence is empty.
      if (!rms.isEmpty() && checkActionableRoles(rms)) {
        steps.add(CmdStep.of(ExecSvcCmdWork.of(yarn, ch.getName(),
                SvcCmdArgs.of(rms))));
      }
      if (!rolesToCheck.isEmpty() && checkActionableRoles(rolesToCheck)) {
        // perform action on the remaining non-RM roles.
        steps.add(CmdStep.of(ExecSvcCmdWork.of(yarn, ch.getName(),
                SvcCmdArgs.of(rolesToCheck))));
      }
      // Steps are built RM-first; reversing gives the start order. For example, start runs
      // [others, RMs], while stop runs [RMs, others].
      if (!rmFirst) {
        steps = Lists.reverse(steps);
      }
      return SeqCmdWork.of(steps);
    }

    // Relies on the subcommands that actually make role state changes while this is running.
    @Override
    public boolean changesRoleState() {
      return true;
    }

    @Override
    public boolean isAvailable(DbService service) {
      return ch.isAvailable(service);
    }

    @Override
    public boolean isApplicableToAllRoleInstances() {
      return true;
    }

    /**
     * Retry is delegated to advancedRetry.
     */
    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return advancedRetry(cmd, dryRun);
    }

    /**
     * Check <code>roles</code> for applicability to bring up or bring down.
     *
     * @param roles Set of roles to check
     * @return <code>true</code> if the roles are suitable for performing either a
     * bringUp or bringDown command.
     */
    public abstract boolean checkActionableRoles(Collection<DbRole> roles);
  }

  /**
   * Stops the selected YARN roles (or all roles if none are selected):
   * Resource Managers first, followed by the remaining roles.
   */
  public static class YarnOrderedStopCommand extends AbstractYarnOrderedStopStartCommand {

    public static final String COMMAND_NAME = "YarnOrderedStop";

    protected YarnOrderedStopCommand(YarnServiceHandler sh,
        ServiceCommandHandler<?> ch, ServiceDataProvider sdp) {
      super(sh, ch, sdp, true);
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.bringDown";
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.STOP;
    }

    @Override
    public String getAuthority() {
      return "AUTH_POWER_OPS";
    }

    /**
     * Stop acts on a group only when at least one role in it is active.
     */
    @Override
    public boolean checkActionableRoles(Collection<DbRole> roles) {
      return CommandHelpers.isAnyRoleActive(roles);
    }
  }

  /**
   * Starts the selected YARN roles (or all roles if none are selected):
   * the non-RM roles first, followed by the Resource Managers.
   */
  public static class YarnOrderedStartCommand extends AbstractYarnOrderedStopStartCommand {

    public static final String COMMAND_NAME = "YarnOrderedStart";

    protected YarnOrderedStartCommand(YarnServiceHandler sh,
        ServiceCommandHandler<?> ch, ServiceDataProvider sdp) {
      super(sh, ch, sdp, false);
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.bringUp";
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.START;
    }

    @Override
    public String getAuthority() {
      return "AUTH_POWER_OPS";
    }

    /**
     * Start acts on a group only when at least one role in it is STOPPED.
     */
    @Override
    public boolean checkActionableRoles(Collection<DbRole> roles) {
      return CommandHelpers.anyRolesWithState(roles, RoleState.STOPPED);
    }
  }

  /**
   * Variation of the {@link com.wellerix.cmf.service.yarn.YarnBringUpBringDownCommands.YarnOrderedStartCommand}.
   */
  public static class YarnOrderedStartOnDecommissionedHostCommand extends YarnOrderedStartCommand {

    public static final String START_ON_DECOMMISSIONED_HOST_COMMAND_NAME = "YarnOrderedStartOnDecommissionedHost";

    protected YarnOrderedStartOnDecommissionedHostCommand(
        YarnServiceHandler sh, ServiceCommandHandler<?> ch,
        ServiceDataProvider sdp) {
      super(sh, ch, sdp);
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.START_ON_DECOMMISSIONED_HOST;
    }

    @Override
    public String getName() {
      return START_ON_DECOMMISSIONED_HOST_COMMAND_NAME;
    }

    @Override
    public boolean isInternal() {
      return true;
    }

  }
}
