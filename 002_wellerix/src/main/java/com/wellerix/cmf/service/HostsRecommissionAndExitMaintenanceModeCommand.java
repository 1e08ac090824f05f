/*
 * Builds a global command that can recommission the named hosts and then always takes them out of
 * maintenance mode, as an ordered list of steps. constructWork requires the recommission-and-exit
 * argument type with a non-null recommission type. It looks up the hosts, sorts them by name and
 * collects their ids. The recommission type picks HostsRecommission, HostsRecommissionWithStart or
 * no recommission step. The maintenance-mode step is always added last. getContext and
 * getAuthScope read the host names back from the command's stored arguments.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class HostsRecommissionAndExitMaintenanceModeCommand extends AbstractGlobalCmdWorkCommand<CmdArgs> {
  private static final Logger LOG = Logger.getLogger(HostsRecommissionAndExitMaintenanceModeCommand.class);

  public static final String COMMAND_NAME = "HostsRecommissionAndExitMaintenanceMode";

  protected HostsRecommissionAndExitMaintenanceModeCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_RECOMMISSION_AND_EXIT_MAINTENANCE_MODE_RUN;
  }

  @Override
  public CmdWork constructWork(DbNull target, CmdArgs args) throws CmdNoopException {
    // Any other argument type, including a plain HostsCmdArgs, throws IllegalArgumentException, so
    // callers should build arguments with the of factories.
    Preconditions.checkArgument(args instanceof HostsRecommissionAndExitMaintenanceModeCmdArgs);
    HostsRecommissionAndExitMaintenanceModeCmdArgs hostsRecommissionAndExitMaintenceModeCmdArgs = (HostsRecommissionAndExitMaintenanceModeCmdArgs) args;
    Preconditions.checkArgument(hostsRecommissionAndExitMaintenceModeCmdArgs.getRecommissionType() != null);

    List<String> hostNames = Lists.newArrayList(args.getArgs());
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbHost> hosts = cmfEM.findHostsByHostNames(hostNames);
    // Sorting makes hostIds follow host name order: hosts "b" and "a" yield the id of "a" first,
    // then "b".
    Collections.sort(hosts, DbHost.COMPARE_BY_NAME);
    List<Long> hostIds = Lists.newArrayList();
    for (DbHost h : hosts) {
      hostIds.add(h.getId());
    }
    List<CmdStep> steps = Lists.newArrayList();
    switch (hostsRecommissionAndExitMaintenceModeCmdArgs.getRecommissionType()) {
      case RECOMMISSION:
        // The same args object is handed unchanged to the nested global command, so it sees the
        // same host list.
        steps.add(CmdStep.of(ExecGlobalCmdWork.of("HostsRecommission", args)));
        break;
      case RECOMMISSION_WITH_START:
        steps.add(CmdStep.of(ExecGlobalCmdWork.of("HostsRecommissionWithStart", args)));
        break;
      default:
        // Other types only exit maintenance mode.
        break;
    }

    // Added after any recommission step, so it comes last in the sequence; false asks for
    // maintenance mode to be turned off.
    steps.add(CmdStep.of(HostsSetMaintenanceModeCmdWork.of(hostIds, false)));
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "hosts-recommission-and-exit-maintenance-mode";
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbNull target) {
    return null;
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    CmdArgs cmdArgs =
            CommandUtils.getCmdArguments(cmd);
    // A command with no stored arguments has no host context, so an empty list is returned instead
    // of a lookup.
    if (cmdArgs == null) {
      return ImmutableList.of();
    }
    return em.findHostsByHostNames(cmdArgs.getArgs());
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return CommandUtils.getHostNamesAuthScope(cmd.getArguments());
  }
}
