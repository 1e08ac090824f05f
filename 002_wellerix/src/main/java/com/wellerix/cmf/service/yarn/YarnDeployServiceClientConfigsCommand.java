package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.cluster.DeployClusterClientConfigCommand;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.PollingWaitCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ComponentVersionHeartbeatWaitCmdWork;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.MapReduceApplicationFrameworkPathClassPathEvaluator;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploy Yarn client configuration for the YARN service. This is an override of the {@link
 * DeployServiceClientConfigsCommand} which add an additional wait step to the original command
 * workflow.
 * <p/>
 * The wait step makes sure the MR version is available so the classpath can be evaluated
 * correctly. When the MR version is not yet known, the command waits for the heartbeat of the
 * RM host to set it.
 */
public class YarnDeployServiceClientConfigsCommand extends DeployServiceClientConfigsCommand {

  private static final Logger LOG = LoggerFactory.getLogger(
      YarnDeployServiceClientConfigsCommand.class.getName());

  private DbRole rmRole;

  YarnDeployServiceClientConfigsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
    // The base workflow is built first and then either returned as it is or wrapped behind the
    // wait step.
    CmdWork cmdWork = super.constructWork(service, args);
    try {
      // get the rm role of this YARN service
      rmRole = MapReduceApplicationFrameworkPathClassPathEvaluator.getResourceManagerRole(
          service, sdp);
      // check if MR version is available
      String version = YarnParams.YARN_HADOOP_MAPREDUCE_VERSION.extract(service);
      // A known MR version means the classpath can already be evaluated, so no wait is needed.
      if (version != null) {
        return cmdWork;
      }
    } catch (Exception e) {
      LOG.warn(
          "Exception happened while trying to get MR component info from RM host heartbeat! Adding wait step for heartbeat.");
    }
    // if MR version is not available, add the wait step for the heartbeat of RM host
    LOG.info("MR component version was null. Adding wait step for heartbeat.");
    return constructWorkWithWaitForHeartbeat(cmdWork);
  }

  /**
   * Construct a command work so that it will wait for the component version heartbeat on the RM
   * role.
   *
   * @return the final command work
   */
  private CmdWork constructWorkWithWaitForHeartbeat(CmdWork originalCmdWork) {
    long timeout = getHeartbeatCmdWorkTimeout();
    LOG.info("Constructing work for YARN, including work command: {} with timeout: {}",
        "componentInfoHeartbeatWaitCmdWork", timeout);
    // The wait checks only the hadoop-mapreduce component reported in the RM host's heartbeat.
    CmdWork waitForWork = ComponentVersionHeartbeatWaitCmdWork.of(rmRole, ImmutableList.of("hadoop-mapreduce"));
    // The wait step runs first so the deploy step sees the MR version. Its false flag and timeout
    // bound how long polling continues.
    return SeqCmdWork.of(
        CmdStep.of(PollingWaitCmdWork.of(ScatterCmdWork.of(waitForWork)),
            MessageWithArgs.of(DeployClusterClientConfigCommand.I18nKeysForCommand.WAITSTEP),
            false, timeout),
        CmdStep.of(originalCmdWork,
            MessageWithArgs.of(DeployClusterClientConfigCommand.I18nKeysForCommand.CMDSTEP,
                "deployClientConfig")));
  }

  /**
   * The timeout is calculated using the system config of agent's heart beat interval: 5 * heart
   * beat interval, in milliseconds.
   *
   * @return timeout for the heart beat command work
   */
  private long getHeartbeatCmdWorkTimeout() {
    Preconditions.checkNotNull(sdp);
    // For example, a 15 second heartbeat interval gives 15 * 5 * 1000 = 75000 ms. This assumes the
    // interval is stored in seconds.
    return (sdp.getScmParamTrackerStore().get(ScmParams.HEARTBEAT_INTERVAL) * 5) * 1000;
  }
}
