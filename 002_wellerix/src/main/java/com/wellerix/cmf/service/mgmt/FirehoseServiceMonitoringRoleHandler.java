/*
 * Configures the service monitoring pipeline of the firehose server role by returning fixed
 * parameter specs and values to the base handler: role type, debug, nozzle and listen ports,
 * command-line arguments, heap and non-Java memory parameters, and extra generated config files.
 * Construction also registers a metrics collection command for the role. Heap, non-Java memory and
 * FirehoseDirectoryRoleValidator checks are appended to the base class validators. Kerberos
 * principal prefixes map the role principal key to the role's principal name.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This handler provides configuration and state management for the
 * Cloudera Service Monitoring Firehose.
 */
public class FirehoseServiceMonitoringRoleHandler extends FirehoseServerRoleHandler {

  /**
   * Service types whose presence puts the monitor in the higher memory group; matched by exact,
   * case-sensitive string comparison against each service's type.
   */
  @VisibleForTesting
  static final List<String> SERVICE_MONITOR_HIGH_GROUP =
      ImmutableList.of("HBASE", "SOLR", "KAFKA", "KUDU");

  /**
   * The cast makes ImmutableList.of infer a list of ConfigEvaluator rather than of the builder's
   * concrete result type.
   */
  private static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(
      (ConfigEvaluator)Log4JEvaluator.builder()
      .addConfigs(MgmtConfigFileDefinitions.SMON_LOG4J_CONFIGS)
      .build());

  public FirehoseServiceMonitoringRoleHandler(MgmtServiceHandler mgmtServiceHandler,
      ServiceDataProvider serviceProvider) {

    super(mgmtServiceHandler, serviceProvider);
    addRoleCommands(new ServiceMonitorMetricsCollectionCommand(serviceProvider));
  }

  /**
   * Returns true as soon as any service has a type in the high group, so list order never changes
   * the result; an empty list yields false.
   */
  public static boolean inHighMemoryGroup(List<DbService> services) {

    for (DbService service : services) {
      if (SERVICE_MONITOR_HIGH_GROUP.contains(service.getServiceType())) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {

    // The list from the base class is added to in place, so it must be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new FirehoseServiceMonitoringHeapRoleValidator(
        MgmtParams.FIREHOSE_SERVICE_MONITOR_HEAPSIZE));
    validators.add(new FirehoseServiceMonitoringNonJavaMemoryRoleValidator(
        MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY));
    validators.add(new FirehoseDirectoryRoleValidator());
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {

    return MgmtServiceHandler.RoleNames.SERVICEMONITOR;
  }

  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {

    return MgmtParams.FIREHOSE_SERVICE_MONITOR_DEBUG_PORT;
  }

  @Override
  protected PortNumberParamSpec getDebugTLSPortParamSpec() {

    return MgmtParams.FIREHOSE_SERVICE_MONITOR_DEBUG_TLS_PORT;
  }

  @Override
  protected PortNumberParamSpec getNozzlePort() {

    return MgmtParams.FIREHOSE_SERVICE_MONITOR_NOZZLE_PORT;
  }

  @Override
  protected PortNumberParamSpec getListenPort() {

    return MgmtParams.FIREHOSE_SERVICE_MONITOR_LISTEN_PORT;
  }

  @Override
  protected List<String> getArguments() {

    // Fixed arguments naming the SERVICE_MONITORING pipeline type for the firehose command.
    return ImmutableList.of("firehose", "--pipeline-type", "SERVICE_MONITORING");
  }

  @Override
  public NumericParamSpec getHeapSize() {

    return MgmtParams.FIREHOSE_SERVICE_MONITOR_HEAPSIZE;
  }

  @Override
  public NumericParamSpec getNonJavaMemorySize() {

    return MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY;
  }

  @Override
  protected Set<ConfigFileGenerator> getFirehoseConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {

    // Builds this role's own files first; Sets.union returns an unmodifiable view that lists these
    // before any extra elements of proposed, and a generator equal to one here appears only once.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new PropertiesConfigFileGenerator(LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(MgmtConfigFileDefinitions.SERVICEMONITOR_LOG_WHITELIST_EVALUATOR,
        "event-filter-rules.json"));
    cfgs.add(HadoopSSLConfigFileDefinitions.MGMT_SSL_CLIENT_XML);
    cfgs.add(new XMLConfigFileGenerator(MgmtConfigFileDefinitions.FIREHOSE_SECURITY,
        "cmon-security.conf"));
    cfgs.add(new KerberosKeytabGenerator("cmon.keytab"));
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(ImmutableSet<ParamSpec<?>> proposed) {

    // Union view of this role's parameter specs and the proposed ones, where duplicates count
    // once.
    return Sets.union(MgmtParams.FIREHOSE_SERVICE_MONITOR_PARAMS, proposed);
  }

  @Override
  public long getDefaultHeapSizeRecommendation(long numHosts) {

    // Each default-size method here delegates to an inherited helper with the same host count.
    return getDefaultHeapRecommendation(numHosts);
  }

  @Override
  public long getDefaultNonJavaMemorySizeMinimum(long numHosts) {

    return getDefaultNonJavaMemoryMinimum(numHosts);
  }

  @Override
  public long getDefaultNonJavaMemorySizeRecommendation(long numHosts) {

    return getDefaultNonJavaMemoryRecommendation(numHosts);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // Single-entry map from the role principal key to the principal name the base class derives
    // for the given role; serviceVersion is unused.
    return ImmutableMap.<String, String>of(
        KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        getKerberosPrincipalName(role));
  }

}
