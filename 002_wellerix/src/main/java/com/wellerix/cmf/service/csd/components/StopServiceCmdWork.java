package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Work that stops a service by running a stop process on one of its daemon
 * roles. The procedure to stop the service is as follows
 * <ul>
 * <li>Set all running relevant roles to {@link RoleState#BUSY}.
 * <li>Issue a command to stop the service.
 * <li>Wait for the completion of the command.
 * <li>Set all {@link RoleState#BUSY} roles to {@link RoleState#STOPPED}, except
 * masters that still have a running process, which will be set to
 * {@link RoleState#RUNNING}.
 * </ul>
 */
public class StopServiceCmdWork extends AbstractCmdWork implements WorkOutput {

  /**
   * The service ID.
   */
  private Long svcId;
  private String procName;
  private String runnerProgram;
  private List<String> runnerArgs;
  private Map<String, String> runnerEnv;
  private Set<Integer> expectedExitCodes;
  private List<String> relevantRoleTypes;
  private String masterRoleType;
  private Long colocatedRoleId;

  // State
  private WorkOutput procWait;
  /**
   * Counted once in doWork from RUNNING masters before they become BUSY; retry copies do not carry
   * it over and count again.
   */
  private int numRunningMasters;

  private StopServiceCmdWork() {
  }

  private StopServiceCmdWork(Long svcId,
      String procName,
      String runnerProgram,
      List<String> runnerArgs,
      Set<Integer> expectedExitCodes,
      Map<String, String> runnerEnv,
      List<String> relevantRoleTypes,
      String masterRoleType) {
    this.svcId = svcId;
    this.procName = procName;
    this.runnerProgram = runnerProgram;
    this.runnerArgs = runnerArgs;
    this.runnerEnv = runnerEnv;
    this.expectedExitCodes = expectedExitCodes;
    this.relevantRoleTypes = relevantRoleTypes;
    this.masterRoleType = masterRoleType;
  }

  /**
   * Returns an instance of this class for the service.
   *
   * @param svc The service
   * @param procName The name of the process attached to the stop command.
   * @param runner The process runner of the process attached to the stop
   *        command.
   * @param relevantRoleTypes Service roles which this operation affects
   * @param masterRoleType Master role type
   * @return A work to stop a service.
   */
  public static StopServiceCmdWork of(final DbService svc,
      String procName,
      RunnerDescriptor runner,
      List<String> relevantRoleTypes,
      String masterRoleType) {

    Preconditions.checkNotNull(svc);
    Preconditions.checkNotNull(procName);
    Preconditions.checkNotNull(runner);

    List<String> roleTypes =
        relevantRoleTypes == null ? ImmutableList.<String>of() : relevantRoleTypes;
    // Descriptor values are stored so that retry can rebuild the work without the descriptor.
    return new StopServiceCmdWork(svc.getId(),
        procName,
        runner.getProgram(),
        runner.getArgs(),
        runner.getExpectedExitCodes(),
        runner.getEnvironmentVariables(),
        roleTypes,
        masterRoleType);
  }

  /**
   * Returns an instance of this class for the service, with all roles
   * relevant.
   *
   * @param svc Service
   * @param procName The name of the process attached to the stop command.
   * @param runner The process runner of the process attached to the stop
   *        command.
   * @return A work to stop a service.
   */
  public static StopServiceCmdWork of(final DbService svc,
      String procName,
      RunnerDescriptor runner) {

    return of(svc, procName, runner, null, null);
  }

  private Set<DbRole> getRelevantRoles(DbService service) {
    // An empty type list, including the null passed by the short overload, means every role of the
    // service.
    if (relevantRoleTypes.isEmpty()) {
      // All roles are relevant.
      return ImmutableSet.copyOf(service.getRoles());
    }
    ImmutableSet.Builder<DbRole> b = ImmutableSet.builder();
    for (String roleType : relevantRoleTypes) {
      for (DbRole role : service.getRolesWithType(roleType)) {
        b.add(role);
      }
    }
    return b.build();
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Every check runs before any role state changes, so an early failure leaves states as they
    // were.
    DbService service = Preconditions.checkNotNull(ctx.getCmfEM().findService(svcId));
    // Check whether the service has any roles
    if (service.getRoles().isEmpty()) {
      return WorkOutputs.failure(
          ctx.getCommandId(),
          "message.csd.gracefulStop.noRoles");
    }

    // Check whether any roles are in BUSY state
    for (DbRole role : getRelevantRoles(service)) {
      // A BUSY role suggests another operation in flight; stopping then would mix its state with
      // this one.
      if (role.getConfiguredStatusEnum() == RoleState.BUSY) {
        return WorkOutputs.failure(ctx.getCommandId(),
            "message.csd.gracefulStop.alreadyBusy",
            role.getName());
      }
    }

    // Count the running masters. The action will succeed if all non-masters
    // stopped and one or more masters stopped.
    for (DbRole role : getRelevantRoles(service)) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING &&
          role.getRoleType().equals(masterRoleType)) {
        numRunningMasters++;
      }
    }

    // Find a daemon role. This is required because this will be
    // the role on which the command runs
    DbRole daemon = null;
    DaemonRoleHandler daemonRh = null;
    ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
    // The first daemon found in set iteration order hosts the stop process.
    for (DbRole role : getRelevantRoles(service)) {
      RoleHandler rh = sh.getRoleHandler(role.getRoleType());
      // Only need to run this on one of the daemons.
      if (rh.isDaemon()) {
        daemon = role;
        daemonRh = (DaemonRoleHandler) rh;
        break;
      }
    }
    if (daemon == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.csd.gracefulStop.noDaemon");
    }

    // Prepare the stop command process and issue the stop command
    RunnerDescriptorProcessFactory processFactory =
        AppContext.getBeanByClass(RunnerDescriptorProcessFactory.class);
    // This overload takes exit codes before the environment.
    DbProcess stopProcess = processFactory.makeProcess(
        procName,
        daemon,
        daemonRh,
        runnerProgram,
        runnerArgs,
        expectedExitCodes,
        runnerEnv);

    // Set the relevant roles to Busy
    updateRelevantRoleStates(service, RoleState.RUNNING, RoleState.BUSY);

    // Roles become BUSY before the process is created; onFinish restores them to RUNNING on
    // failure or abort.
    colocatedRoleId = daemon.getId();
    OneOffProc.from(daemon, stopProcess).create(ctx);
    procWait = WorkOutputs.waitForOneOff(stopProcess);
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.csd.service.stop.description");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    DbService service = Preconditions.checkNotNull(ctx.getCmfEM().findService(svcId));

    switch (output.getType()) {
      case SUCCESS:
        // Masters with a live process go back to RUNNING first, then the remaining BUSY roles
        // become STOPPED.
        updateRelevantRoleStatesOnSuccess(service);
        break;
      case FAILURE:
      case ABORTED:
        // Reset all BUSY states to RUNNING on failure.
        updateRelevantRoleStates(service, RoleState.BUSY, RoleState.RUNNING);
        break;
      default:
        // Only SUCCESS, FAILURE and ABORTED are expected here.
        throw new RuntimeException("Unexpected WorkOutputType " + output.getType());
    }
  }

  private void updateRelevantRoleStatesOnSuccess(DbService service) {
    // Masters that still have a running process assigned to them are set
    // to RUNNING.
    for (DbRole role : getRelevantRoles(service)) {
      if (role.getRoleType().equals(masterRoleType) &&
          hasProcessRunning(role)) {
        role.setConfiguredStatusEnum(RoleState.RUNNING);
      }
    }
    // Other busy roles set to STOPPED.
    updateRelevantRoleStates(service, RoleState.BUSY, RoleState.STOPPED);
  }

  private boolean hasProcessRunning(final DbRole role) {
    for (DbProcess proc : role.getImmutableProcesses()) {
      if (proc.isRunning()) return true;
    }
    return false;
  }

  private void updateRelevantRoleStates(DbService service,
      RoleState currentState,
      RoleState targetState) {
    for (DbRole role : getRelevantRoles(service)) {
      if (role.getConfiguredStatusEnum() == currentState) {
        role.setConfiguredStatusEnum(targetState);
      }
    }
  }

  /**
   * This work reports itself only while waiting; the final output returned by update carries the
   * real type.
   */
  @Override
  public WorkOutputType getType() {
    // Illegal call.
    return null;
  }

  @Override
  public MessageWithArgs getMessage() {
    return MessageWithArgs.of("message.csd.gracefulStop.wait");
  }

  @Override
  public boolean inWait() {
    return true;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {

    // Update and wait for the stop command to finish
    if (procWait.inWait()) {
      procWait.update(ctx);
    }
    // Checked again because the update above may have finished the wait.
    if (procWait.inWait()) {
      return this;
    }

    // Stop command has finished. Make sure all roles have exited.
    if (procWait.getType() != WorkOutputType.SUCCESS) {
      // A failed or aborted stop process is returned as is, and onFinish resets BUSY roles.
      return procWait;
    }

    DbService service =
        Preconditions.checkNotNull(ctx.getCmfEM().findService(svcId));
    List<DbRole> stillRunningRoles = Lists.newArrayList();
    for (DbRole toBeStoppedRole : getRelevantRoles(service)) {
      if (toBeStoppedRole.getConfiguredStatusEnum() == RoleState.BUSY) {
        DbProcess toBeStoppedProc = findDaemonProcess(ctx, toBeStoppedRole);
        if (toBeStoppedProc == null) {
          // Ignore roles without processes.
          continue;
        }
        ProcessStatus ps = toBeStoppedProc.getProcessStatus();
        if ("EXITED".equals(ps.getStatus())) {
          // An exited daemon is marked not running so later checks ignore it.
          toBeStoppedProc.setRunningWithGeneration(false);
        } else {
          stillRunningRoles.add(toBeStoppedRole);
        }
      }
    }

    // All roles have exited?
    if (stillRunningRoles.isEmpty()) {
      return WorkOutputs.success("message.csd.gracefulStop.success", service.getName());
    }

    // We allow a success if there are one or more masters and all non-masters
    // have stopped.
    if (allMasters(stillRunningRoles) && stillRunningRoles.size() < numRunningMasters) {
      return WorkOutputs.success("message.csd.gracefulStop.successMultiMaster", service.getName(),
          String.valueOf(stillRunningRoles.size()));
    }

    // Some roles have not exited. Retry the update.
    return this;
  }

  private DbProcess findDaemonProcess(CmdWorkCtx ctx,
      DbRole toBeStoppedRole) {

    // Assumes every BUSY relevant role has a daemon role handler; the cast fails otherwise.
    String processName = ((DaemonRoleHandler) ctx.getServiceDataProvider()
        .getServiceHandlerRegistry().getRoleHandler(toBeStoppedRole))
        .makeProcessName(toBeStoppedRole);

    DbProcess toBeStoppedProc =
        DbProcess.getNamedProcess(toBeStoppedRole.getImmutableProcesses(),
            processName);
    return toBeStoppedProc;
  }

  private boolean allMasters(List<DbRole> roles) {
    for (DbRole role : roles) {
      if (!role.getRoleType().equals(masterRoleType)) return false;
    }
    return true;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // Forward the onAbort to the command.
    return procWait.onAbort(ctx);
  }

  @VisibleForTesting
  Long getColocatedRoleId() {
    return colocatedRoleId;
  }

  @Override
  public StopServiceCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Only configuration is copied; the wait handle, master count and colocated role start fresh.
    StopServiceCmdWork copy = new StopServiceCmdWork();
    copy.svcId = svcId;
    copy.procName = procName;
    copy.runnerProgram = runnerProgram;
    copy.runnerArgs = runnerArgs;
    copy.runnerEnv = runnerEnv;
    copy.expectedExitCodes = expectedExitCodes;
    copy.relevantRoleTypes = relevantRoleTypes;
    copy.masterRoleType = masterRoleType;
    return copy;
  }
}
