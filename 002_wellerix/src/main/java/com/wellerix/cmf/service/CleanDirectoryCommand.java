/*
 * Abstract service command that cleans one configured local directory on every role of a given
 * type. It is available only while the service is stopped. constructWork rejects non-local
 * directories. It skips roles that are decommissioned or decommissioning, and builds one
 * validate-and-clean step per remaining role. The steps are scattered so they run in parallel.
 * Retries use advancedRetry.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;

/**
 * A command to clean a directory on a particular service. This includes getting
 * the roles of a given type of a service (skipping decommissioned and
 * decommissioning ones) and validating and then cleaning each one in parallel.
 *
 */
public abstract class CleanDirectoryCommand
  extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Message key for the error raised when the directory parameter is not on a local file system.
   */
  private static final String MSG_NOT_LOCAL =
    "message.command.cleanDirectory.notLocal.error";
  private final ServiceHandler sh;
  /**
   * Role type whose roles are cleaned; roles of other types in the service are left alone.
   */
  private final String roleType;
  private final PathParamSpec directoryPs;

  /**
   * @param roleType the desired role types for validating cleanness
   * @param directoryPs the directory to clean
   */
  public CleanDirectoryCommand(ServiceHandler serviceHandler,
    ServiceDataProvider sdp,
    String roleType, PathParamSpec directoryPs) {
    super(sdp);
    this.sh = serviceHandler;
    this.roleType = roleType;

    this.directoryPs = directoryPs;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args)
    throws CmdNoopException {
    // A non-local directory fails work creation before any steps are built.
    if (this.directoryPs.getFileSystemType() != PathParamSpec.FileSystemType.LOCAL) {
      throw new CmdWorkCreationException(
        MessageWithArgs.of(MSG_NOT_LOCAL, directoryPs.getDisplayName()));
    }

    List<CmdStep> cleanSteps = Lists.newLinkedList();
    // Roles are taken from the service by type. If none remain after filtering, the scatter gets
    // an empty step list.
    for (DbRole r : service.getRolesWithType(roleType)) {
      // Roles in either decommission state are left out of the clean.
      if (EnumSet.of(CommissionState.DECOMMISSIONED,
          CommissionState.DECOMMISSIONING)
          .contains(r.getCommissionState())) {
        // Skip roles that are decommissioned or decommissioning.
        continue;
      }

      RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(r);
      // Each role's handler must be a DaemonRoleHandler; otherwise checkState throws
      // IllegalStateException and no work is returned.
      Preconditions.checkState(rh instanceof DaemonRoleHandler,
          "expected a DaemonRoleHandler");
      // One step per role, built from the role's host, the role, its handler and the configured
      // directory parameter.
      cleanSteps.add(CmdStep.of(
          HostValidateWritableEmptyDirsCmdWork.forConfiguredDir(
                  r.getHost(), r, ((DaemonRoleHandler)rh),
                  directoryPs, null, true)));
    }
    // All per-role steps go into one scatter work so they run side by side rather than in
    // sequence.
    return ScatterCmdWork.ofSteps(cleanSteps);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.CLEAN_DIRECTORY;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // Cleaning is offered only when the handler computes the service state as STOPPED.
    return sh.computeServiceState(target) == ServiceState.STOPPED;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cleanDirectory";
  }

  @Override
  protected List<String> getDisplayNameArgs() {
    return ImmutableList.of(directoryPs.getDisplayName());
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_CLEAN_DIR;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }
}
