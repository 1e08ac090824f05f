/*
 * Runs an HBase cluster stop as a multi-step service command. executeImpl picks a running master,
 * marks every RUNNING role BUSY, starts a one-off "master stop" process on that master and saves a
 * State object as the command's JSON internal state. Each later update call reads that state back
 * and waits for the stop process to exit, then moves BUSY roles whose own processes have exited to
 * STOPPED. The command finishes once no region server remains and fewer masters run than were
 * being stopped; a non-zero exit of the stop process or an explicit abort ends it and resets BUSY
 * roles from what their processes report. update, abort and getTimeoutInSeconds all need the state
 * that executeImpl stores first.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseGracefulShutdownCommand extends AbstractServiceCommand<SvcCmdArgs> {

  private static final Logger LOG =
      LoggerFactory.getLogger(HBaseGracefulShutdownCommand.class);
  private static final Joiner ROLE_NAME_JOINER = Joiner.on(", ");
  public static final String COMMAND_NAME = "HBaseShutdown";

  /**
   * Command state kept as JSON between updates.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class State {

    /**
     * Id of the master chosen in executeImpl; update and abort look it up again to find the stop
     * process by name.
     */
    public long masterRoleId;
    /**
     * Count of roles moved from RUNNING to BUSY in executeImpl.
     */
    public int rolesToStop;
    /**
     * Number of those BUSY roles whose type is MASTER; the completion check requires it to be at
     * least 1.
     */
    public int mastersToStop;
    // Timeout of the graceful stop procedure.
    public long timeout;
  }

  /**
   * Builds the stop process and supplies the role type a saved master must have.
   */
  private final MasterRoleHandler masterRoleHandler;
  private final HbaseServiceHandler serviceHandler;

  public HBaseGracefulShutdownCommand(MasterRoleHandler masterRoleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.masterRoleHandler = masterRoleHandler;
    this.serviceHandler = masterRoleHandler.hbaseSH;
  }

  @Override
  public boolean isAvailable(DbService service) {
    // Available while at least one master is running
    return null != serviceHandler.getARunningMaster(service);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  private DbRole extractMaster(DbService service, DbCommand command) {
    // Reads the saved State back from the command's JSON before resolving the master.
    State state = command.getInternalStateFromJson(new TypeReference<State>() {});
    return extractMaster(state, service, command);
  }

  private DbRole extractMaster(State state, DbService service, DbCommand command) {
    DbRole masterRole = service.getRoleWithId(state.masterRoleId);
    // Throws IllegalStateException unless the saved role belongs to this service and is of the
    // master role type.
    Preconditions.checkState(masterRole.getService().equals(service));
    Preconditions.checkState(masterRole.getRoleType().equals(masterRoleHandler.getRoleName()));
    return masterRole;
  }

  private boolean commandHasExited(DbProcess dbProcess) {
    // The process or its status may not be there yet.
    if (dbProcess != null && dbProcess.getProcessStatus() != null) {
      // Compares the status's string form with "EXITED"; a missing process or status counts as not
      // exited, so update simply waits for a later call.
      return dbProcess.getProcessStatus().getStatus().toString().
          equals("EXITED");
    }
    return false;
  }

  private int extractCommandExitCode(DbProcess dbProcess) {
    // Expects a heartbeat with a status; update only calls this after commandHasExited returned
    // true.
    return dbProcess.getProcessHeartbeat().getStatus().getExitCode();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_STOPPED;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseGracefulShutdown.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseGracefulShutdown.help");
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles, SvcCmdArgs arg) {
    // makeProcess requires this list to be empty.
    List<String> arguments = arg.getArgs();

    DbRole aRunningMasterRole = serviceHandler.getARunningMaster(service);
    if (aRunningMasterRole == null) {
      cmd.fail("Could not find a running master.");
      return;
    }

    // Refuses to start while any role is already BUSY, because completion and abort treat every
    // BUSY role as part of this shutdown.
    for (DbRole sRole : service.getRoles()) {
      if (sRole.getConfiguredStatusEnum() == RoleState.BUSY) {
        cmd.fail("Service already has roles in BUSY state. Abort/update those roles "
            + "before executing shutdown.");
        return;
      }
    }

    DbProcess stopProcess;
    try {
      // The process is built before any role is marked BUSY, so a failed build leaves role states
      // untouched.
      stopProcess = makeProcess(aRunningMasterRole, arguments);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      LOG.error("Could not create shutdown process", e);
      cmd.fail("Could not create process: " + e.getMessage());
      return;
    }

    int rolesToStop = 0;
    int mastersToStop = 0;
    // Only RUNNING roles are marked BUSY and counted; for example three running region servers
    // plus two running masters give rolesToStop 5 and mastersToStop 2.
    for (DbRole sRole : service.getRoles()) {
      if (sRole.getConfiguredStatusEnum() == RoleState.RUNNING) {
        sRole.setConfiguredStatusEnum(RoleState.BUSY);
        rolesToStop++;
        if (HbaseServiceHandler.RoleNames.MASTER.name().equals(sRole.getRoleType())) {
          mastersToStop++;
        }
      }
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    State state = new State();
    state.masterRoleId = aRunningMasterRole.getId();
    // Registers the stop process on the chosen master; update later finds it by the command name
    // set in makeProcess.
    OneOffProc.from(aRunningMasterRole, stopProcess).create(cmfEM, sdp);
    state.rolesToStop = rolesToStop;
    state.mastersToStop = mastersToStop;
    try {
      // The timeout comes from the service's graceful stop timeout parameter and falls back to 0
      // if parsing fails.
      state.timeout = HbaseParams.HBASE_GRACEFUL_STOP_TIMEOUT.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion()).longValue();
      if (state.timeout == 0) {
        state.timeout = 0;
      }
    } catch (ParamParseException ppe) {
      state.timeout = 0;
    }
    // Persisting the state is what lets update, abort and getTimeoutInSeconds work on later calls.
    cmd.setInternalStateToJson(state);
    // The chosen master must have been among the RUNNING roles just marked BUSY, or this throws
    // IllegalStateException.
    Preconditions.checkState(RoleState.BUSY == aRunningMasterRole.getConfiguredStatusEnum());

  }

  private DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Any argument throws IllegalArgumentException, since the process's arguments are replaced
    // below with master stop.
    Preconditions.checkArgument(arguments.isEmpty());
    DbProcess process = masterRoleHandler.makeProcess(role, arguments);
    process.setStatusLinks(Maps.newHashMap());
    process.setArguments(Lists.newArrayList("master", "stop"));
    // Naming the process after the command is how update and abort find it with getNamedProcess.
    process.setName(getName());
    return process;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    DbService service = command.getService();
    State state =
        command.getInternalStateFromJson(new TypeReference<State>() {});
    DbRole aRunningMasterRole = extractMaster(state, service, command);

    DbProcess stopProcess = DbProcess.getNamedProcess(
        aRunningMasterRole.getImmutableProcesses(), getName());

    // Nothing happens until the stop process has exited; each update call just checks again.
    if (commandHasExited(stopProcess)) {
      int exitCode = extractCommandExitCode(stopProcess);
      if (0 == exitCode) {
        // Stop succeeded. See if the rest of the cluster has quiesced.

        List<DbRole> runningRoles = Lists.newArrayList();
        List<String> runningRoleNames = Lists.newArrayList();
        for (DbRole srole : service.getRoles()) {
          if (srole.getConfiguredStatusEnum() == RoleState.BUSY) {
            boolean running = true;
            // Check if this role's process has exited.
            String processName =
                ((DaemonRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(srole)).
                    makeProcessName(srole);
            for (DbProcess roleProcess : srole.getImmutableProcesses()) {
              if (roleProcess.getName().equals(processName)) {

                // For the chosen master, a process that is no longer running is enough, and
                // continue skips the exit handling below so its state is left for
                // updateStatePerProcessState.
                if (srole == aRunningMasterRole && !roleProcess.isRunning()) {
                  // The master counts as stopped once its process is no longer running.
                  running = false;
                  continue;
                }

                // Other exited processes are marked not running, which also clears the running
                // flag for this role.
                if (commandHasExited(roleProcess)) {
                  LOG.info("Command {}: process {} has exited with status {}.",
                      getName(), roleProcess, extractCommandExitCode(roleProcess));
                  roleProcess.setRunningWithGeneration(false);
                  if (aRunningMasterRole != srole) {
                    // The active master's state is updated separately.
                    srole.setConfiguredStatusEnum(RoleState.STOPPED);
                  }
                  running = false;
                }
              }
            }
            // Roles with no exited matching process stay BUSY and are reported as still running.
            if (running) {
              runningRoles.add(srole);
              runningRoleNames.add(srole.getDisplayName());
            }
          }
        }
        if (areRegionServersAndActiveMasterStopped(runningRoles, state)) {
          // No more region servers. Put the remaining roles back to running and
          // set the master's state from its processes.
          for (DbRole role : runningRoles) {
            role.setConfiguredStatusEnum(RoleState.RUNNING);
          }
          stopProcess.setRunningWithGeneration(false);
          updateStatePerProcessState(aRunningMasterRole);
          // The finish message lists the display names of roles still running, if any.
          if (runningRoles.isEmpty()) {
            command.finish(Enums.CommandState.FINISHED, true, "Shutdown completed.");
          } else {
            command.finish(Enums.CommandState.FINISHED, true, "Shutdown completed. "
                + "The following roles are still running: "
                + ROLE_NAME_JOINER.join(runningRoleNames));
          }
        } else {
          // Otherwise the command stays active and the next update checks again.
          LOG.info("Command {} still running; HBase has running roles: {}",
              getName(), ROLE_NAME_JOINER.join(runningRoleNames));
        }
      } else {
        // A non-zero exit ends the command as FINISHED rather than CANCELLED, quoting the last
        // stderr line when a heartbeat exists and "Unavailable." otherwise.
        DbProcessHeartbeat hb = stopProcess.getProcessHeartbeat();
        String err = "Unavailable.";
        if (hb != null) {
          err = stopProcess.getProcessHeartbeat().getLastLineOfStderr();
        }
        abort(command, Enums.CommandState.FINISHED, "hbase stop failed with error code " +
            exitCode + ". Error: " + err);
      }
    }
  }

  /*
   * Update the state of the role based on whether the processes reported as
   * running are actually running.
   */
  private void updateStatePerProcessState(DbRole role) {
    // Check whether we have at least one process running
    boolean hasRunning = hasRunningProcesses(role);
    RoleState newState = hasRunning ? RoleState.RUNNING : RoleState.STOPPED;

    // Update the role state
    role.setConfiguredStatusEnum(newState);
  }

  private boolean areRegionServersAndActiveMasterStopped(List<DbRole> roles,
      State state) {
    // Throws IllegalStateException if executeImpl counted no running master.
    Preconditions.checkState(state.mastersToStop >= 1);
    // Done once no region server is running and at least one of the masters
    // being stopped is no longer running.
    int runningRegionServers = 0;
    int runningMasters = 0;
    for (DbRole role : roles) {
      if (HbaseServiceHandler.RoleNames.REGIONSERVER.name().equals(role.getRoleType())) {
        runningRegionServers++;
      } else if (HbaseServiceHandler.RoleNames.MASTER.name().equals(role.getRoleType())) {
        runningMasters++;
      }
    }
    // Example: with mastersToStop 2, a list holding one master and no region servers passes (1 <=
    // 1), while two masters or any region server still running fails; roles of other types are
    // ignored.
    return runningRegionServers == 0 &&
        runningMasters <= state.mastersToStop - 1;
  }

  @Override
  public void abort(DbCommand command) {
    abort(command, Enums.CommandState.CANCELLED, "Command aborted.");
  }

  private void abort(DbCommand command, Enums.CommandState finalCommandState, String message) {
    // Inactive commands are left alone, so a second abort or an abort after finish does nothing.
    if (!command.isActive()) {
      return;
    }
    DbService service = command.getService();
    DbRole masterRole = extractMaster(service, command);

    LOG.info("Aborting HBaseShutdown command ({}) on service {}.", this, command.getService());
    DbProcess dbProcess = DbProcess.getNamedProcess(masterRole.getImmutableProcesses(), getName());
    if (dbProcess != null) {
      // Stop the shutdown process
      dbProcess.setRunningWithGeneration(false);
    }

    // Set busy roles' state from their processes
    for (DbRole sRole : service.getRoles()) {
      if (sRole.getConfiguredStatusEnum() == RoleState.BUSY) {
        updateStatePerProcessState(sRole);
      }
    }
    // Finishes without success: CANCELLED for a user abort, FINISHED when called after a failed
    // stop.
    command.finish(finalCommandState, false, message);
  }

  /**
   * True as soon as any of the role's processes reports running.
   */
  private boolean hasRunningProcesses(DbRole role) {
    for (DbProcess process : role.getImmutableProcesses()) {
      if (process.isRunning()) {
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
  public long getTimeoutInSeconds(DbCommand command) {
    // Returns the timeout stored by executeImpl, which is 0 when the parameter could not be
    // parsed.
    State state = command.getInternalStateFromJson(new TypeReference<State>() {});
    return state.timeout;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service, SvcCmdArgs arg) {
    // Reuses the stop confirmation of the generic bring-down service command.
    return AbstractBringUpBringDownCommands.GenericBringDownServiceCommand.makeConfirmCommandInfoForStop(service,
        arg, getDisplayName(), sdp);
  }
}
