/*
 * Factory methods that make the common health test descriptors for one subject type;
 * getCommonDescriptors in AllTestDescriptorsUnsafe calls them per role or service type. Each name
 * is the type's health test prefix joined by underscores to a fixed suffix. For directory tests,
 * the upper-cased directory template name sits between the prefix and the suffix. Role tests built
 * through roleTest, and the host check, reject non-role types, and the service tests require a
 * service type. Only the singleton-role and role-type checks set a release range from their
 * parameters; the others get the subject type's range through the descriptor constructor.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MonitoringTypes;
import com.google.common.base.Preconditions;

/**
 * The health tests that every role type (or every service type) has, named after the health test
 * prefix of the subject type, e.g. "DATA_NODE_FILE_DESCRIPTOR".
 */
public class CommonTestDescriptors {

  private CommonTestDescriptors() {
  }

  /**
   * Throws IllegalArgumentException for a non-role type. For example, prefix DATA_NODE with suffix
   * SWAP_MEMORY_USAGE gives DATA_NODE_SWAP_MEMORY_USAGE.
   */
  private static HealthTestDescriptor roleTest(SubjectType roleType, String suffix) {
    Preconditions.checkArgument(roleType.isRoleSubjectType(), "%s is not a role type", roleType);
    return new HealthTestDescriptor.Builder(roleType.getHealthTestPrefix() + "_" + suffix,
        roleType).build();
  }

  public static HealthTestDescriptor getFileDescriptorCheck(SubjectType roleType) {
    return roleTest(roleType, "FILE_DESCRIPTOR");
  }

  /** The health of the role's host; its details are those of the host. */
  public static HealthTestDescriptor getHostHealthCheck(SubjectType roleType) {
    // Makes the same role-type check as roleTest, but builds the descriptor directly so it can
    // name the host subject type as its strict dependency.
    Preconditions.checkArgument(roleType.isRoleSubjectType(), "%s is not a role type", roleType);
    return new HealthTestDescriptor.Builder(roleType.getHealthTestPrefix() + "_HOST_HEALTH",
        roleType).setStrictDependencyCheckOnSubjectType(MonitoringTypes.HOST_SUBJECT_TYPE)
        .build();
  }

  public static HealthTestDescriptor getProcessHealthCheck(SubjectType roleType) {
    // The suffix SCM_HEALTH also fixes the text keys, which are
    // health.test.prefix_scm_health.description and .short_description in lower case.
    return roleTest(roleType, "SCM_HEALTH");
  }

  public static HealthTestDescriptor getAuditingHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "AUDIT_HEALTH");
  }

  public static HealthTestDescriptor getUnexpectedExitsHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "UNEXPECTED_EXITS");
  }

  public static HealthTestDescriptor getSwapMemoryHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "SWAP_MEMORY_USAGE");
  }

  public static HealthTestDescriptor getRssHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "MEMORY_RSS");
  }

  public static HealthTestDescriptor getLogDirectoryFreeSpaceHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "LOG_DIRECTORY_FREE_SPACE");
  }

  public static HealthTestDescriptor getHeapDumpDirectoryFreeSpaceHealthCheck(
      SubjectType roleType) {
    return roleTest(roleType, "HEAP_DUMP_DIRECTORY_FREE_SPACE");
  }

  public static HealthTestDescriptor getJavaGCDurationHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "GC_DURATION");
  }

  public static HealthTestDescriptor getJavaPauseDurationHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "PAUSE_DURATION");
  }

  public static HealthTestDescriptor getJavaHeapSizeCheck(SubjectType roleType) {
    return roleTest(roleType, "HEAP_SIZE");
  }

  public static HealthTestDescriptor getWebMetricCollectionHealthCheck(SubjectType roleType) {
    return roleTest(roleType, "WEB_METRIC_COLLECTION");
  }

  /**
   * For example, template name data_dir with prefix DATA_NODE gives DATA_NODE_DATA_DIR, which the
   * callers then extend with a suffix.
   */
  private static String directoryPrefix(SubjectType roleType, String directoryTemplateName) {
    return roleType.getHealthTestPrefix() + "_" + directoryTemplateName.toUpperCase();
  }

  /**
   * Unlike the role factories above, checks no role-type precondition and passes the role type
   * straight to the builder.
   */
  public static HealthTestDescriptor getRoleDirectoryFreeSpaceCheck(SubjectType roleType,
      RoleDirectoryFreeSpaceMonitorParams params) {
    return new HealthTestDescriptor.Builder(
        directoryPrefix(roleType, params.getDirectoryTemplateName()) + "_FREE_SPACE", roleType)
        .build();
  }

  /**
   * This and the next three factories share one prefix per directory and differ only by suffix, so
   * each directory parameter yields four distinct names.
   */
  public static HealthTestDescriptor getRoleDirectoryMountPointCheck(SubjectType roleType,
      RoleDirectoryMonitorParams params) {
    return new HealthTestDescriptor.Builder(
        directoryPrefix(roleType, params.getDirectoryTemplateName()) + "_MOUNT_POINT", roleType)
        .build();
  }

  public static HealthTestDescriptor getRoleDirectoryMountOptionCheck(SubjectType roleType,
      RoleDirectoryMonitorParams params) {
    return new HealthTestDescriptor.Builder(
        directoryPrefix(roleType, params.getDirectoryTemplateName()) + "_MOUNT_OPTIONS", roleType)
        .build();
  }

  public static HealthTestDescriptor getRoleDirectoryFilesystemTypeCheck(SubjectType roleType,
      RoleDirectoryMonitorParams params) {
    return new HealthTestDescriptor.Builder(
        directoryPrefix(roleType, params.getDirectoryTemplateName()) + "_FILESYSTEM_TYPE",
        roleType).build();
  }

  public static HealthTestDescriptor getRoleDirectoryColocationViolationCheck(
      SubjectType roleType, RoleDirectoryMonitorParams params) {
    return new HealthTestDescriptor.Builder(
        directoryPrefix(roleType, params.getDirectoryTemplateName()) + "_COLOCATION", roleType)
        .build();
  }

  /**
   * The service test on the health of one of its singleton roles, e.g.
   * "MGMT_SERVICE_MONITOR_HEALTH".
   */
  public static HealthTestDescriptor getSingletonRoleCheck(SubjectType serviceType,
      SingletonRoleMonitorParams params) {
    // Throws IllegalArgumentException for a non-service type.
    Preconditions.checkArgument(serviceType.isServiceSubjectType());
    // Looks up the parameter's role type under the service's associated service type. If no
    // subject type matches, the raw role type string goes into the name in place of a prefix.
    SubjectType roleType = SubjectType.fromRoleType(serviceType.getAssociatedServiceType(),
        params.getRoleType());
    String rolePrefix = roleType != null ? roleType.getHealthTestPrefix() : params.getRoleType();
    // A null release range in the parameters leaves the descriptor on the service type's own
    // range, as the constructor decides. A null feature means no feature dependency.
    return new HealthTestDescriptor.Builder(
        serviceType.getHealthTestPrefix() + "_" + rolePrefix + "_HEALTH", serviceType)
        .setApplicableVersions(params.getReleaseRange())
        .setFeatureDependency(params.getRequiredFeature())
        .build();
  }

  /** The service test on the share of healthy roles of a role type. */
  public static HealthTestDescriptor getRoleTypeHealthyCheck(SubjectType serviceType,
      RoleTypeMonitorParams params) {
    Preconditions.checkArgument(serviceType.isServiceSubjectType());
    // The whole unique name comes from the parameters rather than from the service prefix.
    return new HealthTestDescriptor.Builder(params.getHealthTestUniqueName(), serviceType)
        .setApplicableVersions(params.getReleaseRange())
        .build();
  }

  /** The service test on the share of healthy roles of a role type that it monitors. */
  public static HealthTestDescriptor getRoleTypeHealthyCheck(SubjectType serviceType,
      String roleType) {
    // Searches the monitored role types in order and returns the first one whose role type equals
    // the string. If none matches, it throws IllegalStateException instead of returning null.
    for (RoleTypeMonitorParams params : serviceType.getMonitoredRoleTypes()) {
      if (params.getRoleType().equals(roleType)) {
        return getRoleTypeHealthyCheck(serviceType, params);
      }
    }
    throw new IllegalStateException(serviceType + " does not monitor " + roleType);
  }

  public static HealthTestDescriptor getFailoverControllerServiceCheck(SubjectType serviceType) {
    // Throws IllegalArgumentException for a non-service type. A service prefix X gives
    // X_FAILOVERCONTROLLERS_HEALTHY.
    Preconditions.checkArgument(serviceType.isServiceSubjectType());
    return new HealthTestDescriptor.Builder(
        serviceType.getHealthTestPrefix() + "_FAILOVERCONTROLLERS_HEALTHY", serviceType).build();
  }
}
