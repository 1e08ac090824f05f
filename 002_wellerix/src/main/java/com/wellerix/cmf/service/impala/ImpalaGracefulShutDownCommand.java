/*
 * Stops an Impala daemon role in two sequential steps. The first is a one-off process that runs
 * impala/impala.sh shutdown-impalad with the daemon's pid, bounded by the configured deadline. The
 * second is a forced-shutdown role command. constructWork rejects arguments and already-stopped
 * roles, reads the deadline from the role, and builds the sequence. The graceful step is marked
 * continueIfFailure, so the forced step follows even when it fails. The nested work keeps only
 * plain identifiers and reloads the role by id when it runs.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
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
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A class representing the graceful shutdown of an Impala daemon process. This
 * issues a graceful shutdown command and waits for up to the configured
 * deadline. Afterwards, the daemon is force-killed if it is still running.
 */
public class ImpalaGracefulShutDownCommand extends GenericBringDownRoleCommand {

  /**
   * Name of the one-off shutdown process returned by getProcessName. It is distinct from the
   * daemon process name that the work targets.
   */
  public static final String IMPALA_SHUTDOWN_CMD_NAME =
      "ImpalaGracefulShutDownCmdWork";

  public ImpalaGracefulShutDownCommand(DaemonRoleHandler daemonRoleHandler,
      ServiceDataProvider sdp) {
    super(daemonRoleHandler, sdp);
  }

  @Override
  public CmdWork constructWork(DbRole role, CmdArgs args)
      throws CmdNoopException {
    // Any argument at all is rejected with IllegalArgumentException rather than ignored.
    if (args.getArgs().size() > 0) {
      throw new IllegalArgumentException("This command does not take arguments");
    }

    // Only STOPPED short-circuits; a role in STOPPING or any other state still gets the shutdown
    // sequence.
    RoleState status = role.getConfiguredStatusEnum();
    if (status == RoleState.STOPPED) {
      throw new CmdNoopException(MessageWithArgs.of(
          "message.command.role.bringDown.alreadyStopped"));
    }

    long deadlineInSec = 0;
    try {
      // A parse failure is rethrown unchecked, so the command fails instead of running with the
      // zero default deadline.
      deadlineInSec = ImpalaParams.IMPALA_GRACEFUL_SHUTDOWN_DEADLINE.extract(role);
    } catch (ParamParseException ex) {
      // shouldn't happen
      throw new RuntimeException(ex);
    }

    // Plain values are copied out of the role so that the work object is built from serializable
    // fields rather than from the entity.
    final String serviceName = role.getService().getName();
    final String roleName = role.getName();
    final long roleId = role.getId();
    final String daemonProcName = daemonRoleHandler.makeProcessName(role);
    CmdWork shutdownWork =
        new ImpalaGracefulShutDownCmdWork(serviceName, roleName, roleId,
            daemonProcName, deadlineInSec);

    // The graceful step's timeout equals the deadline in milliseconds; for example, a 60-second
    // deadline gives 60000 ms.
    List<CmdStep> steps = Arrays.asList(
        CmdStep.of(shutdownWork,
            null,
            true, /* continueIfFailure */
            TimeUnit.SECONDS.toMillis(deadlineInSec)),
        CmdStep.of(getForceShutDownCmdWork(role)));

    return SeqCmdWork.of(steps);
  }

  @VisibleForTesting
  public CmdWork getForceShutDownCmdWork(DbRole role) {
    // Runs the ImpalaForcedShutDown role command with no arguments.
    return ExecRoleCmdWork.of(role, "ImpalaForcedShutDown", SvcCmdArgs.of(),
        true);
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // This cmd work implements its own timeouts, so the default cmd work
    // timeout should be disabled.
    return 0;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.role.impala.impalaGracefulShutdown.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.role.impala.impalaGracefulShutdown.help");
  }


  /**
   * Work that asks the target Impala daemon process to shut down gracefully
   * within the given deadline.
   */
  static class ImpalaGracefulShutDownCmdWork extends OneOffRoleProcCmdWork {
    private final String serviceName;
    private final String roleName;
    private final String targetProcessName;
    private final long deadlineInSec;

    /**
     * Jackson rebuilds the work from these named properties. roleId goes to the parent, and
     * getRoleId later returns it.
     */
    @JsonCreator
    ImpalaGracefulShutDownCmdWork(@JsonProperty("serviceName") String
        serviceName,
        @JsonProperty("roleName") String roleName,
        @JsonProperty("roleId") long roleId,
        @JsonProperty("targetProcessName") String targetProcessName,
        @JsonProperty("deadlineInSec") long deadlineInSec) {
      super(roleId);
      this.serviceName = serviceName;
      this.roleName = roleName;
      this.targetProcessName = targetProcessName;
      this.deadlineInSec = deadlineInSec;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // The deadline is passed to the message as text; for example, 60 becomes "60".
      return MessageWithArgs.of(
          "message.command.role.impala.impalaBringDownCommand.help",
          String.valueOf(deadlineInSec));
    }

    @Override
    public String getProcessName() {
      return IMPALA_SHUTDOWN_CMD_NAME;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole
        role) {
      // Run as this role
      ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);

      // Run the impala script.
      DbProcess daemonProcess =
          DbProcess.getNamedProcess(role.getImmutableProcesses(),
              targetProcessName);
      // Without a matching daemon process there is no pid to target, so process creation is
      // aborted with a RuntimeException.
      if (daemonProcess == null) {
        throw new RuntimeException("No active daemon process to stop.");
      }

      // Example: a daemon with pid 4242 yields the arguments shutdown-impalad and 4242 for
      // impala/impala.sh.
      final int targetProcessID = daemonProcess.getPid();
      proc.setProgram("impala/impala.sh");
      List<String> args = ImmutableList.of("shutdown-impalad",
          String.valueOf(targetProcessID));
      proc.setArguments(args);
    }

    /**
     * Kept as a separate public method so the health check can be overridden apart from doWork.
     */
    @VisibleForTesting
    public boolean isHostHealthy(HostHandler hh, DbHost host) {
      return hh.isHostHealthy(host);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // The role is reloaded by id because the work stores only identifiers; a missing role fails
      // the precondition with NullPointerException.
      DbRole role = ctx.getCmfEM().findRole(getRoleId());
      Preconditions.checkNotNull(role);
      DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(),
          targetProcessName);
      if (process == null) {
        // nothing to do
        return WorkOutputs.success("message.command.role.bringDown.noActiveProcess");
      }

      // If the agent is unhealthy the work cannot be run.
      HostHandler hh =
          ctx.getServiceDataProvider().getServiceHandlerRegistry().getHostHandler();
      // An unhealthy host is reported as success with an explanatory message, not as failure, and
      // no process is launched.
      if (!isHostHealthy(hh, role.getHost())) {
        return WorkOutputs.success(
            "message.command.role.bringDown.hostHealthBad");
      } else {
        // A pid of -1 fails the step before any process starts, since that pid would otherwise be
        // passed to the shutdown script.
        if (process.getPid() == -1) {
          return WorkOutputs.failure(ctx.getCommandId(),
              "message.command.role.bringDown.pidUnknown");
        }
        // The parent's one-off process output is gathered together with a RoleBringDownWorkOutput
        // for this service, role and daemon process.
        return GatherWorkOutput.of(super.doWork(ctx),
            new RoleBringDownWorkOutput(serviceName, getRoleId(), roleName,
                targetProcessName));
      }
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // Only on success is the daemon process marked not running; failures leave its flag
      // unchanged, and a process that has vanished is skipped. The parent's onFinish runs in every
      // case.
      if (output.getType() == WorkOutputType.SUCCESS) {
        DbRole role = ctx.getCmfEM().findRole(getRoleId());
        Preconditions.checkNotNull(role);
        DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(),
            targetProcessName);
        if (process != null) {
          process.setRunningWithGeneration(false);
        }
      }
      // propagate to the parent
      super.onFinish(output, ctx);
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
      // While the shutdown process runs, the role is shown as STOPPING.
      return RoleState.STOPPING;
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output,
        CmdWorkCtx ctx) {
      // Any non-success output, including failure, leaves the role RUNNING.
      return output.getType() == WorkOutputType.SUCCESS ?
          RoleState.STOPPED :
          RoleState.RUNNING;
    }
  }
}
