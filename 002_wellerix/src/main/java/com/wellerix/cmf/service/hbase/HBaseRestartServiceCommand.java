/*
 * Restarts an HBase service as a tree of commands that advances through repeated update calls.
 * When the requested roles are exactly the service's full role set, executeImpl starts only a stop
 * child for all roles. Once that stop succeeds, update adds a bring-up child for all roles and
 * then finishes the parent from the bring-up's result. For any other role set the work goes to the
 * generic restart command, and update only copies that child's outcome. The confirmation shown
 * before running is the standard stop message, with a rolling-restart suggestion added when one is
 * available.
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
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * This is the restart command for HBase servers and master.
 */
public class HBaseRestartServiceCommand extends AbstractServiceCommand<SvcCmdArgs> {
  private final HBaseStopServiceCommand stop;
  private final AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp;
  private final AbstractRestartCommands.GenericRestartServiceCommand restart;
  /**
   * Used only to look up the rolling-restart command for the confirmation suggestion.
   */
  private final ServiceHandler sh;

  HBaseRestartServiceCommand(HbaseServiceHandler serviceHandler,
                             ServiceDataProvider sdp,
                             AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp,
                             HBaseStopServiceCommand stop,
                             AbstractRestartCommands.GenericRestartServiceCommand restart) {
    super(sdp);
    this.bringUp = bringUp;
    this.stop = stop;
    this.restart = restart;
    this.sh = serviceHandler;
  }

  @Override
  public boolean isAvailable(DbService service) {
    // Availability follows the stop command, since a full restart begins with that stop.
    return stop.isAvailable(service);
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return true;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service, SvcCmdArgs arg) {
    // First, get the standard stop confirmation message
    ConfirmCommandInfo info =
            AbstractBringUpBringDownCommands.GenericBringDownServiceCommand.makeConfirmCommandInfoForStop(service, arg,
                getDisplayName(), sdp);
    // Second, suggest a rolling restart if one is available.
    if (sh.getServiceCommand(CommandPurpose.ROLLING_RESTART) != null &&
            sh.getServiceCommand(CommandPurpose.ROLLING_RESTART).checkAvailability(service) == null) {
        // Set only when the handler has a rolling-restart command and its checkAvailability
        // returns null, which this code treats as available.
        info.suggestedAlternative =
            I18n.t("message.command.service.restart.suggestRollingRestart");
    }
    return info;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RESTART;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_RESTARTED;
  }

  @Override
  public String getName() {
    return "HBaseRestart";
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseRestart.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseRestart.help");
  }

  @Override
  protected DbCommand executeImpl(DbService service, Set<DbRole> roles, SvcCmdArgs arg) {
    // This compares sets: asking for two roles of a three-role service fails the test and takes
    // the generic path, while asking for all three takes the stop-then-start path.
    if (!service.getRoles().equals(roles)) {
      // Partial restart for a subset of roles: delegate to the generic restart command.
      DbCommand parent = new DbCommand(service, getName());
      DbCommand child = sdp.getServiceHandlerRegistry()
          .executeCommand(service, restart.getName(), arg, parent);
      parent.getChildren().add(child);
      return parent;
    } else {
      // Do a full restart of the service
      // Stop first
      DbCommand parent = new DbCommand(service, getName());
      // The stop is issued for all of the service's roles rather than the passed set; on this
      // branch the two sets are equal.
      DbCommand child = sdp.getServiceHandlerRegistry()
          .executeCommand(service, stop.getName(), SvcCmdArgs.of(service.getRoles()), parent);
      parent.getChildren().add(child);
      return parent; // has only one child: complete stop
    }
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Checked first because the partial path's only child is the restart command; without this
    // check, the single-child branch below would treat it as a stop and launch a bring-up.
    DbCommand restartChild = getChildCommandWithName(command, restart.getName());

    if (restartChild != null) {
      if (!restartChild.isActive()) {
        command.finish(Enums.CommandState.FINISHED,
            restartChild.isSuccess(),
            restartChild.getResultMessage());
      }
      return;
    }

    // One child means the stop is still the only step. Nothing happens until it finishes, and its
    // result decides between launching the bring-up and failing the whole restart.
    if (command.getChildren().size() == 1) {
      DbCommand child = command.getChildren().iterator().next();
      if (!child.isActive()) {
        if (child.isSuccess()) {
          // Stop succeeded - start now
          DbService service = command.getService();
          // The bring-up gets this command as its parent and is also added to the children, which
          // moves later update calls to the two-child branch.
          DbCommand child2 = sdp.getServiceHandlerRegistry()
              .executeCommand(service, bringUp.getName(), SvcCmdArgs.of(service.getRoles()), command);
          command.getChildren().add(child2); //start job
        } else {
          command.finish(Enums.CommandState.FINISHED, false,
              "Command failed because stop failed: " +
                  child.getResultMessage());
        }
      }
      return;
    }

    // From here the tree must hold exactly a finished stop and the bring-up; any other shape
    // throws IllegalStateException.
    Preconditions.checkState(command.getChildren().size() == 2);
    Preconditions.checkState(!getChildCommandWithName(command, stop.getName()).isActive());
    DbCommand child = getChildCommandWithName(command, bringUp.getName());
    if (child.isActive()) {
      return;
    }
    if (child.isSuccess()) {
      command.finish(Enums.CommandState.FINISHED, true, "Service restarted.");
    } else {
      command.finish(Enums.CommandState.FINISHED, false, "Restart failed because start failed: " +
          child.getResultMessage());
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Abort is handed to CommandHelpers.recursiveAbort with this parent command, whichever stage
    // it has reached.
    CommandHelpers.recursiveAbort(sdp, command);
  }
}
