/*
 * Stops one role in two ordered steps: a one-off runner process that receives the PID of the
 * role's daemon process, then the ForceBringDownRole command on the same role. constructWork picks
 * the runner program, arguments and environment, using the standard stop script unless a
 * RunnerDescriptor is supplied, and reads the step timeout from the role's graceful_stop_timeout
 * parameter. The nested work class checks the target process and the host before launching, puts
 * the PID into the runner environment, and on finish updates process flags and role state: BUSY
 * while the runner runs, STOPPED only on success.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.GatherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Command to invoke to bring down a role gracefully. This invokes a special "stop" command on the
 * role - running user-specified code if applicable followed by the ForceBringDownRole command.
 */
public class GracefulBringDownRoleCommand extends GenericBringDownRoleCommand {
  public static final String NAME = "GracefulBringDownRole";

  /**
   * The environment variable to set the PID to stop.
   */
  @VisibleForTesting
  static final String PID_TO_STOP_ENV_VAR = "PID_TO_STOP";

  /**
   * The path of the standard stop role script.
   */
  @VisibleForTesting
  static final String STANDARD_STOP_SCRIPT = "csd/graceful_stop_role.sh";

  /**
   * Optional custom stop runner; when null the standard script runs with no arguments and an
   * environment holding only what the work class adds later.
   */
  private final RunnerDescriptor stopRunner;

  public GracefulBringDownRoleCommand(DaemonRoleHandler daemonRoleHandler,
      ServiceDataProvider sdp,
      RunnerDescriptor stopRunner) {
    super(daemonRoleHandler, sdp);
    this.stopRunner = stopRunner;
  }

  @Override
  public CmdWork constructWork(DbRole role, CmdArgs args) throws CmdNoopException {
    // Any argument is rejected with IllegalArgumentException before the role state is looked at.
    Preconditions.checkArgument(args.getArgs().isEmpty(), "This command does not take arguments");
    RoleState status = role.getConfiguredStatusEnum();
    // Only a configured state of STOPPED short-circuits; every other state, BUSY included, builds
    // the full sequence.
    if (status == RoleState.STOPPED) {
      throw new CmdNoopException(
          MessageWithArgs.of("message.command.role.bringDown.alreadyStopped"));
    }
    String serviceName = role.getService().getName();
    String roleName = role.getName();
    long roleId = role.getId();
    String daemonProcName = daemonRoleHandler.makeProcessName(role);
    // Becomes the timeout of the graceful step only; a parse failure yields 0.
    long timeoutMillis = extractTimeout(daemonRoleHandler, role);

    String runProgram = STANDARD_STOP_SCRIPT;
    List<String> runArgs = ImmutableList.of();
    // Must be mutable, because the runner work later adds the PID_TO_STOP entry to this same map.
    Map<String, String> runEnv = Maps.newHashMap();
    if (stopRunner != null) {
      // A supplied runner must name a program; a null program fails here with NullPointerException
      // rather than falling back to the standard script.
      runProgram = Preconditions.checkNotNull(stopRunner.getProgram());
      // A null args list or a null environment in the descriptor keeps the default instead of
      // replacing it.
      if (stopRunner.getArgs() != null) {
        runArgs = stopRunner.getArgs();
      }
      if (stopRunner.getEnvironmentVariables() != null) {
        runEnv.putAll(stopRunner.getEnvironmentVariables());
      }
    }

    // The graceful runner is the first step and carries its own timeout; ForceBringDownRole on the
    // same role is placed second in the same sequence.
    List<CmdStep> steps = Arrays.asList(CmdStep.of(
            new GracefulBringDownRoleCommand.RoleBringDownCmdWork(serviceName, roleName, roleId,
                daemonProcName, runProgram, runArgs, runEnv),
            null, true, timeoutMillis),
        CmdStep.of(ExecRoleCmdWork.of(role, "ForceBringDownRole", SvcCmdArgs.of(), true)));

    return SeqCmdWork.of(steps);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.STOP;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Reports 0 for the command as a whole; the only timeout set in this class is the per-step one
    // on the graceful runner.
    return 0;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.csd.role.gracefulBringDown.name",
        Humanize.humanizeRoleType(daemonRoleHandler.getRoleName()));
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.csd.role.gracefulBringDown.help");
  }

  /**
   * Reads graceful_stop_timeout from the role handler's config spec for the given role; the spec
   * is cast to NumericParamSpec, and a ParamParseException gives 0 instead of failing the command.
   */
  private long extractTimeout(RoleHandler rh, DbRole target) {
    try {
      NumericParamSpec ps = (NumericParamSpec) rh.getConfigSpec().getParam(
          "graceful_stop_timeout");
      return ps.extract(target).longValue();

    } catch (ParamParseException e) {
      return 0;
    }
  }

  /**
   * Launches the stop runner as a one-off process tied to the role id held by the superclass; the
   * daemon process is looked up by name on each use rather than stored.
   */
  static class RoleBringDownCmdWork extends OneOffRoleProcCmdWork {

    private final String serviceName;
    private final String roleName;
    private final String targetProcessName;
    private final String runProgram;
    private final List<String> runArgs;
    private final Map<String, String> runEnv;

    /**
     * Name of the runner process itself, distinct from targetProcessName, which names the daemon
     * being stopped.
     */
    public static final String PROCESS_NAME = "GracefulRoleStopRunner";

    /**
     * Each field is a named JSON property, so Jackson can rebuild the work with the same values;
     * roleId is kept by the superclass.
     */
    @JsonCreator
    RoleBringDownCmdWork(@JsonProperty("serviceName") String serviceName,
        @JsonProperty("roleName") String roleName,
        @JsonProperty("roleId") long roleId,
        @JsonProperty("targetProcessName") String targetProcessName,
        @JsonProperty("runProgram") String runProgram,
        @JsonProperty("runArgs") List<String> runArgs,
        @JsonProperty("runEnv") Map<String, String> runEnv) {
      super(roleId);
      this.serviceName = serviceName;
      this.roleName = roleName;
      this.targetProcessName = targetProcessName;
      this.runProgram = runProgram;
      this.runArgs = runArgs;
      this.runEnv = runEnv;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.command.role.bringDown.description");
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
      RunnerDescriptorProcessFactory processFactory = AppContext.
          getBeanByClass(RunnerDescriptorProcessFactory.class);
      ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
      DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(role);
      // Finds the daemon process by the name built in constructWork; its PID is the value handed
      // to the runner.
      DbProcess currentProcess = DbProcess.getNamedProcess(role.getImmutableProcesses(), this.targetProcessName);
      // Writes into the shared runEnv map, so a PID_TO_STOP key from a custom runner's environment
      // is overwritten; a daemon with PID 4321 gives PID_TO_STOP=4321.
      this.runEnv.put(PID_TO_STOP_ENV_VAR, Integer.toString(currentProcess.getPid()));
      // True only when the program equals csd/graceful_stop_role.sh exactly, so a custom runner
      // naming that same path is also treated as the common script.
      boolean commonScript = STANDARD_STOP_SCRIPT.equals(runProgram);
      processFactory.prepareProcess(proc,
          GracefulBringDownRoleCommand.NAME,
          role,
          drh,
          runProgram,
          runArgs,
          runEnv,
          commonScript);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // The role is reloaded by id; a missing role fails the precondition.
      DbRole role = ctx.getCmfEM().findRole(getRoleId());
      Preconditions.checkNotNull(role);
      DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(), targetProcessName);
      // No process record under the target name is reported as success without launching the
      // runner.
      if (process == null) {
        return WorkOutputs.success("message.command.role.bringDown.noActiveProcess");
      }
      // A PID of -1 is reported as pidUnknown and fails the step without launching, since there
      // would be no value to pass in PID_TO_STOP.
      if (process.getPid() == -1) {
        return WorkOutputs.failure(ctx.getCommandId(),
            "message.command.role.bringDown.pidUnknown");
      }

      // Nothing to stop gracefully when the role's host is unhealthy.
      HostHandler hh = ctx.getServiceDataProvider().getServiceHandlerRegistry().getHostHandler();
      if (!hh.isHostHealthy(role.getHost())) {
        return WorkOutputs.success("message.command.role.bringDown.hostHealthBad");
      }
      // The superclass launch runs only after all checks pass; its output is gathered with a
      // RoleBringDownWorkOutput naming the service, role and target process.
      return GatherWorkOutput.of(super.doWork(ctx),
          new GenericBringDownRoleCommand.RoleBringDownWorkOutput(serviceName, getRoleId(), roleName,
              targetProcessName));
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      if (output.getType() == WorkOutputType.SUCCESS) {
        // If the role stop runner was successful, we can mark the role's process of interest as not running anymore.
        DbRole role = ctx.getCmfEM().findRole(getRoleId());
        Preconditions.checkNotNull(role);
        DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(), targetProcessName);
        if (process != null) {
          process.setRunningWithGeneration(false);
        }
      } else if (output.getType() == WorkOutputType.ABORTED) {
        // On abort, the runner process found by the superclass's procId is marked not running, and
        // only if still flagged running; the daemon's flags are left as they are.
        DbProcess stopRunnerProcess = ctx.getCmfEM().findProcess(procId);
        if (stopRunnerProcess != null && stopRunnerProcess.isRunning()) {
          stopRunnerProcess.setRunningWithGeneration(false);
        }
      }
      // The superclass's finish handling runs after these flag updates for every output type.
      super.onFinish(output, ctx);
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
      return RoleState.BUSY;
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      // Any non-success outcome, failure or abort alike, returns the role to RUNNING rather than
      // leaving it BUSY.
      return (output.getType() == WorkOutputType.SUCCESS) ? RoleState.STOPPED : RoleState.RUNNING;
    }
  }

}
