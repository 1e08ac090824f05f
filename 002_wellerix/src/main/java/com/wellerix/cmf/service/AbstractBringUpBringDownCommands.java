package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.BringUpCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractGatherWorkOutput;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;


/**
 * The service-level start and stop commands: each one scatters the matching role command over
 * the target roles of the service (all roles when none are named) that the current user may power
 * on or off, and gathers their outputs.
 */
public class AbstractBringUpBringDownCommands {

  /**
   * A role handler that builds one process for a role. Its exceptions are the daemon role
   * handler's process supplier exception, so callers catching that one catch these too.
   */
  public interface SingleProcessSupplier {

    DbProcess makeProcess(DbRole role) throws ProcessSupplierException;

    class ProcessSupplierException extends DaemonRoleHandler.ProcessSupplierException {
      public ProcessSupplierException(String msg) {
        super(msg);
      }
    }

    /** The role's configuration does not allow a process to be built. */
    class InvalidConfigException extends ProcessSupplierException {
      public InvalidConfigException(String msg) {
        super(msg);
      }
    }

    /** A service the role depends on is missing or not running. */
    class MissingDependencyException extends ProcessSupplierException {
      public MissingDependencyException(String msg) {
        super(msg);
      }
    }
  }

  /**
   * The roles a service command acts on: the named target roles, or every role of the service
   * when none are named. Roles configured NA are never acted on.
   */
  private static List<DbRole> getTargetRoles(DbService service, SvcCmdArgs arg) {
    Set<DbRole> roles = arg.targetRoles != null && !arg.targetRoles.isEmpty()
        ? arg.targetRoles : service.getRoles();
    List<DbRole> result = Lists.newArrayList();
    for (DbRole r : roles) {
      if (r.getConfiguredStatusEnum() != RoleState.NA) {
        result.add(r);
      }
    }
    return result;
  }

  private static boolean mayPower(ServiceDataProvider sdp, AuthScope scope, RoleHandler rh) {
    return sdp.getCurrentUserManager().hasAuthority(scope, rh.getAuthorityForPowerState());
  }

  public static class GenericBringUpServiceCommand
      extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

    public static final String COMMAND_NAME = "Start";

    protected final ServiceHandler sh;
    private final String displayNameKey;
    private final boolean internal;

    public GenericBringUpServiceCommand(ServiceHandler sh, ServiceDataProvider sdp) {
      this(sh, sdp, null, false);
    }

    /**
     * @param displayNameKey message key of the display name, null for the default one.
     * @param internal whether the command is only run by other commands.
     */
    public GenericBringUpServiceCommand(ServiceHandler sh, ServiceDataProvider sdp,
        String displayNameKey, boolean internal) {
      super(sdp);
      this.sh = sh;
      this.displayNameKey = displayNameKey;
      this.internal = internal;
    }

    /**
     * Returns the roles a start with the given purpose brings up: the target roles whose feature
     * is licensed, that the current user may power on and whose role command for the purpose is
     * available. Throws when no target role is licensed.
     */
    public static List<DbRole> getRolesToStart(ServiceDataProvider sdp, ServiceHandler sh,
        DbService service, SvcCmdArgs arg, CommandPurpose purpose) {
      List<DbRole> targets = getTargetRoles(service, arg);
      List<DbRole> licensed = Lists.newArrayList();
      for (DbRole r : targets) {
        RoleHandler rh = sh.getRoleHandler(r.getRoleType());
        if (rh != null && sdp.getFeatureManager().hasFeature(rh.getFeature())) {
          licensed.add(r);
        }
      }
      if (!targets.isEmpty() && licensed.isEmpty()) {
        throw new CmdNoopPropagateException(MessageWithArgs.of(
            "message.command.service.bringUp.allTargetRolesUnlicensed"));
      }
      AuthScope scope = Authorizer.getServiceAuthScope(service);
      List<DbRole> result = Lists.newArrayList();
      for (DbRole r : licensed) {
        RoleHandler rh = sh.getRoleHandler(r.getRoleType());
        if (!mayPower(sdp, scope, rh)) {
          continue;
        }
        RoleCommandHandler<?> rch = rh.getRoleCommand(purpose);
        if (rch != null && rch.checkAvailability(r) == null) {
          result.add(r);
        }
      }
      return result;
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs arg) throws CmdNoopException {
      List<DbRole> roles = getRolesToStart(sdp, sh, service, arg, getRolePurpose());
      if (roles.isEmpty()) {
        throw new CmdNoopException(
            MessageWithArgs.of("message.command.service.bringUp.noRolesToStart"));
      }
      // A start timeout given to the service start is handed on to every role start.
      CmdArgs roleArgs = arg instanceof BringUpCmdArgs
          ? BringUpCmdArgs.of(((BringUpCmdArgs) arg).getStartTimeoutSeconds())
          : BasicCmdArgs.of();
      List<CmdStep> steps = Lists.newArrayList();
      for (DbRole r : roles) {
        RoleCommandHandler<?> rch =
            sh.getRoleHandler(r.getRoleType()).getRoleCommand(getRolePurpose());
        steps.add(CmdStep.of(ExecRoleCmdWork.of(r, rch.getName(), roleArgs)));
      }
      return new StartScatterCmdWork(steps, service.getId());
    }

    /**
     * The scatter of role starts, whose output also asks the service handler, once every role
     * start is done and one failed, whether enough roles run for the service to work.
     */
    static class StartScatterCmdWork extends ScatterCmdWork {
      private final Long serviceId;

      StartScatterCmdWork(List<CmdStep> steps, Long serviceId) {
        this(steps, false, false, serviceId);
      }

      @JsonCreator
      StartScatterCmdWork(@JsonProperty("steps") List<CmdStep> steps,
          @JsonProperty("batchCommit") boolean batchCommit,
          @JsonProperty("runWithConfigHelperCache") boolean runWithConfigHelperCache,
          @JsonProperty("serviceId") Long serviceId) {
        super(steps, batchCommit, runWithConfigHelperCache);
        this.serviceId = serviceId;
      }

      @Override
      protected WorkOutput gather() {
        return new GatherWorkOutputForStart(Lists.<WorkOutput>newArrayList(getSteps()),
            serviceId);
      }
    }

    public static class GatherWorkOutputForStart extends AbstractGatherWorkOutput {
      private Long serviceId;
      /**
       * The service handler's answer to whether enough roles run, taken when the gather ends with
       * a failed role start; null while that has not happened or when enough roles run.
       */
      String sufficientRolesOnCompletionResponse;

      private GatherWorkOutputForStart() {
      }

      GatherWorkOutputForStart(List<WorkOutput> outs, Long serviceId) {
        super(outs);
        this.serviceId = serviceId;
      }

      private boolean allSucceeded() {
        return getNonWaitCount(WorkOutputType.SUCCESS) == outs.size();
      }

      @Override
      public WorkOutputType getType() {
        if (allSucceeded()) {
          return WorkOutputType.SUCCESS;
        }
        for (WorkOutput out : getOutputs()) {
          if (out.getType() == WorkOutputType.ABORTED) {
            return WorkOutputType.ABORTED;
          }
        }
        return WorkOutputType.FAILURE;
      }

      @Override
      public WorkOutput update(CmdWorkCtx ctx) {
        super.update(ctx);
        if (!inWait() && !allSucceeded() && serviceId != null) {
          DbService service = ctx.getCmfEM().findService(serviceId);
          if (service != null) {
            sufficientRolesOnCompletionResponse = ctx.getServiceDataProvider()
                .getServiceHandlerRegistry().get(service).hasSufficientRunningRoles(service);
          }
        }
        return this;
      }

      @Override
      public MessageWithArgs getMessage() {
        if (inWait()) {
          return MessageWithArgs.of("message.command.flow.output.gather.wait",
              String.valueOf(getNonWaitCount(null)), String.valueOf(outs.size()));
        } else if (allSucceeded()) {
          return MessageWithArgs.of("message.command.flow.output.gather.msg",
              String.valueOf(outs.size()));
        }
        String msg = sufficientRolesOnCompletionResponse != null
            ? sufficientRolesOnCompletionResponse : "";
        if (msg.isEmpty()) {
          for (WorkOutput out : getOutputs()) {
            if (out.getType() != WorkOutputType.SUCCESS && out.getMessage() != null) {
              msg = I18n.t(out.getMessage());
              break;
            }
          }
        }
        return MessageWithArgs.of("message.command.flow.output.gather.failure",
            String.valueOf(getNonWaitCount(WorkOutputType.SUCCESS)),
            String.valueOf(outs.size()), msg);
      }
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
      // An internal command stands beside the service's own command of that purpose.
      return isInternal() ? null : getRolePurpose();
    }

    /** The purpose of the role commands that start the roles, internal or not. */
    protected CommandPurpose getRolePurpose() {
      return CommandPurpose.START;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_SERVICE_STARTED;
    }

    @Override
    public boolean changesRoleState() {
      return true;
    }

    @Override
    public boolean isInternal() {
      return internal;
    }

    /** Available when at least one role of the service is configured stopped. */
    @Override
    public boolean isAvailable(DbService service) {
      for (DbRole role : service.getRoles()) {
        if (role.getConfiguredStatusEnum() == RoleState.STOPPED) {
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
    public Set<ConfigScope> getValidationScopes() {
      return ImmutableSet.of(ConfigScope.CLUSTER, ConfigScope.SERVICE);
    }

    @Override
    public String getDisplayName() {
      return displayNameKey != null ? I18n.t(displayNameKey) : super.getDisplayName();
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      return MessageWithArgs.of("message.command.service.bringUp.unavailable");
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.bringUp";
    }

    @Override
    public String getAuthority() {
      return sh.getAuthorityForPowerState();
    }

    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return advancedRetry(cmd, dryRun);
    }
  }

  /**
   * Starts the roles of a service that stand on decommissioned hosts, through their role command
   * for that purpose.
   */
  public static class GenericBringUpServiceOnDecommissionedHostCommand
      extends GenericBringUpServiceCommand {

    public static final String COMMAND_NAME = "StartServiceOnDecommissionedHost";

    public GenericBringUpServiceOnDecommissionedHostCommand(ServiceHandler sh,
        ServiceDataProvider sdp) {
      this(sh, sdp, false);
    }

    public GenericBringUpServiceOnDecommissionedHostCommand(ServiceHandler sh,
        ServiceDataProvider sdp, boolean internal) {
      super(sh, sdp, null, internal);
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    protected CommandPurpose getRolePurpose() {
      return CommandPurpose.START_ON_DECOMMISSIONED_HOST;
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.startOnDecommissionedHost";
    }
  }

  public static class GenericBringDownServiceCommand
      extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

    public static final String COMMAND_NAME = "Stop";

    protected final ServiceHandler sh;
    private final String displayNameKey;
    private final boolean internal;

    public GenericBringDownServiceCommand(ServiceHandler sh, ServiceDataProvider sdp) {
      this(sh, sdp, null, false);
    }

    /**
     * @param displayNameKey message key of the display name, null for the default one.
     * @param internal whether the command is only run by other commands.
     */
    public GenericBringDownServiceCommand(ServiceHandler sh, ServiceDataProvider sdp,
        String displayNameKey, boolean internal) {
      super(sdp);
      this.sh = sh;
      this.displayNameKey = displayNameKey;
      this.internal = internal;
    }

    /**
     * The confirmation shown before a service or some of its roles are stopped.
     */
    public static ConfirmCommandInfo makeConfirmCommandInfoForStop(DbService service,
        SvcCmdArgs arg, String displayName, ServiceDataProvider sdp) {
      if (arg == null || arg.targetRoles == null || arg.targetRoles.isEmpty()) {
        ConfirmCommandInfo info = ConfirmCommandInfo.i18n("message.service.commandConfirm",
            displayName, service.getDisplayName());
        // The services that still run on the stopped one are named in a warning.
        info.dependentServices = Lists.newArrayList();
        for (DbService dependent : DependencyUtils.getDependentServices(
            CmfEntityManager.currentCmfEntityManager(), sdp.getServiceHandlerRegistry(), service,
            false, false)) {
          if (dependent.hasRunningRoles()) {
            info.dependentServices.add(dependent);
          }
        }
        return info;
      }
      return ConfirmCommandInfo.i18n("message.roleInstances.commandConfirm", displayName);
    }

    /** The role command that stops the given role. */
    protected RoleCommandHandler<?> getRoleStopCommand(RoleHandler rh, DbRole r) {
      return rh.getRoleCommand(CommandPurpose.STOP);
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs arg) throws CmdNoopException {
      AuthScope scope = Authorizer.getServiceAuthScope(service);
      List<CmdStep> steps = Lists.newArrayList();
      for (DbRole r : getTargetRoles(service, arg)) {
        RoleHandler rh = sh.getRoleHandler(r.getRoleType());
        if (rh == null || !mayPower(sdp, scope, rh)) {
          continue;
        }
        RoleCommandHandler<?> rch = getRoleStopCommand(rh, r);
        if (rch != null && rch.checkAvailability(r) == null) {
          steps.add(CmdStep.of(ExecRoleCmdWork.of(r, rch.getName(), BasicCmdArgs.of())));
        }
      }
      if (steps.isEmpty()) {
        throw new CmdNoopException(
            MessageWithArgs.of("message.command.service.bringDown.noRolesToStop"));
      }
      return SeqCmdWork.of(ScatterCmdWork.ofSteps(steps));
    }

    @Override
    public ConfirmCommandInfo getConfirmCommandInfo(DbService service, SvcCmdArgs arg) {
      return makeConfirmCommandInfoForStop(service, arg, getDisplayName(), sdp);
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
      // An internal command stands beside the service's own command of that purpose.
      return isInternal() ? null : CommandPurpose.STOP;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_SERVICE_STOPPED;
    }

    @Override
    public boolean changesRoleState() {
      return true;
    }

    @Override
    public boolean isInternal() {
      return internal;
    }

    /** Available when at least one role of the service is configured running. */
    @Override
    public boolean isAvailable(DbService service) {
      return service.hasRunningRoles();
    }

    @Override
    public boolean isApplicableToAllRoleInstances() {
      return true;
    }

    @Override
    public String getDisplayName() {
      return displayNameKey != null ? I18n.t(displayNameKey) : super.getDisplayName();
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      return MessageWithArgs.of("message.command.service.bringDown.unavailable");
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.bringDown";
    }

    @Override
    public String getAuthority() {
      return sh.getAuthorityForPowerState();
    }

    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      return advancedRetry(cmd, dryRun);
    }
  }
}
