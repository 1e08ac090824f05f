package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an abstract class to extend to simplify the creation of host commands that
 * run host-level one-off commands.
 *
 */
public abstract class AbstractOneOffHostCommand<A extends CmdArgs> extends AbstractHostCommand<A> {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractOneOffHostCommand.class);

  private final HostHandler hostHandler;

  public AbstractOneOffHostCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(sdp);
    this.hostHandler = hostHandler;
  }

  /**
   * Get the name of the process to be kill off when aborting the command.
   */
  protected abstract String getProcessName();

  /**
   * Get the exit code which tells if the process has exceuted successfully.
   */
  protected abstract int getExpectedExitCode();

  /**
   * Get the health the host need to be in in order to execute the command
   */
  protected abstract Enums.ScmHealth getRequiredHostHealth();

  /**
   * Create the process.
   */
  protected abstract DbProcess makeProcess(DbHost host, A arg);

  /**
   * Updates the dynamic InternalState of a command upon needed based on the
   * arguments of the command.
   *
   * This method is called from {@link #executeImpl(com.wellerix.cmf.model.DbHost,
   * CmdArgs)} after the command has been created.
   * Subclasses may override it.
   */
  protected void setInternalState(DbCommand cmd, List<String> args) {
  }

  @Override
  protected final DbCommand executeImpl(DbHost host, A arg) {
    DbProcess process;
    try {
      process = makeProcess(host, arg);
    } catch (Exception e) {
      return CommandUtils.createFailedCommand(getName(), host,
          "Could not create process: " +
              e.getMessage());
    }

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    OneOffProc.from(host, process).create(cmfEM, sdp);

    DbCommand d = CommandUtils.createCommand(host, getName());
    // This runs after the command exists, so subclasses can record internal state from the raw
    // argument list.
    setInternalState(d, arg.getArgs());
    d.addProcess(process);
    return d;
  }

  @Override
  public final void abort(DbCommand command) throws CommandException {
    // Aborting an inactive command does nothing, so a repeated abort is harmless.
    if (!command.isActive()) {
      return;
    }

    LOG.info("Aborting '{}' command ({}) on host {}.",
        getName(), command.getId(), command.getHost());
    DbProcess dbProcess = DbProcess.getNamedProcess(command.getProcesses(), getProcessName());
    if (dbProcess != null) {
      dbProcess.setRunningWithGeneration(false);
    }
    command.finish(CommandState.CANCELLED, false, "Aborted command");
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    DbProcess dbProcess = DbProcess.getNamedProcess(command.getProcesses(), getProcessName());
    // If the process has vanished, the command can no longer be tracked, so it is cancelled.
    if (dbProcess == null) {
      LOG.warn("{} dbprocess no long present; aborting command.", getProcessName());
      abort(command);
      return;
    }

    // With no heartbeat yet, the exit status is unknown and the command is left running until a
    // later update.
    if (dbProcess.getProcessHeartbeat() != null) {
      ProcessStatus ps = dbProcess.getProcessHeartbeat().getStatus();
      if (CommandUtils.isProcessExited(ps)) {
        dbProcess.setRunningWithGeneration(false);
        command.getProcesses().remove(dbProcess);

        final String name = getName();
        // This check only chooses the log message. The outcome is set in processExited, which by
        // default compares the exit code alone and does not consider isProcessFatal.
        if (CommandUtils.isProcessFatal(ps) || ps.getExitCode() != getExpectedExitCode()) {
          LOG.info("Unsuccessful '{}'", name);
        } else {
          LOG.info("Successful '{}'", name);
        }

        processExited(command, dbProcess, ps);
      }
    }
  }

  /**
   * Process exited. Implementations may override if they want to handle the command
   * finishing in a custom way (e.g. if a specific sub-command failed). This is only
   * called when the command has fully finished.
   */
  protected void processExited(DbCommand cmd, DbProcess process, ProcessStatus ps) {
    if (ps.getExitCode() == getExpectedExitCode()) {
      cmd.finish(CommandState.FINISHED, true, "Successful: " + ps.getStderrTail());
    } else {
      cmd.finish(CommandState.FINISHED, false, "Unsuccessful: " + ps.getStderrTail());
    }
  }

  @Override
  public final boolean isAvailable(DbHost host) {
    Enums.ScmHealth health = hostHandler.health(host);
    // The command is available only when the host health exactly matches the required health, not
    // when it is better.
    return health == getRequiredHostHealth();
  }

  protected final HostHandler getHostHandler() {return hostHandler;}
}
