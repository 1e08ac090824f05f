/*
 * Builds the log4j properties for a role as an ordered list of name/value configs. evaluateConfig
 * appends root logger, appender, console, release-specific, event-catching, extra-evaluator, audit
 * and safety-valve entries in a fixed order. It then collapses duplicate names so the last entry
 * for a name wins, and it can wrap every logger's appenders in a redactor. Subclasses supply the
 * logger prefix, root logger key, console and rolling-file appender details and the default
 * appender definitions, and they are created through the nested Builder, whose version-range maps
 * are fixed at construction. Values refer to each other with ${name} references, which
 * expandConfigs resolves before redaction.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractLog4JEvaluator extends AbstractGenericConfigEvaluator {
  static final String LOG_DIR = "log.dir";
  /**
   * Each *_VALUE constant is the ${name} reference to its property; for example, LOG_DIR_VALUE is
   * "${log.dir}", so entries can point at one another and be resolved by log4j or by
   * expandConfigs.
   */
  static final String LOG_DIR_VALUE = valueOfProp(LOG_DIR);
  static final String LOG_FILE = "log.file";
  static final String LOG_FILE_VALUE = valueOfProp(LOG_FILE);
  public static final String LOG_THRESHOLD = "log.threshold";
  static final String LOG_THRESHOLD_VALUE = valueOfProp(LOG_THRESHOLD);
  public static final String MAIN_LOGGER = "main.logger";
  static final String MAIN_LOGGER_VALUE = valueOfProp(MAIN_LOGGER);
  /**
   * Value of the root logger property, "${log.threshold},${main.logger}": the threshold level
   * followed by the rolling-file appender name that addLog4jRootLoggerConfigs stores under
   * main.logger.
   */
  static final String ROOT_LOGGER = String.format("%s,%s", LOG_THRESHOLD_VALUE, MAIN_LOGGER_VALUE);
  /**
   * Key of the property holding ROOT_LOGGER when the Builder sets no other name; the root logger
   * entry itself is set to a reference to this property.
   */
  public static final String DEFAULT_ROOT_LOGGER_NAME = "root.logger";
  static final String MAX_FILE_SIZE = "max.log.file.size";
  static final String MAX_FILE_SIZE_VALUE = valueOfProp(MAX_FILE_SIZE);
  static final String MAX_BACKUP_INDEX = "max.log.file.backup.index";
  static final String MAX_BACKUP_INDEX_VALUE = valueOfProp(MAX_BACKUP_INDEX);
  public static final String CONSOLE_APPENDER = "console";
  private static final String EVENT_APPENDER = "hadoop.event.appender";
  static final String EVENT_COUNTER_APPENDER_NAME = "log4j.appender.EventCounter";
  /**
   * Keyed by the service release's major version number, boxed as Long to match the lookup in
   * addLog4jRootLoggerConfigs; versions 4 through 7 share one class name.
   */
  static final Map<Long, String> EVENT_COUNTER_APPENDER_CLASS
          = ImmutableMap.<Long, String>builder()
           .put(3L, "org.apache.hadoop.metrics.jvm.EventCounter")
           .put(-3L, "org.apache.hadoop.metrics.jvm.EventCounter")
           .put(4L, "org.apache.hadoop.log.metrics.EventCounter")
           .put(5L, "org.apache.hadoop.log.metrics.EventCounter")
           .put(6L, "org.apache.hadoop.log.metrics.EventCounter")
           .put(7L, "org.apache.hadoop.log.metrics.EventCounter")
           .build();
  /**
   * Static event-catching entries added by addEventConfigs: one logger is limited to FATAL, and
   * the EventCatcher appender named in the root logger gets its class.
   */
  static final Map<String, String> EVENT_DEFINITIONS = ImmutableMap.of(
      "log4j.logger.com.cloudera.cmf.event.shaded.org.apache.avro.ipc", "FATAL",
      "log4j.appender.EventCatcher",
      "com.wellerix.cmf.eventcatcher.client.logs.ExceptionForwarderAppender");
  /**
   * Property that receives the log event retry frequency parameter in addEventConfigs.
   */
  private static final String EVENTCATCHER_RETRY_INTERVAL =
      "log4j.appender.EventCatcher.retryInterval";

  static final String HADOOP_SECURITY_LOGGER = "hadoop.security.logger";
  private static final String HADOOP_SECURITY_LOGGER_DISABLED = "INFO,NullAppender";
  private static final String HADOOP_SECURITY_LOGGER_ENABLED = "INFO,RFAS";

  /**
   * Security logger defaults: the logger goes to NullAppender unless replaceSecurityLogger appends
   * the INFO,RFAS value, which then wins in removeDuplicateConfigs; RFAS writes rolling files
   * under ${log.dir}.
   */
  static final Map<String, String> HADOOP_SECURITY_PROPERTIES =
      ImmutableMap.<String, String>builder()
          .put(HADOOP_SECURITY_LOGGER, HADOOP_SECURITY_LOGGER_DISABLED)
          .put("hadoop.security.log.maxfilesize", "256MB")
          .put("hadoop.security.log.maxbackupindex", "20")
          .put("log4j.category.SecurityLogger", "${hadoop.security.logger}")
          .put("log4j.additivity.SecurityLogger", "false")
          .put("hadoop.security.log.file", "SecurityAuth-${user.name}.audit")
          .put("log4j.appender.RFAS", "org.apache.log4j.RollingFileAppender")
          .put("log4j.appender.RFAS.File", "${log.dir}/${hadoop.security.log.file}")
          .put("log4j.appender.RFAS.layout", "org.apache.log4j.PatternLayout")
          .put("log4j.appender.RFAS.layout.ConversionPattern", "%d{ISO8601} %p %c: %m%n")
          .put("log4j.appender.RFAS.MaxFileSize", "${hadoop.security.log.maxfilesize}")
          .put("log4j.appender.RFAS.MaxBackupIndex",
              "${hadoop.security.log.maxbackupindex}")
          .build();

  /**
   * Routes the HDFS NameNode audit logger to the Navigator appender only; additivity false keeps
   * these lines out of the root logger's appenders.
   */
  @VisibleForTesting
  static final Map<String, String> NAVIGATOR_HDFS_DEFINITIONS = ImmutableMap.of(
      "log4j.appender.Navigator",
          "com.wellerix.navigator.audit.hdfs.NavigatorLog4jAppender",
      "log4j.logger.org.apache.hadoop.hdfs.server.namenode.FSNamesystem.audit",
            "INFO, Navigator",
        "log4j.additivity.org.apache.hadoop.hdfs.server.namenode.FSNamesystem.audit",
            "false");
  /**
   * HBase counterpart: SecurityLogger output is sent at TRACE to the Navigator appender only,
   * again without additivity.
   */
  private static final Map<String, String> NAVIGATOR_HBASE_DEFINITIONS = ImmutableMap.of(
      "log4j.appender.Navigator",
          "com.wellerix.navigator.audit.hbase.HBaseAuditAppender",
      "log4j.logger.SecurityLogger",
          "TRACE, Navigator",
        "log4j.additivity.SecurityLogger",
          "false");
  /**
   * Audit definitions keyed by role type name, with both HBase roles sharing one map; a role type
   * with no entry makes useNavigator return false.
   */
  private static final Map<String, Map<String, String> > NAVIGATOR_ROLE_DEFINITIONS =
        ImmutableMap.<String, Map<String, String> >builder()
      .put(HbaseServiceHandler.RoleNames.MASTER.toString(), NAVIGATOR_HBASE_DEFINITIONS)
      .put(HbaseServiceHandler.RoleNames.REGIONSERVER.toString(), NAVIGATOR_HBASE_DEFINITIONS)
      .put(HdfsServiceHandler.RoleNames.NAMENODE.toString(), NAVIGATOR_HDFS_DEFINITIONS)
      .build();

  /**
   * Per-service-type enabled flag read by useNavigator; a service type with no entry is treated as
   * disabled.
   */
  private static final Map<String, BooleanParamSpec> NAVIGATOR_ENABLED_PARAMS =
      ImmutableMap.<String, BooleanParamSpec>builder()
      .put("HBASE", HbaseParams.NAVIGATOR_COLLECTION_ENABLED)
      .put("HDFS", HdfsParams.NAVIGATOR_COLLECTION_ENABLED)
      .put("SENTRY", SentryParams.NAVIGATOR_COLLECTION_ENABLED)
      .put("SOLR", SolrParams.NAVIGATOR_COLLECTION_ENABLED)
      .build();

  /**
   * Role types whose root logger gets a ${hadoop.event.appender} reference, set to an empty value,
   * instead of the fixed EventCatcher appender.
   */
  private static final Set<? extends Enum<?> > ROLE_TYPES_WITH_CHILDREN = ImmutableSet.of(
            MapReduceServiceHandler.RoleNames.TASKTRACKER,
            YarnServiceHandler.RoleNames.NODEMANAGER);

  private final Map<String, String> defaultAuditConfigs;
  /**
   * Extra configs per service release; evaluateConfig looks them up by the service version, and a
   * version outside every range adds nothing.
   */
  private final RangeMap<Release, Map<String, String> > additionalConfigs;
  /**
   * Appender definitions per release, taken either from the Builder or from the subclass default.
   */
  private final RangeMap<Release, Map<String, String> > appenderDefinition;
  protected String rootLoggerPropertyName;
  /**
   * Evaluators whose output is appended after the event configs, or after the console definition
   * on the gateway path.
   */
  private final Iterable<? extends GenericConfigEvaluator> additionalEvaluators;
  /**
   * Matches ${name} where the name has no $, { or }, with the name in group 1. For "${a${b}}" only
   * the inner "${b}" matches, so nested references resolve innermost first.
   */
  protected static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^\\$\\{\\}]+)\\}");

  /**
   * Class names that registerRedactor writes into each redactor's appender and policy entries.
   */
  @VisibleForTesting
  static final String RA_CLASS = "org.cloudera.log4j.redactor.RedactorAppender";
  @VisibleForTesting
  static final String RP_CLASS = "org.cloudera.log4j.redactor.RedactorPolicy";

  /**
   * Redactor appender name used for the root logger; other loggers get redactor1, redactor2 and so
   * on.
   */
  public static final String REDACTOR_FOR_ROOT_LOGGER = "redactorForRootLogger";

  /**
   * Both version-range maps are built here, so overlapping Builder ranges fail now with Guava's
   * IllegalArgumentException. The parent is given null for both of its arguments.
   */
  protected AbstractLog4JEvaluator(  Builder<?> builder) {
    super(null, null);
    // A null name from the Builder falls back to root.logger.
    rootLoggerPropertyName = builder.rootLoggerPropertyName == null
        ? DEFAULT_ROOT_LOGGER_NAME : builder.rootLoggerPropertyName;
    defaultAuditConfigs = builder.defaultAuditConfigs;
    additionalConfigs = builder.additionalConfigsBuilder.build();
    additionalEvaluators = builder.additionalEvaluators;
    RangeMap<Release, Map<String, String>> appenderDefinitions = builder.appenderDefinitionBuilder.build();
    if (appenderDefinitions.asMapOfRanges().isEmpty()) {
      // This call runs before the subclass constructor body, so an implementation can rely only on
      // static state.
      appenderDefinition = getDefaultAppenderDefinitions();
    } else {
      // span() is the smallest range enclosing all entries, so explicit definitions must reach
      // exactly the outer bounds of the all-versions range.
      Preconditions.checkArgument(appenderDefinitions.span().equals(Constants.SERVICE_ALL_VERSIONS_RANGE));
      appenderDefinition = appenderDefinitions;
    }
  }

  /**
   * Used when the Builder supplies no appender definition; addAppenderConfigs consults the
   * returned map with the service version.
   */
  protected abstract RangeMap<Release, Map<String, String> > getDefaultAppenderDefinitions();


  /**
   * Collects settings for a subclass evaluator; subclasses implement build() and pass this builder
   * to the protected constructor. Range entries accumulate across calls, and the scalar settings
   * keep their last value, except defaultAuditConfigs, which can be set only once.
   */
  public static abstract class Builder<T extends AbstractLog4JEvaluator> {
    private Map<String, String> defaultAuditConfigs;
    private ImmutableRangeMap.Builder<Release, Map<String, String> > additionalConfigsBuilder =
        ImmutableRangeMap.builder();
    private ImmutableRangeMap.Builder<Release, Map<String, String> > appenderDefinitionBuilder =
        ImmutableRangeMap.builder();
    private String rootLoggerPropertyName;
    private Iterable<? extends GenericConfigEvaluator> additionalEvaluators = ImmutableList.of();

    protected Builder() {
    }

    /**
     * A second call throws IllegalStateException. The map is applied only when audit collection is
     * not in use.
     */
    public Builder<T> defaultAuditConfigs(Map<String, String> defaultAuditConfigs) {
      Preconditions.checkState(this.defaultAuditConfigs == null);
      this.defaultAuditConfigs = defaultAuditConfigs;
      return this;
    }

    /**
     * Adds configs for one release range; ranges may not overlap, which the constructor's build
     * enforces.
     */
    public Builder<T> addConfigs(Range<Release> release, Map<String, String> additionalConfigs) {
      additionalConfigsBuilder.put(release, additionalConfigs);
      return this;
    }

    /**
     * Uses the all-versions range, so it overlaps any other addConfigs range added to the same
     * builder.
     */
    public Builder<T> addConfigs(Map<String, String> additionalConfigs) {
      additionalConfigsBuilder.put(Constants.SERVICE_ALL_VERSIONS_RANGE, additionalConfigs);
      return this;
    }

    /**
     * Covers every version, so it satisfies the constructor's span check on its own.
     */
    public Builder<T> appenderDefinition(Map<String, String> appenderDefinition) {
      appenderDefinitionBuilder.put(Constants.SERVICE_ALL_VERSIONS_RANGE, appenderDefinition);
      return this;
    }

    public Builder<T> appenderDefinition(Range<Release> release, Map<String, String> appenderDefinition) {
      appenderDefinitionBuilder.put(release, appenderDefinition);
      return this;
    }

    public Builder<T> rootLoggerPropertyName(String rootLoggerPropertyName) {
      this.rootLoggerPropertyName = rootLoggerPropertyName;
      return this;
    }

    /**
     * Replaces any earlier evaluators rather than appending to them; a null argument is rejected.
     */
    public Builder<T> addEvaluators(Iterable<? extends GenericConfigEvaluator> evaluators) {
      Preconditions.checkNotNull(evaluators);
      this.additionalEvaluators = evaluators;
      return this;
    }

    public abstract T build();

    public String getRootLoggerPropertyName() {
      return rootLoggerPropertyName;
    }
  }

  /**
   * Expand ${...} references to other configs in the map.
   * @param configMap Map of all configs
   * @return a map with the configs expanded
   */
  @VisibleForTesting
  Map<String, EvaluatedConfig> expandConfigs(Map<String, EvaluatedConfig> configMap) {
    // Keys keep their original order, and each value is rewritten pass by pass until a pass
    // replaces nothing. Example: a = "${b}", b = "${c}", c = "z": pass one gives "${c}", pass two
    // gives "z", and pass three finds no reference and stops.
    Map<String, EvaluatedConfig> newConfigMap = Maps.newLinkedHashMap();
    for (String key : configMap.keySet()) {
      String value = configMap.get(key).getValue();
      boolean replaced;
      boolean everReplaced = false;
      do {
        // A fresh buffer is used on each pass; when nothing is replaced it is dropped and value
        // keeps its previous text.
        StringBuffer replacementTextBuffer = new StringBuffer();
        Matcher m = VAR_PATTERN.matcher(value);
        replaced = false;
        while (m.find()) {
          String variableReference = m.group(1);
          String replacementText;
          EvaluatedConfig expandedReference = configMap.get(variableReference);
          // Self-references, references to names that are not in the map, and references to
          // names that refer back to themselves without passing through this key (k -> ${a},
          // a -> ${a}) are written back verbatim, so the loop cannot keep replacing forever.
          if (expandedReference == null || variableReference.equals(key)
              || isOnReferenceCycle(variableReference, key, configMap)) {
            // Keep the original text we saw in the match
            replacementText = "${" + variableReference + "}";
          } else {
            // The referenced entry's raw value is inserted; any references inside it are handled
            // by the next pass.
            replacementText = expandedReference.getValue();
            replaced = true;
            everReplaced = true;
          }
          // quoteReplacement keeps $ and \ in values literal, so they are not read as group
          // references.
          m.appendReplacement(replacementTextBuffer,
              Matcher.quoteReplacement(replacementText));
        }
        if (replaced) {
          m.appendTail(replacementTextBuffer);
          value = replacementTextBuffer.toString();
        }
        // If we replaced something this time, try again to catch nested references
      } while (replaced);

      if (everReplaced) {
        // A new EvaluatedConfig under the same name carries the expanded value.
        newConfigMap.put(key, new EvaluatedConfig(key, value));
      } else {
        // Just use the original...we didn't change anything so no sense making
        // a new one
        newConfigMap.put(key, configMap.get(key));
      }
    }

    return newConfigMap;
    }

  /**
   * Walks depth first from name through the references in each value and reports true when some
   * reachable value points back to name. References to key are not followed, so a loop that passes
   * through key does not count, and names missing from the map are skipped. Example: with a =
   * "${b}" and b = "${a}", expanding k = "${a}" goes from a to b, whose value names a, so k keeps
   * "${a}".
   */
  private static boolean isOnReferenceCycle(String name, String key,
      Map<String, EvaluatedConfig> configMap) {
    Set<String> visited = Sets.newHashSet();
    List<String> pending = Lists.newArrayList(name);
    while (!pending.isEmpty()) {
      EvaluatedConfig config = configMap.get(pending.remove(pending.size() - 1));
      if (config == null) {
        continue;
      }
      Matcher m = VAR_PATTERN.matcher(config.getValue());
      while (m.find()) {
        String ref = m.group(1);
        // When a itself is the key being expanded, b's reference to a is skipped, so b's value is
        // substituted into a, giving "${a}", which the next pass keeps as a self-reference.
        if (ref.equals(name)) {
          return true;
        }
        // The visited set stops a name from being queued twice, so the walk ends on any finite
        // map.
        if (!ref.equals(key) && visited.add(ref)) {
          pending.add(ref);
        }
      }
    }
    return false;
  }

  /**
   * Add redaction-related configs.
   *
   * @param configMap Map of all configs
   * @param loggerKey Which logger
   * @param redactorName Name for redactor appender
   * @param redactionPolicy Redaction policy
   * @param logAppenders Current appender value for logger
   * @return true if any redaction config created
   * @throws ConfigGenException on a variable reference
   */
  protected boolean addLogRedaction(Map<String, EvaluatedConfig> configMap, String loggerKey,
                                    String redactorName, String redactionPolicy,
                                    String logAppenders)
  throws ConfigGenException {
    // Empty inputs are rejected with IllegalArgumentException before anything is written.
    Preconditions.checkArgument(!logAppenders.isEmpty(), "Empty appenders");
    Preconditions.checkArgument(!redactorName.isEmpty(), "Empty redactor name");
    Preconditions.checkArgument(!redactionPolicy.isEmpty(), "No redaction?");
    // Values must already be expanded. redactConfigs runs expandConfigs first, so any reference
    // left here is one that expandConfigs kept in place, such as an unknown name or a cycle.
    if (VAR_PATTERN.matcher(logAppenders).find()) {
        // Detected a variable reference
        throw new ConfigGenException("Log4j appender line \"" + logAppenders + "\" contains bad variable references");
    }

    // A log4j logger value is a level followed by comma-separated appenders.
    int commaPos = logAppenders.indexOf(',');
    if (commaPos == -1) {
      // No appenders after the level -- don't redact
      return false;
    }
    // Example: "INFO, RFA, console" gives appender refs "RFA, console", and the logger value
    // becomes "INFO, RFA, console, redactor1".
    String appenderRefs = logAppenders.substring(commaPos + 1).trim();
    // The redactor entries are written before the logger entry, so a key collision throws before
    // the logger is changed.
    registerRedactor(configMap, redactorName, appenderRefs, redactionPolicy);
    configMap.put(loggerKey, new EvaluatedConfig(loggerKey, logAppenders + ", " + redactorName));
    return true;
  }

   /**
   * Add configs for a redactor
   *
   * @param configMap Map of all configs
   * @param redactorName Name for redactor appender
   * @param appenderRefs Appenders to include
   * @param redactionPolicy Redaction policy
   * @throws ConfigGenException if any new configs are already defined
   */
  protected void registerRedactor(Map<String, EvaluatedConfig> configMap, String redactorName,
                                  String appenderRefs, String redactionPolicy)
  throws ConfigGenException {
    // For redactor1 the four keys are log4j.appender.redactor1 and the same key with
    // .appenderRefs, .policy and .policy.rules appended.
    String keyRedact = "log4j.appender." + redactorName;
    String keyRef = keyRedact + ".appenderRefs";
    String keyPol = keyRedact + ".policy";
    String keyRule = keyPol + ".rules";

    for (String keyAttr : Arrays.asList(keyRedact, keyRef, keyPol, keyRule)) {
      // An existing entry under any of the four keys aborts generation instead of being
      // overwritten.
      if (configMap.get(keyAttr) != null) {
        throw new ConfigGenException("The log4j property \"" + keyAttr + " = " +
            configMap.get(keyAttr) +  "\" cannot be specified; it interferes with log redaction");

      }
    }

    configMap.put(keyRedact, new EvaluatedConfig(keyRedact, RA_CLASS));
    configMap.put(keyRef, new EvaluatedConfig(keyRef, appenderRefs));
    configMap.put(keyPol, new EvaluatedConfig(keyPol, RP_CLASS));
    configMap.put(keyRule, new EvaluatedConfig(keyRule, redactionPolicy));
  }

  /**
   * Add redactors to the loggers and the root logger.
   *
   * @param configMap Map of all configs
   * @param redactionPolicy Redaction policy
   * @return configs with redaction
   * @throws ConfigGenException on a variable reference
   */
  @VisibleForTesting
  protected Map<String, EvaluatedConfig> redactConfigs(Map<String, EvaluatedConfig> configMap,
                                                       String redactionPolicy)
  throws ConfigGenException {
    // A null or empty policy means redaction is off, and the map is returned as is, without
    // expansion.
    if (redactionPolicy == null || redactionPolicy.isEmpty()) {
      return configMap;
    }

    // Checked before expansion, because the root logger's value is read at the end.
    if (configMap.get(getRootLogger()) == null) {
      throw new ConfigGenException("Root logger not found!");
    }

    // Expand configs so appender values contain no variable references
    configMap = expandConfigs(configMap);

    // A new map is built so that each logger's redactor entries come right after the entries
    // before it and ahead of later keys.
    Map<String, EvaluatedConfig> newConfigMap = Maps.newLinkedHashMap();
    // The number advances only when a logger is actually redacted, so level-only loggers leave no
    // gaps: redactor1, redactor2, and so on.
    int redactorNumber = 1;
    for (String key : configMap.keySet()) {
      // Keys under the subclass's logger prefix are treated as loggers; every other key is copied
      // unchanged.
      if (key.startsWith(getLoggerPrefix())) {
        String appender = configMap.get(key).getValue();
        // All loggers
        boolean didRedaction =
          addLogRedaction(newConfigMap, key, "redactor" + String.valueOf(redactorNumber),
                          redactionPolicy, appender);
        if (didRedaction) {
          redactorNumber++;
          // addLogRedaction has already stored the rewritten logger, so the copy below is skipped.
          continue;
        }
      }
      newConfigMap.put(key, configMap.get(key));
    }

    // Finally, process the root logger
    String rootAppenders = configMap.get(getRootLogger()).getValue();
    // The return value is ignored, so a root logger with only a level gets no redactor. Putting
    // the existing root key again keeps its earlier position in the linked map.
    addLogRedaction(newConfigMap, getRootLogger(), REDACTOR_FOR_ROOT_LOGGER,
        redactionPolicy, rootAppenders);

    return newConfigMap;
  }


  /**
   * Console appender entries, added on both the role path and the gateway path.
   */
  protected abstract Map<String, String> getConsoleDefinition();

  /**
   * Key prefix shared by named loggers; redactConfigs uses it to find them.
   */
  protected abstract String getLoggerPrefix();

  /**
   * Key of the root logger entry itself, whose value refers to the root logger property.
   */
  protected abstract String getRootLogger();

  /**
   * Add headers for the service being processed.  The default has no headers.
   * @param evaluatedConfigs List to add the headers to
   * @param service Service being processed
   */
  protected void addHeaders(List<EvaluatedConfig> evaluatedConfigs, DbService service) {}

  /**
   * Add the configs for the specific service being processed.  The default has no additional
   * properties.
   * @param evaluatedConfigs List to add the properties to
   * @param ctx Evaluation context
   * @throws ConfigGenException if an error pertaining to config is encountered
   */
  protected void addProperties(List<EvaluatedConfig> evaluatedConfigs, ConfigEvaluationContext ctx)
      throws ConfigGenException {}

  /**
   * Entries are appended in precedence order, and removeDuplicateConfigs keeps the last value per
   * name. Later steps therefore override earlier ones: generated defaults, then release configs,
   * events, extra evaluators, default audit configs, the user's safety valve and finally the audit
   * configs. The non-gateway path dereferences the role, so the role must be non-null there.
   */
  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx, String propertyName)
      throws ConfigGenException  {
    ServiceDataProvider sdp = ctx.getSdp();
    DbService service = ctx.getService();
    DbRole role = ctx.getRole();
    RoleHandler rh = ctx.getRh();
    Map<String, Object> configs = ctx.getConfigs();

    List<EvaluatedConfig> evaluatedConfigs = Lists.newLinkedList();
    ConfigSpec cs = rh.getConfigSpec();

    // Headers and subclass properties come first on both paths, so any later step can override
    // them.
    addHeaders(evaluatedConfigs, service);
    addProperties(evaluatedConfigs, ctx);

    // Gateway roles get console-only logging and skip redaction, event catching and audit
    // settings.
    if (rh instanceof AbstractGatewayRoleHandler) {
      return getGatewayConfigs(ctx, configs, evaluatedConfigs, cs);
    }

    String redactionPolicy = null;
    List<EvaluatedConfig> redactEnabled =
      CoreConfigFileDefinitions.REDACTION_POLICY_ENABLED_EVALUATOR.evaluateConfig(ctx);
    // Redaction is on only when the evaluator yields exactly one value equal to "true"; more than
    // one value makes getOnlyElement throw.
    if (redactEnabled != null &&
        !redactEnabled.isEmpty() &&
        Iterables.getOnlyElement(redactEnabled).getValue().equals("true")) {
      // This rules file path becomes each redactor's policy.rules value.
      redactionPolicy = "{{CMF_CONF_DIR}}/redaction-rules.json";
    }

    Map<String, Object> eventConfigs = getEventConfigs(sdp, role, rh, configs);
    // A null event map means event catching is off for this role.
    boolean catchEvents = eventConfigs != null;
    addLog4jRootLoggerConfigs(evaluatedConfigs, ctx, catchEvents);
    addAppenderConfigs(evaluatedConfigs, configs, cs, rh, role, redactionPolicy);

    addEvaluatedConfigs(evaluatedConfigs, getConsoleDefinition());
    // A service version that falls in no range yields null and adds nothing.
    Map<String, String> additionalConfigsForRelease =
      additionalConfigs.get(service.getServiceVersion());
    if (additionalConfigsForRelease != null) {
      addEvaluatedConfigs(evaluatedConfigs, additionalConfigsForRelease);
      // The security logger value just added is the disabled one; replaceSecurityLogger may append
      // the enabled value after it.
      if (additionalConfigsForRelease.containsKey(HADOOP_SECURITY_LOGGER)) {
        replaceSecurityLogger(ctx, evaluatedConfigs);
      }
    }
    if (catchEvents) {
      // Event properties depend on the role
      addEventConfigs(evaluatedConfigs, eventConfigs, configs, rh);
    }
    includeAdditionalEvaluators(evaluatedConfigs, ctx);

    // Decided once, because both the default-audit branch and the audit branch depend on it.
    boolean useNavigator = useNavigator(role, configs);
    if (!useNavigator && defaultAuditConfigs != null) {
      addEvaluatedConfigs(evaluatedConfigs, defaultAuditConfigs);
      // Same override as above, applied after the default audit configs have put back the disabled
      // value.
      if (defaultAuditConfigs.containsKey(HADOOP_SECURITY_LOGGER)) {
        replaceSecurityLogger(ctx, evaluatedConfigs);
      }
    }

    // User entries from log4j_safety_valve come after the generated ones and so override them,
    // except for the audit configs added below.
    ConfigEvaluatorHelpers.addPropertiesSafetyValve("log4j_safety_valve",
                                                    evaluatedConfigs,
                                                    ctx,
                                                    cs);

    if (useNavigator) {
      // Added after the safety valve so these audit configs take precedence
      addAuditConfigs(evaluatedConfigs, role, configs);
    }

    // The last value per name wins, and keys stay in the order of their first appearance.
    Map<String, EvaluatedConfig> configMap = removeDuplicateConfigs(evaluatedConfigs);
    configMap = redactConfigs(configMap, redactionPolicy);

    return Lists.newArrayList(configMap.values());
  }

  /**
   * Change the hadoop.security.logger appender config to value of security_logger_enabled
   * paramspec.
   * @param ctx Evaluation context
   * @param evaluatedConfigs List to modify
   * @throws ConfigGenException on error evaluating paramspec
   */
  private void replaceSecurityLogger(ConfigEvaluationContext ctx,
                                     List<EvaluatedConfig> evaluatedConfigs)
  throws ConfigGenException {
    // Runs right after a map containing HADOOP_SECURITY_LOGGER was added, so the appended
    // INFO,RFAS entry comes later and wins in removeDuplicateConfigs. When the parameter is false
    // or absent, the disabled value stays.
    List<EvaluatedConfig> securityLoggerEnabled =
      CoreConfigFileDefinitions.SECURITY_LOGGER_ENABLED_EVALUATOR.evaluateConfig(ctx);
    if (securityLoggerEnabled != null && !securityLoggerEnabled.isEmpty()) {
      try {
        boolean value = SecurityParams.SECURITY_LOGGER_ENABLED.parse(
          Iterables.getOnlyElement(securityLoggerEnabled).getValue());
        if (value) {
          evaluatedConfigs.add(new EvaluatedConfig(HADOOP_SECURITY_LOGGER, HADOOP_SECURITY_LOGGER_ENABLED));
        }
      } catch (ParamParseException e) {
        // A parse failure is rethrown as a config error that includes the original exception text.
        throw new ConfigGenException("Could not parse param security_logger_enabled: " + e);
      }
    }
  }

  /**
   * The root logger is a reference to the root logger property, and that property is
   * "<threshold>,console"; a threshold of INFO gives "INFO,console". This path returns the list
   * without duplicate removal, so repeated names stay in it.
   */
  protected List<EvaluatedConfig> getGatewayConfigs(ConfigEvaluationContext ctx,
      Map<String, Object> configs, List<EvaluatedConfig> evaluatedConfigs, ConfigSpec cs)
          throws ConfigGenException {
    evaluatedConfigs.add(new EvaluatedConfig(getRootLogger(), valueOfProp(rootLoggerPropertyName)));
    String logThreshold = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "log_threshold");

    evaluatedConfigs.add(new EvaluatedConfig(rootLoggerPropertyName,
        logThreshold + "," + CONSOLE_APPENDER));
    addEvaluatedConfigs(evaluatedConfigs, getConsoleDefinition());
    includeAdditionalEvaluators(evaluatedConfigs, ctx);
    ConfigEvaluatorHelpers.addPropertiesSafetyValve("log4j_safety_valve",
        evaluatedConfigs, ctx, cs);
    return evaluatedConfigs;
  }

  protected void includeAdditionalEvaluators(List<EvaluatedConfig> evaluatedConfigs,
      ConfigEvaluationContext ctx) throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Each evaluator's output is appended in iteration order after the entries already in the
    // list.
    for (GenericConfigEvaluator eval: additionalEvaluators) {
      evaluatedConfigs.addAll(eval.evaluateConfig(ctx));
    }
  }

  /**
   * Returns the management service's event-catching properties for the role, or null when the role
   * is null, there is no management handler, or catching is disabled.
   */
  protected Map<String, Object> getEventConfigs(
      ServiceDataProvider sdp, DbRole role, RoleHandler rh,
      Map<String, Object> configs) throws ConfigGenException {
    MgmtServiceHandler mgmtServiceHandler =
        sdp.getServiceHandlerRegistry().getMgmtHandler();

    ConfigSpec serviceConfigSpec = rh.getServiceHandler().getConfigSpec();
    // catch_events counts only when the key is present in configs. Its value is then read through
    // the service's config spec and parsed with Boolean.parseBoolean, so anything other than
    // "true" in any case means off.
    boolean catchEvents = !configs.containsKey("catch_events") ?
        false :
        Boolean.parseBoolean(ConfigEvaluatorHelpers.getParamSpecValue(serviceConfigSpec,
                                                                      configs,
                                                                      "catch_events"));
    if (role != null && mgmtServiceHandler != null && catchEvents) {
      return mgmtServiceHandler.getEventCatchingProps(role);
    } else {
      return null;
    }
  }

  /**
   * Add the appender-specific configs.
   * The generic ones (like logging thresholds) are already added at this point.
   *
   * @param evaluatedConfigs List of configs to add
   * @param configs Context config
   * @param cs ConfigSpec for service handler
   * @param rh Role handler
   * @param role Role we are evaluating for
   * @param redactionPolicy Filename of redaction policy
   * @throws ConfigGenException for configs that cannot be evaluated
   */
  protected abstract void addExtraAppenderConfigs(List<EvaluatedConfig> evaluatedConfigs,
      Map<String, Object> configs, ConfigSpec cs, RoleHandler rh, DbRole role,
      String redactionPolicy)
  throws ConfigGenException;

  /**
   * Final so the order holds for every subclass: subclass appender entries first, then size and
   * backup index, then the release's appender definition, whose entries override earlier entries
   * of the same name.
   */
  protected final void addAppenderConfigs(List<EvaluatedConfig> evaluatedConfigs,
      Map<String, Object> configs, ConfigSpec cs, RoleHandler rh, DbRole role,
      String redactionPolicy)
    throws ConfigGenException {
    addExtraAppenderConfigs(evaluatedConfigs, configs, cs, rh, role, redactionPolicy);
    setMaxLogFileSize(evaluatedConfigs, configs, cs);
    setMaxBackupIndex(evaluatedConfigs, configs, cs);

    addEvaluatedConfigs(evaluatedConfigs, appenderDefinition.get(role.getService().getServiceVersion()));
  }

  /**
   * Subclasses can rename the property that receives the backup index.
   */
  protected String getMaxBackupIndexPropName() {
    return MAX_BACKUP_INDEX;
  }

  /**
   * Subclasses can rename the property that receives the maximum file size.
   */
  protected String getMaxFileSizePropName() {
    return MAX_FILE_SIZE;
  }

  protected void setMaxBackupIndex(List<EvaluatedConfig> evaluatedConfigs,
      Map<String, Object> configs, ConfigSpec cs)
      throws ConfigGenException {
    // Added only when the role's config spec defines max_log_backup_index.
    if (cs.getParam("max_log_backup_index") != null) {
      String maxBackupIndex = ConfigEvaluatorHelpers.getParamSpecValue(cs,
                                                                       configs,
                                                                       "max_log_backup_index");
      evaluatedConfigs
          .add(new EvaluatedConfig(getMaxBackupIndexPropName(), maxBackupIndex));
    }
  }

  protected void setMaxLogFileSize(List<EvaluatedConfig> evaluatedConfigs,
      Map<String, Object> configs, ConfigSpec cs) throws ConfigGenException {
    String maxLogSize;
    if (cs.getParam("max_log_size") != null) {
      maxLogSize = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs,
                                                            "max_log_size");
      // The parameter is a number of megabytes, so 200 becomes "200MB"; nothing is added when the
      // spec lacks max_log_size.
      evaluatedConfigs.add(new EvaluatedConfig(getMaxFileSizePropName(), maxLogSize + "MB"));
    }
  }


  /**
   * Writes log.threshold, main.logger and the root logger property, then sets the root logger to a
   * reference to that property plus any extra appenders. Example: an HDFS role with event catching
   * that is not a TaskTracker or NodeManager gets "${root.logger},EventCounter,EventCatcher". With
   * threshold INFO and a rolling appender named RFA, this expands to
   * "INFO,RFA,EventCounter,EventCatcher".
   */
  protected void addLog4jRootLoggerConfigs(List<EvaluatedConfig> evaluatedConfigs,
                                           ConfigEvaluationContext ctx,
                                           boolean catchEvents)
    throws ConfigGenException {

        DbRole role = ctx.getRole();
        RoleHandler rh = ctx.getRh();
        Map<String, Object> configs = ctx.getConfigs();

        ConfigSpec cs = rh.getConfigSpec();
        String logThreshold = ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "log_threshold");

        // Add the configs


        evaluatedConfigs.add(new EvaluatedConfig(LOG_THRESHOLD, logThreshold));
        // Holds the rolling-file appender name that ROOT_LOGGER references through ${main.logger}.
        evaluatedConfigs.add(new EvaluatedConfig("main.logger", getRollingFileAppenderName()));
        evaluatedConfigs.add(new EvaluatedConfig(rootLoggerPropertyName, ROOT_LOGGER));

        String rootAppender = String.format("${%s}", rootLoggerPropertyName);

        String serviceType = rh.getServiceHandler().getServiceType();
        // HDFS and MapReduce roles also log to an EventCounter appender, whose class depends on
        // the service's major version.
        if (serviceType.equals("HDFS") ||
            serviceType.equals("MAPREDUCE")) {
            rootAppender += ",EventCounter";
            evaluatedConfigs.add(new EvaluatedConfig(EVENT_COUNTER_APPENDER_NAME,
                EVENT_COUNTER_APPENDER_CLASS.get(Long.valueOf(role.getService().getServiceVersion().major()))));
        }

        if (catchEvents) {
          // The reference is appended with no separating comma, and its value here is empty, so
          // the expanded appender list is the same as without event catching.
          if (ROLE_TYPES_WITH_CHILDREN.contains(rh.getRoleTypeEnum())) {
            // Set EVENT_APPENDER to an empty string and reference it through a
            // log4j variable in the root appender.
            evaluatedConfigs.add(new EvaluatedConfig(EVENT_APPENDER, ""));
            rootAppender += String.format("${%s}", EVENT_APPENDER);
          } else {
            rootAppender += ",EventCatcher";
          }
        }
        evaluatedConfigs.add(new EvaluatedConfig(getRootLogger(), rootAppender));
  }

  /**
   * Appender name stored under main.logger, which makes it the root logger's main appender.
   */
  protected abstract String getRollingFileAppenderName();


  /**
   * Adds the static definitions first, then the management service's properties, which can
   * override them, then the retry interval from the service config spec. A missing retry value
   * fails with NullPointerException.
   */
  private void addEventConfigs(List<EvaluatedConfig> evaluatedConfigs,
      Map<String, Object> eventConfigs, Map<String, Object> configs,
      RoleHandler rh) throws ConfigGenException {
      // Add the static properties
      addEvaluatedConfigs(evaluatedConfigs, EVENT_DEFINITIONS);

      // Add the dynamic event catching properties, which are set
      // by the management service
      for (Map.Entry<String, Object> entry : eventConfigs.entrySet()) {
        evaluatedConfigs.add(new EvaluatedConfig(entry.getKey(),
            entry.getValue().toString()));
      }

      // Add the retry frequency
      String retryFrequency =
          ConfigEvaluatorHelpers.getParamSpecValue(rh.getServiceHandler().getConfigSpec(), configs,
              MonitoringParams.logEventRetryFrequency().getTemplateName());
      Preconditions.checkNotNull(retryFrequency);
      evaluatedConfigs.add(new EvaluatedConfig(EVENTCATCHER_RETRY_INTERVAL,
          retryFrequency));
  }

  /*
   * Helper function to add a map of key value pairs to a list of evaluated configs
   */
  protected void addEvaluatedConfigs(List<EvaluatedConfig> evaluatedConfigs,
      Map<String, String> configs) {
    // Entries follow the map's iteration order; the ImmutableMaps passed in this class keep
    // insertion order.
    for (Map.Entry<String, String> entry : configs.entrySet()) {
      evaluatedConfigs.add(new EvaluatedConfig(entry.getKey(), entry.getValue()));
    }
  }

  /**
   * All three conditions are required. First, the role type has audit definitions and
   * MgmtServiceHandler.isNavigatorSupported accepts the role. Second, hasNavigatorRole is true for
   * the current entity manager. Third, the service type's enabled flag extracts as true from
   * configs.
   */
  private boolean useNavigator(DbRole role, Map<String, Object> configs) {
    Map<String, String> roleConfigs = NAVIGATOR_ROLE_DEFINITIONS.get(role.getRoleType());
    if (roleConfigs == null || !MgmtServiceHandler.isNavigatorSupported(role)) {
      return false;
    }

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    if (!MgmtServiceHandler.hasNavigatorRole(em)) {
      return false;
    }

    BooleanParamSpec enabledSpec = NAVIGATOR_ENABLED_PARAMS.get(role.getService().getServiceType());
    if (enabledSpec != null && enabledSpec.extract(configs)) {
      return true;
    } else {
      return false;
    }
  }

  private void addAuditConfigs(List<EvaluatedConfig> evaluatedConfigs,
      DbRole role, Map<String, Object> configs) {
    // Called only after useNavigator returned true, so roleConfigs is non-null here.
    Map<String, String> roleConfigs = NAVIGATOR_ROLE_DEFINITIONS.get(role.getRoleType());
    addEvaluatedConfigs(evaluatedConfigs, roleConfigs);
    // Point the Navigator appender at its client configuration
    evaluatedConfigs.add(new EvaluatedConfig("log4j.appender.Navigator.configPath", "{{CMF_CONF_DIR}}/navigator.client.properties"));
  }

  /**
   * Example: [log.threshold=INFO, x=1, log.threshold=DEBUG] gives {log.threshold=DEBUG, x=1}; a
   * repeated name replaces the value but keeps its first position.
   */
  @VisibleForTesting
  public Map<String, EvaluatedConfig> removeDuplicateConfigs(List<EvaluatedConfig> configs) {
    Map<String, EvaluatedConfig> configMap = Maps.newLinkedHashMap();
    for (EvaluatedConfig config : configs) {
      configMap.put(config.getName(), config);
    }
    return configMap;
  }


  /**
   * Example: "log.dir" gives "${log.dir}".
   */
  protected static String valueOfProp(String property) {
    return String.format("${%s}", property);
  }
}
