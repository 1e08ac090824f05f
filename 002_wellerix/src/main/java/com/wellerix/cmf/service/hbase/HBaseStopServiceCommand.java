/*
 * Stops an HBase service through child commands. When every role of the service is targeted, it
 * first starts a graceful shutdown child; otherwise it starts the generic bring-down child
 * directly. Each later call to update checks those children by name. After a graceful shutdown
 * finishes, the command either ends at once (success with every role stopped) or adds a bring-down
 * of all roles as a second child. Once the bring-down child finishes, the command ends, and its
 * message tells whether the graceful step succeeded first.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Set;

public class HBaseStopServiceCommand
    extends AbstractServiceCommand<SvcCmdArgs> {

  /**
   * Graceful shutdown delegate. Its name is also how update finds the shutdown child among this
   * command's children.
   */
  private HBaseGracefulShutdownCommand shutdown;
  /**
   * Generic bring-down delegate. Availability and part of the confirmation info are taken from it,
   * and its name locates the bring-down child.
   */
  private AbstractBringUpBringDownCommands.GenericBringDownServiceCommand
      bringDown;

  public HBaseStopServiceCommand(ServiceDataProvider sdp,
      HBaseGracefulShutdownCommand shutdown,
      AbstractBringUpBringDownCommands.GenericBringDownServiceCommand
          bringDown) {
    super(sdp);
    this.shutdown = shutdown;
    this.bringDown = bringDown;
  }

  @Override
  public boolean isAvailable(DbService service) {
    // Availability is decided only by the bring-down command, not by the graceful shutdown
    // command.
    return bringDown.isAvailable(service);
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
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
  public CommandPurpose getPurpose() {
    return CommandPurpose.STOP;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseStopService.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseStopService.help");
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
      Set<DbRole> roles, SvcCmdArgs args) {
    // Set equality, so only an exact match with the service's full role set takes the graceful
    // path. For example, with three roles and a request naming two, only the bring-down child is
    // started.
    if (service.getRoles().equals(roles)) {
      // In case of requests to stop all roles of a service, we need
      // to gracefully shutdown the Region Servers
      DbCommand child = shutdown.execute(service, args, cmd);
      // The child must be attached here, because update finds it again only through the parent's
      // children.
      cmd.getChildren().add(child);
    } else {
      addStopCommand(service, args, cmd);
    }
  }

  private void addStopCommand(DbService service, SvcCmdArgs arguments,
      DbCommand parent) {
    // Launched by name through the registry with the parent passed in, rather than by calling the
    // delegate directly.
    DbCommand bringDownChild = sdp.getServiceHandlerRegistry()
        .executeCommand(service, bringDown.getName(), arguments, parent);
    parent.getChildren().add(bringDownChild);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    DbCommand shutdownChild = getShutdownChild(command);
    // Two children happen only when a bring-down was appended after a finished graceful shutdown.
    // With no shutdown child, the only child is the bring-down started by executeImpl.
    if (shutdownChild == null || command.getChildren().size() == 2) {
      // Either no graceful shutdown was run, or it has finished and the
      // bring-down command was added after it.
      Preconditions.checkState(shutdownChild == null ||
          !shutdownChild.isActive());
      DbCommand bringDownChild = getBringDownChild(command);
      // While the bring-down is still active, update changes nothing, and a later call checks
      // again.
      if (!bringDownChild.isActive()) {
        String message = null;
        if (bringDownChild.isSuccess()) {
          // For example, a successful shutdown followed by a successful bring-down gives the plain
          // message. A failed shutdown followed by a successful bring-down gives the "Abruptly"
          // message.
          if (shutdownChild != null && shutdownChild.isSuccess()) {
            message = "Brought down HBase Service.";
          } else {
            // The graceful shutdown was not run or did not succeed.
            message = "Brought down HBase Service Abruptly.";
          }
        } else {
          message = "Could not bring down HBase Service: " +
              bringDownChild.getResultMessage();
        }
        // The overall success flag follows only the bring-down result, even when the graceful
        // shutdown failed.
        command.finish(Enums.CommandState.FINISHED,
            bringDownChild.isSuccess(), message);
      }
    } else {
      // Children is 1
      Preconditions.checkState(command.getChildren().size() == 1);
      // With one child and no matching shutdown child, this check throws instead of guessing which
      // child it is.
      Preconditions.checkNotNull(shutdownChild);
      // While the graceful shutdown is active, nothing happens until a later update call.
      if (!shutdownChild.isActive()) {
        // Graceful shutdown has finished
        if (shutdownChild.isSuccess() &&
            areAllRolesStopped(command.getService())) {
          // Ends without a bring-down only when the shutdown succeeded and every role's configured
          // state is STOPPED or NA.
          command.finish(Enums.CommandState.FINISHED, true,
              "Brought down HBase Service: " +
              shutdownChild.getResultMessage());
        } else {
          // Otherwise stop all the remaining roles forcefully.
          DbService service = command.getService();
          // The fallback targets every role of the service. On the next update the command has two
          // children and takes the first branch.
          addStopCommand(service,
              SvcCmdArgs.of(service.getRoles()), command);
        }
      }
    }
  }

  /**
   * A role in any configured state other than STOPPED or NA makes this false. A service with no
   * roles counts as all stopped.
   */
  private boolean areAllRolesStopped(DbService service) {
    for (DbRole srole : service.getRoles()) {
      if ((srole.getConfiguredStatusEnum() != RoleState.STOPPED)
          && (srole.getConfiguredStatusEnum() != RoleState.NA)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whatever getChildCommandWithName finds for the delegate's name; update treats a null
   * result as "no graceful shutdown was run".
   */
  private DbCommand getShutdownChild(DbCommand parent) {
    return getChildCommandWithName(parent, shutdown.getName());
  }

  private DbCommand getBringDownChild(DbCommand parent) {
    return getChildCommandWithName(parent, bringDown.getName());
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return true;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service,
      SvcCmdArgs arg) {
    // A null or empty target list gets the graceful shutdown's confirmation. Any named roles get
    // the bring-down's confirmation, even when they cover every role.
    if (arg.targetRoles == null || arg.targetRoles.isEmpty()) {
      return shutdown.getConfirmCommandInfo(service, arg);
    } else {
      return bringDown.getConfirmCommandInfo(service, arg);
    }
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retry goes through simpleRetry with the original command and the dry-run flag.
    return simpleRetry(cmd, dryRun);
  }

  /**
   * Name returned by getName.
   */
  public static final String COMMAND_NAME = "HBaseStop";
}
