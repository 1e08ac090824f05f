/*
 * Declares the host-level configuration parameter specs as shared constants and groups them into
 * sets. Each spec is built once by a fluent builder during class initialization, and each spec
 * built here is given the same admin authority. Static fields initialize in textual order, so each
 * set must be declared after every spec it lists. Otherwise it would receive a null element, and
 * the immutable set factory rejects nulls with an exception. HOST_PARAMS joins the local config,
 * resource management, monitoring, heartbeat and common alert sets. The ImmutableSet builder drops
 * duplicates, so a spec present in two sets appears once, at its first position.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmon.MonitoringTypes;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Contains params that are common to a host.
 */
public class HostParams {

  /**
   * Authority given to every spec this class builds, including the three alert specs built from
   * MonitoringParams builders for COMMON_HOST_PARAMS.
   */
  private static final String DEFAULT_AUTHORITY = "ROLE_ADMIN";

  /**
   * Display group for parcel settings; only the parcel directory spec uses it, while the others
   * name the advanced or resource management group inline.
   */
  private static final String PARCEL_DISPLAY_GROUP = "config.host.parcel.display_group";

  /**
   * Marked required and typed as a local data directory. Among the specs declared here, it is the
   * only one whose changes increase the configuration generation; all the others pass false.
   */
  public static final PathParamSpec PARCELS_DIRECTORY =
    PathParamSpec.builder().i18nKeyPrefix("config.host.parcel.directory").templateName("parcels_directory").
      displayGroupKey(PARCEL_DISPLAY_GROUP).
      defaultValue("/opt/cloudera/parcels").
      pathType(PathParamSpec.PathType.LOCAL_DATA_DIR).
      required(true).
      changesIncreaseConfigGeneration(true).
      authority(DEFAULT_AUTHORITY).
      build();

  /**
   * The default depends on Constants.FIPS_COMPLIANT_MODE: it is 0 when that flag is set and 7191
   * otherwise. allowZero(true) is what lets the 0 default count as a valid value.
   */
  public static final NumericParamSpec FLOOD_TORRENT_PORT =
    PortNumberParamSpec.builderForInboundPort().
      i18nKeyPrefix("config.host.flood.torrent.port").
      templateName("flood_torrent_port").
      displayGroupKey("config.common.advanced.display_group").
      defaultValue(Constants.FIPS_COMPLIANT_MODE ? 0L : 7191L).
      allowZero(true).
      changesIncreaseConfigGeneration(false).
      authority(DEFAULT_AUTHORITY).
      build();

  /**
   * A fraction limited to the range 0 through 1, with a default of 0.8.
   */
  public static final DoubleParamSpec MEMORY_OVERCOMMITTED_VALIDATOR_THRESHOLD =
    DoubleParamSpec.builder().
      i18nKeyPrefix("config.host.memory_overcommit_threshold").
      templateName("memory_overcommit_threshold").
      displayGroupKey("config.common.rm.display_group").
      defaultValue(0.8D).
      min(0D).
      max(1D).
      changesIncreaseConfigGeneration(false).
      authority(DEFAULT_AUTHORITY).
      build();

  /**
   * Optional and given no default, so an unset Java home is accepted. It is flagged as not a
   * monitored directory even though its path type is a local data directory.
   */
  public static final PathParamSpec JAVA_HOME =
    PathParamSpec.builder().i18nKeyPrefix("config.host.java.home").templateName("java_home").
      displayGroupKey("config.common.advanced.display_group").
      pathType(PathParamSpec.PathType.LOCAL_DATA_DIR).
      required(false).
      changesIncreaseConfigGeneration(false).
      authority(DEFAULT_AUTHORITY).
      isMonitoredDirectory(false).
      build();

  public static final StringParamSpec UPGRADE_DOMAIN =
    StringParamSpec.builder().
      i18nKeyPrefix("config.host.upgrade_domain").
      templateName("upgrade_domain").
      displayGroupKey("config.common.advanced.display_group").
      authority(DEFAULT_AUTHORITY).
      supportedVersions("upgrade_domain").
      changesIncreaseConfigGeneration(false).
      build();

  /**
   * Specs declared above in this class, leaving out the safety valve, which reaches HOST_PARAMS
   * through AGENT_HOST_HEARTBEATING_PARAMS instead.
   */
  private static final Set<ParamSpec<?>> HOST_CONFIG_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(
      PARCELS_DIRECTORY,
      MEMORY_OVERCOMMITTED_VALIDATOR_THRESHOLD,
      FLOOD_TORRENT_PORT,
      JAVA_HOME,
      UPGRADE_DOMAIN);

  /**
   * An optional free-text paragraph marked as a safety valve. It must stay declared before
   * AGENT_HOST_HEARTBEATING_PARAMS, which lists it.
   */
  public static final ParagraphParamSpec HOST_AGENT_SAFETY_VALVE =
      ParagraphParamSpec.builder().
      i18nKeyPrefix("config.host.agent_saftey_value").
      templateName("host_agent_safety_valve").
          required(false).
          safetyValve(true).
      displayGroupKey("config.common.advanced.display_group").
      authority(DEFAULT_AUTHORITY).
      changesIncreaseConfigGeneration(false).
      build();

  /**
   * MonitoringParams filters and thresholds plus the local safety valve. This set is declared
   * after HOST_AGENT_SAFETY_VALVE so that ImmutableSet.of never receives an uninitialized null
   * field.
   */
  public static final Set<ParamSpec<?>> AGENT_HOST_HEARTBEATING_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(
          MonitoringParams.HOST_NETWORK_INTERFACE_COLLECTION_FILTER,
          MonitoringParams.HOST_DISK_COLLECTION_FILTER,
          MonitoringParams.HOST_FS_COLLECTION_FILTER,
          MonitoringParams.HOST_LOG_TAILING_CONFIG,
          MonitoringParams.HOST_DNS_RESOLUTION_DURATION_THRESHOLDS,
          MonitoringParams.HOST_DNS_RESOLUTION_ENABLED,
          MonitoringParams.HOST_CLOCK_OFFSET_THRESHOLDS,
          HOST_AGENT_SAFETY_VALVE);
  /**
   * Monitoring params for hosts, that are related to cloudera manager specific checks.
   */
  public static final Set<ParamSpec<?>> SCM_HOST_MONITORING_PARAMS =
      ImmutableSet.<ParamSpec<?>>of(
          MonitoringParams.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS,
          MonitoringParams.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS,
          MonitoringParams.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS,
          MonitoringParams.HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS,
          MonitoringParams.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_ABSOLUTE_THRESHOLDS,
          MonitoringParams.HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE_PERCENTAGE_THRESHOLDS,
          MonitoringParams.HOST_NETWORK_FRAME_ERRORS_THRESHOLDS,
          MonitoringParams.HOST_NETWORK_FRAME_ERRORS_WINDOW,
          MonitoringParams.HOST_NETWORK_FRAME_ERRORS_FLOOR,
          MonitoringParams.HOST_NETWORK_INTERFACES_SLOW_MODE_THRESHOLDS,
          MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS,
          MonitoringParams.HOST_MEMORY_SWAPPING_WINDOW,
          MonitoringParams.HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS,
          MonitoringParams.HOST_AVAILABLE_ENTROPY_THRESHOLDS,
          MonitoringParams.HOST_SCM_HEALTH_ENABLED,
          MonitoringParams.HOST_NIC_EXPECTED_SPEED,
          MonitoringParams.HOST_NIC_EXPECTED_DUPLEX_MODE,
          MonitoringParams.createAlertOnFailedHealthChecks(MonitoringTypes.HOST_SUBJECT_TYPE),
          MonitoringParams.createAlarmsParamSpec(MonitoringTypes.HOST_SUBJECT_TYPE),
          MonitoringParams.HOST_AGENT_CERTIFICATE_EXPIRY_THRESHOLDS);

  /**
   * Params for a host common for both monitoring and management in CM.
   */
  public static final Set<ParamSpec<?>> COMMON_HOST_PARAMS = ImmutableSet.<ParamSpec<?>>of(
       MonitoringParams.buildConfigAlertsEnabled().authority(DEFAULT_AUTHORITY).build(),
       MonitoringParams.buildConfigAlertsExcludeList().authority(DEFAULT_AUTHORITY).build(),
       MonitoringParams.buildConfigAlertsIncludeList().authority(DEFAULT_AUTHORITY).build());


  /**
   * Collection of all params that are param of Host.
   */
  public static final Set<ParamSpec<?>> HOST_PARAMS =
      ImmutableSet.<ParamSpec<?>>builder()
                  .addAll(HOST_CONFIG_PARAMS)
                  .addAll(ResourceManagementParams.HOST_PARAMS)
                  .addAll(SCM_HOST_MONITORING_PARAMS)
                  .addAll(AGENT_HOST_HEARTBEATING_PARAMS)
                  .addAll(COMMON_HOST_PARAMS)
                  .build();
}
