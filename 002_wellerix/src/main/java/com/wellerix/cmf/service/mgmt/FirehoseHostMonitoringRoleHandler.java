/*
 * Configures the host-monitoring firehose role by filling in the hooks of
 * FirehoseServerRoleHandler with host-monitor parameter specs, ports, process arguments and extra
 * config files. The constructor registers a metrics collection command, and the validator list
 * adds heap, non-Java memory and directory checks to the ones the parent supplies. Heap and
 * non-Java memory defaults delegate to the parent's static host-count sizing helpers. Unlike the
 * parent, this role never asks for credentials.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * The role handler for the HOSTMONITORING firehose.
 */
public class FirehoseHostMonitoringRoleHandler
  extends FirehoseServerRoleHandler {


  public FirehoseHostMonitoringRoleHandler(
      final MgmtServiceHandler mgmtServiceHandler,
      final ServiceDataProvider serviceProvider) {
    super(mgmtServiceHandler, serviceProvider);
    addRoleCommands(new HostMonitorMetricsCollectionCommand(serviceProvider));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Entries are appended to the list the parent returns, so that list must be mutable; the
    // parent's validators stay ahead of the three added here.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new FirehoseHostMonitoringHeapRoleValidator(MgmtParams.FIREHOSE_HOST_MONITOR_HEAPSIZE));
    // This validator takes its warning threshold from its own host-count table, not from
    // getDefaultNonJavaMemorySizeRecommendation below, so the two must be changed together to stay
    // consistent.
    validators.add(new FirehoseHostMonitoringNonJavaMemoryRoleValidator(MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY));
    validators.add(new FirehoseDirectoryRoleValidator());
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.HOSTMONITOR;
  }

  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {
    return MgmtParams.FIREHOSE_HOST_MONITOR_DEBUG_PORT;
  }

  @Override
  protected PortNumberParamSpec getDebugTLSPortParamSpec() {
    return MgmtParams.FIREHOSE_HOST_MONITOR_DEBUG_TLS_PORT;
  }

  @Override
  protected PortNumberParamSpec getNozzlePort() {
    return MgmtParams.FIREHOSE_HOST_MONITOR_NOZZLE_PORT;
  }

  @Override
  protected PortNumberParamSpec getListenPort() {
    return MgmtParams.FIREHOSE_HOST_MONITOR_LISTEN_PORT;
  }

  @Override
  protected List<String> getArguments() {
    // These are the process arguments; the pipeline type flag selects host monitoring within the
    // shared firehose binary.
    return ImmutableList.of("firehose", "--pipeline-type",
        "HOST_MONITORING");
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return MgmtParams.FIREHOSE_HOST_MONITOR_HEAPSIZE;
  }

  @Override
  public NumericParamSpec getNonJavaMemorySize() {
    return MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY;
  }

  @Override
  protected Set<ConfigFileGenerator> getFirehoseConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {

    // These two host-monitor files are added on top of the common firehose files that arrive in
    // proposed.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    cfgs.add(new PropertiesConfigFileGenerator(
      MgmtConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(
      MgmtConfigFileDefinitions.HOSTMONITOR_LOG_WHITELIST_EVALUATOR,
      "event-filter-rules.json"));

    // The result is an unmodifiable union view, so a generator equal to one in proposed appears
    // only once.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Host-monitor daemon parameters are merged with whatever the parent proposed.
    return Sets.union(MgmtParams.FIREHOSE_HOST_MONITOR_PARAMS, proposed);
  }

  @Override
  public long getDefaultHeapSizeRecommendation(long numHosts) {
    // For example, 100 hosts gives 1073741824 bytes and 101 hosts gives 2147483648 bytes.
    return FirehoseServerRoleHandler.getDefaultHeapRecommendation(numHosts);
  }

  @Override
  public long getDefaultNonJavaMemorySizeMinimum(long numHosts) {
    return FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(numHosts);
  }

  @Override
  public long getDefaultNonJavaMemorySizeRecommendation(long numHosts) {
    return FirehoseServerRoleHandler.getDefaultNonJavaMemoryRecommendation(numHosts);
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // Returns false for every role, overriding the parent's scan of all clusters.
    return false;
  }
}
