/*
 * constructWork builds a predicate over roles and passes it, with each cluster, to the
 * PoolsRefreshCmdWorkCreator. It then scatters every refresh work the creator returns, and throws
 * a no-op exception when there is none. The work construction, the staleness test and the role
 * handler lookup are package-visible, so tests can supply their own entity manager, differ and
 * creator.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.PoolsRefreshCmdWorkCreator;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFilesDiffer;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the pools configuration of running roles in all clusters whose refreshable config files are stale.
 */
public class GlobalPoolsRefreshCommand extends AbstractGlobalCmdWorkCommand<CmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(GlobalPoolsRefreshCommand.class);

  public static final String COMMAND_NAME = "GlobalPoolsRefresh";
  private final PoolsRefreshCmdWorkCreator cmdWorkCreator;

  public GlobalPoolsRefreshCommand(ServiceDataProvider sdp) {
    // Production path: the creator is built from the same service data provider the command uses.
    this(sdp, new PoolsRefreshCmdWorkCreator(sdp));
  }

  @VisibleForTesting
  GlobalPoolsRefreshCommand(ServiceDataProvider sdp, PoolsRefreshCmdWorkCreator cmdWorkCreator) {
    super(sdp);
    this.cmdWorkCreator = cmdWorkCreator;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbNull target) {
    // Returns no message for any target, so no condition blocks the command here.
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_POOLS_REFRESH;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "global.poolsRefresh";
  }

  @Override
  public CmdWork constructWork(DbNull target, CmdArgs args) throws CmdNoopException {
    // Delegates with the thread's current entity manager and a new differ for each construction.
    return constructWork(CmfEntityManager.currentCmfEntityManager(), new ConfigFilesDiffer());
  }

  @VisibleForTesting
  CmdWork constructWork(CmfEntityManager cmfEM, final ConfigFilesDiffer differ) {

    Predicate<DbRole> staleRunning = new Predicate<DbRole>() {
      @Override
      public boolean apply(DbRole role) {
        // Only roles whose configured status is one of the running states are checked further; all
        // others are never refreshed.
        if (!RoleState.RUNNING_ROLE_STATES.contains(role.getConfiguredStatusEnum())) {
          return false;
        }

        DbProcess oldProcess = getCurrentRunningProcess(role);
        if (oldProcess == null) {
          // A role configured as running but with no running, non-one-off process is logged and
          // skipped instead of failing the whole command.
          LOG.error("Could not find a currently running process for a role that is marked as RUNNING: {}",
              role.getDisplayName());
          return false;
        }

        DaemonRoleHandler rh = getRoleHandler(role);

        DbProcess newProcess = null;
        try {
          // The new process is built with an empty list as its second argument; if building fails
          // the role is skipped with a warning.
          newProcess = rh.makeProcess(role, Collections.emptyList());
        } catch (DaemonRoleHandler.ProcessSupplierException e) {
          LOG.warn("Error determining updated process configuration", e);
          return false;
        }
        // Stops at the first file judged stale; a handler with no refreshable files never selects
        // the role.
        for (String filename : rh.getRefreshableConfigFiles()) {
          if (isFileStale(rh, role, differ, oldProcess, newProcess, filename)) {
            return true;
          }
        }
        return false;
      }
    };
    List<CmdWork> roleRefreshes = Lists.newArrayList();

    for (DbCluster cluster : cmfEM.findAllClusters()) {
      roleRefreshes.addAll(cmdWorkCreator.constructRoleRefreshes(cmfEM, cluster, staleRunning));
    }

    // No stale running role in any cluster ends the command as a no-op carrying the skipped
    // message.
    if (roleRefreshes.isEmpty()) {
      throw new CmdNoopPropagateException(
          MessageWithArgs.of("message.command.global.poolsRefresh.skipped"));
    }

    return ScatterCmdWork.of(roleRefreshes);
  }

  @VisibleForTesting
  boolean isFileStale(DaemonRoleHandler rh, DbRole role, ConfigFilesDiffer differ, DbProcess oldProcess,
      DbProcess newProcess, String filename) {
    // Any status other than FRESH counts as stale.
    return differ.isStale(rh, role, oldProcess, newProcess)
        != ConfigStalenessStatus.FRESH;
  }

  @VisibleForTesting
  DaemonRoleHandler getRoleHandler(DbRole role) {
    // The cast assumes the registry returns a DaemonRoleHandler; any other handler type throws
    // ClassCastException here.
    return (DaemonRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(role);
  }

  private DbProcess getCurrentRunningProcess(DbRole role) {
    // Returns the first running process that is not one-off, in the order the role lists its
    // processes, or null if none qualifies.
    for (DbProcess p : role.getImmutableProcesses()) {
      if (p.isRunning() && !p.isOneOff()) {
        return p;
      }
    }
    return null;
  }

}
