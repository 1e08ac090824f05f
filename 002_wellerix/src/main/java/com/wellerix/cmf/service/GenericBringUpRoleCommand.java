/*
 * Starts a daemon-backed role as a command: constructWork checks the feature licence and whether
 * the role is already running, then captures ids, names, arguments and a start timeout in a
 * JSON-serializable RoleBringUpCmdWork. Its doWork reloads the role and service, resolves the
 * DaemonRoleHandler, checks required parcels, and builds one process with restart, timeout and
 * retry settings. It then marks the role STARTING and persists it. The returned
 * RoleBringUpWorkOutput polls the process status until it can decide success, and onFinish turns
 * that status into RUNNING or STOPPED. checkAvailabilityImpl separately decides whether a start
 * may be offered at all.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BringUpCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command that brings up a role, given a {@link DaemonRoleHandler}.
 */
public class GenericBringUpRoleCommand
    extends AbstractRoleCmdWorkCommand<CmdArgs> {

  /**
   * Shared by the nested work and output classes for their log lines.
   */
  private static final Logger LOG =
    LoggerFactory.getLogger(GenericBringUpRoleCommand.class);

  /**
   * Used only by the outer command; the work re-resolves its own handler from the service handler
   * registry when it runs.
   */
  protected final DaemonRoleHandler daemonRoleHandler;

  public GenericBringUpRoleCommand(DaemonRoleHandler daemonRoleHandler,
                                   ServiceDataProvider sdp) {
    super(sdp);
    this.daemonRoleHandler = daemonRoleHandler;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getName() {
    return "Start";
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_STARTED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.START;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.role.bringUp.name",
        Humanize.humanizeRoleType(daemonRoleHandler.getRoleName()));
  }

  /**
   * Null means the host is healthy; otherwise the result is the same message
   * getUnhealthyTargetMessage builds.
   */
  @Override
  public MessageWithArgs checkTargetHealth(DbRole role) {
    return isHostHealthy(role.getHost())
        ? null
        : getUnhealthyTargetMessage(role);
  }

  @Override
  public MessageWithArgs getUnhealthyTargetMessage(DbRole role) {
    return MessageWithArgs.of("message.command.role.bringUp.failure.hostBadHealth",
        role.getHost().getShortDisplayName());
  }

  /**
   * Get the 'use auto_restart' flag for a role. Defaults to true when the
   * role handler has no such parameter.
   */
  private static boolean useAutoRestart(
      DaemonRoleHandler daemonRoleHandler, DbRole role)
      throws ParamParseException {
    ParamSpec<Boolean> ps = (BooleanParamSpec) daemonRoleHandler.getConfigSpec()
        .getParam("process_auto_restart");
    // The value is parsed from the role's config map together with the service's version, and a
    // parse failure reaches the caller as ParamParseException.
    return ps != null ?
        ps.extractFromStringMap(role.getConfigsMap(),
            role.getService().getServiceVersion()) :
        true;
  }

  /**
   * Get the number of retries for a role start.
   *
   * @throws ParamParseException
   */
  private static Integer getStartRetries(
      DaemonRoleHandler daemonRoleHandler, DbRole role)
      throws ParamParseException {
    // A missing parameter means 0 retries; the extracted Long is narrowed with intValue, so a
    // value above Integer.MAX_VALUE would wrap.
    ParamSpec<Long> ps = (NumericParamSpec) daemonRoleHandler.getConfigSpec()
        .getParam("process_start_retries");
    return ps != null ?
        ps.extract(role).intValue() : 0;
  }

  /**
   * A defined "process_start_secs" setting wins over the command's timeout; with no such parameter
   * and a default of 60, the result is 60.
   */
  private static Integer getStartSecs(DaemonRoleHandler daemonRoleHandler,
                                      DbRole role, Integer defaultTimeout)
      throws ParamParseException {
    ParamSpec<Long> ps = (NumericParamSpec) daemonRoleHandler.getConfigSpec()
        .getParam("process_start_secs");
    return ps != null ?
        ps.extract(role).intValue() : defaultTimeout;
  }

  /**
   * Checks run in order: feature licence first, then already running, and only then is work built,
   * so an unlicensed role is reported as such even if it is running.
   */
  @Override
  public RoleBringUpCmdWork constructWork(DbRole role, CmdArgs args)
      throws CmdNoopException {
    // Ensure we have the feature.
    FeatureManager fm = sdp.getFeatureManager();
    if (!fm.hasFeature(daemonRoleHandler.getFeature())) {
      // A missing feature raises the propagating noop variant, while an already running role below
      // raises a plain CmdNoopException.
      throw new CmdNoopPropagateException(
          MessageWithArgs.of("message.command.role.bringUp.noLicense",
              I18n.t(daemonRoleHandler.getFeature().getDescID())));
    }

    List<String> arguments = args.getArgs();

    // Quickly bail for a simple case.
    RoleState status = role.getConfiguredStatusEnum();
    // Only both RUNNING counts as a noop; for example, configured RUNNING with process EXITED
    // falls through and builds new work.
    if (status == RoleState.RUNNING &&
        role.getProcessState() != null &&
        role.getProcessState() == ProcessState.RUNNING) {
      throw new CmdNoopException(
          MessageWithArgs.of("message.command.role.bringUp.alreadyRunning"));
    }
    // Must be non-null, because the RoleBringUpCmdWork constructor rejects null.
    Integer startTimeoutSeconds = BringUpCmdArgs.getStartTimeoutSeconds(args);
    return new RoleBringUpCmdWork(role.getService().getName(),
        role.getId(), role.getName(),
        daemonRoleHandler.makeProcessName(role), arguments,
        startTimeoutSeconds);
  }

  /**
   * Role bring up command
   */
  @VisibleForTesting
  static class RoleBringUpCmdWork extends AbstractCmdWork {

    /**
     * Ids and names are stored instead of entities so the work can be serialized and reloaded;
     * doWork and onFinish look the entities up again.
     */
    final long roleId;
    final String serviceName;
    final String roleName;
    /**
     * Key used by update and onFinish to find this role's process among the role's processes.
     */
    final String targetRoleProcessName;
    final List<String> commandArguments;
    /**
     * The null initializer is always overwritten by the constructor, which rejects null.
     */
    Integer startTimeoutSeconds = null;

    /**
     * Jackson rebuilds the work through these property names, and retry also uses this
     * constructor.
     */
    @JsonCreator
    private RoleBringUpCmdWork(
        @JsonProperty("serviceName") String serviceName,
        @JsonProperty("roleId") long roleId,
        @JsonProperty("roleName") String roleName,
        @JsonProperty("targetRoleProcessName") String
            targetRoleProcessName,
        @JsonProperty("arguments") List<String> commandArguments,
        @JsonProperty("startTimeoutSeconds") Integer startTimeoutSecs) {
      // Fails fast with NullPointerException so no work exists without a start timeout.
      Preconditions.checkNotNull(startTimeoutSecs);
      this.roleId = roleId;
      this.serviceName = serviceName;
      this.roleName = roleName;
      this.targetRoleProcessName = targetRoleProcessName;
      this.commandArguments = commandArguments;
      this.startTimeoutSeconds = startTimeoutSecs;
    }

    /**
     * Returns as soon as the process is set up; the actual start outcome is decided later by
     * polling the returned output, not here.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      DbRole role = ctx.getCmfEM().findRole(roleId);
      Preconditions.checkNotNull(role);
      DbService service = ctx.getCmfEM().findServiceByName(serviceName);
      Preconditions.checkNotNull(service);

      String roleType = role.getRoleType();

      // Get the service and role handlers
      ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
      Preconditions.checkNotNull(sh);
      RoleHandler rh = sh.getRoleHandler(roleType);
      Preconditions.checkNotNull(rh);
      // These precondition failures are thrown before the try block, so they are not turned into
      // failure outputs.
      Preconditions.checkState(rh instanceof DaemonRoleHandler);
      ctx.addContext(role);
      DaemonRoleHandler daemonRoleHandler = (DaemonRoleHandler) rh;

      CmfEntityManager em = ctx.getCmfEM();
      // Ensure that we have the required parcels
      Set<String> missingTags = ParcelHelpers.getUnsatisfiedRequiredParcelTags(role.getHost(), service);
      if (!missingTags.isEmpty()) {
        return WorkOutputs.failure(
                ctx.getCommandId(),
                "message.command.role.bringUp.missingParcels",
                missingTags.toString());
      }

      try {
        // Do the bookkeeping
        if (daemonRoleHandler.requiresInternalUser(role)) {
          HandlerUtil.createOrUpdateInternalUser(
              em, daemonRoleHandler, ctx.getServiceDataProvider(), role);
        }
        daemonRoleHandler.onStartup(em, role);

        // Setup the process
        DbProcess dbProcess = daemonRoleHandler.makeProcess(role, commandArguments);
        dbProcess.setRunningWithGeneration(true);
        dbProcess.setOneOff(false);
        dbProcess.setAutoRestart(useAutoRestart(daemonRoleHandler, role));
        dbProcess.setStartTimeoutSeconds(
            getStartSecs(daemonRoleHandler, role, startTimeoutSeconds));
        dbProcess.setStartRetries(getStartRetries(daemonRoleHandler, role));
        // Associate the parcels from the service to the process
        ParcelHelpers.setParcelsForProcess(dbProcess);

        // Now mark the role as starting
        role.setConfiguredStatusEnum(RoleState.STARTING);
        // Clearing first leaves exactly this process on the role, which update and onFinish later
        // find by targetRoleProcessName.
        role.clearProcesses();
        role.addProcess(dbProcess);
        // The role change is saved by persisting the role's service rather than the role itself.
        em.persistService(role.getService());

        // Make the process available to interested parties.
        ctx.attach(dbProcess);

        // The new output has success null, so inWait stays true until update sees a decisive
        // status.
        return new RoleBringUpWorkOutput(serviceName, roleId, roleName,
            targetRoleProcessName);

      } catch (Exception e) {
        // Every exception becomes a failure output with its message; ProcessSupplierException is
        // logged at info, anything else at warn.
        if (!(e instanceof
            DaemonRoleHandler.ProcessSupplierException)) {
          // Log as warning only if this isn't an operation error.
          LOG.warn("Unexpected exception in command execution", e);
        } else {
          LOG.info("Exception in command execution", e);
        }
        return WorkOutputs.failure(
            ctx.getCommandId(),
            "message.command.role.bringUp.failedToStart",
            e.getMessage());
      }
    }

    @Override
    public com.wellerix.enterprise.MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // We could load the roleHandler and use displayName here, but this is
      // already in an i18n.
      return MessageWithArgs.of("message.command.role.bringUp.description");
    }

    /**
     * Reloads the role by id; a deleted role or a missing process only logs, and the
     * missing-process case returns before the final completion log.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      DbRole role = ctx.getCmfEM().findRole(roleId);
      if (role == null) {
        LOG.warn("Role {}/{} has ben deleted prior to command ({}) completion." +
            " Unable to finish setting role state.",
            roleId, roleName, ctx.getCommandId());
      } else {
        DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(), targetRoleProcessName);
        if (process == null) {
          LOG.warn("Role {}/{} Process {} does not exist - unable to update status",
              roleId, roleName, targetRoleProcessName);
          return;
        }
        switch (output.getType()) {
          case SUCCESS:
          case FAILURE: {
            String processStatus = null;
            // Any other output type leaves processStatus null, so the role is treated as not
            // running and set to STOPPED.
            if (output instanceof RoleBringUpWorkOutput) {
              processStatus = ((RoleBringUpWorkOutput)output).getProcessStatus();
            } else {
              LOG.error("Expecting WorkOutput of type RoleBringUpWorkOutput but found {}", output.getClass());
            }

            // Only "RUNNING" keeps the role running; for example, EXITED with exit code 0 counts
            // as SUCCESS yet still leaves the role STOPPED.
            if ("RUNNING".equals(processStatus)) {
              role.setConfiguredStatusEnum(RoleState.RUNNING);
            } else {
              role.setConfiguredStatusEnum(RoleState.STOPPED);
              process.setRunningWithGeneration(false);
            }
            LOG.info("Command ({}) marked role {}/{} on service {} as {}, process running status {}",
                ctx.getCommandId(), roleId, roleName, serviceName,
                role.getConfiguredStatusEnum().name(), process.isRunning());
            break;
          }
          // Abort reverts only a role still STARTING; any other state is logged and left alone.
          case ABORTED:
            // If the role is STARTING, just mark it as STOPPED.
            if (role.getConfiguredStatusEnum() == RoleState.STARTING) {
              role.setConfiguredStatusEnum(RoleState.STOPPED);
              process.setRunningWithGeneration(false);
            } else {
              LOG.warn("Abort requested on command ID {} on service {} for role {}/{}, but role status is already {}",
                  ctx.getCommandId(), serviceName, roleId, roleName,
                  role.getConfiguredStatusEnum().name());
            }
            break;
          default:
            break;
        }
      }

      LOG.info(
          "BringUp command ({}) has finished on service {} for role {}/{}, with status {} and message {}",
          ctx.getCommandId(), serviceName, roleId, roleName, output.getType(),
          output.getMessage());
    }

    /**
     * Builds fresh work with a copy of the argument list and the same timeout, so the retry does
     * not share the list with this work.
     */
    @Override
    public RoleBringUpCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return new RoleBringUpCmdWork(serviceName, roleId, roleName,
          targetRoleProcessName, Lists.newArrayList(commandArguments),
          startTimeoutSeconds);
    }
  }

  /**
   * Polled output of a start: update rechecks the process until it reaches a decisive status, and
   * onFinish reads processStatus from it.
   */
  @VisibleForTesting
  static class RoleBringUpWorkOutput implements WorkOutput {
    private final String serviceName;
    private final long roleId;
    private final String roleName;
    private final String targetProcessName;
    /**
     * Tri-state: null while waiting, then true or false once decided; getType needs it set.
     */
    private Boolean success;
    private MessageWithArgs msg;
    /**
     * Last supervisor status seen by update, read by onFinish to choose RUNNING or STOPPED.
     */
    private String processStatus;

    @JsonCreator
    private RoleBringUpWorkOutput(
        @JsonProperty("serviceName") String serviceName,
        @JsonProperty("roleId") long roleId,
        @JsonProperty("roleName") String roleName,
        @JsonProperty("targetProcessName") String targetProcessName) {
      this.serviceName = serviceName;
      this.roleId = roleId;
      this.roleName = roleName;
      this.targetProcessName = targetProcessName;
    }

    @Override
    public RoleBringUpWorkOutput update(CmdWorkCtx ctx) {
      DbRole role = ctx.getCmfEM().findRole(roleId);
      if (role == null) {
        this.success = false;
        this.msg = MessageWithArgs.of(
            "message.command.role.bringUp.failure.roleNotFound");
        return this;
      }

      // Reset on each poll, so an undecided output shows the starting message.
      this.msg = MessageWithArgs.of("message.command.role.bringUp.starting");

      // We are still starting the role, so check the process status
      // and decide...
      RoleState state = role.getConfiguredStatusEnum();
      if (state == RoleState.STARTING) {
        DbProcess process =
            DbProcess.getNamedProcess(role.getImmutableProcesses(), targetProcessName);
        if (process != null) {
          ProcessStatus ps = process.getProcessStatus();
          if (ps != null) {
            processStatus = ps.getStatus();
            if ("FATAL".equals(processStatus)) {
              this.success = false;
              this.msg =
                  MessageWithArgs.of("message.command.role.bringUp.supervisor.fatal");
            } else if ("RUNNING".equals(processStatus)) {
              this.success = true;
              this.msg =
                  MessageWithArgs.of("message.command.role.bringUp.supervisor.running");
            } else if ("EXITED".equals(processStatus)) {
              // Example: exit code 0 gives success and the exitedCleanly message; exit code 1
              // gives failure and exitedWithError.
              this.success = ps.getExitCode() == 0;
              if (success) {
                this.msg =
                    MessageWithArgs.of("message.command.role.bringUp.supervisor.exitedCleanly");
              } else {
                this.msg =
                    MessageWithArgs.of("message.command.role.bringUp.supervisor.exitedWithError");
              }
            }
          }
        }
      }
      return this;
    }

    @Override
    public WorkOutputType getType() {
      // Throws if called while the output is still waiting.
      Preconditions.checkNotNull(success);
      return success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE;
    }

    @Override
    public MessageWithArgs getMessage() {
      return msg;
    }

    @Override
    public boolean inWait() {
      return this.success == null;
    }

    /**
     * Only logs; the ABORTED branch of RoleBringUpCmdWork.onFinish is what reverts a role still
     * STARTING.
     */
    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      LOG.debug("Aborted BringUp command ({}) on service {} role {}/{}.",
          ctx.getCommandId(), serviceName, roleId, roleName);
      // NOOP - we don't want to change configured state to stopped when we
      // abort a bring up process.
      return false;
    }

    public String getProcessStatus() {
      return processStatus;
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    return "role.bringUp";
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbRole role) {
    return checkAvailabilityImpl(role, false);
  }

  /**
   * Null means a start is allowed. Checks run in order: feature, then commissioning (flipped by
   * requireDecommissioned), then state. STOPPED is allowed, RUNNING with process FATAL or STOPPED
   * is allowed, and RUNNING with EXITED is blocked only when auto-restart is on. Everything else,
   * such as STARTING or RUNNING with a running process, gets mustBeStopped.
   */
  protected MessageWithArgs checkAvailabilityImpl(
      DbRole role, boolean requireDecommissioned) {
    FeatureManager fm = sdp.getFeatureManager();
    if (!fm.hasFeature(daemonRoleHandler.getFeature())) {
      return MessageWithArgs.of("message.command.role.bringUp.noLicense",
          I18n.t(daemonRoleHandler.getFeature().getDescID()));
    }

    if (!requireDecommissioned) {
      if (!role.isCommissioned()) {
        return MessageWithArgs.of(
            "message.command.role.bringUp.mustBeCommissioned");
      }
    } else {
      // The role must not be commissioned.
      if (role.isCommissioned()) {
        return MessageWithArgs.of(
          "message.command.role.bringUp.mustBeDeCommissioned");
      }
    }

    if (role.getConfiguredStatusEnum() == RoleState.STOPPED) {
      return null;
    } else if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
      if (role.getProcessState() == ProcessState.FATAL
          || role.getProcessState() == ProcessState.STOPPED) {
        return null;
      } else if (role.getProcessState() == ProcessState.EXITED) {
        boolean isAutoRestart = false;
        try {
          isAutoRestart = useAutoRestart(daemonRoleHandler, role);
        } catch (Exception e) {
          // Rethrows the failure unchecked, since this method declares no checked exceptions.
          Throwables.propagate(e);
        }
        // The monitoring will bring the process up again if it is to be
        // auto-restarted, but the role is technically not running.
        if (isAutoRestart) {
          return MessageWithArgs.of("message.command.role.bringUp.hasAutoRestart");
        } else {
          return null;
        }
      }
    }
    return MessageWithArgs.of("message.command.role.bringUp.mustBeStopped");
  }

  /**
   * The result is whatever getHBAdjustedTimeout returns for 240 seconds.
   */
  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Set the timeout at 4 minutes.
    return getHBAdjustedTimeout(4*60);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role,
      CmdArgs args) {
    return ConfirmCommandInfo.i18n(
        "message.roleInstance.commandConfirm.start", role.getDisplayName());
  }

  @Override
  public String getAuthority() {
    // Permission to run the command comes from the handler's power-state authority.
    return daemonRoleHandler.getAuthorityForPowerState();
  }
}
