package com.wellerix.server.web.kaiser.flume;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.flume.FlumeTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.wellerix.server.web.kaiser.RoleHealthAdvice;
import com.google.common.collect.ImmutableMap;

/**
 * Advice for role health check failures in Flume. Add new health checks here to
 * enable advice for them.
 */
public class FlumeAdvice {

  /**
   * Immutable map from Flume health test to its advice, filled once during class initialization.
   */
  public static final ImmutableMap<HealthTestDescriptor, HealthAdvice> all;

  static {
    // ImmutableMap.Builder rejects duplicate keys at build time, so each descriptor may be put
    // only once.
    ImmutableMap.Builder<HealthTestDescriptor, HealthAdvice> b =
      ImmutableMap.builder();
    b.put(FlumeTestDescriptors.FLUME_AGENTS_HEALTHY,
          new HealthAdvice(
            "advice.flume_agents_healthy",
            MonitoringParams.FLUME_AGENTS_HEALTHY_THRESHOLDS));
    // Role-level advice carries the agent role name alongside the message key and its monitoring
    // parameters.
    b.put(FlumeTestDescriptors.FLUME_AGENT_SCM_HEALTH,
          new RoleHealthAdvice(
            "advice.scm_health",
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.FLUME_AGENT_SCM_HEALTH_ENABLED));
    b.put(FlumeTestDescriptors.FLUME_AGENT_HOST_HEALTH,
          new RoleHealthAdvice(
            "advice.host_health",
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.FLUME_AGENT_HOST_HEALTH_ENABLED));
    b.put(FlumeTestDescriptors.FLUME_AGENT_FILE_DESCRIPTOR,
          new RoleHealthAdvice(
            "advice.file_descriptor",
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.FLUME_AGENT_FILE_DESCRIPTOR_THRESHOLDS));
    // Free space advice takes both the absolute and the percentage threshold parameters.
    b.put(FlumeTestDescriptors.FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE,
          new RoleHealthAdvice(
            "advice.log_directory_free_space",
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS,
            MonitoringParams.FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS));
    // Unexpected exits advice takes the threshold parameter and the window it is counted over.
    b.put(FlumeTestDescriptors.FLUME_AGENT_UNEXPECTED_EXITS,
          new RoleHealthAdvice(
            "advice.unexpected_exits",
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.FLUME_AGENT_UNEXPECTED_EXITS_THRESHOLDS,
            MonitoringParams.FLUME_AGENT_UNEXPECTED_EXITS_WINDOW));
    all = b.build();
  }

}
