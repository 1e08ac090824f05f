/*
 * Builds the configuration parameter specs that many services and roles share, mostly as static
 * factory methods over the fluent builders of the ParamSpec types. The covered areas are logging,
 * Java heap and JVM options, metrics, safety-valve snippets, process identity, Kerberos
 * principals, stack collection and feature flags. Most areas come in pairs: a method that returns
 * an unbuilt Builder the caller may refine, and a convenience method that calls build() on it.
 * Every file-snippet safety valve passes through the private safetyValve overloads. Those
 * overloads turn a scope into an i18n key prefix, then choose an XML or plain paragraph builder
 * from the file name. The class holds only constants and keeps no mutable state of its own.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.mgmt.MgmtThresholdConstants;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.CaseFormat;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so callers use the class only as a namespace for shared spec factories
 * and key constants.
 */
public class CommonParamSpecs {

  /**
   * Allowed values for the log threshold spec built by logThresholdParamSpecBuilder; its fallback
   * default INFO is one of them, and Guava's ImmutableSet keeps this insertion order when
   * iterated.
   */
  public static final ImmutableSet<String> LOG_LEVEL_SET =
      ImmutableSet.of("TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL");

  /**
   * Super common string substitutions that can easily be used for template defaults, like
   * java additional opts.
   */
  public static final ImmutableSet<String> COMMON_JAVA_STRING_SUBSTITUTIONS =
      ImmutableSet.of("${user.name}");

  /**
   * Template name used by dfsThriftTimeout; it is public so other code can look up the same
   * parameter by this key.
   */
  public static final String DFS_THRIFT_TIMEOUT = "dfs_thrift_timeout";

  /**
   * Template names shared with the logging builders below: log threshold, max log size and backup
   * index feed their builders, and the two safety valve names feed log4jSafetyValveBuilder and
   * logbackSafetyValveBuilder.
   */
  public static final String LOG_THRESHOLD = "log_threshold";
  public static final String MAX_LOG_SIZE = "max_log_size";
  public static final String MAX_LOG_BACKUP_INDEX = "max_log_backup_index";
  public static final String LOG4J_SAFETY_VALVE = "log4j_safety_valve";
  /**
   * logbackSafetyValveBuilder passes this one value both as the template name and as the
   * supportedVersions argument, so renaming it changes both at once.
   */
  public static final String LOGBACK_SAFETY_VALVE = "logback_safety_valve";
  /**
   * Template names for the client-config priority and deploy-directory specs built by
   * clientConfigPriorityHelper and clientConfigRootBuilder.
   */
  public static final String CLIENT_CONFIG_PRIORITY = "client_config_priority";
  public static final String CLIENT_CONFIG_ROOT_DIR = "client_config_root_dir";
  /**
   * Holds one entry: releases inside SERVICE_VERSIONS_SINCE_CDH4 map to the topology property
   * name, and Guava's RangeMap.get returns null for any release outside it.
   * TOPOLOGY_SCRIPT_FILE_NAME reads this field during static initialization. Static fields
   * initialize in textual order, so this declaration must stay above that one or it would read
   * null.
   */
  public static final RangeMap<Release, String> TOPOLOGY_SCRIPT_FILE_PROPERTY_NAMES = ImmutableRangeMap.<Release, String>builder()
      .put(Constants.SERVICE_VERSIONS_SINCE_CDH4, "net.topology.script.file.name")
      .build();
  /**
   * Display group keys passed to displayGroupKey by the builders in this class; each is an
   * i18n-style key rather than display text.
   */
  public static final String ADVANCED_DISPLAY_GROUP = "config.common.advanced.display_group";
  public static final String LOGS_DISPLAY_GROUP = "config.common.logs.display_group";
  public static final String METRICS_DISPLAY_GROUP = "config.common.metrics.display_group";
  public static final String PERFORMANCE_DISPLAY_GROUP = "config.common.performance.display_group";
  public static final String PLUGINS_DISPLAY_GROUP = "config.common.plugins.display_group";
  public static final String PORTS_ADDRESSES_DISPLAY_GROUP =
      "config.common.ports.display_group";
  public static final String PATHS_DISPLAY_GROUP = "config.common.paths.display_group";
  public static final String REPLICATION_DISPLAY_GROUP =
      "config.common.replication.display_group";
  public static final String SENTRY_DISPLAY_GROUP = "config.common.sentry.display_group";
  /**
   * Unlike the other groups, this key sits under the config.scm.ldap prefix; ldapGroupMapping is
   * its only user here.
   */
  public static final String AUTH_DISPLAY_GROUP = "config.scm.ldap.display_group";

  /**
   * Package-private default authority that most safety valves pass. enableWildcard and
   * getWildcardParamBuilder spell the same value as a literal, so changing this constant does not
   * change them.
   */
  static final String DEFAULT_AUTHORITY = "AUTH_SERVICE_CONFIG";
  /**
   * Authority used only by replicationSafetyValve and replicationEnvSafetyValve.
   */
  private static final String BDR_ADMIN = "AUTH_BDR_ADMIN";

  /**
   * Template names applied when a process user or group builder is not given one explicitly; the
   * role-specific variants reuse the same names, so generic and role-specific specs share a
   * template name.
   */
  public static final String DEFAULT_PROCESS_USER_TEMPLATE_NAME = "process_username";
  public static final String DEFAULT_PROCESS_GROUP_TEMPLATE_NAME = "process_groupname";

  /**
   * Typed id whose template name oomHeapDumpEnabled reads, so the id and the built spec always
   * agree on the name.
   */
  public static final ParamSpecId<BooleanParamSpec> OOM_HEAP_DUMP_ENABLED =
      ParamSpecId.of("oom_heap_dump_enabled");

  /**
   * Returns a fresh builder on each call. The spec is required and defaults to true, and the
   * caller must still call build().
   */
  public static BooleanParamSpec.Builder<?> oomHeapDumpEnabled() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.oom_heap_dump_enabled")
        .templateName(OOM_HEAP_DUMP_ENABLED.getTemplateName())
        .displayGroupKey(ADVANCED_DISPLAY_GROUP)
        .defaultValue(true)
        .required(true);
  }

  /**
   * A builder held in a static field rather than a built spec, so every user of the field reaches
   * the same builder object. The replace call turns the underscored key into its dotted form, for
   * example a_b_c becomes a.b.c, before the template names are generated from it.
   */
  public static final BooleanParamSpec.Builder<?> AUDIT_STATUS_CHECK_ENABLED =
      BooleanParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "mgmt_navigator_status_check_enabled".replace('_','.'))
          .defaultValue(true)
          .displayGroupKey("label.filter.monitoring")
          .refreshableConfig()
          .feature(ProductState.Feature.NAVIGATOR);

  /**
   * Window length in minutes, defaulting to 20, stored as a long; the thresholds spec below names
   * this parameter in its description.
   */
  public static final NumericParamSpec.Builder<?> AUDIT_FAILURE_WINDOW =
      NumericParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "mgmt_navigator_failure_window".replace('_','.'))
          .defaultValue(20L).units(ParamUnits.MINUTES)
          .displayGroupKey("label.filter.monitoring")
          .refreshableConfig()
          .feature(ProductState.Feature.NAVIGATOR);

  /**
   * The description argument keeps the underscored form of the window key, while this spec's own
   * key is dotted through replace. The default pair and relation come from the caller-visible
   * constants and are passed as given.
   */
  public static final DualThresholdParamSpec.Builder<?> AUDIT_FAILURE_THRESHOLDS =
      DualThresholdParamSpec.builder()
          .supportVersionAndGenerateTemplateNames(
              "mgmt_navigator_failure_thresholds".replace('_', '.'))
          .descriptionArguments("mgmt_navigator_failure_window")
          .defaultValue(-2.0, -1.0, MgmtThresholdConstants.AUDIT_FAILURE_RELATION)
          .displayGroupKey("label.filter.monitoring")
          .refreshableConfig()
          .feature(ProductState.Feature.NAVIGATOR);

  /**
   * Typed id for the heap dump directory; oomHeapDumpDir derives its template names from it.
   */
  public static final ParamSpecId<PathParamSpec> OOM_HEAP_DUMP_DIR =
      ParamSpecId.of("oom_heap_dump_dir");



  /**
   * Defaults to /tmp with mode 01777, a Java octal literal (decimal 1023): Unix rwx for owner,
   * group and others, plus the sticky bit. Unlike the two boolean OOM builders, this one lets
   * supportVersionAndGenerateTemplateNames produce its names instead of setting an i18n prefix and
   * template name directly.
   */
  public static PathParamSpec.Builder<?> oomHeapDumpDir() {
    return PathParamSpec.builder()
        .supportVersionAndGenerateTemplateNames(OOM_HEAP_DUMP_DIR.getTemplateName())
        .displayGroupKey(ADVANCED_DISPLAY_GROUP)
        .defaultValue("/tmp")
        .pathType(PathParamSpec.PathType.HEAP_DUMP_DIR)
        .mode(01777);
  }

  /**
   * Typed id read by oomSigKillEnabled for its template name.
   */
  public static final ParamSpecId<BooleanParamSpec> OOM_SIGKILL_ENABLED =
      ParamSpecId.of("oom_sigkill_enabled");

  /**
   * Same shape as oomHeapDumpEnabled: an explicit i18n prefix, a template name from the id,
   * required, and a default of true.
   */
  public static BooleanParamSpec.Builder<?> oomSigKillEnabled() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.oom_sigkill_enabled")
        .templateName(OOM_SIGKILL_ENABLED.getTemplateName())
        .displayGroupKey(ADVANCED_DISPLAY_GROUP)
        .defaultValue(true)
        .required(true);
  }

  /**
   * Typed id for the file descriptor limit; rlimitFdsBuilder takes its template name from here.
   */
  public static final ParamSpecId<NumericParamSpec> RLIMIT_FDS = ParamSpecId.of("rlimit_fds");

  /**
   * Pins default, min and max to the same fixedSize, so the accepted range holds a single value.
   * The spec is hidden, and roleType becomes the only display name argument. For example,
   * fixedSize 1048576 gives a range of [1048576, 1048576] bytes.
   */
  public static MemoryParamSpec.Builder<?> fixedMemoryParamSpecBuilder(String roleType,
      String templateName, long fixedSize) {
    return MemoryParamSpec.builder()
        .i18nKeyPrefix("config.common.fixed_memory")
        .displayNameArguments(roleType)
        .templateName(templateName)
        .hidden(true)
        .defaultValue(fixedSize)
        .min(fixedSize)
        .max(fixedSize)
        .units(ParamUnits.BYTES);
  }

  /**
   * Sets only a floor of 0 and no default or maximum, so callers are expected to add a default
   * before build().
   */
  public static NumericParamSpec.Builder<?> rlimitFdsBuilder() {
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.rlimit_fds")
        .templateName(RLIMIT_FDS.getTemplateName())
        .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
        .min(0L);
  }


  /**
   * Template names for the hadoop metrics factories below; each factory sets exactly one of them.
   */
  public static final String HADOOP_METRICS_CLASS_TEMPLATE_NAME = "hadoop_metrics_class";
  public static final String HADOOP_METRICS_PERIOD_TEMPLATE_NAME = "hadoop_metrics_period";
  public static final String HADOOP_METRICS_DIR_TEMPLATE_NAME = "hadoop_metrics_dir";
  public static final String HADOOP_METRICS_GANGLIA_SERVERS_TEMPLATE_NAME =
      "hadoop_metrics_ganglia_servers";
  public static final String HADOOP_METRICS_SAFETY_VALVE_TEMPLATE_NAME =
      "hadoop_metrics_safety_valve";
  public static final String HADOOP_METRICS2_SAFETY_VALVE_TEMPLATE_NAME =
      "hadoop_metrics2_safety_valve";

  // Environment parameters
  public static final String HADOOP_LOG_DIR = "HADOOP_LOG_DIR";
  public static final String HADOOP_LOGFILE = "HADOOP_LOGFILE";

  /**
   * As the JVM consumes virtual memory, larger heaps consume more. But due to OS
   * bookkeeping needs, larger heaps need more relative virtual memory per byte of heap.
   * The scale factor recommends how much additional virtual memory one needs.
   */
  private static MemoryParamSpec.Builder<?> javaHeapSizeBuilder(String templateName,
      String i18nKeyPrefix,
      long minHeapSize,
      String... displayNameArguments) {
    // Shared base for every heap spec. The floor comes from the caller, the ceiling is
    // Long.MAX_VALUE, and units are bytes. The display group is a literal it shares with
    // nonJavaMemoryBuilder rather than one of the constants above. The 1.3 scale factor is the one
    // the method's own comment describes.
    return MemoryParamSpec.builder()
        .i18nKeyPrefix(i18nKeyPrefix)
        .displayGroupKey("config.common.rm.display_group")
        .displayNameArguments(displayNameArguments)
        .templateName(templateName)
        .units(ParamUnits.BYTES)
        .min(minHeapSize)
        .max(Long.MAX_VALUE)
        .scaleFactor(1.3);
  }

  /**
   * Builds the spec from the four-argument builder, so the caller's minHeapSize becomes the floor.
   */
  public static MemoryParamSpec javaHeapSizeParamSpec(String serverName,
      String templateName,
      long defaultHeapSize,
      long minHeapSize) {
    return javaHeapSizeParamSpecBuilder(serverName, templateName, defaultHeapSize, minHeapSize)
        .build();
  }

  /**
   * Builds from the three-argument builder, which applies the fixed 50 MiB floor.
   */
  public static MemoryParamSpec javaHeapSizeParamSpec(String serverName,
      String templateName,
      long defaultHeapSize) {
    return javaHeapSizeParamSpecBuilder(serverName, templateName, defaultHeapSize)
        .build();
  }

  /**
   * Builds from the versioned builder, so the default depends on which release range applies.
   */
  public static MemoryParamSpec javaHeapSizeParamSpec(String serverName,
      String templateName,
      RangeMap<Release, Long> versionedDefaultValues) {
    return javaHeapSizeParamSpecBuilder(serverName, templateName, versionedDefaultValues)
        .build();
  }

  /**
   * This is a paramspec builder for the java heap size parameter.  If you want to add
   * additional validation constraints just use the intermediate builder then you can
   * build yourself and add whatever customization you like.
   */
  public static MemoryParamSpec.Builder<?> javaHeapSizeParamSpecBuilder(String serverName,
      String templateName,
      long defaultHeapSize,
      long minHeapSize) {
    // The only overload that takes a custom floor. serverName becomes the sole display name
    // argument under the java_heapsize i18n prefix.
    return javaHeapSizeBuilder(templateName, "config.common.java_heapsize",
        minHeapSize, serverName)
        .defaultValue(defaultHeapSize);
  }

  public static MemoryParamSpec.Builder<?> javaHeapSizeParamSpecBuilder(String serverName,
      String templateName,
      long defaultHeapSize) {
    // 52428800 is 50 × 1024 × 1024, a 50 MiB floor; a caller's defaultHeapSize below it would sit
    // under the spec's own minimum.
    return javaHeapSizeBuilder(templateName, "config.common.java_heapsize",
        52428800L, serverName) // 50 MiB
        .defaultValue(defaultHeapSize);
  }

  public static MemoryParamSpec.Builder<?> javaHeapSizeParamSpecBuilder(String serverName,
      String templateName,
      RangeMap<Release, Long> versionedDefaultValues) {
    // Same 50 MiB floor, but the default is a RangeMap, so each release range can carry its own
    // default heap size.
    return javaHeapSizeBuilder(templateName, "config.common.java_heapsize",
        52428800L, serverName) // 50 MiB
        .defaultValue(versionedDefaultValues);
  }

  /**
   * The memory that a role's process takes outside a Java heap, in bytes; the memory rules count
   * it for the role's host.
   */
  public static MemoryParamSpec.Builder<?> nonJavaMemoryBuilder(String serverName,
      String templateName, long defaultValue) {
    // Counts memory outside the Java heap in bytes. It has a floor of 0 and no ceiling set, and
    // shares the heap specs' display group so the two sit together.
    return MemoryParamSpec.builder()
        .i18nKeyPrefix("config.common.non_java_memory")
        .displayGroupKey("config.common.rm.display_group")
        .displayNameArguments(serverName)
        .templateName(templateName)
        .units(ParamUnits.BYTES)
        .min(0L)
        .defaultValue(defaultValue);
  }

  public static MemoryParamSpec clientJavaHeapSizeParamSpec(String templateName,
      long defaultHeapSize,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Passes no display name arguments, since the varargs list is empty. The spec is marked as
    // client config and is emitted only for the given role types, with the same 50 MiB floor as
    // the server heap specs.
    return javaHeapSizeBuilder(templateName, "config.common.client_java_heapsize",
        52428800L) // 50 MiB
        .defaultValue(defaultHeapSize)
        .clientConfig(true)
        .roleTypesToEmitFor(roleTypesToEmitFor)
        .build();
  }

  private static ParagraphParamSpec.Builder<?> newAdditionalOptionsBuilder(String templateName,
      String i18nKeyPrefix,
      String... displayNameArguments) {
    // Common base for the JVM options specs. It is optional and placed in the advanced group, and
    // it returns a ParagraphParamSpec builder that the public methods hand back as a
    // StringParamSpec builder.
    return ParagraphParamSpec.builder()
        .required(false)
        .templateName(templateName)
        .i18nKeyPrefix(i18nKeyPrefix)
        .displayGroupKey(ADVANCED_DISPLAY_GROUP)
        .displayNameArguments(displayNameArguments);
  }

  public static StringParamSpec javaAdditionalOptions(String serverName,
      String templateName,
      String defaultValue,
      String i18nKeyPrefix) {
    // Takes an explicit i18n prefix; the shorter overloads below fall back to
    // config.common.java_additional_options.
    return newAdditionalOptionsBuilder(templateName, i18nKeyPrefix, serverName)
        .defaultValue(defaultValue)
        .build();
  }

  public static StringParamSpec javaAdditionalOptions(String serverName,
      String templateName,
      RangeMap<Release, String> defaultValue,
      String i18nKeyPrefix) {
    // Same as the string-default form, but the default varies by release range through the
    // RangeMap.
    return newAdditionalOptionsBuilder(templateName, i18nKeyPrefix, serverName)
        .defaultValue(defaultValue)
        .build();
  }

  public static StringParamSpec javaAdditionalOptions(String serverName,
      String templateName,
      String defaultValue) {
    // Delegates with the standard java_additional_options prefix.
    return javaAdditionalOptions(serverName, templateName, defaultValue,
        "config.common.java_additional_options");
  }

  public static StringParamSpec javaAdditionalOptions(String serverName,
      String templateName,
      RangeMap<Release, String> defaultValue) {
    // Versioned-default counterpart of the overload above, with the same standard prefix.
    return javaAdditionalOptions(serverName, templateName, defaultValue,
        "config.common.java_additional_options");
  }

  public static StringParamSpec javaAdditionalOptions(String serverName, String templateName) {
    // Uses the empty string as the default value.
    return javaAdditionalOptions(serverName, templateName, "");
  }

  public static StringParamSpec.Builder<?> javaAdditionalOptionsBuilder(String serverName,
      String templateName) {
    // Leaves the default unset, so the caller supplies one before building.
    return newAdditionalOptionsBuilder(templateName,
        "config.common.java_additional_options", serverName);
  }

  public static StringParamSpec clientJavaAdditionalOptions(String templateName,
      String defaultValue,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Passes no display name arguments and marks the spec as client config for the listed role
    // types only.
    return newAdditionalOptionsBuilder(templateName,
        "config.common.client_java_additional_options")
        .defaultValue(defaultValue)
        .clientConfig(true)
        .roleTypesToEmitFor(roleTypesToEmitFor)
        .build();
  }

  public static ParagraphParamSpec.Builder<?> clientJavaAdditionalOptionsBuilder(
      String templateName,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Builder form of clientJavaAdditionalOptions; it leaves the default to the caller.
    return newAdditionalOptionsBuilder(templateName,
        "config.common.client_java_additional_options")
        .clientConfig(true)
        .roleTypesToEmitFor(roleTypesToEmitFor);
  }

  /**
   * Spec for the hadoop metrics context class.
   */
  public static final StringEnumParamSpec hadoopMetricsClass() {
    // Delegates with a null version set, passed on unchanged to supportedVersions.
    return hadoopMetricsClass(null);
  }

  public static final StringEnumParamSpec hadoopMetricsClass(
      Set<Range<Release>> version) {
    // The default class name is one of the three listed valid values, so the built spec's default
    // passes its own enum check.
    return StringEnumParamSpec.builder()
        .i18nKeyPrefix("config.common.hadoop_metrics_class")
        .displayGroupKey(METRICS_DISPLAY_GROUP)
        .templateName(HADOOP_METRICS_CLASS_TEMPLATE_NAME)
        .defaultValue("org.apache.hadoop.metrics.spi.NoEmitMetricsContext")
        .validValues(ImmutableSet.of("org.apache.hadoop.metrics.spi.NoEmitMetricsContext",
            "org.apache.hadoop.metrics.ganglia.GangliaContext",
            "org.apache.hadoop.metrics.ganglia.GangliaContext31"))
        .supportedVersions(version)
        .build();
  }

  /**
   * Spec for the hadoop metrics period.
   */
  public static final NumericParamSpec hadoopMetricsPeriod() {
    // Delegates with a null version set.
    return hadoopMetricsPeriod(null);
  }

  public static final NumericParamSpec hadoopMetricsPeriod(Set<Range<Release>> version) {
    // A required, hidden period with a default of 60, bounded to [1, 86400];
    // TimeUnit.DAYS.toSeconds(1) yields 86400.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.hadoop_metrics_period")
        .displayGroupKey(METRICS_DISPLAY_GROUP)
        .templateName(HADOOP_METRICS_PERIOD_TEMPLATE_NAME)
        .defaultValue(60L)
        .required(true)
        .hidden(true)
        .min(1L)
        .max(TimeUnit.DAYS.toSeconds(1))
        .supportedVersions(version)
        .build();
  }

  /**
   * Spec for the hadoop metrics local directory dir.
   */
  public static final PathParamSpec hadoopMetricsDir() {
    // Delegates with a null version set.
    return hadoopMetricsDir(null);
  }

  public static final PathParamSpec hadoopMetricsDir(Set<Range<Release>> version) {
    // A local data directory defaulting to /tmp/metrics, marked as not monitored.
    return PathParamSpec.builder()
        .i18nKeyPrefix("config.common.hadoop_metrics_dir")
        .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
        .displayGroupKey(METRICS_DISPLAY_GROUP)
        .templateName(HADOOP_METRICS_DIR_TEMPLATE_NAME)
        .defaultValue("/tmp/metrics")
        .supportedVersions(version)
        .isMonitoredDirectory(false)
        .build();
  }

  /**
   * Spec for the hadoop metrics ganglia servers.
   */
  public static final StringParamSpec hadoopMetricsGangliaServers() {
    // Delegates with a null version set.
    return hadoopMetricsGangliaServers(null);
  }

  public static final StringParamSpec hadoopMetricsGangliaServers(Set<Range<Release>> version) {
    // Optional and without a default, so the spec may be left empty.
    return StringParamSpec.builder()
        .i18nKeyPrefix("config.common.hadoop_metrics_ganglia_servers")
        .displayGroupKey(METRICS_DISPLAY_GROUP)
        .templateName(HADOOP_METRICS_GANGLIA_SERVERS_TEMPLATE_NAME)
        .required(false)
        .supportedVersions(version)
        .build();
  }

  /**
   * Spec for an old (ie hadoop-metrics.properties) safety valve snippet.
   */
  public static final ParamSpec<String> hadoopMetricsSafetyValve() {
    // Delegates with a null version set.
    return hadoopMetricsSafetyValve(null);
  }

  public static final ParamSpec<String> hadoopMetricsSafetyValve(Set<Range<Release>> version) {
    // Calls the prefix-taking safetyValve overload directly, skipping the scope switch. It passes
    // no display arguments and the file name as the only description argument. Because the file
    // name does not end in .xml, the plain paragraph builder is chosen.
    return safetyValve("config.common.hadoop_metrics_safety_valve",
        new String[]{}, new String[]{"hadoop-metrics.properties"},
        HADOOP_METRICS_SAFETY_VALVE_TEMPLATE_NAME, "hadoop-metrics.properties", false, null,
        CommonParamSpecs.DEFAULT_AUTHORITY, ImmutableSet.<Enum<?>>of(), version,
        ParamSpec.ParamContext.DEFAULT).build();
  }

  /**
   * Spec for a new (ie hadoop-metrics2.properties) safety valve snippet.
   */
  public static final ParamSpec<String> hadoopMetrics2SafetyValve(Set<Range<Release>> version) {
    // Same path as the old metrics valve, for the metrics2 file. No no-argument overload exists
    // for this one, so callers must always pass a version set, which may be null.
    return safetyValve("config.common.hadoop_metrics2_safety_valve",
        new String[]{}, new String[]{"hadoop-metrics2.properties"},
        HADOOP_METRICS2_SAFETY_VALVE_TEMPLATE_NAME, "hadoop-metrics2.properties", false, null,
        CommonParamSpecs.DEFAULT_AUTHORITY, ImmutableSet.<Enum<?>>of(), version,
        ParamSpec.ParamContext.DEFAULT).build();
  }

  public static PathParamSpec hadoopLogDirectory(String serverName,
      String templateName,
      String defaultValue,
      int mode) {
    // Adds the default and Unix mode to logDirBuilder, for example 0755 for rwxr-xr-x.
    return logDirBuilder(serverName, templateName)
        .defaultValue(defaultValue)
        .displayGroupKey(LOGS_DISPLAY_GROUP)
        .mode(mode)
        .build();
  }

  public static PathParamSpec.Builder<?> logDirBuilder(String serverName,
      String templateName) {
    // supportedVersions receives the property name as a string here, and serverName fills both the
    // display name and description arguments.
    return PathParamSpec.builder()
        .templateName(templateName)
        .supportedVersions("hadoop.log.dir")
        .i18nKeyPrefix("config.common.hadoop_log_directory")
        .displayGroupKey(LOGS_DISPLAY_GROUP)
        .displayNameArguments(serverName)
        .descriptionArguments(serverName)
        .pathType(PathParamSpec.PathType.LOG_DIR);
  }

  public static PathParamSpec.Builder<?> cmLogDirBuilder(
      Enum<?> role) {
    // Humanizes the enum's name() for display. The template name is always mgmt_log_dir whatever
    // the role, the mode is fixed at octal 0775 (rwxrwxr-x), and no supported versions are set.
    String roleName = Humanize.humanizeRoleType(role.name());
    return PathParamSpec.builder()
        .templateName("mgmt_log_dir")
        .i18nKeyPrefix("config.common.hadoop_log_directory")
        .displayGroupKey(LOGS_DISPLAY_GROUP)
        .displayNameArguments(roleName)
        .descriptionArguments(roleName)
        .pathType(PathParamSpec.PathType.LOG_DIR)
        .mode(0775);
  }

  ///////////
  // # Logging

  public static ParamSpec<String> log4jSafetyValve(Enum<?> roleTypeToEmitFor,
      String roleName) {
    // Builds the builder below unchanged.
    return log4jSafetyValveBuilder(roleTypeToEmitFor, roleName).build();
  }

  public static StringParamSpec.Builder<?> log4jSafetyValveBuilder(
      Enum<?> roleTypeToEmitFor, String roleName) {
    // Goes through the scope-taking overload with scope LOGGING, which yields the
    // safety_valve_logging prefix. The humanized role name is the display argument, and
    // log4j.properties becomes the description argument. Versions and prefix override are null.
    return safetyValve(new String[]{Humanize.humanizeRoleType(roleName)},
        LOG4J_SAFETY_VALVE, "log4j.properties", SafetyValveScope.LOGGING, false, null,
        CommonParamSpecs.DEFAULT_AUTHORITY,
        ImmutableSet.<Enum<?>> of(roleTypeToEmitFor), null, null,
        ParamSpec.ParamContext.DEFAULT);
  }

  public static XmlParagraphParamSpec.Builder<?> logbackSafetyValveBuilder(
      Enum<?> roleTypeToEmitFor, String roleName) {
    // Builds an XML paragraph directly instead of through safetyValve. The snippet, schema
    // validation and HADOOP_XML format settings of that path are therefore not applied here. The
    // humanized role name serves as both display and description argument.
    String humanizedRoleName = Humanize.humanizeRoleType(roleName);
    return XmlParagraphParamSpec.builder()
        .templateName(LOGBACK_SAFETY_VALVE)
        .supportedVersions(LOGBACK_SAFETY_VALVE)
        .displayGroupKey(ADVANCED_DISPLAY_GROUP)
        .i18nKeyPrefix("config.common.csd.logback_safety_valve")
        .displayNameArguments(humanizedRoleName)
        .roleTypesToEmitFor(roleTypeToEmitFor)
        .safetyValve(true)
        .descriptionArguments(humanizedRoleName);
  }

  ///////////////
  // # Role Config Deployments
  //
  // These parameters allow deploying config files to individual roles.

  public static ParamSpec<String> roleTypeSafetyValve(Enum<?> roleTypeToEmitFor,
      String templateName, String filename) {
    // Fills in the humanized role name, no feature, the default authority and null versions, then
    // delegates to the seven-argument overload.
    return roleTypeSafetyValve(roleTypeToEmitFor, Humanize.humanizeRoleType(roleTypeToEmitFor.name()),
        templateName, filename, null, CommonParamSpecs.DEFAULT_AUTHORITY, null);
  }

  public static ParamSpec<String> roleTypeSafetyValve(Enum<?> roleTypeToEmitFor,
      String templateName, String filename, String i18nKeyPrefixOverride) {
    // The only role overload with a prefix override; a null override falls back to the ROLE prefix
    // config.common.safety_valve in the scope switch.
    return safetyValve(new String[]{Humanize.humanizeRoleType(roleTypeToEmitFor.name()), filename},
        templateName, filename, SafetyValveScope.ROLE, false, null, CommonParamSpecs.DEFAULT_AUTHORITY,
        ImmutableSet.<Enum<?>> of(roleTypeToEmitFor), null, i18nKeyPrefixOverride, ParamSpec.ParamContext.DEFAULT)
        .build();
  }

  public static ParamSpec<String> roleTypeSafetyValve(Enum<?> roleTypeToEmitFor,
      String templateName, String filename, Range<Release> supportedVersions) {
    // A null range fails fast with NullPointerException; otherwise the range is wrapped in a
    // one-element set for the seven-argument overload.
    Preconditions.checkNotNull(supportedVersions);
    return roleTypeSafetyValve(roleTypeToEmitFor, Humanize.humanizeRoleType(roleTypeToEmitFor.name()),
        templateName, filename, null, CommonParamSpecs.DEFAULT_AUTHORITY, ImmutableSet.of(supportedVersions));
  }

  public static ParamSpec<String> roleTypeSafetyValve(Enum<?> roleTypeToEmitFor,
      String displayName, String templateName, String filename, String authority) {
    // Lets the caller pick the display name and authority, with no feature and no version limit.
    return roleTypeSafetyValve(roleTypeToEmitFor, displayName, templateName, filename, null,
        authority, null);
  }

  public static ParamSpec<String> roleTypeSafetyValve(Enum<?> roleTypeToEmitFor,
      String templateName, String filename, ProductState.Feature feature, String authority) {
    // Adds a product feature and authority, using the humanized enum name for display.
    return roleTypeSafetyValve(roleTypeToEmitFor, Humanize.humanizeRoleType(roleTypeToEmitFor.name()),
        templateName, filename, feature, authority, null);
  }

  public static ParamSpec<String> roleTypeSafetyValve(Enum<?> roleTypeToEmitFor,
      String roleType, String templateName, String filename,
      ProductState.Feature feature, String authority, Set<Range<Release>> supportedVersions) {
    // Core role-scoped valve. It humanizes its second argument and pairs it with the file name as
    // display arguments, and the delegate adds the file name as the only description argument. A
    // name ending in .xml, such as core-site.xml, yields an XML paragraph with HADOOP_XML format;
    // any other name, such as env.sh, yields a plain paragraph.
    return safetyValve(new String[]{Humanize.humanizeRoleType(roleType), filename}, templateName,
        filename, SafetyValveScope.ROLE,
        false, feature, authority, ImmutableSet.<Enum<?>> of(roleTypeToEmitFor), supportedVersions,
        null, ParamSpec.ParamContext.DEFAULT).build();
  }

  ///////////////
  // # Service-wide Config Deployments
  //
  // These parameters allow deploying config files to all roles for a given service.

  public static ParamSpec<String> serviceSafetyValve(String serviceDisplayName,
      String templateName, String filename, Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Uses the default authority with no prefix override and no version limit.
    return serviceSafetyValve(serviceDisplayName, templateName, filename, roleTypesToEmitFor,
        null, CommonParamSpecs.DEFAULT_AUTHORITY, null);
  }

  public static ParamSpec<String> serviceSafetyValve(String serviceDisplayName,
      String templateName, String filename,
      Set<? extends Enum<?>> roleTypesToEmitFor,
      Set<Range<Release>> supportedVersions) {
    // Display arguments are the service display name and file name, and SERVICE scope selects the
    // safety_valve_service_wide prefix.
    return safetyValve(new String[]{serviceDisplayName, filename}, templateName, filename,
        SafetyValveScope.SERVICE, false, null, CommonParamSpecs.DEFAULT_AUTHORITY, roleTypesToEmitFor,
        supportedVersions, null, ParamSpec.ParamContext.DEFAULT)
        .build();
  }

  public static ParamSpec<String> serviceSafetyValve(String serviceDisplayName,
      String templateName, String filename,
      Set<? extends Enum<?>> roleTypesToEmitFor, String i18nKeyPrefixOverride,
      String authority, Set<Range<Release>> supportedVersions) {
    // Full form that also takes a prefix override and authority; a null override falls back to the
    // service-wide prefix.
    return safetyValve(new String[]{serviceDisplayName, filename}, templateName, filename,
        SafetyValveScope.SERVICE, false, null, authority, roleTypesToEmitFor,
        supportedVersions, i18nKeyPrefixOverride, ParamSpec.ParamContext.DEFAULT).build();
  }

  public static ParamSpec<String> clusterSafetyValve(String templateName,
      String i18nKeyPrefixOverride, String filename) {
    // Passes a null scope, so the caller must give a non-null i18nKeyPrefixOverride. Otherwise the
    // switch on scope is reached with null, and Java throws NullPointerException when a switch is
    // given a null enum. Role types are also null here.
    return safetyValve(new String[]{filename}, templateName, filename,
        null, false, null, CommonParamSpecs.DEFAULT_AUTHORITY, null,
        null, i18nKeyPrefixOverride, ParamSpec.ParamContext.DEFAULT).build();
  }

  ///////////////
  // # Client Deployments
  //
  // These parameters allow deploying customized configuration files to client
  //

  public static ParamSpec<String> clientSafetyValve(String serviceType,
      String templateName, String filename,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Delegates with no version range and the default param context.
    return clientSafetyValve(serviceType, templateName, filename, roleTypesToEmitFor,
        null, ParamSpec.ParamContext.DEFAULT);
  }

  public static ParamSpec<String> clientSafetyValve(String serviceType,
      String templateName, String filename,
      Set<? extends Enum<?>> roleTypesToEmitFor, Range<Release> versions, ParamSpec.ParamContext paramContext) {
    // Builds the builder below unchanged.
    return clientSafetyValveBuilder(serviceType, templateName, filename, roleTypesToEmitFor,
        versions, paramContext).build();
  }

  public static StringParamSpec.Builder<?> clientSafetyValveBuilder(String serviceType,
      String templateName, String filename,
      Set<? extends Enum<?>> roleTypesToEmitFor, Range<Release> versions, ParamSpec.ParamContext paramContext) {
    // A null version range stays null; any other range is wrapped in a one-element set. CLIENT
    // scope selects the safety_valve_client prefix.
    return safetyValve(new String[]{serviceType, filename}, templateName, filename,
        SafetyValveScope.CLIENT, false, null, CommonParamSpecs.DEFAULT_AUTHORITY, roleTypesToEmitFor,
        null == versions ? null : ImmutableSet.of(versions), null, paramContext);
  }

  ///////////////
  // # Replication Deployments
  //
  // These parameters allow deploying customized configuration files to replication processes.
  // This is the replication analog to Client Safety Valves
  //

  public static ParamSpec<String> replicationSafetyValve(String replicationType,
      String templateName, String filename,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Calls the overload that takes separate description arguments. The display order is type then
    // file and the description order is file then type, so the two i18n messages see the values in
    // opposite order. The authority is BDR_ADMIN.
    return safetyValve(new String[]{replicationType, filename},
        new String[]{filename, replicationType}, templateName, filename,
        SafetyValveScope.REPLICATION, false, null, BDR_ADMIN, roleTypesToEmitFor,
        null, null, ParamSpec.ParamContext.DEFAULT).build();
  }

  public static EnvironmentParamSpec replicationEnvSafetyValve(String replicationType,
      String fileName, String templateName, Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Sets the replication env prefix with type and file as both display and description
    // arguments, limits emission to the given role types and uses the BDR_ADMIN authority.
    return envSafetyValveBuilder(templateName,
        "config.common.replication_env_safety_valve", replicationType, fileName)
        .displayNameArguments(replicationType, fileName)
        .descriptionArguments(replicationType, fileName)
        .roleTypesToEmitFor(roleTypesToEmitFor)
        .authority(BDR_ADMIN)
        .build();
  }

  /**
   * Selects the default i18n prefix in the scope switch of safetyValve; a new constant needs its
   * own case there or the switch throws IllegalArgumentException.
   */
  private enum SafetyValveScope {
    SERVICE,
    ROLE,
    CLIENT,
    LOGGING,
    REPLICATION;
  }

  /**
   * Return a new safety valve with a constructed name and display string snippet.
   */
  private static StringParamSpec.Builder<?> safetyValve(String[] displayNameArguments,
      String templateName, String filename,
      SafetyValveScope scope, boolean hidden,
      ProductState.Feature feature, String authority,
      Set<? extends Enum<?>> roleTypesToEmitFor, Set<Range<Release>> versions,
      String i18nKeyPrefixOverride, ParamSpec.ParamContext paramContext) {
    // Supplies the file name as the only description argument and returns the result typed as a
    // StringParamSpec builder.
    return safetyValve(displayNameArguments, new String[]{filename}, templateName, filename,
        scope, hidden, feature, authority, roleTypesToEmitFor, versions, i18nKeyPrefixOverride, paramContext);
  }

  private static ParagraphParamSpec.Builder<?> safetyValve(String[] displayNameArguments,
      String[] descriptionArguments, String templateName, String filename,
      SafetyValveScope scope, boolean hidden, ProductState.Feature feature, String authority,
      Set<? extends Enum<?>> roleTypesToEmitFor,
      Set<Range<Release>> versions, String i18nKeyPrefixOverride, ParamSpec.ParamContext paramContext) {
    // An override, when non-null, wins over the scope and bypasses the switch entirely.
    String i18nKeyPrefix = i18nKeyPrefixOverride;
    if (i18nKeyPrefix == null) {
      switch(scope) {
      case SERVICE:
        i18nKeyPrefix = "config.common.safety_valve_service_wide";
        break;
      case ROLE:
        i18nKeyPrefix = "config.common.safety_valve";
        break;
      case CLIENT:
        i18nKeyPrefix = "config.common.safety_valve_client";
        break;
      case LOGGING:
        i18nKeyPrefix = "config.common.safety_valve_logging";
        break;
      case REPLICATION:
        i18nKeyPrefix = "config.common.safety_valve_replication";
        break;
      default:
        // Reached only by a scope constant with no case above; a null scope throws
        // NullPointerException before any case is checked.
        throw new IllegalArgumentException("Unhandled safety valve scope: " + scope);
      }
    }
    // Hands the chosen prefix to the overload that picks the builder type from the file name.
    return safetyValve(i18nKeyPrefix, displayNameArguments, descriptionArguments, templateName,
        filename, hidden, feature, authority, roleTypesToEmitFor, versions, paramContext);
  }

  /**
   * Return a new safety valve with the given i18n key prefix.
   */
  private static ParagraphParamSpec.Builder<?> safetyValve(String i18nKeyPrefix,
      String[] displayNameArguments, String[] descriptionArguments,
      String templateName, String filename, boolean hidden, ProductState.Feature feature,
      String authority, Set<? extends Enum<?>> roleTypesToEmitFor,
      Set<Range<Release>> versions, ParamSpec.ParamContext paramContext) {
    // Both keys are built from the prefix and interned, so equal keys share one String instance.
    // For example, the prefix config.common.safety_valve gives
    // config.common.safety_valve.display_name and config.common.safety_valve.description.
    String displayNameKey = (i18nKeyPrefix + ".display_name").intern();
    String descriptionKey = (i18nKeyPrefix + ".description").intern();

    // The suffix check is case-sensitive, so a name ending in .XML takes the plain paragraph
    // branch.
    if (filename.endsWith(".xml")) {
      // XML valves are marked as snippets, validated against the Hadoop configuration schema and
      // formatted as HADOOP_XML. The rest of the settings match the plain branch.
      return XmlParagraphParamSpec.builder()
          .displayNameKey(displayNameKey)
          .displayNameArguments(displayNameArguments)
          .descriptionArguments(descriptionArguments)
          .displayGroupKey(ADVANCED_DISPLAY_GROUP)
          .templateName(templateName)
          .descriptionKey(descriptionKey)
          .required(false)
          .hidden(hidden)
          .feature(feature)
          .authority(authority)
          .setSnippet(true).safetyValve(true).setHadoopConfigSchemaValidation(true)
          .valueFormat(ParamSpec.ValueFormat.HADOOP_XML)
          .roleTypesToEmitFor(roleTypesToEmitFor)
          .supportedVersions(versions)
          .context(paramContext);
    } else {
      // Plain text valves get the same keys, arguments, authority, feature, role types, versions
      // and context, without any XML format or validation.
      return ParagraphParamSpec.builder()
          .displayNameKey(displayNameKey)
          .displayNameArguments(displayNameArguments)
          .descriptionArguments(descriptionArguments)
          .templateName(templateName)
          .displayGroupKey(ADVANCED_DISPLAY_GROUP)
          .descriptionKey(descriptionKey)
          .hidden(hidden)
          .feature(feature)
          .authority(authority)
          .required(false)
          .roleTypesToEmitFor(roleTypesToEmitFor)
          .safetyValve(true)
          .supportedVersions(versions)
          .context(paramContext);
    }
  }


  private static EnvironmentParamSpec.Builder<?> envSafetyValveBuilder(String templateName,
      String i18nKeyPrefix,
      String... displayNameArguments) {
    // Private varargs base shared by all env valves: optional, flagged as a safety valve, in the
    // advanced group, with the caller's i18n prefix.
    return EnvironmentParamSpec.builder()
        .i18nKeyPrefix(i18nKeyPrefix)
        .displayNameArguments(displayNameArguments)
        .displayGroupKey(CommonParamSpecs.ADVANCED_DISPLAY_GROUP)
        .safetyValve(true)
        .templateName(templateName)
        .required(false);
  }

  public static EnvironmentParamSpec envSafetyValve(String displayNameArgument,
      String templateName,
      String authority) {
    // Two String arguments resolve to the public two-String overload rather than the private
    // varargs one, because Java tries non-varargs candidates first. That overload supplies the
    // env_safety_valve prefix.
    return envSafetyValveBuilder(displayNameArgument, templateName)
        .authority(authority)
        .build();
  }

  public static EnvironmentParamSpec.Builder<?> envSafetyValveBuilder(String displayNameArgument,
      String templateName) {
    // Uses the env_safety_valve prefix with the single display argument.
    return envSafetyValveBuilder(templateName, "config.common.env_safety_valve",
        displayNameArgument);
  }

  public static EnvironmentParamSpec roleEnvSafetyValve(String displayNameArgument,
      String templateName,
      String authority, ProductState.Feature feature) {
    // Uses the role_env_safety_valve prefix and adds authority and feature before building.
    return envSafetyValveBuilder(templateName, "config.common.role_env_safety_valve",
        displayNameArgument)
        .authority(authority).feature(feature).build();
  }

  public static EnvironmentParamSpec clientEnvSafetyValve(String serviceDisplayName,
      String fileName,
      String templateName,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    // Display arguments are the service name and file name, but the description gets only the file
    // name. The spec is client config for the given role types.
    return envSafetyValveBuilder(templateName,
        "config.common.client_env_safety_valve", serviceDisplayName, fileName)
        .descriptionArguments(fileName)
        .clientConfig(true)
        .roleTypesToEmitFor(roleTypesToEmitFor).build();
  }

  public static NumericParamSpec dfsThriftThreadsMax(String process,
      Set<? extends Enum<?>> rolesToEmitFor,
      String serviceType) {
    // Default 20 threads within [1, 1024]. The property name goes to supportedVersions as a
    // string, and the process and service type fill the description.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.dfs_thrift_threads_max")
        .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
        .displayNameArguments(serviceType)
        .templateName("dfs_thrift_threads_max")
        .roleTypesToEmitFor(rolesToEmitFor)
        .supportedVersions("dfs.thrift.threads.max")
        .descriptionArguments(process, serviceType)
        .defaultValue(20L)
        .min(1L).max(1024L)
        .build();
  }

  public static NumericParamSpec dfsThriftThreadsMin(String process,
      Set<? extends Enum<?>> rolesToEmitFor,
      String serviceType) {
    // Default 10 threads within [0, 256], below the default of 20 for the maximum.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.dfs_thrift_threads_min")
        .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
        .displayNameArguments(serviceType)
        .templateName("dfs_thrift_threads_min")
        .roleTypesToEmitFor(rolesToEmitFor)
        .supportedVersions("dfs.thrift.threads.min")
        .descriptionArguments(process, serviceType)
        .defaultValue(10L)
        .min(0L).max(256L)
        .build();
  }

  public static NumericParamSpec dfsThriftTimeout(String process,
      Set<? extends Enum<?>> rolesToEmitFor,
      String serviceType) {
    // Default 60 within [1, 100000], under the DFS_THRIFT_TIMEOUT template name; this spec sets no
    // unit.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.dfs_thrift_timeout")
        .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
        .displayNameArguments(serviceType)
        .templateName(DFS_THRIFT_TIMEOUT)
        .roleTypesToEmitFor(rolesToEmitFor)
        .supportedVersions("dfs.thrift.timeout")
        .descriptionArguments(process, serviceType)
        .defaultValue(60L).min(1L).max(100000L)
        .build();
  }

  ///////////////
  // Logging

  public static StringEnumParamSpec logThresholdParamSpec(String role) {
    // Builds with the INFO default.
    return logThresholdParamSpecBuilder(role).build();
  }

  public static StringEnumParamSpec.Builder<?> logThresholdParamSpecBuilder(
      String role) {
    // A null default makes the three-argument overload fall back to INFO.
    return logThresholdParamSpecBuilder(role, null);
  }

  public static StringEnumParamSpec.Builder<?> logThresholdParamSpecBuilder(
      String role, String defaultThreshold) {
    // Replaces null with INFO; a non-null value is passed through as given to defaultValue.
    defaultThreshold = defaultThreshold == null ? "INFO" : defaultThreshold;
    return StringEnumParamSpec.builder()
        .i18nKeyPrefix("config.common.log_threshold").
        displayGroupKey(LOGS_DISPLAY_GROUP)
        .displayNameArguments(role)
        .templateName(LOG_THRESHOLD)
        .descriptionArguments(role)
        .defaultValue(defaultThreshold)
        .validValues(LOG_LEVEL_SET);
  }

  /**
   * Builds the size builder below unchanged.
   */
  public static NumericParamSpec maxLogFileSizeParamSpec(String role) {
    return maxLogFileSizeParamSpecBuilder(role).build();
  }

  public static NumericParamSpec.Builder<?> maxLogFileSizeParamSpecBuilder(String role) {
    // Size in megabytes with a default of 200 and a floor of 1, so a zero size cannot be set; the
    // ceiling is Long.MAX_VALUE.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.log_max_size").displayGroupKey(LOGS_DISPLAY_GROUP)
        .displayNameArguments(role)
        .templateName(MAX_LOG_SIZE)
        .descriptionArguments(role)
        .defaultValue(200L)
        .units(ParamUnits.MEGABYTES)
        .min(1L).max(Long.MAX_VALUE);
  }

  public static NumericParamSpec maxLogBackupIndexParamSpec(String role) {
    // Builds with the backup index default of 10.
    return maxLogBackupIndexParamSpecBuilder(role).build();
  }

  public static NumericParamSpec.Builder<?> maxLogBackupIndexParamSpecBuilder(
      String role, long defaultIndex) {
    // Backup index has a floor of 0 and no practical ceiling, with the caller's default.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.log_max_backup_index").displayGroupKey(LOGS_DISPLAY_GROUP)
        .displayNameArguments(role)
        .templateName(MAX_LOG_BACKUP_INDEX)
        .descriptionArguments(role)
        .defaultValue(defaultIndex)
        .min(0L).max(Long.MAX_VALUE);
  }

  public static NumericParamSpec.Builder<?> maxLogBackupIndexParamSpecBuilder(
      String role) {
    // Supplies 10 as the default index.
    return maxLogBackupIndexParamSpecBuilder(role, 10L);
  }

  //
  // The name of the file to use for the topology script.
  //
  public static final StringParamSpec TOPOLOGY_SCRIPT_FILE_NAME =
      StringParamSpec.builder()
          .i18nKeyPrefix("config.common.topology_script_file_name")
          .supportedVersions(TOPOLOGY_SCRIPT_FILE_PROPERTY_NAMES)
          .templateName("topology_script_file_name")
          .required(false)
          .build();

  /**
   * Template names for the process supervision builders below, one per builder.
   */
  public static final String PROCESS_AUTO_RESTART = "process_auto_restart";
  public static final String PROCESS_START_SECS = "process_start_secs";
  public static final String PROCESS_START_RETRIES = "process_start_retries";
  public static final String PROCESS_SHOULD_MONITOR = "process_should_monitor";

  /**
   * Display group shared by all stack collection builders.
   */
  public static final String STACKS_COLLECTION_DISPLAY_GROUP_KEY = "label.filter.stacks_collection";

  public static NumericParamSpec clientConfigPriority(long prioIn) {
    // A single default that applies across all releases, since no versions are set.
    return clientConfigPriorityHelper().defaultValue(prioIn).build();
  }

  public static NumericParamSpec clientConfigPriority(RangeMap<Release, Long> prios) {
    // The supported versions are exactly the map's ranges, so a release outside every range has no
    // default and no support. For example, a map with two ranges yields those two ranges as
    // supported versions, each with its own default.
    return clientConfigPriorityHelper()
        .supportedVersions(prios.asMapOfRanges().keySet())
        .defaultValue(prios)
        .build();
  }

  public static NumericParamSpec.Builder<?> clientConfigPriorityHelper() {
    // Required client-config priority in [0, Long.MAX_VALUE]. Changes are marked as not increasing
    // the config generation. It carries no default, so the callers above add one.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.client_config.priority")
        .templateName(CLIENT_CONFIG_PRIORITY)
        .min(0L)
        .max(Long.MAX_VALUE)
        .required(true)
        .changesIncreaseConfigGeneration(false)
        .clientConfig(true);
  }

  public static PathParamSpec clientConfigRoot(String defaultLocation) {
    // Builds the single-location builder below.
    return clientConfigRootBuilder(defaultLocation).build();
  }

  public static PathParamSpec clientConfigRoot(RangeMap<Release, String> defaults, String authority) {
    // Builds the versioned builder with the given authority.
    return clientConfigRootBuilder(defaults, authority).build();
  }

  public static PathParamSpec.Builder<?> clientConfigRootBuilder(String defaultLocation) {
    // Wraps one location into a map over SERVICE_ALL_VERSIONS_RANGE and passes a null authority.
    return clientConfigRootBuilder(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, defaultLocation), null);
  }

  public static PathParamSpec.Builder<?> clientConfigRootBuilder(
      RangeMap<Release, String> defaults, String authority) {
    // A required local data directory whose default can vary by release range; the authority is
    // whatever the caller passed, including null.
    return PathParamSpec.builder()
        .i18nKeyPrefix("config.common.client_config.deploy_dir")
        .templateName(CLIENT_CONFIG_ROOT_DIR)
        .displayGroupKey(ADVANCED_DISPLAY_GROUP)
        .defaultValue(defaults)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
        .required(true)
        .authority(authority);
  }

  public static StringParamSpec.Builder<?> processUserNameBuilder(String defaultValue) {
    // Uses the standard process.username i18n prefix.
    return processUserNameBuilder(defaultValue, "config.common.process.username");
  }

  public static StringParamSpec processUserName(String defaultValue) {
    return processUserNameBuilder(defaultValue).build();
  }

  private static StringParamSpec.Builder<?> processUserNameBuilder(String defaultValue, String i18nPrefix) {
    // Adds the default template name process_username.
    return processUserNameBuilder(defaultValue, i18nPrefix, DEFAULT_PROCESS_USER_TEMPLATE_NAME);
  }

  public static StringParamSpec processUserName(String defaultValue, String i18nPrefix) {
    return processUserNameBuilder(defaultValue, i18nPrefix).build();
  }

  public static StringParamSpec processUserName(String defaultValue, String i18nPrefix, String templateName) {
    return processUserNameBuilder(defaultValue, i18nPrefix, templateName).build();
  }

  private static StringParamSpec.Builder<?> processUserNameBuilder(String defaultValue, String i18nPrefix, String templateName) {
    // Every user name spec is required, placed in the advanced group and given the caller's
    // default.
    return StringParamSpec.builder()
      .i18nKeyPrefix(i18nPrefix)
      .templateName(templateName)
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(defaultValue)
      .required(true);
  }

  public static StringParamSpec processGroupName(String defaultValue) {
    return processGroupNameBuilder(defaultValue).build();
  }

  public static StringParamSpec.Builder<?> processGroupNameBuilder(String defaultValue) {
    // Uses the standard process.groupname i18n prefix.
    return processGroupNameBuilder(defaultValue, "config.common.process.groupname");
  }

  public static StringParamSpec processGroupName(String defaultValue, String i18nPrefix) {
    return processGroupNameBuilder(defaultValue, i18nPrefix).build();
  }

  private static StringParamSpec.Builder<?> processGroupNameBuilder(String defaultValue, String i18nPrefix) {
    // Adds the default template name process_groupname.
    return processGroupNameBuilder(defaultValue, i18nPrefix, DEFAULT_PROCESS_GROUP_TEMPLATE_NAME);
  }

  public static StringParamSpec processGroupName(String defaultValue, String i18nPrefix, String templateName) {
    return processGroupNameBuilder(defaultValue, i18nPrefix, templateName).build();
  }

  private static StringParamSpec.Builder<?> processGroupNameBuilder(String defaultValue, String i18nPrefix, String templateName) {
    // Mirrors the user name builder for groups: required, advanced group, caller default.
    return StringParamSpec.builder()
      .i18nKeyPrefix(i18nPrefix)
      .templateName(templateName)
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(defaultValue)
      .required(true);
  }

  public static StringParamSpec roleSpecificProcessUserName(String defaultValue, String authority) {
    return roleSpecificProcessUserNameBuilder(defaultValue, authority).build();
  }

  public static StringParamSpec.Builder<?> roleSpecificProcessUserNameBuilder(String defaultValue, String authority) {
    // Same template name as the generic user spec but a role_specific i18n prefix, plus an
    // authority.
    return processUserNameBuilder(defaultValue, "config.common.role_specific.process.username",
      DEFAULT_PROCESS_USER_TEMPLATE_NAME)
      .authority(authority);
  }

  public static StringParamSpec roleSpecificProcessGroupName(String defaultValue, String authority) {
    return roleSpecificProcessGroupNameBuilder(defaultValue, authority).build();
  }

  public static StringParamSpec.Builder<?> roleSpecificProcessGroupNameBuilder(String defaultValue, String authority) {
    // Group counterpart: generic template name, role_specific prefix, plus authority.
    return processGroupNameBuilder(defaultValue, "config.common.role_specific.process.groupname",
      DEFAULT_PROCESS_GROUP_TEMPLATE_NAME)
      .authority(authority);
  }

  public static PathParamSpec processUserHomeDir(String directory) {
    // The template name is always hdfs_user_home_dir whatever the caller, and support is limited
    // to SERVICE_VERSIONS_SINCE_CDH4.
    return PathParamSpec.builder()
      .i18nKeyPrefix("config.common.process.user_home_dir")
      .templateName("hdfs_user_home_dir")
      .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH4)
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(directory)
      .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
      .required(true)
      .build();
  }

  public static BooleanParamSpec.Builder<?> processAutoRestartBuilder(boolean defaultValue) {
    // Required boolean whose default the caller picks, under PROCESS_AUTO_RESTART.
    return BooleanParamSpec.builder()
      .i18nKeyPrefix("config.common.process_auto_restart")
      .templateName(PROCESS_AUTO_RESTART)
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(defaultValue)
      .required(true);
  }

  public static NumericParamSpec.Builder<?> processStartSecsBuilder(long defaultValue) {
    // Start seconds with floor 0 and no ceiling; it is not marked required.
    return NumericParamSpec.builder()
      .i18nKeyPrefix("config.common.process_start_secs")
      .templateName(PROCESS_START_SECS)
      .defaultValue(defaultValue)
      .min(0L)
      .displayGroupKey(ADVANCED_DISPLAY_GROUP);
  }

  public static NumericParamSpec.Builder<?> processStartRetriesBuilder(long defaultValue) {
    // Start retries with floor 0 and no ceiling; a default of 0 is allowed.
    return NumericParamSpec.builder()
      .i18nKeyPrefix("config.common.process_start_retries")
      .templateName(PROCESS_START_RETRIES)
      .defaultValue(defaultValue)
      .min(0L)
      .displayGroupKey(ADVANCED_DISPLAY_GROUP);
  }


  public static BooleanParamSpec.Builder<?> processShouldMonitorBuilder() {
    // Required boolean defaulting to true, with no caller parameters.
    return BooleanParamSpec.builder()
      .i18nKeyPrefix("config.common.process_should_monitor")
      .templateName(PROCESS_SHOULD_MONITOR)
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true);
  }

    /**
   * Builds ParamSpec for all metric filtering, using the defined template and display names.
   */
  public static final MetricFilterParamSpec buildMetricFilterParamSpec(String authority) {
    // Builds the metric filter spec with a fixed template name, in the same monitoring group as
    // the audit specs, under the caller's authority.
    return MetricFilterParamSpec.builder()
        .i18nKeyPrefix("config.common.metric_filter")
        .templateName("monitoring_metric_filter")
        .displayGroupKey("label.filter.monitoring")
        .authority(authority)
        .build();
  }

  /**
   * Returns enable_wildcard parameterSpec, with default authority
   */
  public static BooleanParamSpec enableWildcard(String roleType, String templateName) {
    // Uses the literal AUTH_SERVICE_CONFIG, the same value as DEFAULT_AUTHORITY.
    return enableWildcard(roleType, templateName, "AUTH_SERVICE_CONFIG");
  }

  /**
   * Returns enable_wildcard parameterSpec of given authority
   */
  public static BooleanParamSpec enableWildcard(String roleType, String templateName, String authority) {
    // Sets the default to false before building; the builder alone leaves it unset.
    return getWildcardParamBuilder(roleType, templateName, authority).defaultValue(false).build();
  }

  /**
   * Returns parameterSpec builder, with default authority
   */
  public static BooleanParamSpec.Builder<?> getWildcardParamBuilder(String roleType, String templateName) {
    // Same literal default authority as enableWildcard.
    return getWildcardParamBuilder(roleType, templateName, "AUTH_SERVICE_CONFIG");
  }

  /**
   * Returns parameterSpec builder of given authority
   */
  public static BooleanParamSpec.Builder<?> getWildcardParamBuilder(String roleType, String templateName, String authority) {
    // Humanizes the role type string for both display and description and sets no default, so
    // callers of this builder choose one.
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.bind_wildcard")
        .displayNameArguments(Humanize.humanizeRoleType(roleType))
        .descriptionArguments(Humanize.humanizeRoleType(roleType))
        .displayGroupKey(PORTS_ADDRESSES_DISPLAY_GROUP)
        .templateName(templateName)
        .authority(authority);
  }

  public static BooleanParamSpec hdfsShortCircuit(Enum<?> roleTypeToEmitFor,
      boolean defaultValue) {
    // Uses the dfs_client_read_shortcircuit template name, supported only in
    // SERVICE_VERSIONS_SINCE_CDH4 under the dfs.client.read.shortcircuit property.
    return hdfsShortCircuit(roleTypeToEmitFor, defaultValue, "dfs_client_read_shortcircuit",
        ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH4, "dfs.client.read.shortcircuit"));
  }

  public static BooleanParamSpec hdfsShortCircuit(Enum<?> roleTypeToEmitFor,
      boolean defaultValue, String templateName, RangeMap<Release, String> supportedVersions) {
    // Wraps one role in a set and the boolean in a map covering SERVICE_ALL_VERSIONS_RANGE, so the
    // default does not vary by release.
    return hdfsShortCircuit(ImmutableSet.of(roleTypeToEmitFor),
        ImmutableRangeMap.<Release, Boolean>builder()
            .put(Constants.SERVICE_ALL_VERSIONS_RANGE, defaultValue).build(),
        templateName, supportedVersions);
  }

  public static BooleanParamSpec hdfsShortCircuit(Set<? extends Enum<?>> roleTypesToEmitFor,
    RangeMap<Release, Boolean> versionedDefaultValues, String templateName,
    RangeMap<Release, String> supportedVersions) {
    // Final form: versioned defaults, caller template name and property map, emitted only for the
    // given role types.
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.dfs_client_read_shortcircuit")
        .templateName(templateName)
        .supportedVersions(supportedVersions)
        .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
        .defaultValue(versionedDefaultValues)
        .roleTypesToEmitFor(roleTypesToEmitFor)
        .build();
  }

  public static StringListParamSpec ldapGroupMapping(String inFix) {
    // Guava converts an UpperCamel infix to lower_underscore. For example, FullAdmin gives the
    // i18n prefix config.scm.ldapFullAdminGroups and the template name ldap_full_admin_groups. The
    // list has no length cap beyond Integer.MAX_VALUE and defaults to empty.
    String templateInFix = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, inFix);
    return StringListParamSpec.builder()
        .i18nKeyPrefix(String.format("config.scm.ldap%sGroups", inFix))
        .templateName(String.format("ldap_%s_groups", templateInFix))
        .displayGroupKey(AUTH_DISPLAY_GROUP)
        .maxLen(Integer.MAX_VALUE)
        .defaultValue(Collections.<String>emptyList())
        .feature(ProductState.Feature.LDAP)
        .build();
  }

  /////////////////////////////////
  // stack collection configuration
  /////////////////////////////////

  public static final ParamSpecId<BooleanParamSpec> STACKS_COLLECTION_ENABLED =
      ParamSpecId.of("stacks_collection_enabled");

  /**
   * Required and off by default, with names generated from STACKS_COLLECTION_ENABLED.
   */
  public static final BooleanParamSpec.Builder<?> stacksCollectionEnabled() {
    return BooleanParamSpec.builder()
        .displayGroupKey(STACKS_COLLECTION_DISPLAY_GROUP_KEY)
        .supportVersionAndGenerateTemplateNames(STACKS_COLLECTION_ENABLED.getTemplateName())
        .defaultValue(false)
        .required(true);
  }

  public static final ParamSpecId<PathParamSpec> STACKS_COLLECTION_DIRECTORY =
      ParamSpecId.of("stacks_collection_directory");

  public static final PathParamSpec.Builder<?> stacksCollectionDirectory() {
    // Sets no default path; the caller supplies one.
    return PathParamSpec.builder()
        .displayGroupKey(STACKS_COLLECTION_DISPLAY_GROUP_KEY)
        .supportVersionAndGenerateTemplateNames(STACKS_COLLECTION_DIRECTORY.getTemplateName())
        .pathType(PathParamSpec.PathType.STACKS_DIR);
  }

  public static final ParamSpecId<DoubleParamSpec> STACKS_COLLECTION_FREQUENCY =
      ParamSpecId.of("stacks_collection_frequency");

  public static final DoubleParamSpec.Builder<?> stacksCollectionFrequency() {
    // Frequency in seconds with a default of 5.0 and a floor of 0.0.
    return DoubleParamSpec.builder()
        .displayGroupKey(STACKS_COLLECTION_DISPLAY_GROUP_KEY)
        .supportVersionAndGenerateTemplateNames(STACKS_COLLECTION_FREQUENCY.getTemplateName())
        .units(ParamUnits.SECONDS)
        .defaultValue(5.0)
        .min(0.0);
  }

  public static final ParamSpecId<NumericParamSpec> STACKS_COLLECTION_DATA_RETENTION =
      ParamSpecId.of("stacks_collection_data_retention");

  public static final NumericParamSpec.Builder<?> stacksCollectionDataRetention() {
    // Retention in bytes; the default of 100 × 1024 × 1024 is 104857600 bytes.
    return NumericParamSpec.builder()
        .displayGroupKey(STACKS_COLLECTION_DISPLAY_GROUP_KEY)
        .supportVersionAndGenerateTemplateNames(STACKS_COLLECTION_DATA_RETENTION.getTemplateName())
        .units(ParamUnits.BYTES)
        .defaultValue(100L * 1024 * 1024) // 100 MiB
        .min(0L);
  }

  public static final ParamSpecId<PathParamSpec> STACKS_COLLECTION_METHOD =
      ParamSpecId.of("stacks_collection_method");

  /**
   * Template name of the service principal specs; the role principal uses kerberos_role_princ_name
   * instead.
   */
  public static final String KERBEROS_PRINC_KEY = "kerberos_princ_name";

  /**
   * Method values callers may put in the valid set given to stacksCollectionMethod.
   */
  public static final String STACKS_COLLECTION_METHOD_JSTACK = "jstack";
  public static final String STACKS_COLLECTION_METHOD_SERVLET = "servlet";
  public static final String STACKS_COLLECTION_SERVLET_URL = "stacks_collection_servlet_url";

  public static final StringEnumParamSpec.Builder<?> stacksCollectionMethod(
      String defaultValue, Set<String> validValues) {
    // A null default or valid set throws NullPointerException. A default outside the set throws
    // IllegalStateException: default servlet with valid set {jstack} fails, and default jstack
    // with {jstack, servlet} passes.
    Preconditions.checkNotNull(defaultValue);
    Preconditions.checkNotNull(validValues);
    Preconditions.checkState(validValues.contains(defaultValue));
    return StringEnumParamSpec.builder()
        .displayGroupKey(STACKS_COLLECTION_DISPLAY_GROUP_KEY)
        .supportVersionAndGenerateTemplateNames(STACKS_COLLECTION_METHOD.getTemplateName())
        .defaultValue(defaultValue)
        .validValues(validValues);
  }

  public static NumericParamSpec dfsClientHedgedReadThreadpoolSize(
      Set<? extends Enum<?>> roleTypesToEmitFor, long defaultValue, String templateName,
      RangeMap<Release, String> supportedVersions) {
    // Optional pool size in [0, Long.MAX_VALUE], with the caller's default, template name and
    // property map.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.dfs_client_hedged_read_threadpool_size")
        .templateName(templateName)
        .roleTypesToEmitFor(roleTypesToEmitFor)
        .supportedVersions(supportedVersions)
        .required(false)
        .min(0L)
        .defaultValue(defaultValue)
        .max(Long.MAX_VALUE)
        .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
        .build();
  }

  public static NumericParamSpec dfsClientHedgedReadThresholdMillis(
      Set<? extends Enum<?>> roleTypesToEmitFor, long defaultDurationInMillis, String templateName,
      RangeMap<Release, String> supportedVersions) {
    // Same bounds as the pool size, in milliseconds, with the caller's threshold as the default.
    return NumericParamSpec.builder()
        .i18nKeyPrefix("config.common.dfs_client_hedged_read_threshold_millis")
        .templateName(templateName)
        .roleTypesToEmitFor(roleTypesToEmitFor)
        .supportedVersions(supportedVersions)
        .required(false)
        .min(0L)
        .defaultValue(defaultDurationInMillis)
        .max(Long.MAX_VALUE)
        .units(ParamUnits.MILLISECONDS)
        .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
        .build();
  }

  public static StringParamSpec serviceKerberosPrincipal(String defaultValue) {
    // Builds with a null authority.
    return serviceKerberosPrincipalBuilder(defaultValue).build();
  }

  public static StringParamSpec serviceKerberosPrincipal(String defaultValue, String authority) {
    // Builds with the caller's authority.
    return serviceKerberosPrincipalBuilder(defaultValue, authority).build();
  }

  public static StringParamSpec serviceKerberosPrincipal(String defaultValue,
      Range<Release> supportedVersions) {
    // Limits support to one release range and uses KERBEROS_PRINC_KEY; the authority is never set
    // on this path.
    return kerberosPrincNameBuilder(defaultValue,
        "config.common.service_kerberos_principal")
        .supportedVersions(supportedVersions)
        .templateName(KERBEROS_PRINC_KEY)
        .build();
  }

  public static StringParamSpec.Builder<?> serviceKerberosPrincipalBuilder(String defaultValue) {
    // Delegates with a null authority.
    return serviceKerberosPrincipalBuilder(defaultValue, null);
  }

  public static StringParamSpec.Builder<?> serviceKerberosPrincipalBuilder(String defaultValue, String authority) {
    // Service principal: shared base, KERBEROS_PRINC_KEY template, caller authority.
    return kerberosPrincNameBuilder(defaultValue,
        "config.common.service_kerberos_principal")
        .templateName(KERBEROS_PRINC_KEY)
        .authority(authority);
  }

  public static StringParamSpec roleKerberosPrincipal(String defaultValue, String roleType, String authority) {
    return roleKerberosPrincipalBuilder(defaultValue, roleType).authority(authority).build();
  }

  public static StringParamSpec.Builder<?> roleKerberosPrincipalBuilder(String defaultValue, String roleType) {
    // Role principal: role_kerberos_principal prefix, the role type in the description and a fixed
    // role template name.
    return kerberosPrincNameBuilder(defaultValue,
        "config.common.role_kerberos_principal")
        .descriptionArguments(roleType)
        .templateName("kerberos_role_princ_name");
  }

  public static StringParamSpec.Builder<?> kerberosPrincNameBuilder(String defaultValue, String i18nKeyPrefix) {
    // Common base for all principal specs: required, in the security group, with the caller's
    // default and i18n prefix.
    return StringParamSpec.builder()
        .displayGroupKey("config.common.security.display_group")
        .defaultValue(defaultValue)
        .i18nKeyPrefix(i18nKeyPrefix)
        .required(true);
  }

  public static BooleanParamSpec featureFlag(ProductState.Feature feature) {
    // The template name lowercases the feature's toString() with the default locale; for example,
    // a feature whose toString() is LDAP gives feature_flag_ldap. The spec is hidden and required,
    // and it defaults to feature.isEnabled(). It uses the ROLE_ADMIN authority, and changes are
    // marked as not increasing the config generation.
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.feature_flag")
        .displayNameArguments(feature.toString())
        .descriptionArguments(feature.toString())
        .templateName("feature_flag_" + feature.toString().toLowerCase())
        .displayGroupKey(ADVANCED_DISPLAY_GROUP)
        .authority("ROLE_ADMIN")
        .defaultValue(feature.isEnabled())
        .changesIncreaseConfigGeneration(false)
        .hidden(true)
        .required(true)
        .build();
  }
}
