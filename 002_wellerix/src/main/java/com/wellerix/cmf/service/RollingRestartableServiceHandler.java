package com.wellerix.cmf.service;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.util.Collection;
import java.util.List;

/**
 * Provides metadata for a rolling restart of the service.
 */
public interface RollingRestartableServiceHandler extends ServiceHandler {

  /**
   * After the start commands is run, this command runs to finalize the restart (eg. run
   * the supervisor)
   */
  CmdStep getPostCommand(DbService svc, Collection<DbRole> targetRoles,
      Collection<DbRole> initialRoleToRestart);

  /**
   * Get the list of commands to run before the roles restart, for the given parameter.
   */
  List<CmdStep> getCommandsBeforeSlaveRestarts(DbService svc,
      Collection<DbRole> targetRoles, Collection<DbRole> otherSvcRestarting);

  /**
   * Commands to stop the slave roles.
   */
  List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStopCommands();

  /**
   * Commands to start the slave roles.
   */
  List<ServiceCommandHandler<? extends SvcCmdArgs>> getSlaveStartCommands();

  /**
   * Whether a rolling restart of a service works only for a subset of roles. The
   * interpretation is that the new and old configurations mean the same thing for the
   * target roles.
   */
  boolean isAvailableForRoles(DbService svc, Collection<DbRole> targetRoles);

  /**
   * A brief description of the caveats associated with a rolling restart of a given
   * service. For example "Restart of an Oozie server incurs client downtime.". If no
   * caveats, simply return the empty string.
   */
  String getCaveatMessage(DbService svc);

}
