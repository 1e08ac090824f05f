package com.wellerix.cmf.service;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.upgrade.UpgradeRange;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Interface to extend to provide rolling restart behavior to a service.
 */
public interface RollingRestartProvider {

  /**
   * Returns a command that is to be executed at the end of RollingRestart.
   *
   * @param service associated
   * @param staleRoles - that were just restarted
   * @param upgradedRoles - that were just upgraded
   * @return a command
   */
  CmdStep getPostCommand(DbService service,
                         Collection<DbRole> staleRoles,
                         Collection<DbRole> upgradedRoles);

  /**
   * This method returns a list of steps to be run before slaves restart.
   *
   * @param service associated
   * @param allSlaveRoles for the providing service
   * @param slaveRolesToRestart out of the entire set
   * @param upgradeRange the upgrade range, if any
   * @return commands to be run
   */
  List<CmdStep> getCommandsBeforeSlaveRestarts(DbService service,
                                               Collection<DbRole> allSlaveRoles,
                                               Collection<DbRole> slaveRolesToRestart,
                                               UpgradeRange upgradeRange);

  /**
   * Gets the commands needed to stop a set of slave roles in a RollingRestart.
   *
   * @param service associated
   * @return commands to be run
   */
  List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands(DbService service);

  /**
   * Gets the commands needed to start a set of slave roles in a RollingRestart.
   *
   * @param upgradeRange where we upgrade to, or null
   * @return commands to be run
   */
  List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands(DbService service,
      UpgradeRange upgradeRange);

  /**
   * Lets a service provider declare whether they are available for
   * a trivial rolling restart.
   */
  boolean isAvailableForRoles(DbService service, Collection<DbRole> roles);

  /**
   * Returns a caveat message advertising desired behavior for the
   * rolling restart
   */
  String getCaveatMessage(DbService service, Set<String> roleTypes);

  /**
   * Returns the Role Type which will be used for batch restarts
   */
  String getRoleTypeForBatchRestart();

}
