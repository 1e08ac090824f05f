/*
 * Tells the framework how to run the Alert Publisher: its single argument, the Java options
 * variable, the heap, debug and API port specs, and its two configuration files.
 * alertpublisher.conf is assembled from evaluators, one for the API port and one per
 * AlertPublisherParams spec. Because the loop walks PARAM_SPECS, a constant added to that enum
 * also adds a setting to the file with no change here. Spec and generator sets are unioned with
 * what the framework proposes rather than replacing it.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Role handler for the Alert Publisher, which mails alerts (or hands them to a script) and takes
 * them from the server through its internal API port.
 */
public class AlertPublisherRoleHandler extends BaseMgmtRoleHandler {

  /**
   * Built once at class load. The builder drops duplicates and keeps first-insertion order, so the
   * AlertPublisherParams specs follow the five named ones.
   */
  private static final Set<ParamSpec<?>> PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .add(MgmtParams.ALERTPUBLISHER_LOG_DIR)
      .add(MgmtParams.ALERTPUBLISHER_HEAPSIZE)
      .add(MgmtParams.ALERTPUBLISHER_JAVA_OPTS)
      .add(MgmtParams.ALERTPUBLISHER_API_PORT)
      .add(MgmtParams.ALERTPUBLISHER_DEBUG_PORT)
      .addAll(MgmtParams.AlertPublisherParams.PARAM_SPECS)
      .build();

  public AlertPublisherRoleHandler(MgmtServiceHandler mgmtServiceHandler,
      ServiceDataProvider serviceProvider) {
    super(mgmtServiceHandler, serviceProvider);
  }

  /** The port of the internal API that the server publishes alerts to. */
  public PortNumberParamSpec getApiPort() {
    return MgmtParams.ALERTPUBLISHER_API_PORT;
  }

  @Override
  protected List<String> getArguments() {
    // An immutable one-element list, so callers cannot add arguments to it.
    return ImmutableList.of("alertpublisher");
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return MgmtServiceHandler.RoleNames.ALERTPUBLISHER;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> m = Maps.newHashMap();
    // Only ALERTPUBLISHER_JAVA_OPTS is set here. The heap size, the extra options and the heap
    // dump file are folded into that one string.
    m.put("ALERTPUBLISHER_JAVA_OPTS", HadoopCommonHelpers.makeJavaOpts(
        MgmtParams.ALERTPUBLISHER_HEAPSIZE,
        MgmtParams.ALERTPUBLISHER_JAVA_OPTS,
        getHeapDumpFile(role), configData, this, role, role.getService(), serviceProvider));
    return m;
  }

  @Override
  public NumericParamSpec getHeapSize() {
    return MgmtParams.ALERTPUBLISHER_HEAPSIZE;
  }

  @Override
  protected PortNumberParamSpec getDebugPortParamSpec() {
    return MgmtParams.ALERTPUBLISHER_DEBUG_PORT;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(
      ImmutableSet<ParamSpec<?>> proposed) {
    // A union view with PARAMS first; a spec that is also proposed appears once.
    return Sets.union(PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // The evaluators are collected in order into an immutable list, which becomes the content of
    // alertpublisher.conf.
    ImmutableList.Builder<ConfigEvaluator> conf = ImmutableList.builder();
    // Each setting is written under its template name (the specs name no property).
    conf.add(new ParamSpecEvaluator<>(MgmtParams.ALERTPUBLISHER_API_PORT,
        MgmtParams.ALERTPUBLISHER_API_PORT.getRoleTypesToEmitFor(),
        MgmtParams.ALERTPUBLISHER_API_PORT.getTemplateName(), null));
    // A range map from every service version to the template name means each setting keeps the
    // same key whatever version the service runs.
    for (ParamSpec<?> ps : MgmtParams.AlertPublisherParams.PARAM_SPECS) {
      // The mail server password is kept out of logs and diagnostic bundles.
      conf.add(new ParamSpecEvaluator<>(ps, ps.getRoleTypesToEmitFor(),
          ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, ps.getTemplateName()), null,
          ps instanceof PasswordParamSpec));
    }
    // A hash set of the two generators built here, so their order is not kept.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // The evaluator list is built once here and handed to the generator as a finished,
    // unchangeable list.
    cfgs.add(new PropertiesConfigFileGenerator(conf.build(), "alertpublisher.conf"));
    cfgs.add(new PropertiesConfigFileGenerator(MgmtConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    // The framework's proposed generators are kept alongside these two.
    return Sets.union(cfgs, proposed);
  }
}
