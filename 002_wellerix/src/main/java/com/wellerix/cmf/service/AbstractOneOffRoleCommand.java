package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an abstract class to extend to simplify the creation of role commands that
 * run one-off processes.
 *
 * @param <A> per-sub-class arguments data type.
 */
public abstract class AbstractOneOffRoleCommand<A extends CmdArgs> extends AbstractRoleCommand<A> {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractOneOffRoleCommand.class);

  protected AbstractOneOffRoleCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * @return the name of the process (as returned by makeProcess) to be kill off
   *    when aborting the command.
   */
  protected abstract String getProcessName();

  /**
   * @return the acceptable exit codes for the one-off commands to be considered
   *    successful
   */
  protected abstract Collection<Integer> getExpectedExitCodes();

  /**
   * Returns a message to be returned to the user upon successful completion
   * of the command.
   */
  protected abstract String getSuccessMessage(DbCommand cmd, ProcessStatus ps);

  /**
   * Returns a message to be returned to the user upon failed completion
   * of the command.
   */
  protected abstract String getFailureMessage(DbCommand cmd, ProcessStatus ps);

  /**
   * @return how the role is required to be prior to the command being able to run.
   *   Null means there is no requirement.
   */
  protected abstract RoleState getRequiredRoleState();

  /**
   * Create the process.
   *
   * @param role the role to run the process for.
   * @param actionArgs the args passed in by the action request.
   *
   * @return a new process.
   */
  protected abstract DbProcess makeProcess(DbRole role, List<String> actionArgs);

  @Override
  protected final void executeImpl(DbCommand cmd, DbRole role, A arg) {
    List<String> arguments = arg.getArgs();
    DbProcess process;
    try {
      process = makeProcess(role, arguments);
    } catch (Exception e) {
      LOG.error("An exception occured during makeProcess for command " + cmd.getName(), e);
      cmd.fail("Could not create process: " + e.getMessage());
      return;
    }

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    OneOffProc.from(role, process).create(cmfEM, sdp);
    cmd.addProcess(process);

    // The role is marked busy only when a required state exists, because that state is what abort
    // and update restore the role to afterwards.
    if (getRequiredRoleState() != null && isRoleBusyDuringCommand()) {
      role.setConfiguredStatusEnum(RoleState.BUSY);
    }
  }

  @Override
  public final void abort(DbCommand command) throws CommandException {
    if (!command.isActive()) {
      return;
    }

    LOG.info("Aborting '{}' command ({}) on service {} role {}.",
        getName(), command.getId(),
        command.getService(), command.getRole());
    DbProcess dbProcess = DbProcess.getNamedProcess(command.getProcesses(), getProcessName());
    if (dbProcess != null) {
      dbProcess.setRunningWithGeneration(false);
    }
    // This undoes the BUSY mark from executeImpl by restoring the required state.
    if (getRequiredRoleState() != null && isRoleBusyDuringCommand()) {
      command.getRole().setConfiguredStatusEnum(getRequiredRoleState());
    }
    command.finish(CommandState.CANCELLED, false, "Aborted command");
  }

  @Override
  public final void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    DbProcess dbProcess = DbProcess.getNamedProcess(command.getProcesses(), getProcessName());
    if (dbProcess == null) {
      LOG.warn("{} dbprocess no long present; aborting command.", getProcessName());
      abort(command);
      return;
    }

    if (dbProcess.getProcessHeartbeat() != null) {
      ProcessStatus ps = dbProcess.getProcessHeartbeat().getStatus();
      if (CommandUtils.isProcessExited(ps)) {
        dbProcess.setRunningWithGeneration(false);
        // The role state is restored before the success or failure is recorded, so it returns from
        // BUSY whatever the outcome.
        if (getRequiredRoleState() != null && isRoleBusyDuringCommand()) {
          command.getRole().setConfiguredStatusEnum(getRequiredRoleState());
        }
        command.getProcesses().remove(dbProcess);

        final String name = getName();
        // A fatal status counts as failure even when the exit code is among the expected ones.
        if (CommandUtils.isProcessFatal(ps) ||
            !getExpectedExitCodes().contains(ps.getExitCode())) {
          LOG.info("Unsuccessful '{}'", name);
          command.finish(CommandState.FINISHED, false,
              getFailureMessage(command, ps));
          onFinish(false, command, dbProcess, ps);
        } else {
          LOG.info("Successful '{}'", name);
          command.finish(CommandState.FINISHED, true,
              getSuccessMessage(command, ps));
          onFinish(true, command, dbProcess, ps);
        }
      }
    }
  }

  protected void onFinish(boolean success, DbCommand command, DbProcess process,
      ProcessStatus ps) {
    // Role commands always carry a role; a null role fails here instead of later.
    DbRole role = Preconditions.checkNotNull(command.getRole());
    if (success && this.getPurpose() == CommandPurpose.REFRESH) {
      // Only a successful REFRESH clears staleness, and only from STALE_REFRESHABLE; any other
      // staleness status is left as it is.
      if (role.getConfigStalenessStatus() == ConfigStalenessStatus.STALE_REFRESHABLE) {
        role.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
      }
    }
  }

  @Override
  public MessageWithArgs
      checkAvailabilityImpl(DbRole target) {
    RoleState status = target.getConfiguredStatusEnum();
    // A null required state means the command is available in any role state.
    if (getRequiredRoleState() != null && status != getRequiredRoleState()) {
      return getUnavailableMessageForRoleState(getRequiredRoleState(), target);
    }
    return null;
  }

  /**
   * @return true if the role is to be marked busy during the command.
   *   Sub-classes can override it.
   */
  protected boolean isRoleBusyDuringCommand() {
    return true;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    DbProcess process = DbProcess.getNamedProcess(cmd.getProcesses(), getProcessName());
    ImmutableList.Builder<TypedDbBase> builder = ImmutableList.<TypedDbBase>builder()
        .addAll(super.getContext(em, cmd));
    // The process is absent once it has exited, since update removes it, so the context then holds
    // only the base entries.
    if (null != process) {
      builder.add(process);
    }
    return builder.build();
  }
}
