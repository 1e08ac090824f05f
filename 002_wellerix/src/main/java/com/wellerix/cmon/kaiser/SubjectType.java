/*
 * Describes each kind of health-monitored subject (a service type, a role type within a service
 * type, or the host) with the checks and parameter names its monitoring uses, and keeps the
 * registered types in a static registry keyed by toString() and ordered by registration. Types are
 * assembled with Builder and entered with register or buildAndRegister; a second type under a name
 * already present is refused. fromString and the safe lookups work at any time, while
 * isMonitoredRoleType, isMonitoredServiceType, getServiceTypes and getRoleTypes require
 * setInitialized(true) first. Scans go over snapshot(), an immutable copy taken under the map's
 * lock. Instances are also written to and read from JSON through their fields.
 */
package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * The type of a subject of health monitoring: a service type, a role type of a service type, or
 * the host. Subject types are registered in a global registry under their name: the service type
 * for services ("HDFS"), "SERVICE-ROLE" for roles ("HDFS-DATANODE") and "HOST" for hosts. The
 * built-in types are registered by {@link com.wellerix.cmon.MonitoringTypes}, the others from
 * service descriptors before {@link #setInitialized(boolean)} marks the registry complete.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class SubjectType implements HealthTestSubject.SubjectType {

  /**
   * Decides which associated types must be set, the form of toString() and the name of the
   * triggers parameter.
   */
  public enum Type {
    SERVICE,
    ROLE,
    HOST
  }

  /**
   * Single calls are synchronized by the wrapper, but iteration must hold its lock, which
   * snapshot() does; LinkedHashMap keeps registration order, so scans find the first type
   * registered.
   */
  private static final Map<String, SubjectType> TYPES =
      Collections.synchronizedMap(new LinkedHashMap<String, SubjectType>());
  /**
   * volatile so that a value set on one thread is seen by readers on others.
   */
  private static volatile boolean initialized = false;

  private static final String MGMT_SERVICE_TYPE = "MGMT";

  private Type type;
  @JsonIgnore
  private Range<Release> applicableVersions;
  /**
   * Defaults, in the builder constructor, to the registry name for services and hosts and to
   * toRoleHealthTestPrefix for roles.
   */
  private String healthTestPrefix;
  private String associatedServiceType;
  private String associatedRoleType;
  private boolean mgmtUsingClientConfigs;
  private boolean providesDfs;
  private boolean builtIn = true;
  private String logDirectoryName;
  private boolean collectDescendantProcessMetrics;
  private boolean alertOnHealthChangesByDefault;
  private ProductState.Feature feature;
  /**
   * These sets start empty rather than null, so the getters that copy them work when JSON input
   * leaves them out.
   */
  private Set<SingletonRoleMonitorParams> monitoredSingletonRoles = ImmutableSet.of();
  private Set<String> trackedRoleTypes = ImmutableSet.of();
  private Set<RoleTypeMonitorParams> monitoredRoleTypes = ImmutableSet.of();
  private Set<RoleDirectoryFreeSpaceMonitorParams> roleDirectoryFreeSpaceMonitorParams =
      ImmutableSet.of();
  private Set<RoleDirectoryMonitorParams> roleDirectoryMonitorParams = ImmutableSet.of();
  private boolean supportsFailoverControllersHealthCheck;
  private boolean supportsHeapDumpDirectoryFreeSpaceHealthCheck;
  private boolean supportsJavaGCDurationCheck;
  private boolean supportsJavaHeapSizeCheck;
  private boolean supportsJavaPauseDurationCheck;
  private boolean supportsRssCheck = true;
  private boolean supportsWebMetricsCollectionCheck;
  /**
   * The builder does not set these two thresholds; instances keep these initial values unless JSON
   * input supplies others.
   */
  private double processSwapMemoryWarningThreshold = 200.0;
  private double processSwapMemoryCriticalThreshold = DualThreshold.NEVER;

  // For JSON.
  private SubjectType() {
  }

  /**
   * Type and range must always be set; a service type needs its service type, a role type needs
   * both service and role type, and a host needs neither. The associated types are assigned before
   * the prefix because toString() reads them and type: service "HDFS" gets prefix "HDFS", role
   * "DATANODE" of "HDFS" gets "HDFS_DATANODE".
   */
  private SubjectType(Builder b) {
    this.type = Preconditions.checkNotNull(b.type);
    this.applicableVersions = Preconditions.checkNotNull(b.applicableVersions);
    this.associatedServiceType = b.associatedServiceType;
    this.associatedRoleType = b.associatedRoleType;
    if (type == Type.SERVICE) {
      Preconditions.checkNotNull(associatedServiceType);
    } else if (type == Type.ROLE) {
      Preconditions.checkNotNull(associatedServiceType);
      Preconditions.checkNotNull(associatedRoleType);
    }
    this.healthTestPrefix = b.healthTestPrefix != null ? b.healthTestPrefix :
        (type == Type.ROLE ? toRoleHealthTestPrefix(associatedServiceType, associatedRoleType)
            : toString());
    this.mgmtUsingClientConfigs = b.mgmtUsingClientConfigs;
    this.providesDfs = b.providesDfs;
    this.builtIn = b.builtIn;
    this.logDirectoryName = b.logDirectoryName;
    this.collectDescendantProcessMetrics = b.collectDescendantProcessMetrics;
    this.alertOnHealthChangesByDefault = b.alertOnHealthChangesByDefault;
    this.feature = b.feature;
    // ImmutableSet.copyOf throws on a null set or null element and detaches the instance from sets
    // the builder was given.
    this.monitoredSingletonRoles = ImmutableSet.copyOf(b.monitoredSingletonRoles);
    this.trackedRoleTypes = ImmutableSet.copyOf(b.trackedRoleTypes);
    this.monitoredRoleTypes = ImmutableSet.copyOf(b.monitoredRoleTypes);
    this.roleDirectoryFreeSpaceMonitorParams =
        ImmutableSet.copyOf(b.roleDirectoryFreeSpaceMonitorParams);
    this.roleDirectoryMonitorParams = ImmutableSet.copyOf(b.roleDirectoryMonitorParams);
    this.supportsFailoverControllersHealthCheck = b.supportsFailoverControllersHealthCheck;
    this.supportsHeapDumpDirectoryFreeSpaceHealthCheck =
        b.supportsHeapDumpDirectoryFreeSpaceHealthCheck;
    this.supportsJavaGCDurationCheck = b.supportsJavaGCDurationCheck;
    this.supportsJavaHeapSizeCheck = b.supportsJavaHeapSizeCheck;
    this.supportsJavaPauseDurationCheck = b.supportsJavaPauseDurationCheck;
    this.supportsRssCheck = b.supportsRssCheck;
    this.supportsWebMetricsCollectionCheck = b.supportsWebMetricsCollectionCheck;
  }

  /**
   * Every field has the same default as the instance field; build() fails with
   * NullPointerException when type or applicable versions were never set.
   */
  public static class Builder {
    private Type type;
    private Range<Release> applicableVersions;
    private String healthTestPrefix;
    private String associatedServiceType;
    private String associatedRoleType;
    private boolean mgmtUsingClientConfigs;
    private boolean providesDfs;
    private boolean builtIn = true;
    private String logDirectoryName;
    private boolean collectDescendantProcessMetrics;
    private boolean alertOnHealthChangesByDefault;
    private ProductState.Feature feature;
    private Set<SingletonRoleMonitorParams> monitoredSingletonRoles = ImmutableSet.of();
    private Set<String> trackedRoleTypes = ImmutableSet.of();
    private Set<RoleTypeMonitorParams> monitoredRoleTypes = ImmutableSet.of();
    private Set<RoleDirectoryFreeSpaceMonitorParams> roleDirectoryFreeSpaceMonitorParams =
        ImmutableSet.of();
    private Set<RoleDirectoryMonitorParams> roleDirectoryMonitorParams = ImmutableSet.of();
    private boolean supportsFailoverControllersHealthCheck;
    private boolean supportsHeapDumpDirectoryFreeSpaceHealthCheck;
    private boolean supportsJavaGCDurationCheck;
    private boolean supportsJavaHeapSizeCheck;
    private boolean supportsJavaPauseDurationCheck;
    private boolean supportsRssCheck = true;
    private boolean supportsWebMetricsCollectionCheck;

    public Builder setType(Type type) {
      this.type = type;
      return this;
    }

    public Builder setApplicableVersions(Range<Release> applicableVersions) {
      this.applicableVersions = applicableVersions;
      return this;
    }

    public Builder setHealthTestPrefix(String healthTestPrefix) {
      this.healthTestPrefix = healthTestPrefix;
      return this;
    }

    public Builder setAssociatedServiceType(String associatedServiceType) {
      this.associatedServiceType = associatedServiceType;
      return this;
    }

    public Builder setAssociatedRoleType(String associatedRoleType) {
      this.associatedRoleType = associatedRoleType;
      return this;
    }

    public Builder setMgmtUsingClientConfigs(boolean mgmtUsingClientConfigs) {
      this.mgmtUsingClientConfigs = mgmtUsingClientConfigs;
      return this;
    }

    public Builder setProvidesDfs(boolean providesDfs) {
      this.providesDfs = providesDfs;
      return this;
    }

    public Builder setBuiltIn(boolean builtIn) {
      this.builtIn = builtIn;
      return this;
    }

    public Builder setLogDirectoryName(String logDirectoryName) {
      this.logDirectoryName = logDirectoryName;
      return this;
    }

    public Builder setCollectDescendantProcessMetrics(boolean collect) {
      this.collectDescendantProcessMetrics = collect;
      return this;
    }

    public Builder setAlertOnHealthChangesByDefault(boolean alert) {
      this.alertOnHealthChangesByDefault = alert;
      return this;
    }

    public Builder setFeature(ProductState.Feature feature) {
      this.feature = feature;
      return this;
    }

    public Builder setMonitoredSingletonRoles(Set<SingletonRoleMonitorParams> params) {
      this.monitoredSingletonRoles = params;
      return this;
    }

    public Builder setTrackedRoleTypes(Set<String> trackedRoleTypes) {
      this.trackedRoleTypes = trackedRoleTypes;
      return this;
    }

    public Builder setMonitoredRoleTypes(Set<RoleTypeMonitorParams> params) {
      this.monitoredRoleTypes = params;
      return this;
    }

    public Builder setRoleDirectoryFreeSpaceMonitorParams(
        Set<RoleDirectoryFreeSpaceMonitorParams> params) {
      this.roleDirectoryFreeSpaceMonitorParams = params;
      return this;
    }

    public Builder setRoleDirectoryMonitorParams(Set<RoleDirectoryMonitorParams> params) {
      this.roleDirectoryMonitorParams = params;
      return this;
    }

    public Builder setSupportsFailoverControllersHealthCheck(boolean supports) {
      this.supportsFailoverControllersHealthCheck = supports;
      return this;
    }

    public Builder setSupportsHeapDumpDirectoryFreeSpaceHealthCheck(boolean supports) {
      this.supportsHeapDumpDirectoryFreeSpaceHealthCheck = supports;
      return this;
    }

    /** Java roles: GC duration, pause duration and heap size checks. */
    public Builder setJavaRole(boolean javaRole) {
      // Sets four flags at once, including the heap dump check; whichever setter is called last
      // wins, so setJavaRole(true) after setSupportsHeapDumpDirectoryFreeSpaceHealthCheck(false)
      // turns that check back on.
      this.supportsJavaGCDurationCheck = javaRole;
      this.supportsJavaPauseDurationCheck = javaRole;
      this.supportsJavaHeapSizeCheck = javaRole;
      this.supportsHeapDumpDirectoryFreeSpaceHealthCheck = javaRole;
      return this;
    }

    public Builder setSupportsRssCheck(boolean supports) {
      this.supportsRssCheck = supports;
      return this;
    }

    public Builder setSupportsWebMetricsCollectionCheck(boolean supports) {
      this.supportsWebMetricsCollectionCheck = supports;
      return this;
    }

    public SubjectType build() {
      return new SubjectType(this);
    }

    /**
     * When the name is already taken, register throws IllegalStateException and the built type is
     * not returned.
     */
    public SubjectType buildAndRegister() {
      SubjectType subjectType = build();
      register(subjectType);
      return subjectType;
    }
  }

  // Registry.

  public static void register(SubjectType subjectType) {
    Preconditions.checkNotNull(subjectType);
    // putIfAbsent on the synchronized map is atomic, so of two threads registering one name only
    // the first succeeds; the existing entry is kept.
    SubjectType existing = TYPES.putIfAbsent(subjectType.toString(), subjectType);
    Preconditions.checkState(existing == null,
        "Subject type " + subjectType + " is already registered");
  }

  /**
   * Does nothing if the name is not registered.
   */
  public static void remove(String name) {
    TYPES.remove(name);
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static void setInitialized(boolean value) {
    initialized = value;
  }

  /** @return the subject type registered under this name ("HDFS", "HDFS-DATANODE"), or null. */
  public static SubjectType fromString(String name) {
    // No registered type answers to null.
    return name == null ? null : TYPES.get(name);
  }

  /**
   * Looks a type up by the bare service or role type ("HDFS", "DATANODE"). A service type is
   * matched first; a role type that more than one service has matches the first one found.
   */
  public static SubjectType fromTypeString(String typeString) {
    if (typeString == null) {
      return null;
    }
    // Service types are matched first: "HDFS" returns the HDFS service type even if some role type
    // were also named "HDFS".
    SubjectType service = fromServiceType(typeString);
    if (service != null) {
      return service;
    }
    // Scans in registration order, so for "DATANODE" the first registered role type with that bare
    // role type is returned.
    for (SubjectType t : snapshot()) {
      if (t.isRoleSubjectType() && typeString.equals(t.associatedRoleType)) {
        return t;
      }
    }
    // Catches full registry names such as "HDFS-DATANODE" and "HOST", which neither step above
    // matches.
    return fromString(typeString);
  }

  public static SubjectType fromServiceType(String serviceType) {
    SubjectType t = fromString(serviceType);
    // Returns null when the name belongs to a role or host type.
    return t != null && t.isServiceSubjectType() ? t : null;
  }

  public static SubjectType fromRoleType(String serviceType, String roleType) {
    if (serviceType == null || roleType == null) {
      return null;
    }
    // For ("HDFS", "DATANODE") this looks up "HDFS-DATANODE".
    return fromString(toString(serviceType, roleType));
  }

  /** The registry name of the role subject type of the given service and role types. */
  public static String toString(String serviceType, String roleType) {
    return serviceType + "-" + roleType;
  }

  /** The health test prefix of a role: "SERVICE_ROLE"; it has no hyphens. */
  public static String toRoleHealthTestPrefix(String serviceType, String roleType) {
    // For ("MY-SVC", "A-B") the result is "MY_SVC_A_B", hyphens from both parts replaced.
    return (serviceType + "_" + roleType).replace('-', '_');
  }

  /** Whether the role type of the service type is monitored. The registry must be initialized. */
  public static boolean isMonitoredRoleType(String serviceType, String roleType) {
    // The built-in types register themselves when MonitoringTypes is first loaded.
    MonitoringTypes.touch();
    // Throws IllegalStateException until setInitialized(true) has been called, even if the type is
    // registered.
    Preconditions.checkState(initialized, "Subject types are not initialized");
    return fromRoleType(serviceType, roleType) != null;
  }

  public static boolean isMonitoredServiceType(String serviceType) {
    MonitoringTypes.touch();
    Preconditions.checkState(initialized, "Subject types are not initialized");
    return fromServiceType(serviceType) != null;
  }

  /** Like {@link #isMonitoredRoleType} but false for null types, and whether initialized or not. */
  public static boolean safeIsMonitoredRoleType(String serviceType, String roleType) {
    // Unlike isMonitoredRoleType it does not call MonitoringTypes.touch() or check the initialized
    // flag.
    return serviceType != null && roleType != null && fromRoleType(serviceType, roleType) != null;
  }

  public static boolean safeIsMonitoredServiceType(String serviceType) {
    return serviceType != null && fromServiceType(serviceType) != null;
  }

  public static Collection<SubjectType> getAllTypes() {
    return snapshot();
  }

  public static Collection<SubjectType> getServiceTypes() {
    Preconditions.checkState(initialized, "Subject types are not initialized");
    return getTypes(Type.SERVICE);
  }

  public static Collection<SubjectType> getRoleTypes() {
    Preconditions.checkState(initialized, "Subject types are not initialized");
    return getRoleTypesUnsafe();
  }

  /** The role types registered so far, whether or not the registry is initialized. */
  public static Collection<SubjectType> getRoleTypesUnsafe() {
    return getTypes(Type.ROLE);
  }

  /**
   * Filters a snapshot in registration order and returns an immutable list, so later registrations
   * do not change it.
   */
  private static Collection<SubjectType> getTypes(Type type) {
    ImmutableList.Builder<SubjectType> b = ImmutableList.builder();
    for (SubjectType t : snapshot()) {
      if (t.type == type) {
        b.add(t);
      }
    }
    return b.build();
  }

  /** The display name of a monitored role directory, from its i18n key prefix. */
  public static String getDirectoryDisplayName(String directoryI18nKeyPrefix) {
    // A prefix "p" is looked up as key "p.display_name".
    return I18n.t(directoryI18nKeyPrefix + ".display_name");
  }

  /** The name of the role directory policy parameter of a directory parameter. */
  public static String getDirectoryPolicyName(String directoryTemplateName) {
    // A template "x_dir" gives "x_dir_role_directory_policy".
    return directoryTemplateName + "_role_directory_policy";
  }

  // Instance members.

  @Override
  public boolean isServiceSubjectType() {
    return type == Type.SERVICE;
  }

  @Override
  public boolean isRoleSubjectType() {
    return type == Type.ROLE;
  }

  @Override
  public boolean isHostSubjectType() {
    return type == Type.HOST;
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  public String getHealthTestPrefix() {
    return healthTestPrefix;
  }

  public String getAssociatedServiceType() {
    return associatedServiceType;
  }

  public String getAssociatedRoleType() {
    return associatedRoleType;
  }

  public boolean isMgmtUsingClientConfigs() {
    return mgmtUsingClientConfigs;
  }

  public boolean providesDfs() {
    return providesDfs;
  }

  public String getLogDirectoryName() {
    return logDirectoryName;
  }

  public boolean getCollectDescendantProcessMetrics() {
    return collectDescendantProcessMetrics;
  }

  public boolean getAlertOnHealthChangesByDefault() {
    return alertOnHealthChangesByDefault;
  }

  public Range<Release> getApplicableReleaseRange() {
    return applicableVersions;
  }

  private boolean isMgmt() {
    return MGMT_SERVICE_TYPE.equals(associatedServiceType);
  }

  /** The known releases that this type applies to (the management release for MGMT types). */
  public List<Release> getApplicableReleases() {
    // Non-MGMT types are checked against CdhReleases.SUPPORTED, MGMT types only against
    // CmReleases.MGMT; the result may be empty.
    return filter(isMgmt() ? ImmutableList.of(CmReleases.MGMT) : CdhReleases.SUPPORTED);
  }

  /** The first release of each supported major version that this type applies to. */
  public List<Release> getApplicableMajorReleases() {
    return filter(isMgmt() ? ImmutableList.of(CmReleases.MGMT) : CdhReleases.MAJOR_SUPPORTED);
  }

  /**
   * Keeps the input order and the releases inside applicableVersions, honoring each bound's type.
   */
  private List<Release> filter(List<Release> releases) {
    ImmutableList.Builder<Release> b = ImmutableList.builder();
    for (Release r : releases) {
      if (applicableVersions.contains(r)) {
        b.add(r);
      }
    }
    return b.build();
  }

  /** The feature that the parameters of this type need, or NO_FEATURE. */
  public ProductState.Feature getFeature() {
    // Never null: a missing feature reads as ProductState.NO_FEATURE.
    return feature == null ? ProductState.NO_FEATURE : feature;
  }

  /**
   * The authority needed to change the monitoring parameters of this type (the Navigator roles'
   * are the Navigator administrator's, the hosts' the administrator's).
   */
  public String getAuthority() {
    // Order of checks: hosts first, then MGMT roles whose role type starts with "NAVIGATOR", then
    // other MGMT types, then everything else; an MGMT service type has no role type and so gets
    // "AUTH_MGMT_SERVICE_CONFIG".
    if (isHostSubjectType()) {
      return "ROLE_ADMIN";
    }
    if (isMgmt() && associatedRoleType != null && associatedRoleType.startsWith("NAVIGATOR")) {
      return "AUTH_NAVIGATOR";
    }
    return isMgmt() ? "AUTH_MGMT_SERVICE_CONFIG" : "AUTH_SERVICE_CONFIG";
  }

  public ImmutableSet<SingletonRoleMonitorParams> getMonitoredSingletonRoles() {
    // Each getter below returns a new immutable copy per call.
    return ImmutableSet.copyOf(monitoredSingletonRoles);
  }

  public ImmutableSet<String> getTrackedRoleTypes() {
    return ImmutableSet.copyOf(trackedRoleTypes);
  }

  public ImmutableSet<RoleTypeMonitorParams> getMonitoredRoleTypes() {
    return ImmutableSet.copyOf(monitoredRoleTypes);
  }

  public ImmutableSet<RoleDirectoryFreeSpaceMonitorParams>
      getRoleDirectoryFreeSpaceMonitorParams() {
    return ImmutableSet.copyOf(roleDirectoryFreeSpaceMonitorParams);
  }

  public ImmutableSet<RoleDirectoryMonitorParams> getRoleDirectoryMonitorParams() {
    return ImmutableSet.copyOf(roleDirectoryMonitorParams);
  }

  public boolean supportsFailoverControllersHealthCheck() {
    return supportsFailoverControllersHealthCheck;
  }

  public boolean supportsHeapDumpDirectoryFreeSpaceHealthCheck() {
    return supportsHeapDumpDirectoryFreeSpaceHealthCheck;
  }

  public boolean supportsJavaGCDurationCheck() {
    return supportsJavaGCDurationCheck;
  }

  public boolean supportsJavaHeapSizeCheck() {
    return supportsJavaHeapSizeCheck;
  }

  public boolean supportsJavaPauseDurationCheck() {
    return supportsJavaPauseDurationCheck;
  }

  public boolean supportsRssCheck() {
    return supportsRssCheck;
  }

  public boolean supportsLogDirectoryFreeSpaceHealthCheck() {
    // Depends on whether a log directory name is set, not on a flag of its own.
    return logDirectoryName != null;
  }

  public boolean supportsWebMetricsCollectionCheck() {
    return supportsWebMetricsCollectionCheck;
  }

  public double getProcessSwapMemoryWarningThreshold() {
    return processSwapMemoryWarningThreshold;
  }

  public double getProcessSwapMemoryCriticalThreshold() {
    return processSwapMemoryCriticalThreshold;
  }

  // Parameter template names of the per-role health tests: the lower-cased role type followed by
  // the test's suffix, e.g. "datanode_fd_thresholds".

  private String roleParamPrefix() {
    // Throws IllegalStateException for service and host types, so every name getter below works
    // only on role types; role "DATANODE" gives prefix "datanode".
    Preconditions.checkState(isRoleSubjectType(), "%s is not a role type", this);
    return associatedRoleType.toLowerCase();
  }

  public String getFileDescriptorThresholdsName() {
    return roleParamPrefix() + "_fd_thresholds";
  }

  public String getHostHealthEnabledName() {
    return roleParamPrefix() + "_host_health_enabled";
  }

  public String getProcessHealthEnabledName() {
    return roleParamPrefix() + "_scm_health_enabled";
  }

  public String getWebMetricCollectionEnabledName() {
    return roleParamPrefix() + "_web_metric_collection_enabled";
  }

  public String getWebMetricCollectionDurationThresholdsName() {
    return roleParamPrefix() + "_web_metric_collection_thresholds";
  }

  public String getJavaGCDurationWindowName() {
    return roleParamPrefix() + "_gc_duration_window";
  }

  public String getJavaGCDurationThresholdsName() {
    return roleParamPrefix() + "_gc_duration_thresholds";
  }

  public String getJavaPauseDurationWindowName() {
    return roleParamPrefix() + "_pause_duration_window";
  }

  public String getJavaPauseDurationThresholdsName() {
    return roleParamPrefix() + "_pause_duration_thresholds";
  }

  public String getJavaHeapSizeThresholdsName() {
    return roleParamPrefix() + "_heap_size_thresholds";
  }

  /** The name of the triggers parameter: "role_triggers", "service_triggers" or "host_triggers". */
  public String getTriggerConfigName() {
    // The default case covers HOST.
    switch (type) {
    case ROLE:
      return "role_triggers";
    case SERVICE:
      return "service_triggers";
    default:
      return "host_triggers";
    }
  }

  // JSON form of the release range: lower bound, its type, upper bound, its type; "" is unbounded.

  @JsonProperty("applicableVersions")
  private String[] getApplicableVersionsForJson() {
    return rangeToStrings(applicableVersions);
  }

  @JsonProperty("applicableVersions")
  private void setApplicableVersionsForJson(String[] range) {
    applicableVersions = rangeFromStrings(range);
  }

  /**
   * A range closed below at release a and open above at release b gives {a, "CLOSED", b, "OPEN"};
   * Range.all() gives four empty strings.
   */
  static String[] rangeToStrings(Range<Release> range) {
    return new String[] {
        range.hasLowerBound() ? range.lowerEndpoint().toString() : "",
        range.hasLowerBound() ? range.lowerBoundType().name() : "",
        range.hasUpperBound() ? range.upperEndpoint().toString() : "",
        range.hasUpperBound() ? range.upperBoundType().name() : "" };
  }

  static Range<Release> rangeFromStrings(String[] s) {
    // A bound type is read only when its endpoint is non-empty and must be a BoundType name, else
    // valueOf throws IllegalArgumentException; both bounds empty yields Range.all().
    Preconditions.checkArgument(s != null && s.length == 4, "Invalid release range");
    boolean lower = !s[0].isEmpty();
    boolean upper = !s[2].isEmpty();
    if (lower && upper) {
      return Range.range(Release.parse(s[0]), BoundType.valueOf(s[1]),
          Release.parse(s[2]), BoundType.valueOf(s[3]));
    } else if (lower) {
      return Range.downTo(Release.parse(s[0]), BoundType.valueOf(s[1]));
    } else if (upper) {
      return Range.upTo(Release.parse(s[2]), BoundType.valueOf(s[3]));
    }
    return Range.all();
  }

  @Override
  public boolean equals(Object o) {
    // Compares registry names only, so two differently built types with one name are equal,
    // matching how the registry keys them.
    return o instanceof SubjectType && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  /** The registry name: the service type, "SERVICE-ROLE" or "HOST". */
  @Override
  public String toString() {
    // Host types return "HOST" whatever their associated types hold.
    switch (type) {
    case SERVICE:
      return associatedServiceType;
    case ROLE:
      return toString(associatedServiceType, associatedRoleType);
    default:
      return Type.HOST.name();
    }
  }

  /** For a role subject type, its service's subject type; null otherwise. */
  public SubjectType getAssociatedServiceSubjectType() {
    // Null also when the service type is not registered as a service subject type.
    return isRoleSubjectType() ? fromServiceType(associatedServiceType) : null;
  }

  private static List<SubjectType> snapshot() {
    // Iterating a synchronized map's view needs its lock; the copy lets callers loop without
    // holding it.
    synchronized (TYPES) {
      return ImmutableList.copyOf(TYPES.values());
    }
  }
}
