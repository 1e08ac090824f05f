/*
 * Emits TaskTracker instrumentation settings: the instrumentation class property on every call,
 * plus jetty host and port properties when the chosen class is the CMON one. Property names are
 * looked up by service version in single-entry range maps, and each value is rendered through its
 * MapReduceParams spec's toConfigFileString. The propertyName argument is not used.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;

/**
 * Evaluator that emits the task tracker Hadoop instrumentation.
 */
public class MRTTInstrumentationEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  /**
   * Each map holds one range, SERVICE_ALL_VERSIONS_RANGE; for a release outside it, RangeMap.get
   * returns null as the property name.
   */
  private static final RangeMap<Release, String> TT_INST_PROPERTY_NAMES =
      ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "mapred.tasktracker.instrumentation");

  private static final RangeMap<Release, String> TT_INST_CMON_JETTY_HOST_PROPERTY_NAMES =
      ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "mapred.tasktracker.instrumentation.cmon.jettyhost");
  private static final RangeMap<Release, String> TT_INST_CMON_JETTY_PORT_PROPERTY_NAMES =
      ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "mapred.tasktracker.instrumentation.cmon.jettyport");

  protected MRTTInstrumentationEvaluator() {
    // Restricted to TASKTRACKER roles; no property-name map is passed because evaluateConfig
    // supplies its own names.
    super(ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER), null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider serviceDataProvider, DbService serviceConfig,
      DbRole roleConfig, RoleHandler roleHandler,
      Map<String, Object> evaluatedConfigs, String propertyName)
      throws ConfigGenException {

    // The service version is the key for all three name lookups below.
    Release serviceVersion = serviceConfig.getServiceVersion();
    List<EvaluatedConfig> evaluatedConfigList = Lists.newArrayList();

    // Emit the instrumentation class (CMON or non-CMON).
    String ttInst = MapReduceParams.TASKTRACKER_INSTRUMENTATION.extract(evaluatedConfigs);
    evaluatedConfigList.add(new EvaluatedConfig(
        TT_INST_PROPERTY_NAMES.get(serviceVersion),
        MapReduceParams.TASKTRACKER_INSTRUMENTATION.toConfigFileString(ttInst)));

    // If running CMON instrumentation, emit host and port from config.
    if (ttInst.equals("org.apache.hadoop.mapred.TaskTrackerCmonInst")) {
      // Host and port are read only in the CMON case, so for any other instrumentation class the
      // two extra properties never appear.
      String jettyHost = MapReduceParams.TASK_TRACKER_JETTY_HOST.extract(evaluatedConfigs);
      Long jettyPort = MapReduceParams.TASK_TRACKER_JETTY_PORT.extract(evaluatedConfigs);

      evaluatedConfigList.add(new EvaluatedConfig(
          TT_INST_CMON_JETTY_HOST_PROPERTY_NAMES.get(serviceVersion),
          MapReduceParams.TASK_TRACKER_JETTY_HOST.toConfigFileString(jettyHost)));
      evaluatedConfigList.add(new EvaluatedConfig(
          TT_INST_CMON_JETTY_PORT_PROPERTY_NAMES.get(serviceVersion),
          MapReduceParams.TASK_TRACKER_JETTY_PORT.toConfigFileString(jettyPort)));
    }

    // Holds one entry, or three in class, host, port order when CMON instrumentation is selected.
    return evaluatedConfigList;
  }

}
