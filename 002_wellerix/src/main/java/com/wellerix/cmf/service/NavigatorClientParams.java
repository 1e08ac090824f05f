/*
 * Builds the configuration parameter specs for Navigator audit and lineage clients: the audit and
 * lineage on/off switches, the audit log directory and rotation limits, the event filter and
 * tracker JSON, the queue failure policy, and the client safety valves. Many public factories come
 * in pairs. One takes a release range. Its "Versionless" twin registers only the property name, or
 * passes a fixed all-versions range or null. Both share a builder, so common settings live in one
 * place. Each spec gets the NAVIGATOR feature and context and DEFAULT_AUTHORITY. Methods returning
 * a Builder leave the spec unbuilt so callers can add settings before build().
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.NavigatorEventFilterParamSpec;
import com.wellerix.cmf.service.config.NavigatorEventTrackerParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.navigator.audit.ClientProperties;
import com.wellerix.navigator.audit.EventFailPolicy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Set;

public class NavigatorClientParams {
  /**
   * Authority value applied through authority(...) to every spec this class creates, so changing
   * it affects all of them at once.
   */
  private static final String DEFAULT_AUTHORITY = "AUTH_NAVIGATOR";

  /**
   * Prefix for filter description and default resources; a lowercased service type is appended, so
   * "HDFS" yields /navigator-audit-filters/hdfs.
   */
  @VisibleForTesting
  public static final String FILTER_RESOURCE_PATH = "/navigator-audit-filters";

  /**
   * Same scheme as the filter prefix but for event trackers, for example
   * /navigator-audit-trackers/hdfs.
   */
  @VisibleForTesting
  public static final String TRACKER_RESOURCE_PATH = "/navigator-audit-trackers";

  public static final String NAVIGATOR_LINEAGE_ENABLED_I18N_PREFIX = "config.navigator.lineage_enabled";

  /**
   * Used as the template name of the audit switch and exposed so other code can refer to the same
   * name.
   */
  public static final String AUDIT_ENABLED_PROPERTY = "navigator_audit_enabled";

  /**
   * Guava closedOpen range: CDH5_4_0 is included and CDH7_0_0 is excluded, so any 6.x release
   * falls inside it.
   */
  public static final Range<Release> NAVIGATOR_SUPPORT_CDH_RELEASE_RANGE = Range.closedOpen(CdhReleases.CDH5_4_0, CdhReleases.CDH7_0_0);

  public static BooleanParamSpec enableAuditCollectionParamSpec(Range<Release> supportedVersions) {
    // Audit collection defaults to on, and the navigator.audit.enabled property is registered only
    // for the given release range.
    return enableAuditCollectionParamSpecBuilder()
        .defaultValue(true)
        .supportedVersions("navigator.audit.enabled", supportedVersions)
        .build();
  }

  public static BooleanParamSpec.Builder<?> enableAuditCollectionParamSpecBuilder() {
    // Sets neither default nor supported versions; each caller adds both before build(), as the
    // two methods around this one do.
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.navigator.auditing_enabled")
        .templateName(AUDIT_ENABLED_PROPERTY)
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY);
  }

  public static BooleanParamSpec.Builder<?> enableAuditCollectionParamSpecVersionless(Boolean defaultValue) {
    // The boxed default is passed straight to the builder, and the result is returned unbuilt so
    // the caller finishes it.
    return enableAuditCollectionParamSpecBuilder()
        .supportedVersions("navigator.audit.enabled")
        .defaultValue(defaultValue);
  }

  public static PathParamSpec auditDirParamSpec(String defaultAuditDir, Range<Release> versions) {
    return auditDirParamSpecBuilder(defaultAuditDir)
        .supportVersionsAndGenerateTemplateNames("audit_event_log_dir", versions)
        .build();
  }

  /**
   * Shared by the ranged and versionless directory specs; 0700 is a Java octal literal (448
   * decimal), meaning read, write and execute for the owner and nothing for group or others.
   */
  private static PathParamSpec.Builder<?> auditDirParamSpecBuilder(String defaultAuditDir) {
    return PathParamSpec.builder()
        .defaultValue(defaultAuditDir)
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .displayGroupKey("config.common.logs.display_group")
        .pathType(PathParamSpec.PathType.LOCAL_MANAGED_DIR)
        .refreshableConfig()
        .mode(0700);
  }

  public static PathParamSpec auditDirParamSpecVersionless(String defaultAuditDir) {
    // Unlike the ranged variant, this one sets the i18n prefix and template name explicitly
    // instead of having supportVersionsAndGenerateTemplateNames derive them.
    return auditDirParamSpecBuilder(defaultAuditDir)
        .i18nKeyPrefix("config.audit_event_log_dir")
        .templateName("audit_event_log_dir")
        .supportedVersions("audit_event_log_dir")
        .build();
  }

  public static NumericParamSpec auditLogMaxFileSizeParamSpec(Range<Release> versions) {
    return auditLogMaxFileSizeParamSpecBuilder()
        .supportVersionsAndGenerateTemplateNames("navigator.audit_log_max_file_size", versions)
        .build();
  }

  private static NumericParamSpec.Builder<?> auditLogMaxFileSizeParamSpecBuilder() {
    // min(1) puts the lower bound at 1, so zero is outside the range. With MEGABYTES units the
    // default of 100 means 100 MB per file.
    return NumericParamSpec.builder()
        .min(1)
        .defaultValue(100L)    // it's the default log file size 100MB
        .units(ParamUnits.MEGABYTES)
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .displayGroupKey("config.common.logs.display_group");
  }

  public static NumericParamSpec auditLogMaxFileSizeParamSpecVersionless() {
    // The template name uses underscores (navigator_audit_log_max_file_size) while the registered
    // property keeps the dotted form.
    return auditLogMaxFileSizeParamSpecBuilder()
        .i18nKeyPrefix("config.navigator.audit_log_max_file_size")
        .templateName("navigator_audit_log_max_file_size")
        .supportedVersions("navigator.audit_log_max_file_size")
        .build();
  }

  public static NumericParamSpec auditLogFileMaxBackupParamSpec() {
    // Has no range parameter; the version range is fixed to SERVICE_VERSIONS_SINCE_CDH4, and there
    // is no versionless twin.
    return auditLogFileMaxBackupParamSpecBuilder()
        .supportVersionsAndGenerateTemplateNames("navigator.client.max_num_audit_log", Constants.SERVICE_VERSIONS_SINCE_CDH4)
        .build();
  }

  private static NumericParamSpec.Builder<?> auditLogFileMaxBackupParamSpecBuilder() {
    // Default of 10 backups; no units are set here, unlike the file-size spec.
    return NumericParamSpec.builder()
        .min(1)
        .defaultValue(10L)     // it's the default log file max back up
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .displayGroupKey("config.common.logs.display_group");
  }

  public static NavigatorEventFilterParamSpec.Builder<?> auditEventFilterParamSpecBuilder(
      String serviceType, Class<?> eventClass, Range<Release> supportedVersions,
      boolean hasDefaultValue) {
    // toLowerCase runs on serviceType, so a null service type throws NullPointerException before
    // anything is built.
    String descriptionPath = String.format("%s/%s", FILTER_RESOURCE_PATH, serviceType.toLowerCase());

    // changesIncreaseConfigGeneration(false) is set on the filter, tracker, queue-policy and
    // safety-valve specs, but not on the switches or log specs.
    NavigatorEventFilterParamSpec.Builder<?> b = NavigatorEventFilterParamSpec.builder()
        .i18nKeyPrefix("config.navigator.audit_event_filter")
        .templateName("navigator_audit_event_filter")
        .supportedVersions(ClientProperties.AUDIT_EVENT_FILTER.getName(), supportedVersions)
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .changesIncreaseConfigGeneration(false)
        .descriptionResource(descriptionPath)
        .eventClass(eventClass);
    // The default resource is looked up only when hasDefaultValue is true, named after the service
    // type: "HDFS" gives /navigator-audit-filters/hdfs-default.json.
    if (hasDefaultValue) {
      String defaultPath = String.format("%s/%s-default.json", FILTER_RESOURCE_PATH,
          serviceType.toLowerCase());
      b = b.defaultValueResource(defaultPath);
    }
    // Returned unbuilt so callers can chain further settings onto the filter spec.
    return b;
  }

  public static StringParamSpec auditEventFilterParamSpec(String serviceType, Class<?> eventClass,
      Range<Release> supportedVersions, boolean hasDefaultValue) {
    NavigatorEventFilterParamSpec.Builder<?> b = auditEventFilterParamSpecBuilder(serviceType, eventClass, supportedVersions, hasDefaultValue);
    return b.build();
  }

  public static StringParamSpec auditEventFilterParamSpec(String serviceType, Class<?> eventClass,
      Range<Release> supportedVersions) {
    // Convenience overload that always asks for the per-service default JSON resource.
    return auditEventFilterParamSpec(serviceType, eventClass, supportedVersions, true);
  }

  public static StringParamSpec auditEventFilterParamSpecVersionless(String serviceType,
      Class<?> eventClass, boolean hasDefaultValue) {
    // Repeats the chain of the shared filter builder rather than calling it, because that builder
    // always registers a release range; edits to either chain must be copied to the other by hand.
    String descriptionPath = String.format("%s/%s", FILTER_RESOURCE_PATH, serviceType.toLowerCase());

    NavigatorEventFilterParamSpec.Builder<?> b = NavigatorEventFilterParamSpec.builder()
        .i18nKeyPrefix("config.navigator.audit_event_filter")
        .templateName("navigator_audit_event_filter")
        .supportedVersions(ClientProperties.AUDIT_EVENT_FILTER.getName())
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .changesIncreaseConfigGeneration(false)
        .descriptionResource(descriptionPath)
        .eventClass(eventClass);
    if (hasDefaultValue) {
      String defaultPath = String.format("%s/%s-default.json", FILTER_RESOURCE_PATH,
          serviceType.toLowerCase());
      b = b.defaultValueResource(defaultPath);
    }
    return b.build();
  }

  public static StringParamSpec eventTrackerParamSpecVersionless(String serviceType,
      Class<?> eventClass, boolean hasDefaultValue) {
    // Unlike the filter, the versionless tracker still calls the ranged path, passing
    // SERVICE_ALL_VERSIONS_RANGE.
    return eventTrackerParamSpec(serviceType, eventClass, Constants.SERVICE_ALL_VERSIONS_RANGE, hasDefaultValue);
  }

  public static StringParamSpec eventTrackerParamSpec(String serviceType, Class<?> eventClass,
      Range<Release> supportedVersions, boolean hasDefaultValue) {
    String descriptionPath = String.format("%s/%s", TRACKER_RESOURCE_PATH, serviceType.toLowerCase());

    NavigatorEventTrackerParamSpec.Builder<?> b = NavigatorEventTrackerParamSpec.builder()
        .i18nKeyPrefix("config.navigator.audit_event_tracker")
        .templateName("navigator_event_tracker")
        .supportedVersions(ClientProperties.AUDIT_EVENT_TRACKER.getName(), supportedVersions)
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .changesIncreaseConfigGeneration(false)
        .descriptionResource(descriptionPath)
        .eventClass(eventClass);
    // Same default-resource rule as filters, under the tracker prefix: "HDFS" gives
    // /navigator-audit-trackers/hdfs-default.json.
    if (hasDefaultValue) {
      String defaultPath = String.format("%s/%s-default.json", TRACKER_RESOURCE_PATH,
          serviceType.toLowerCase());
      b = b.defaultValueResource(defaultPath);
    }
    return b.build();
  }

  public static StringParamSpec eventTrackerParamSpec(String serviceType, Class<?> eventClass,
      Range<Release> supportedVersions) {
    // Convenience overload that always asks for the per-service default JSON resource.
    return eventTrackerParamSpec(serviceType, eventClass, supportedVersions, true);
  }

  public static StringEnumParamSpec eventQueuePolicyParamSpecVersionless() {
    return eventQueuePolicyParamSpec(Constants.SERVICE_ALL_VERSIONS_RANGE);
  }

  public static StringEnumParamSpec eventQueuePolicyParamSpec(Range<Release> supportedVersions) {
    // Valid values come from enum name(), so renaming DROP or SHUTDOWN would change the strings
    // this spec accepts and stores; DROP is the default.
    Set<String> values = ImmutableSet.of(EventFailPolicy.DROP.name(), EventFailPolicy.SHUTDOWN.name());

    return StringEnumParamSpec.builder()
        .validValues(values)
        .defaultValue(EventFailPolicy.DROP.name())
        .i18nKeyPrefix("config.navigator.audit_queue_policy")
        .templateName("navigator_audit_queue_policy")
        .supportedVersions(ClientProperties.EVENT_FAIL_POLICY.getName(), supportedVersions)
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .changesIncreaseConfigGeneration(false)
        .build();
  }

  public static ParamSpec<String> safetyValveParamSpec(String serviceType, Range<Release> versions) {
    return safetyValveParamSpecBuilder(serviceType, versions).build();
  }

  private static StringParamSpec.Builder<?> safetyValveParamSpecBuilder(
      String serviceType,
      Range<Release> releaseRange
  ) {
    // Audit client safety valve: writes into navigator.client.properties and targets the NAVIGATOR
    // role, then adds the feature, authority and generation flag on top of the common builder.
    return CommonParamSpecs.clientSafetyValveBuilder(
        serviceType,
        "navigator_client_config_safety_valve",
        "navigator.client.properties",
        ImmutableSet.of(MgmtServiceHandler.RoleNames.NAVIGATOR),
        releaseRange, ParamSpec.ParamContext.NAVIGATOR
    )
        .feature(ProductState.Feature.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .changesIncreaseConfigGeneration(false);
  }

  public static ParamSpec<String> safetyValveParamSpecVersionless(String serviceType) {
    // Passes null as the release range; how that is read is up to clientSafetyValveBuilder.
    return safetyValveParamSpecBuilder(serviceType, null).build();
  }

  /**
   * Controls whether lineage is enabled or disabled.
   */
  public static BooleanParamSpec enableLineageCollectionParamSpec(Range<Release> supportedVersions) {
    // Only the range is passed to supportedVersions, with no property name, unlike the audit
    // switch's supportedVersions("navigator.audit.enabled", range).
    return enableLineageCollectionParamSpecBuilder()
        .supportedVersions(supportedVersions)
        .defaultValue(true)
        .build();
  }

  /**
   * Controls whether lineage is enabled or disabled versionless.
   */
  public static BooleanParamSpec.Builder<?> enableLineageCollectionParamSpecBuilder() {
    // Leaves supported versions and default unset, so callers of this builder must supply them
    // before build().
    return BooleanParamSpec.builder()
        .i18nKeyPrefix(NAVIGATOR_LINEAGE_ENABLED_I18N_PREFIX)
        .templateName("navigator_lineage_enabled")
        .feature(ProductState.Feature.NAVIGATOR)
        .context(ParamSpec.ParamContext.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY);
  }

  /**
   * Lineage client safety valve.
   */
  public static ParamSpec<String> lineageSafetyValveParamSpec(String serviceType, Range<Release> supportedVersions) {
    // Lineage variant of the safety valve: writes navigator.lineage.client.properties and targets
    // the NAVIGATORMETASERVER role instead of NAVIGATOR.
    return CommonParamSpecs.clientSafetyValveBuilder(
        serviceType,
        "navigator_lineage_client_config_safety_valve",
        "navigator.lineage.client.properties",
        ImmutableSet.of(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER),
        supportedVersions,
        ParamSpec.ParamContext.NAVIGATOR
    )
        .feature(ProductState.Feature.NAVIGATOR)
        .authority(DEFAULT_AUTHORITY)
        .changesIncreaseConfigGeneration(false)
        .build();
  }
}
