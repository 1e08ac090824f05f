/*
 * Builds, once at class initialization, a fixed read-only lookup from each Flume health test
 * descriptor to the advice shown when that check fails. Each advice pairs an advice message key
 * with the descriptor's own description key and the monitoring parameters built for that check.
 * The service-level check gets a plain HealthAdvice, while every agent-level check gets a
 * RoleHealthAdvice tied to the AGENT role name.
 */
package com.wellerix.server.web.kaiser.flume;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.flume.FlumeTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.wellerix.server.web.kaiser.RoleHealthAdvice;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

/**
 * Advice for role health check failures in Flume. Add new health checks here to
 * enable advice for them.
 */
public class FlumeAdvice {

  /**
   * Keyed by descriptor, with iteration following the insertion order of the static block below;
   * assigned once, only after every entry was added.
   */
  public static final ImmutableMap<HealthTestDescriptor, HealthAdvice> all;

  static {
    ImmutableMap.Builder<HealthTestDescriptor, HealthAdvice> b =
      ImmutableMap.builder();
    // Iterables.getOnlyElement throws unless the Flume subject type monitors exactly one role
    // type, so a second monitored role type would make class initialization fail here.
    b.put(FlumeTestDescriptors.FLUME_AGENTS_HEALTHY,
          new HealthAdvice(
            "advice.flume_agents_healthy",
            FlumeTestDescriptors.FLUME_AGENTS_HEALTHY.getDescriptionKey(),
            MonitoringParams.createRoleTypeHealthyEnabled(MonitoringTypes.FLUME_SUBJECT_TYPE,
                Iterables.getOnlyElement(
                    MonitoringTypes.FLUME_SUBJECT_TYPE.getMonitoredRoleTypes()))));
    // From here on each entry targets the agent role, pairing its role name with parameters built
    // for AGENT_SUBJECT_TYPE instead of the service subject type used above.
    b.put(FlumeTestDescriptors.FLUME_AGENT_SCM_HEALTH,
          new RoleHealthAdvice(
            "advice.scm_health",
            FlumeTestDescriptors.FLUME_AGENT_SCM_HEALTH.getDescriptionKey(),
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.createProcessHealthEnabled(MonitoringTypes.AGENT_SUBJECT_TYPE)));
    b.put(FlumeTestDescriptors.FLUME_AGENT_HOST_HEALTH,
          new RoleHealthAdvice(
            "advice.host_health",
            FlumeTestDescriptors.FLUME_AGENT_HOST_HEALTH.getDescriptionKey(),
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.createHostHealthEnabled(MonitoringTypes.AGENT_SUBJECT_TYPE)));
    b.put(FlumeTestDescriptors.FLUME_AGENT_FILE_DESCRIPTOR,
          new RoleHealthAdvice(
            "advice.file_descriptor",
            FlumeTestDescriptors.FLUME_AGENT_FILE_DESCRIPTOR.getDescriptionKey(),
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.createFileDescriptorThresholds(MonitoringTypes.AGENT_SUBJECT_TYPE)));
    // Free space is judged against two parameters, an absolute and a percentage threshold, and
    // both are passed to the advice.
    b.put(FlumeTestDescriptors.FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE,
          new RoleHealthAdvice(
            "advice.log_directory_free_space",
            FlumeTestDescriptors.FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE.getDescriptionKey(),
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(
                MonitoringTypes.AGENT_SUBJECT_TYPE),
            MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(
                MonitoringTypes.AGENT_SUBJECT_TYPE)));
    // Exit advice carries both the unexpected exit thresholds and the window parameter for that
    // check.
    b.put(FlumeTestDescriptors.FLUME_AGENT_UNEXPECTED_EXITS,
          new RoleHealthAdvice(
            "advice.unexpected_exits",
            FlumeTestDescriptors.FLUME_AGENT_UNEXPECTED_EXITS.getDescriptionKey(),
            FlumeServiceHandler.RoleNames.AGENT.toString(),
            MonitoringParams.createUnexpectedExitsThresholds(MonitoringTypes.AGENT_SUBJECT_TYPE),
            MonitoringParams.createUnexpectedExitsWindow(MonitoringTypes.AGENT_SUBJECT_TYPE)));
    // ImmutableMap.Builder.build rejects duplicate keys with IllegalArgumentException, so
    // registering the same descriptor twice would abort class initialization.
    all = b.build();
  }

}
