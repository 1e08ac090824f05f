package com.wellerix.cmf.command;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of utility methods for command-related tasks.
 */
public class CommandHelpers {

  private static final Logger LOG = LoggerFactory.getLogger(CommandHelpers.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static final String JAVA_HOME = "JAVA_HOME";

  /**
   * Command id of a step for which no command has been started yet.
   */
  public static final long NOT_A_COMMAND = -1L;

  /**
   * Advances a parent command through a persisted list of steps, one child command at a time, and
   * is meant to be called repeatedly. Each call either starts the next child, returns while a
   * child is still active, fails the parent, or finishes it once every step has a completed child.
   */
  public static <T extends StateStep> void listOfStepsUpdate(
      CmfEntityManager em,
      DbCommand parent,
      StepUpdateCaller<T> caller,
      TypeReference<? extends List<? extends T>> tr) {

    // The step list is kept as JSON inside the parent, so every change to a step's command id has
    // to be written back with setInternalStateToJson or it is lost.
    List<? extends T> state = (List<? extends T>) parent.getInternalStateFromJson(tr);
    if (state == null) {
      throw new CommandException("Command state could not be found.");
    }

    for (T e : state) {
      Long cmdId = e.getCmdId();
      DbCommand child = null;
      // A step still at NOT_A_COMMAND (-1) has no child yet, so the lookup is skipped and a child
      // is started for it below.
      if (cmdId != NOT_A_COMMAND) {
        child = em.findCommand(cmdId);
        if (child != null) {
          // A stored id must name a child of this same parent. A mismatch means the step list and
          // the command tree disagree, and the check throws instead of reusing that command.
          Preconditions.checkState(parent == child.getParent());
        }
      }

      // A child that cannot be found is treated like a step never started, so a fresh child is
      // launched and its id replaces the stale one.
      if (child == null) {
        child = caller.startChild(em, parent, e);
        e.setCmdId(child.getId());
        // The new id is saved before returning, so the next call sees this step as started and
        // does not launch a second child for it.
        parent.setInternalStateToJson(state);
        return;
      } else {
        if (child.isActive()) {
          // Only one step runs at a time. Later steps wait until this child is no longer active.
          return;
        }
        // A failed child whose failure the caller chooses to tolerate is passed over, and the loop
        // moves on to the next step.
        if (!child.isSuccess()) {
          if (caller.getFailIfChildFailed(child)) {
            String message = caller.getChildFailureMessage(child);
            failCmd(parent, message);
            return;
          }
        }
      }
    }

    // This is reached only when every step has an inactive child and none failed the parent. An
    // empty step list therefore finishes the parent as successful at once.
    parent.finish(
        CommandState.FINISHED,
        true,
        caller.getSuccessMessage(parent));
  }

  /**
   * Summarizes the progress of a command driven by {@link #listOfStepsUpdate}: one summary a
   * step, in step order, with the step's description and the state of its child command. A step
   * without a child (not started yet, or its child is gone) is shown as not run.
   */
  public static <T extends StateStep> List<ProgressSummary> getListOfStepsProgress(
      CmfEntityManager em,
      DbCommand cmd,
      TypeReference<? extends List<? extends T>> tr) {
    List<ProgressSummary> ret = Lists.newArrayList();
    List<? extends T> steps = cmd.getInternalStateFromJson(tr);
    if (steps == null) {
      return ret;
    }
    for (T step : steps) {
      ProgressSummary ps = new ProgressSummary();
      ps.setDescription(step.getCmdDesc());
      DbCommand child =
          step.getCmdId() == NOT_A_COMMAND ? null : em.findCommand(step.getCmdId());
      if (child == null) {
        ps.setState(ProgressSummary.State.NOT_RUN);
      } else {
        ps.setCommand(child);
        ps.setStartFromInstant(child.getStartInstant());
        ps.setEndFromInstant(child.getEndInstant());
        if (child.isActive()) {
          ps.setState(ProgressSummary.State.RUNNING);
        } else {
          ps.setState(child.isSuccess()
              ? ProgressSummary.State.SUCCEEDED : ProgressSummary.State.FAILED);
          ps.setOutcome(child.getResultMessage());
        }
      }
      ret.add(ps);
    }
    return ret;
  }

  /**
   * Iterate over the childCommands of 'cmd' and check whether each one of them
   * has finished. If all the child commands have succeeded, cmd will be marked
   * as finished, and set to succeed. Else, cmd will be marked as finished, but
   * set to fail.
   *
   * @param command the parent command to reconcile
   */
  public static void scatterGatherUpdate(DbCommand command) {
    // Success requires every child to succeed. For example, with 3 children of which 2 succeeded,
    // the command finishes as failed with the message "2/3".
    int successCount = 0;

    // Iterate over child commands and count the successful ones
    for (DbCommand child : command.getChildren()) {
      if (child.isActive()) {
        // This command isn't ready to finish, the children are still running.
        LOG.info("Command ({}, {}) is still active on service {}.", command.getName(), command.getId(),
            command.getService());
        // Any child still active postpones the whole decision, so the parent stays active until a
        // later call finds all children finished.
        return;
      }
      // Keep track of cmd successes
      if (child.isSuccess()) {
        successCount++;
      }
    }

    LOG.info("Command ({}, {}) has finished on service {}.", command.getName(), command.getId(),
        command.getService());
    
    // The children are all finished now
    int totalCount = command.getChildren().size();
    // A command with no children counts as 0/0 and finishes as successful.
    boolean success = totalCount == successCount;
    String msg = String.format("Command completed with %d/%d successful subcommands", successCount, totalCount);
    command.finish(CommandState.FINISHED, success, msg);
  }

  /**
   * Aborts all the subcommands of the given command and then aborts
   * command.
   *
   * @throws CommandException if command is in a bad state
   */
  public static void recursiveAbort(ServiceDataProvider sdp,
      DbCommand command) throws CommandException {
    recursiveAbortNoFinish(sdp, command);
    command.finish(CommandState.CANCELLED, false, "Aborted command");
  }

  /**
   * Like CommandHelpers.recursiveAbort, but does not mark the
   * command itself as finished.
   */
  public static void recursiveAbortNoFinish(ServiceDataProvider sdp,
      DbCommand command) throws CommandException {
    // An inactive command is left as it is, so calling this on an already finished command does
    // nothing.
    if (!command.isActive()) {
      return;
    } else {
      LOG.info("Aborting command '{}' ({})", command.getName(), command.getId());
    }

    // abort all subcommands
    Set<DbCommand> children = command.getChildren();
    for (DbCommand cmd : children) {
      if (cmd.isActive()) {
        // Only active children are asked to abort. The children are not marked finished here, only
        // asked to cancel.
        abortCommandNoFinish(sdp, cmd);
      }
    }
  }

  /**
   * Aborts a command by requesting that the command be cancelled,
   * and marks it as finished.
   */
  public static void abortCommand(ServiceDataProvider sdp, DbCommand cmd) {
    abortCommandNoFinish(sdp, cmd);
    cmd.finish(CommandState.CANCELLED, false, "Aborted command");
  }

   /**
   * Like CommandHelpers.abortCommand, but only requests
   * that the command request that it cancel; command remains in an
   * active state
   */
  private static void abortCommandNoFinish(ServiceDataProvider sdp,
      DbCommand cmd)  {
    // The handler that owns the command is looked up from its scope, and that handler performs the
    // abort.
    CommandHandler ch = null;

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    switch (cmd.getCommandScope()) {
    case ROLE:
      RoleHandler rh = shr.getRoleHandler(cmd.getRole());
      ch = rh.getRoleCommand(cmd.getName());
      break;
    case SERVICE:
      ServiceHandler sh = shr.get(cmd.getService());
      ch = sh.getServiceCommand(cmd.getName());
      break;
    case HOST:
      // This fetches the registry again through sdp. It is the same registry object as shr.
      HostHandler hh = sdp.getServiceHandlerRegistry().getHostHandler();
      ch = hh.getHostCommand(cmd.getName());
      break;
    case GLOBAL:
      ch = shr.getGlobalCommand(cmd.getName());
      break;
    case CLUSTER:
      ClusterHandler clh = shr.get(cmd.getCluster());
      ch = clh.getClusterCommand(cmd.getName());
      break;
    default:
      throw new CommandException(String.format("Unknown command handler type encountered while aborting command'%s' (%d)", cmd.getName(), cmd.getId()));
    }
    // If the handler does not know the command name, a CommandException is thrown, so one unknown
    // child also stops the recursive abort of its siblings.
    if (ch == null) {
      throw new CommandException(String.format(
          "Attempted to abort unknown command '%s' (%d)",
          cmd.getName(), cmd.getId()));
    }
    ch.abort(cmd);
  }

  /**
   * Marks the command finished and unsuccessful, and returns the same command so callers can chain
   * the call.
   */
  public static DbCommand failCmd(DbCommand cmd, String message) {
    LOG.warn("Command {} failed with \"{}\"", cmd, message);
    cmd.finish(CommandState.FINISHED, false, message);
    return cmd;
  }

  /**
   * If the process status has the expected exit code and the host heartbeat was
   * delivered successfully then read the appropriate URL from the agent, set
   * the resulting command's result data, and mark it successful.  If the
   * process failed or the heartbeat was not delivered properly then mark the
   * command as failed.  IOExceptions while reading also fail the command.
   *
   * @param command The command whose results to set
   * @param ps The ProcessStatus of the supervisor process started on the agent
   * @param expectedExitCode The exit code that indicates success
   * @param hb The DbHostHeartbeat associated with the host on which this
   *        command was run
   * @param urlStr This URL to fetch from the agent, relative to the agent
   *        endpoint
   * @param resultDataMimeType The MIME type of the result data
   * @param successMessage The message to set on a successful exit
   * @param failureMessage The message to set on a failure
   */
  public static void setResultDataFromURL(DbCommand command,
                                          ProcessStatus ps,
                                          int expectedExitCode,
                                          DbHostHeartbeat hb,
                                          String urlStr,
                                          String resultDataFilename,
                                          String resultDataMimeType,
                                          String successMessage,
                                          String failureMessage) {
    // A wrong exit code or a missing heartbeat or host status fails the command without contacting
    // the agent.
    if (ps.getExitCode() != expectedExitCode ||
        hb == null || hb.getHostStatus() == null) {
      command.finish(CommandState.FINISHED, false, failureMessage);
    } else {
      InputStream is = null;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      try {
        is = ConnectionUtils.readAgentUrlWithTimeouts(
            new URL(hb.getHostStatus().getAgentUrl() + urlStr), hb);

        // The whole response is buffered in memory before it is stored on the command, so large
        // results belong in setResultFileFromURL.
        ByteStreams.copy(is, bos);
        command.setResultData(bos.toByteArray());
        command.setResultDataFilename(resultDataFilename);
        command.setResultDataMimeType(resultDataMimeType);
        command.finish(CommandState.FINISHED, true, successMessage);
      } catch (IOException e) {
        command.finish(CommandState.FINISHED, false,
            "IOException thrown while collecting data from host: " +
                e.getMessage());
      } finally {
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(bos);
      }
    }
  }

  /**
   * If the process status has the expected exit code and the host heartbeat was
   * delivered successfully then read the appropriate URL from the agent, store
   * the resulting data, and mark the command successful.  If the process failed
   * or the heartbeat was not delivered properly then mark the command as
   * failed.  IOExceptions while reading also fail the command.
   *
   * @param em The CmfEntityManager to use to set the resulting file
   * @param command The command whose results to set
   * @param ps The ProcessStatus of the supervisor process started on the agent
   * @param expectedExitCode The exit code that indicates success
   * @param hb The DbHostHeartbeat associated with the host on which this
   *        command was run
   * @param urlStr This URL to fetch from the agent, relative to the agent
   *        endpoint
   * @param resultDataMimeType The MIME type of the result data
   * @param successMessage The message to set on a successful exit
   * @param failureMessage The message to set on a failure
   */
  public static void setResultFileFromURL(CmfEntityManager em,
                                          DbCommand command,
                                          ProcessStatus ps,
                                          int expectedExitCode,
                                          DbHostHeartbeat hb,
                                          String urlStr,
                                          String resultDataFilename,
                                          String resultDataMimeType,
                                          String successMessage,
                                          String failureMessage) {
    // This uses the same success test as setResultDataFromURL. The result is written to a temp
    // file from command storage instead of being held in memory.
    if (ps.getExitCode() != expectedExitCode ||
        hb == null || hb.getHostStatus() == null) {
      command.finish(CommandState.FINISHED, false, failureMessage);
    } else {
      CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
      InputStream is = null;
      OutputStream os = null;
      try {
        File resultFile = storage.getTempFile(em, command, resultDataFilename);
        is = ConnectionUtils.readAgentUrlWithTimeouts(
            new URL(hb.getHostStatus().getAgentUrl() + urlStr), hb);
        os = new FileOutputStream(resultFile);
        ByteStreams.copy(is, os);
        // The stream is closed before the file is handed to storage, so storage sees the complete
        // contents. The later closeQuietly then has no effect.
        os.close(); // must be closed to flush buffers
        storage.setCommandResult(em, command, resultDataFilename,
            resultDataMimeType, resultFile);
        command.finish(CommandState.FINISHED, true, successMessage);
      } catch (IOException e) {
        command.finish(CommandState.FINISHED, false,
            "IOException thrown while collecting data from host: " +
                e.getMessage());
      } finally {
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(os);
      }
    }
  }

  /**
   * Abort an asynchronous command by cancelling the associated task.  If no
   * task is present for the command ID, the command is failed.
   *
   * @param command The command to abort
   * @param runningCommands The map of running commands
   * @param msgPrefix The message prefix to use for retrieving and instantiating
   *        i18n messages
   */
  public static <T> void abortAsynchronousCommand(
      DbCommand command, ConcurrentMap<Long, Future<T>> runningCommands,
      String msgPrefix) {
    // The future is removed from the map before the active check, so an inactive command's entry
    // is also dropped.
    Future<T> future = runningCommands.remove(command.getId());
    if (command.isActive()) {
      // With no task found, the command is marked failed (FINISHED), not CANCELLED, because there
      // was nothing to cancel.
      if (future == null) {
        String msg = I18n.t(msgPrefix + ".abortMissingCommand");
        LOG.warn("{} - " + msg, command.getName());
        command.finish(CommandState.FINISHED, false, msg);
      } else {
        // Passing true interrupts the running task. updateAsynchronousCommand treats that
        // interrupt as an abort when the command is CANCELLED.
        future.cancel(true);
        command.finish(CommandState.CANCELLED, false,
            I18n.t(msgPrefix + ".abort"));
      }
    }
  }

  /**
   * A convenience wrapper around {@link #updateAsynchronousCommand(DbCommand,
   * ConcurrentMap, String, AsynchronousCommandResultProcessor)} that uses a
   * null {@link AsynchronousCommandResultProcessor}.
   */
  public static void updateAsynchronousCommand(
      DbCommand command,
      ConcurrentMap<Long, Future<Void>> runningCommands,
      String msgPrefix) {
    updateAsynchronousCommand(command, runningCommands, msgPrefix, null);
  }

  /**
   * Update an asynchronous command by looking up the {@link Future} for the
   * command and polling for completion.  If the task has completed normally or
   * exceptionally, mark the state and remove it from the map.  If there is no
   * task of the given ID, mark the command as failed.
   *
   * @param <T> The type of the future result
   * @param command The command to update
   * @param runningCommands The map of running commands
   * @param msgPrefix The message prefix to use for retrieving and instantiating
   *        i18n messages
   * @param resultProcessor The processor to apply to the task result, or {@code
   *        null} to perform no additional result processing
   */
  public static <T> void updateAsynchronousCommand(
      DbCommand command,
      ConcurrentMap<Long, Future<T>> runningCommands,
      String msgPrefix,
      AsynchronousCommandResultProcessor<T> resultProcessor) {
    if (command.isActive()) {
      // The future is only read here, not removed. It stays in the map until it is done, so
      // repeated polls can find it.
      Future<T> future = runningCommands.get(command.getId());

      if (future == null) {
        // the command is actively running, and we have no future
        String msg = I18n.t(msgPrefix + ".updateMissingCommand");
        LOG.warn("{} - " + msg, command.getName());
        command.finish(CommandState.FINISHED, false, msg);
        return;
      } else {
        // In HA mode, wait for the result instead of polling.
        if (Constants.SCM_HA_MODE || future.isDone()) {
          runningCommands.remove(command.getId());
          try {
            T result = future.get();
            if (resultProcessor != null) {
              // The result processor runs before the command is marked successful. If it throws,
              // the command is not finished here.
              resultProcessor.processResult(CmfEntityManager.currentCmfEntityManager(), result);
            }
            command.finish(CommandState.FINISHED, true, I18n.t(msgPrefix + ".success"));
          } catch (InterruptedException e) {
            // The interrupt is likely the result of an abort, don't set the error info if that's the case.
            if (command.getStateEnum() != CommandState.CANCELLED) {
              LOG.error(command.getName() + " - Command interrupted: ", e.getCause());
              command.finish(CommandState.FINISHED, false, e.getCause().getMessage());
            }
          } catch (ExecutionException e) {
            LOG.error(command.getName() + " - Execution error: ", e.getCause());
            // The message comes from the cause, which is the exception thrown by the task itself
            // rather than the ExecutionException wrapper.
            command.finish(CommandState.FINISHED, false, e.getCause().getMessage());
          }
        }
      }
    }
  }

  /**
   * Executes a global command with the given name if available.
   *
   * @param commandName the command name
   * @param args the list of arguments
   * @param cmfEM the CMF entity manager
   * @param shr the service handler registry
   * @return the executed command or null if the command was not available
   */
  public static DbCommand executeGlobalCommandIfAvailable(
      String commandName,
      List<String> args,
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    GlobalCommandHandler<CmdArgs> command = shr.getGlobalCommandUnsafe(commandName);
    // A null result from checkAvailability means the command is available. A non-null message
    // means it is unavailable, and null is returned.
    if (command.checkAvailability(null) == null) {
      DbCommand cmd = shr.executeGlobalCommand(
          commandName, BasicCmdArgs.of(args));
      cmfEM.persistCommand(cmd);
      return cmd;
    }
    return null;
  }

  /**
   * Helper to convert a CM status code string into its enum.
   *
   * @param originalStatusCode the status code from CM as a string
   * @return The CMStatusCode, if valid, or CMStatusCode.STATUS_NONE otherwise
   */
  public static CMStatusCode getCMStatusCodeFromString(
      String originalStatusCode) {
    // Empty, null, or unrecognised codes all map to STATUS_NONE. An unrecognised code is also
    // logged.
    if (!StringUtils.isEmpty(originalStatusCode)) {
      try {
        return CMStatusCode.valueOf(originalStatusCode);
      } catch (IllegalArgumentException e) {
        LOG.error("Incorrect CM status code: " + originalStatusCode, e);
      }
    }
    return CMStatusCode.STATUS_NONE;
  }

  /* Helper to retrieve host heartbeat.  Adds defenses against
   * incomplete commands. */
  public static DbHostHeartbeat getAgentHostHeartBeat(DbCommand command) {
    // A role command may carry no host directly, so the host is taken from its role. A command
    // with neither host nor role throws NullPointerException.
    DbHost host = command.getHost();
    if (host == null) {
      DbRole role = command.getRole();

      Preconditions.checkNotNull(command.getRole());
      host = role.getHost();
    }
    return host.getHeartbeat();
  }

  /**
   * Returns true if any of the roles is in the specified state.
   */
  public static boolean anyRolesWithState(
      Collection<DbRole> roles, RoleState state) {
    for (DbRole role : roles) {
      if (role.getConfiguredStatusEnum() == state) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the role is neither STOPPED nor NA.
   */
  public static boolean isRoleActive(DbRole role) {
    return role.getConfiguredStatusEnum() != RoleState.STOPPED &&
      role.getConfiguredStatusEnum() != RoleState.NA;
  }

  /**
   * Returns true if any of the roles is active.
   */
  public static boolean isAnyRoleActive(Collection<DbRole> roles) {
    for (DbRole role : roles) {
      if (isRoleActive(role)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first role of a specific type from a service that is running or busy.
   * Will return null if no role of the specified type is active.
   */
  public static DbRole getActiveRoleFromService(DbService service, Enum<?> svcRole) {
    Preconditions.checkArgument(service != null, "Service is null");
    Preconditions.checkArgument(svcRole != null, "svcRole is null");

    Set<DbRole> roles = service.getRolesWithType(svcRole.name());

    // Roles are sorted by host name, so the role chosen is stable across calls rather than
    // dependent on set order.
    for (DbRole role : Util.sortRolesByHostNames(roles)) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING ||
          role.getConfiguredStatusEnum() == RoleState.BUSY) {
        return role;
      }
    }
    return null;
  }

  /**
   * Returns the list of all roles of a specific type from a service that are running or busy.
   * Will return an empty list if no role of the specified type is active.
   */
  public static List<DbRole> getAllActiveRolesFromService(DbService service, Enum<?> svcRole) {
    Preconditions.checkArgument(service != null, "Service is null");
    Preconditions.checkArgument(svcRole != null, "svcRole is null");
    List<DbRole> allActiveRoles = new ArrayList<>();

    Set<DbRole> roles = service.getRolesWithType(svcRole.name());

    for (DbRole role : Util.sortRolesByHostNames(roles)) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING ||
          role.getConfiguredStatusEnum() == RoleState.BUSY) {
        allActiveRoles.add(role);
      }
    }
    return allActiveRoles;
  }

  /**
   * Returns true if all commissioned roles are running.
   */
  public static boolean allRolesStartedOrDecommissioned(Collection<DbRole> roles) {
    for (DbRole role : roles) {
      // This does not consider BUSY as a properly "started" state.
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
        continue;
      }
      if (role.isCommissioned()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the JAVA_HOME environment override, if any, for a host.
   */
  public static Map<String, String> getJavaHomeOverride(DbHost host) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    try {
      // A parse failure is logged and gives an empty map, so callers fall back to no override. The
      // log is throttled to once every 30 minutes because this runs often.
      String javaHome = HostParams.JAVA_HOME.extractFromStringMapNoVersion(host.getConfigsMap());
      // A blank value is treated like an unset one, and no JAVA_HOME entry is added.
      if (!StringUtils.isBlank(javaHome)) {
        builder.put(JAVA_HOME, javaHome);
      }
    } catch (ParamParseException e) {
      THROTTLED_LOG.error("Failed to extract JAVA_HOME for host: " + host.getHostId(), e);
    }
    return builder.build();
  }

  /**
   * Returns true if any command of the specified purpose is available in the
   * cluster.
   */
  public static boolean isClusterCommandAvailable(CommandPurpose purpose, DbCluster cluster,
      ServiceHandlerRegistry shr) {
    boolean available = false;
    // All commands are checked even after a match is found. The result is true if any command with
    // the given purpose reports no unavailability message.
    for (ClusterCommandHandler<?> cmd : shr.get(cluster).getClusterCommands()) {
      if (cmd.getPurpose() == purpose) {
        MessageWithArgs unavailMsg = cmd.checkAvailability(cluster);
        if (unavailMsg == null) {
          available = true;
        }
      }
    }
    return available;
  }

  /**
   * Creates a {@link CmdWork} that starts the given services in parallel.
   *
   * @param cluster the cluster
   * @param services the services to start
   * @return the created work
   */
  public static CmdWork createParallelServicesStartWork(
      DbCluster cluster, Collection<DbService> services) {
    return createParallelServicesStartStopWork(cluster, services, "Start");
  }

  /**
   * Creates a {@link CmdWork} that stops the given services in parallel.
   *
   * @param cluster the cluster
   * @param services the services to stop
   * @return the created work
   */
  public static CmdWork createParallelServicesStopWork(
      DbCluster cluster, Collection<DbService> services) {
    return createParallelServicesStartStopWork(cluster, services, "Stop");
  }

  private static CmdWork createParallelServicesStartStopWork(
      DbCluster cluster, Collection<DbService> services, String cmdName) {
    // Only "Start" and "Stop" are accepted, because the name is passed straight on as the cluster
    // command to execute.
    Preconditions.checkArgument("Start".equals(cmdName) || "Stop".equals(cmdName));
    List<String> serviceNames = Lists.newArrayList(Util.toServiceNames(services));
    return ExecClusterCmdWork.of(cluster, cmdName, BasicCmdArgs.of(serviceNames));
  }

  /**
   * Finds the first role of the given type within the service, or null if no
   * role is found. If multiple roles of the same type are found, an arbitrary
   * one is returned.
   */
  public static DbRole findFirstRoleOfType(DbService service, final String roleType) {
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument(StringUtils.isNotBlank(roleType));
    // The result depends on the iteration order of service.getRoles(), so it may differ between
    // calls. For a deterministic choice, use getActiveRoleFromService.
    return Iterables.getFirst(
        Collections2.filter(
            service.getRoles(),
            input -> roleType.equals(input.getRoleType())),
        null);
  }

  /**
   * Finds the first role of the given type and process state within the service,
   * or null if no matching role is found.  If multiple matching roles are found,
   * an arbitrary one is returned.
   */
  public static DbRole findFirstRoleOfTypeWithState(DbService service, final String roleType, final ProcessState state) {
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument(StringUtils.isNotBlank(roleType));
    return Iterables.getFirst(
        Collections2.filter(
            service.getRoles(),
            input -> roleType.equals(input.getRoleType())
            && input.getProcessState() == state),
        null);
  }

  /**
   * A callback interface for {@link #listOfStepsUpdate(CmfEntityManager,
   * DbCommand, StepUpdateCaller, TypeReference)}.
   */
  public interface StepUpdateCaller<T extends StateStep> {

    /**
     * Creates and starts a child command for the given step.
     *
     * @param em EntityManager to use
     * @param parent Command prototype
     * @param infoForSubcmd The step to start a command for
     */
    DbCommand startChild(CmfEntityManager em, DbCommand parent, T infoForSubcmd);

    /**
     * Returns the global command message to display when a successful
     * update completes.
     *
     * @param parent DbCommand passed to listOfStepsUpdate, updated
     * with any extra information that should go into the success
     * message
     *
     * @return success message
     */
    String getSuccessMessage(DbCommand parent);

    /**
     * Returns the message to fail the global command.  This method is
     * called only if getFailIfChildFailed(child) returns true.
     *
     * @param child Failed child command
     *
     * @return failure message
     */
    String getChildFailureMessage(DbCommand child);

    /**
     * Returns true if failures in the child should fail the global
     * command.
     *
     * @param child Failed child command
     *
     * @return true if this failure should cause a failure of
     * the parent command
     */
    boolean getFailIfChildFailed(DbCommand child);
  }

  /**
   * A step in the list of steps handled by listOfStepsUpdate.
   */
  public interface StateStep {

    /**
     * Returns the database id of the command associated with this step
     *
     * Result: DbCommand id or NOT_A_COMMAND (-1) if no command has
     * been started yet
     */
    long getCmdId();

    /**
     * Sets the database id of the command associated with this step
     *
     * @param id DbCommand database id
     */
    void setCmdId(long id);

    /**
     * Returns a human readable description of the command to be run for this step.
     */
    String getCmdDesc();
  }

  /**
   * An interface for processing a Future task result in {@link
   * #updateAsynchronousCommand(DbCommand, ConcurrentMap, String,
   * AsynchronousCommandResultProcessor)}.
   */
  public interface AsynchronousCommandResultProcessor<T> {

    /**
     * Implementations should perform any additional processing, such as
     * database updates, required by the command result.
     */
    void processResult(CmfEntityManager em, T result);
  }
}
