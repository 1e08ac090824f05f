/*
 * Stops one daemon role. constructWork checks the role and records its service, id, name and
 * target process name in a serializable RoleBringDownCmdWork. doWork marks the role STOPPING,
 * clears the process running flag and returns a RoleBringDownWorkOutput. That output's update
 * reads the process heartbeat and sets success once the process reports STOPPED, EXITED or FATAL;
 * inWait stays true until then. onFinish then sets the final role state from the output type:
 * STOPPED on success, back to RUNNING on abort, and unchanged on failure.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic bring down role command that can be reused for
 * other roles.
 */
public class GenericBringDownRoleCommand extends
    AbstractRoleCmdWorkCommand<CmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(GenericBringDownRoleCommand.class);

  /**
   * Supplies the role type name for the display name, the process name for a role, and the
   * authority needed to run the command.
   */
  protected final DaemonRoleHandler daemonRoleHandler;

  private final String name;
  private final CommandPurpose purpose;
  private final boolean internal;
  private final boolean hidden;
  private final String displayNameKey;

  /**
   * Default setup: a visible, non-internal command named "Stop" with STOP purpose and the standard
   * bring-down display key.
   */
  public GenericBringDownRoleCommand(DaemonRoleHandler daemonRoleHandler,
      ServiceDataProvider sdp) {
    this(daemonRoleHandler, sdp, "Stop", CommandPurpose.STOP,
        false, false, "message.command.role.bringDown.name");
  }

  /**
   * Lets other role commands reuse the same stop flow under their own name, purpose, visibility
   * flags and display key.
   */
  public GenericBringDownRoleCommand(DaemonRoleHandler daemonRoleHandler,
      ServiceDataProvider sdp, String name, CommandPurpose purpose,
      boolean internal, boolean hidden, String displayNameKey) {
    super(sdp);
    this.daemonRoleHandler = daemonRoleHandler;
    this.name = name;
    this.purpose = purpose;
    this.internal = internal;
    this.hidden = hidden;
    this.displayNameKey = displayNameKey;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_STOPPED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return purpose;
  }

  @Override
  public boolean isInternal() {
    return internal;
  }

  @Override
  public boolean isHidden() {
    return hidden;
  }

  @Override
  public String getDisplayName() {
    // The display key is filled with the humanized role type taken from the handler.
    return I18n.t(displayNameKey,
        Humanize.humanizeRoleType(daemonRoleHandler.getRoleName()));
  }

  @Override
  public CmdWork constructWork(DbRole role, CmdArgs args)
      throws CmdNoopException {
    // Any argument at all is rejected, so the args list must be empty.
    if (args.getArgs().size() > 0) {
      throw new IllegalArgumentException("This command does not take arguments");
    }

    // Only an already STOPPED role is a no-op. RUNNING, STOPPING, BUSY and other states go on to
    // build work.
    RoleState status = role.getConfiguredStatusEnum();
    if (status == RoleState.STOPPED) {
      throw new CmdNoopException(
          MessageWithArgs.of("message.command.role.bringDown.alreadyStopped",
              new String[] {}));
    }
    // The process name is computed once here and carried in the work, so later steps look up the
    // same process even if the handler would name it differently.
    return new RoleBringDownCmdWork(role.getService().getName(),
        role.getId(),
        role.getName(),
        daemonRoleHandler.makeProcessName(role));
  }

  @VisibleForTesting
  public static class RoleBringDownCmdWork extends AbstractCmdWork {

    // Serialized properties.
    final String serviceName;
    /**
     * Only ids and names are kept, not entities. Each step reloads the role by id, so these four
     * values are all the work needs after serialization.
     */
    final long roleId;
    final String roleName;
    final String targetProcessName;

    @JsonCreator
    public RoleBringDownCmdWork(@JsonProperty("serviceName") String serviceName,
                            @JsonProperty("roleId") long roleId,
                            @JsonProperty("roleName") String roleName,
                            @JsonProperty("targetProcessName") String targetProcessName) {
      this.serviceName = serviceName;
      this.roleId = roleId;
      this.roleName = roleName;
      this.targetProcessName = targetProcessName;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // Bring down the process.

      DbRole role = ctx.getCmfEM().findRole(roleId);
      // A role deleted since constructWork makes doWork throw here instead of returning an output.
      Preconditions.checkNotNull(role);
      ctx.addContext(role);
      // STOPPING is set before any early exit. The output's update only checks the heartbeat while
      // the role is STOPPING or BUSY.
      role.setConfiguredStatusEnum(RoleState.STOPPING);
      //find the "active" process of each task only to set its running status to
      // false, since there is no harm in it. We will heartbeat to make sure if
      // its down.
      DbProcess process =
          DbProcess.getNamedProcess(role.getImmutableProcesses(),
              targetProcessName);
      // With no process of the recorded name there is nothing to wait for. The role goes straight
      // to STOPPED and the work succeeds without a waiting output.
      if (process == null) {
        role.setConfiguredStatusEnum(RoleState.STOPPED);
        return WorkOutputs.success(
            "message.command.role.bringDown.noActiveProcess");
      }
      ctx.attach(process);
      // The running flag is cleared before the host check. On the unhealthy-host path it therefore
      // stays cleared while the role is marked STOPPED.
      process.setRunningWithGeneration(false);

      HostHandler hh = ctx.getServiceDataProvider()
          .getServiceHandlerRegistry().getHostHandler();
      // On an unhealthy host no heartbeat wait is attempted. The role is declared STOPPED at once
      // and the work succeeds.
      if (!hh.isHostHealthy(role.getHost())) {
        role.setConfiguredStatusEnum(RoleState.STOPPED);
        return WorkOutputs.success(
            "message.command.role.bringDown.hostHealthBad");
      }

      // This four-argument constructor sets checkStatus to true, so update honours the role-state
      // check.
      return new RoleBringDownWorkOutput(serviceName, roleId, roleName,
          targetProcessName);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.command.role.bringDown.description",
          new String[] {});
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // The role is reloaded because it may have been deleted while the command waited. In that
      // case only the warning and the closing log line run.
      DbRole role = ctx.getCmfEM().findRole(roleId);
      if (role == null) {
        LOG.warn("Role {}/{} has ben deleted prior to command ({}) completion. Unable to finish setting role state.",
                new Object[] {roleId, roleName, ctx.getCommandId()});
      } else {
        switch (output.getType()) {
          case SUCCESS : // Success : role is now stopped.
            role.setConfiguredStatusEnum(RoleState.STOPPED);
            break;
          case ABORTED : // Abort : role goes back to running.
            // The role is restored to RUNNING only if it is still STOPPING, so a state set
            // elsewhere in the meantime is kept. The process running flag cleared in doWork is
            // turned back on.
            if (role.getConfiguredStatusEnum() == RoleState.STOPPING) {
              role.setConfiguredStatusEnum(RoleState.RUNNING);
            }
            DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(), targetProcessName);
            if (process != null) {
              process.setRunningWithGeneration(true);
            }
            break;
          // A failure changes no state and leaves the role in whatever state it had, typically
          // STOPPING. It only logs that state and the process running flag, or NOT FOUND.
          case FAILURE : // Failure : only log the final state.
            DbProcess processFail =
                DbProcess.getNamedProcess(role.getImmutableProcesses(),
                    targetProcessName);
            Boolean processStatus = null;
            if (processFail != null) {
              processStatus = processFail.isRunning();
            }
            LOG.info("BringDown failed for command ({}) on service {} for role {}/{}; final role status {}, process running status {}",
                    new Object[]{ctx.getCommandId(), serviceName, roleId, roleName, role.getConfiguredStatusEnum().name(),
                                 (processStatus == null ? "NOT FOUND" : processStatus.toString())
                    }
            );
            break;
          default:
            break;
        }
      }
      LOG.info("BringDown command ({}) has finished on service {} role {}/{}, with status {} and message {}",
               new Object[]{ctx.getCommandId(), serviceName, roleId, roleName, output.getType(), output.getMessage()});
    }

    @Override
    public RoleBringDownCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Retry rebuilds the work from the same four properties, so doWork repeats the whole stop,
      // including setting STOPPING again. dryRun is ignored.
      return new RoleBringDownCmdWork(serviceName, roleId, roleName, targetProcessName);
    }
  }

  @VisibleForTesting
  public static class RoleBringDownWorkOutput implements WorkOutput {

    protected final long roleId;
    private final String roleName;
    private final String serviceName;
    private final String targetProcessName;

    // Tells if we should see over the role state.
    protected final boolean checkStatus;

    // Serialized fields.
    private MessageWithArgs msg;
    /**
     * Null while waiting, then true or false. This one field drives both inWait and getType.
     */
    private Boolean success;

    @JsonCreator
    public RoleBringDownWorkOutput(@JsonProperty("serviceName") String serviceName,
                               @JsonProperty("roleId") long roleId,
                               @JsonProperty("roleName") String roleName,
                               @JsonProperty("targetProcessName") String targetProcessName,
                               @JsonProperty("checkStatus") boolean checkStatus) {
      this.roleId = roleId;
      this.roleName = roleName;
      this.serviceName = serviceName;
      this.targetProcessName = targetProcessName;
      this.checkStatus = checkStatus;
    }

    public RoleBringDownWorkOutput(String serviceName, long roleId, String roleName, String targetProcessName) {
      this(serviceName, roleId, roleName, targetProcessName, true);
    }

    @Override
    public WorkOutputType getType() {
      // getType may only be called after update has decided the result. While success is null this
      // throws.
      Preconditions.checkNotNull(success);
      return success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE;
    }

    @Override
    public MessageWithArgs getMessage() {
      return msg;
    }

    @Override
    public boolean inWait() {
      return success == null;
    }

    @Override
    public WorkOutput update(CmdWorkCtx ctx) {
      // A missing role ends the wait as a failure with a role-not-found message.
      DbRole role = ctx.getCmfEM().findRole(roleId);
      if (role == null) {
        msg = MessageWithArgs.of(
            "message.command.role.bringDown.failure.roleNotFound", new String[] {});
        success = false;
        return this;
      }
      RoleState configuredStatus = role.getConfiguredStatusEnum();
      // With checkStatus false the heartbeat is always consulted. Otherwise a role reverted to
      // RUNNING, or set to any state other than STOPPING or BUSY, leaves success null and msg
      // untouched, so the output keeps waiting.
      if (!checkStatus ||
          configuredStatus == RoleState.STOPPING ||
          configuredStatus == RoleState.BUSY) {
        // The message is set to "stopping" before the heartbeat check, so a still-running process
        // leaves this in-progress message and success stays null.
        msg = MessageWithArgs.of("message.command.role.bringDown.stopping", new String[] {});
        DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(), targetProcessName);

        if (process != null) {
          DbProcessHeartbeat hb = process.getProcessHeartbeat();
          // Any missing link (heartbeat, status object or status string) counts as no news and
          // leaves the output waiting.
          if (hb != null && hb.getStatus() != null && hb.getStatus().getStatus() != null) {
            ProcessStatus ps = hb.getStatus();
            // STOPPED, EXITED and FATAL all count as success, each with its own message. Any other
            // status string, such as a running one, leaves success null.
            if (ps.getStatus().equals("STOPPED")) {
              msg = MessageWithArgs.of("message.command.role.bringDown.success", new String[] {});
              success = true;
            } else if (ps.getStatus().equals("EXITED")) {
              msg = MessageWithArgs.of("message.command.role.bringDown.alreadyExited", new String[] {});
              success = true;
            } else if (ps.getStatus().equals("FATAL")) {
              msg = MessageWithArgs.of("message.command.role.bringDown.alreadyFatal", new String[] {});
              success = true;
            }
            // Only a success just set in this call is logged. The else-if chain never sets false
            // here.
            if (success != null && success == true) {
              LOG.info("Process: {} has shutdown as expected. {}", targetProcessName, I18n.t(msg));
            }
          }
        }
      }
      return this;
    }

    @Override
    public boolean onAbort(CmdWorkCtx ctx) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Aborted BringDown command ({}) on service {} role {}/{}.",
                new Object[]{ctx.getCommandId(), serviceName, roleId, roleName});
        if (success == null || success == false) {
          LOG.debug("Role process {} is still running", targetProcessName);
        }
      }
      // Always returns false. Apart from debug logging, abort handling is done by the work's
      // onFinish, which restores the role and process.
      return false;
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    return "role.bringDown";
  }

  @Override
  public boolean isAvailable(DbRole role) {
    // Offered only for RUNNING roles. constructWork itself would also accept STOPPING or BUSY.
    return role.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The base of 60 seconds is passed through getHBAdjustedTimeout rather than used as the
    // timeout directly.
    return getHBAdjustedTimeout(60);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    // The confirmation text follows doWork's host check. An unhealthy host gets a warning naming
    // the host, the role and this command.
    if (!sdp.getServiceHandlerRegistry().getHostHandler()
        .isHostHealthy(role.getHost())) {
      return ConfirmCommandInfo.i18n(
          "message.roleInstance.commandConfirm.badHost",
          role.getHost().getName(), role.getName(),
          getDisplayName());
    }
    return ConfirmCommandInfo.i18n(
        "message.roleInstance.commandConfirm.stop",
        role.getDisplayName());
  }

  @Override
  public Set<com.wellerix.cmf.model.Enums.ConfigScope> getValidationScopes() {
    // Stopping needs no configuration validation, so no scopes are returned.
    return Collections.emptySet();
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.role.bringDown.unavailable",
            new String[] {});
  }

  @Override
  public String getAuthority() {
    // The required authority comes from the daemon handler's power-state authority, so it matches
    // whatever that handler demands.
    return daemonRoleHandler.getAuthorityForPowerState();
  }
}
