/*
 * Builds one immutable map from each health test's unique name to its HealthAdvice, once, when the
 * class is loaded. The map merges the advice maps of the service modules with advice generated for
 * every role type and every service type from their test descriptors and monitoring param specs.
 * getAdvice reads this map and falls back to HealthAdvice.DEFAULT for unknown names.
 * getHealthAdviceForAlarm does not use the map and makes a new AlarmAdvice on each call.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleDirectoryMonitorParams;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.kaiser.auth.AuthServiceAdvice;
import com.wellerix.server.web.kaiser.cdsw.CdswAdvice;
import com.wellerix.server.web.kaiser.hbase.HBaseAdvice;
import com.wellerix.server.web.kaiser.hdfs.HdfsAdvice;
import com.wellerix.server.web.kaiser.hive.HiveAdvice;
import com.wellerix.server.web.kaiser.host.HostAdvice;
import com.wellerix.server.web.kaiser.impala.ImpalaAdvice;
import com.wellerix.server.web.kaiser.mapreduce.MapReduceAdvice;
import com.wellerix.server.web.kaiser.mgmt.MgmtAdvice;
import com.wellerix.server.web.kaiser.oozie.OozieAdvice;
import com.wellerix.server.web.kaiser.solr.SolrAdvice;
import com.wellerix.server.web.kaiser.yarn.YarnAdvice;
import com.wellerix.server.web.kaiser.zookeeper.ZooKeeperAdvice;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Maps unique names for health tests to {@link HealthAdvice} objects.
 */
public class AdviceMap {

  // All the health test advice, indexed by their unique names.
  private static final ImmutableMap<String, HealthAdvice> allAdvice;

  static {
    // Guava's ImmutableMap.Builder keeps insertion order and rejects duplicate keys when built, so
    // every unique name, from the service maps and from the generated entries alike, must appear
    // only once.
    ImmutableMap.Builder<String, HealthAdvice> builder = ImmutableMap.builder();

    // The per-service maps are added first; their order decides the map's iteration order but not
    // the results of lookups.
    builder.putAll(HostAdvice.all);
    builder.putAll(HdfsAdvice.all);
    builder.putAll(HBaseAdvice.all);
    builder.putAll(MapReduceAdvice.all);
    builder.putAll(MgmtAdvice.all);
    builder.putAll(ZooKeeperAdvice.all);
    builder.putAll(ImpalaAdvice.all);
    builder.putAll(YarnAdvice.all);
    builder.putAll(SolrAdvice.all);
    builder.putAll(OozieAdvice.all);
    builder.putAll(HiveAdvice.all);
    builder.putAll(CdswAdvice.all);
    builder.putAll(AuthServiceAdvice.all);


    // Add the common health test advice for each role type
    for (SubjectType roleType : SubjectType.getRoleTypes()) {
      // Every role type always gets six entries (file descriptor, host health, process health,
      // auditing, unexpected exits, swap memory). Each entry pairs an advice key and the test's
      // description key with the role type and the param specs that tune that test.
      HealthTestDescriptor healthTest = CommonTestDescriptors.getFileDescriptorCheck(roleType);
      builder.put(healthTest.getUniqueName(),
          new RoleHealthAdvice("advice.file_descriptor",
                              healthTest.getDescriptionKey(),
                              roleType.getAssociatedRoleType(),
                              MonitoringParams.createFileDescriptorThresholds(roleType)));

      healthTest = CommonTestDescriptors.getHostHealthCheck(roleType);
      builder.put(healthTest.getUniqueName(),
          new RoleHealthAdvice("advice.host_health",
                              healthTest.getDescriptionKey(),
                              roleType.getAssociatedRoleType(),
                              MonitoringParams.createHostHealthEnabled(roleType)));

      // The advice key here is "advice.scm_health" although the descriptor is the process health
      // check; the key picks the advice text and the descriptor picks the map key.
      healthTest = CommonTestDescriptors.getProcessHealthCheck(roleType);
      builder.put(healthTest.getUniqueName(),
          new RoleHealthAdvice("advice.scm_health",
                              healthTest.getDescriptionKey(),
                              roleType.getAssociatedRoleType(),
                              MonitoringParams.createProcessHealthEnabled(roleType)));

      healthTest = CommonTestDescriptors.getAuditingHealthCheck(roleType);
      // Audit advice uses the three common audit param specs built fresh here, not
      // role-type-specific specs from MonitoringParams.
      builder.put(healthTest.getUniqueName(),
          new RoleHealthAdvice("advice.audit_health",
                              healthTest.getDescriptionKey(),
              roleType.getAssociatedRoleType(),
              CommonParamSpecs.AUDIT_STATUS_CHECK_ENABLED.build(),
              CommonParamSpecs.AUDIT_FAILURE_WINDOW.build(),
              CommonParamSpecs.AUDIT_FAILURE_THRESHOLDS.build()));

      healthTest = CommonTestDescriptors.getUnexpectedExitsHealthCheck(roleType);
      // This advice refers to two param specs, the thresholds and the time window they apply over.
      builder.put(healthTest.getUniqueName(),
          new RoleHealthAdvice("advice.unexpected_exits",
                              healthTest.getDescriptionKey(),
                              roleType.getAssociatedRoleType(),
                              MonitoringParams.createUnexpectedExitsThresholds(roleType),
                              MonitoringParams.createUnexpectedExitsWindow(roleType)));

      healthTest = CommonTestDescriptors.getSwapMemoryHealthCheck(roleType);
      builder.put(healthTest.getUniqueName(),
          new RoleHealthAdvice("advice.swap_memory",
                              healthTest.getDescriptionKey(),
              roleType.getAssociatedRoleType(),
              MonitoringParams.createSwapMemoryThresholds(roleType)));

      // The entries from here on are added only when the role type reports support for that check,
      // so a role type without support has no advice under that test's name and gets
      // HealthAdvice.DEFAULT from getAdvice.
      if (roleType.supportsLogDirectoryFreeSpaceHealthCheck()) {
        healthTest = CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck(roleType);
        // Free space can be judged in two ways, so both the absolute and the percentage threshold
        // specs are attached.
        builder.put(healthTest.getUniqueName(),
            new RoleHealthAdvice(
                "advice.log_directory_free_space",
                healthTest.getDescriptionKey(),
                roleType.getAssociatedRoleType(),
                MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(roleType),
                MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(roleType)));
      }

      if (roleType.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
        healthTest = CommonTestDescriptors.getHeapDumpDirectoryFreeSpaceHealthCheck(roleType);
        builder.put(healthTest.getUniqueName(),
            new RoleHealthAdvice(
                "advice.heap_dump_directory_free_space",
                healthTest.getDescriptionKey(),
                roleType.getAssociatedRoleType(),
                MonitoringParams.createHeapDumpDirectoryFreeSpaceAbsoluteThresholds(roleType),
                MonitoringParams.createHeapDumpDirectoryFreeSpacePercentageThresholds(roleType)));
      }

      if (roleType.supportsWebMetricsCollectionCheck()) {
        healthTest = CommonTestDescriptors.getWebMetricCollectionHealthCheck(roleType);
        // WebMetricCollectionAdvice takes no advice key, unlike the other entries; it gets the
        // description key, role type, enabled spec and thresholds spec.
        builder.put(healthTest.getUniqueName(),
            new WebMetricCollectionAdvice(healthTest.getDescriptionKey(),
                roleType.getAssociatedRoleType(),
                MonitoringParams.createWebMetricCollectionEnabled(roleType),
                MonitoringParams.createWebMetricCollectionThresholds(roleType)));
      }

      if (roleType.supportsJavaGCDurationCheck()) {
        healthTest = CommonTestDescriptors.getJavaGCDurationHealthCheck(roleType);
        // GC duration, pause duration, heap size and RSS each follow the same pattern: one
        // supports check, one descriptor and one RoleHealthAdvice with its own advice key.
        builder.put(healthTest.getUniqueName(),
            new RoleHealthAdvice("advice.gc_duration",
                healthTest.getDescriptionKey(),
                roleType.getAssociatedRoleType(),
                MonitoringParams.createJavaGCDurationThresholds(roleType),
                MonitoringParams.createJavaGCDurationWindow(roleType)));
      }

      if (roleType.supportsJavaPauseDurationCheck()) {
        healthTest = CommonTestDescriptors.getJavaPauseDurationHealthCheck(roleType);
        builder.put(healthTest.getUniqueName(),
            new RoleHealthAdvice("advice.pause_duration",
                healthTest.getDescriptionKey(),
                roleType.getAssociatedRoleType(),
                MonitoringParams.createJavaPauseDurationThresholds(roleType),
                MonitoringParams.createJavaPauseDurationWindow(roleType)));
      }

      if (roleType.supportsJavaHeapSizeCheck()) {
        healthTest = CommonTestDescriptors.getJavaHeapSizeCheck(roleType);
        builder.put(healthTest.getUniqueName(),
            new RoleHealthAdvice("advice.heap_size",
                healthTest.getDescriptionKey(),
                roleType.getAssociatedRoleType(),
                MonitoringParams.createJavaHeapSizeThresholds(roleType)));
      }

      if (roleType.supportsRssCheck()) {
        healthTest = CommonTestDescriptors.getRssHealthCheck(roleType);
        builder.put(healthTest.getUniqueName(),
            new RoleHealthAdvice("advice.rss",
                healthTest.getDescriptionKey(),
                roleType.getAssociatedRoleType(),
                MonitoringParams.createRssThresholds(roleType)));
      }

      // for all the roles directories that need free space checks, add free space check advice
      for (RoleDirectoryFreeSpaceMonitorParams dirParams : roleType.getRoleDirectoryFreeSpaceMonitorParams()) {
        // One entry per directory the role type lists for free space checks; the directory's
        // display name comes from its i18n key prefix, and both absolute and percentage thresholds
        // are attached.
        healthTest = CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck(roleType, dirParams);
        builder.put(healthTest.getUniqueName(), new RoleDirectoryFreeSpaceHealthAdvice("advice.role_directory_free_space",
            healthTest.getDescriptionKey(),
            roleType.getAssociatedRoleType(),
            SubjectType.getDirectoryDisplayName(dirParams.getDirectoryI18nKeyPrefix()),
            MonitoringParams.createRoleDirectoryFreeSpaceAbsoluteThreshold(roleType, dirParams),
            MonitoringParams.createRoleDirectoryFreeSpacePercentageThreshold(roleType, dirParams)));
      }

      // for all the roles directories that need mount point checks, add mount point monitoring advice
      for (RoleDirectoryMonitorParams dirParams : roleType.getRoleDirectoryMonitorParams()) {
        // getRoleDirectoryMonitorParams is walked four times, for mount point, mount option,
        // colocation and filesystem type checks, and each pass makes a different descriptor from
        // the same directory params. All four attach the same policy param spec, so a role type
        // with two monitored directories gets eight entries from these loops.
        healthTest = CommonTestDescriptors.getRoleDirectoryMountPointCheck(roleType, dirParams);
        builder.put(healthTest.getUniqueName(), new RoleDirectoryHealthAdvice("advice.role_directory_mount_point",
            healthTest.getDescriptionKey(),
            roleType.getAssociatedRoleType(),
            SubjectType.getDirectoryDisplayName(dirParams.getDirectoryI18nKeyPrefix()),
            MonitoringParams.createRoleDirectoryPolicyParamSpec(roleType, dirParams)));
      }

      // for all the roles directories that need mount option checks, add mount option monitoring advice
      for (RoleDirectoryMonitorParams dirParams : roleType.getRoleDirectoryMonitorParams()) {
        healthTest = CommonTestDescriptors.getRoleDirectoryMountOptionCheck(roleType, dirParams);
        // Only the advice key and the descriptor differ from the mount point loop above.
        builder.put(healthTest.getUniqueName(), new RoleDirectoryHealthAdvice("advice.role_directory_mount_option",
            healthTest.getDescriptionKey(),
            roleType.getAssociatedRoleType(),
            SubjectType.getDirectoryDisplayName(dirParams.getDirectoryI18nKeyPrefix()),
            MonitoringParams.createRoleDirectoryPolicyParamSpec(roleType, dirParams)));
      }

      // for all the roles directories that need colocation checks, add colocation monitoring advice
      for (RoleDirectoryMonitorParams dirParams : roleType.getRoleDirectoryMonitorParams()) {
        healthTest = CommonTestDescriptors.getRoleDirectoryColocationViolationCheck(roleType, dirParams);
        // The colocation check's advice key is "advice.role_directory_drive_violation".
        builder.put(healthTest.getUniqueName(), new RoleDirectoryHealthAdvice("advice.role_directory_drive_violation",
            healthTest.getDescriptionKey(),
            roleType.getAssociatedRoleType(),
            SubjectType.getDirectoryDisplayName(dirParams.getDirectoryI18nKeyPrefix()),
            MonitoringParams.createRoleDirectoryPolicyParamSpec(roleType, dirParams)));
      }

      // for all the roles directories that need filesystem type checks, add filesystem type monitoring advice
      for (RoleDirectoryMonitorParams dirParams : roleType.getRoleDirectoryMonitorParams()) {
        healthTest = CommonTestDescriptors.getRoleDirectoryFilesystemTypeCheck(roleType, dirParams);
        builder.put(healthTest.getUniqueName(), new RoleDirectoryHealthAdvice("advice.role_directory_filesystem_type_violation",
            healthTest.getDescriptionKey(),
            roleType.getAssociatedRoleType(),
            SubjectType.getDirectoryDisplayName(dirParams.getDirectoryI18nKeyPrefix()),
            MonitoringParams.createRoleDirectoryPolicyParamSpec(roleType, dirParams)));
      }
    }

    // For each services build ServiceAndRoleHealthAdvice for Singleton Check and RoleType Health Checks
    for (SubjectType serviceType : SubjectType.getServiceTypes()) {
      // Each service type gets one entry per monitored singleton role, one per monitored role type
      // and, when supported, one for failover controllers; the advice records both the service
      // type and the role type.
      for (SingletonRoleMonitorParams singletonParams : serviceType.getMonitoredSingletonRoles()) {
        HealthTestDescriptor healthTest = CommonTestDescriptors.getSingletonRoleCheck(serviceType, singletonParams);
        builder.put(healthTest.getUniqueName(),
            new ServiceAndRoleHealthAdvice("advice.singleton_health",
                healthTest.getDescriptionKey(),
                serviceType.getAssociatedServiceType(),
                singletonParams.getRoleType(),
                MonitoringParams.createSingletonRoleEnabled(serviceType, singletonParams)));
      }

      for (RoleTypeMonitorParams roleParams : serviceType.getMonitoredRoleTypes()) {
        // The role type comes from the monitoring params, and the enabled spec is built from the
        // service type and those params.
        HealthTestDescriptor healthTest = CommonTestDescriptors.getRoleTypeHealthyCheck(serviceType, roleParams);
        builder.put(healthTest.getUniqueName(),
            new ServiceAndRoleHealthAdvice("advice.role_type_healthy",
                healthTest.getDescriptionKey(),
                serviceType.getAssociatedServiceType(),
                roleParams.getRoleType(),
                MonitoringParams.createRoleTypeHealthyEnabled(serviceType, roleParams)));
      }

      if (serviceType.supportsFailoverControllersHealthCheck()) {
        // The role type for this advice is the fixed string "FAILOVERCONTROLLER", not a value
        // taken from the service's params.
        HealthTestDescriptor healthTest = CommonTestDescriptors.getFailoverControllerServiceCheck(serviceType);
        builder.put(healthTest.getUniqueName(),
            new ServiceAndRoleHealthAdvice(
                "advice.failover_controllers_healthy",
                healthTest.getDescriptionKey(),
                serviceType.getAssociatedServiceType(),
                "FAILOVERCONTROLLER",
                MonitoringParams.createFailoverControllersHealthCheckParamSpec(serviceType)));
      }

    }

    // The build happens inside the static initializer, so a duplicate unique name makes build
    // throw and the class fails to initialize.
    allAdvice = builder.build();
  }

  /**
   * Returns an {@link HealthAdvice} object for an alarm. The
   * {@code configurationOptions} argument specifies what configuration options the
   * advice references.
   */
  public static HealthAdvice getHealthAdviceForAlarm(
      String alarmName, String entityName, ParamSpec<?>... configurationOptions) {
    // All three arguments must be non-null, but the varargs array may be empty. The advice is
    // built new on each call and never stored in allAdvice.
    Preconditions.checkNotNull(alarmName);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(configurationOptions);
    return new AlarmAdvice(alarmName, entityName, configurationOptions);
  }

  /**
   * Obtain the {@code HealthAdvice} to be used for a health test, looked up by the
   * unique name from {@link com.wellerix.cmon.kaiser.HealthTestDescriptor#getUniqueName}.
   * Returns {@code HealthAdvice.DEFAULT} when no advice is registered.
   */
  public static HealthAdvice getAdvice(String uniqueName) {
    // A null name fails here with NullPointerException instead of reaching the map lookup.
    Preconditions.checkNotNull(uniqueName);

    // ImmutableMap.get returns null for a name with no entry, and that case is replaced with
    // HealthAdvice.DEFAULT below, so this method never returns null.
    HealthAdvice advice = allAdvice.get(uniqueName);
    if (advice == null) {
      advice = HealthAdvice.DEFAULT;
    }
    return advice;
  }
}
