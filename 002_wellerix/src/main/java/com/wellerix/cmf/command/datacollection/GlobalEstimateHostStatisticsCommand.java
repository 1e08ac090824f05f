package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * Estimates the size of the diagnostic bundle that {@link GlobalCollectHostStatisticsCommand}
 * would collect with the same arguments, without collecting it.
 */
public class GlobalEstimateHostStatisticsCommand extends GlobalCollectHostStatisticsCommand {
  public static final String COMMAND_NAME = "global-estimate-host-statistics";

  public GlobalEstimateHostStatisticsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  protected ClusterStatsCommandScheduler constructClusterStatsCommandScheduler(
      ServiceDataProvider sdp) {
    // Estimates are never scheduled.
    return null;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "datacollection.globalEstimateHostStatistics";
  }

  @Override
  public CmdWork constructWork(DbNull target, GlobalCollectHostStatCmdArgs args)
      throws CmdNoopException {
    return DataEstimatorCmdWork.of(args);
  }
}
