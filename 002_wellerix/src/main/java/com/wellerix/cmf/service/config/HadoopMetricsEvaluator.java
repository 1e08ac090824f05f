/*
 * Produces the entries of hadoop-metrics.properties by expanding four configured settings into one
 * property per metrics component, then appending safety valve properties. evaluateConfig reads
 * each setting from the role's config spec and passes it to addConfigs, which fans it out over the
 * component names. Entries come out grouped by setting in the order class, period, fileName,
 * servers, then the safety valve.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Generates content for the hadoop-metrics.properties file. */
public class HadoopMetricsEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Every setting is repeated once for each of these seven prefixes, and ImmutableSet keeps this
   * order when iterated.
   */
  private static final Set<String> COMPONENTS = ImmutableSet.of(
      "dfs", "mapred", "hbase", "jvm", "rpc", "ugi",
      "fairscheduler");

  private static final String CLASS = "class";
  private static final String PERIOD = "period";
  private static final String FILENAME = "fileName";
  private static final String SERVERS = "servers";
  private static final String PROPERTY_NAME_FORMAT = "%s.%s";
  private static final String LOG_PATH_FORMAT = "%s/%s.log";

  HadoopMetricsEvaluator() {
    super(null, null);
  }

  /**
   * Throws ConfigGenException when the class or period value is absent. A missing directory or
   * servers value simply leaves those entries out.
   */
  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext ctx, String propertyName)
      throws ConfigGenException {

    DbRole role = ctx.getRole();
    RoleHandler rh = ctx.getRh();
    Map<String, Object> configs = ctx.getConfigs();

    Preconditions.checkNotNull(role);
    ConfigSpec cs = rh.getConfigSpec();

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();

    // Configured: class
    addConfigs(evaluatedConfigs, CLASS,
        ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "hadoop_metrics_class"), true /* required */);

    // Configured: period
    addConfigs(evaluatedConfigs, PERIOD,
        ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "hadoop_metrics_period"), true /* required */);

    // If configured: fileName
    addConfigs(evaluatedConfigs, FILENAME,
        ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "hadoop_metrics_dir"), false /* required */);

    // If configured: servers
    addConfigs(evaluatedConfigs, SERVERS,
        ConfigEvaluatorHelpers.getParamSpecValue(cs, configs, "hadoop_metrics_ganglia_servers"), false /* required */);

    // General: safety valve
    ConfigEvaluatorHelpers.addPropertiesSafetyValve(
        "hadoop_metrics_safety_valve", evaluatedConfigs, ctx, cs);

    return evaluatedConfigs;
  }

  /**
   * Adds configs to the evaluatedConfigs list. If the configValue is null, this method does nothing if the config value
   * is not required, and throws an exception if the configValue is required.
   */
  private void addConfigs(List<EvaluatedConfig> evaluatedConfigs,
                          String configNameSuffix, String configValue, boolean isRequired) throws ConfigGenException {
    if (configValue != null) {
      // Only fileName gets a per-component value. With directory /var/log/metrics, the dfs entry
      // becomes dfs.fileName=/var/log/metrics/dfs.log. Other settings copy the value unchanged, as
      // in dfs.period=10.
      boolean addFileName = configNameSuffix.equals(FILENAME);
      for (String component : COMPONENTS) {
        String propertyName = String.format(PROPERTY_NAME_FORMAT, component, configNameSuffix);
        String propertyValue;
        if (addFileName) {
          propertyValue = String.format(LOG_PATH_FORMAT, configValue, component);
        } else {
          propertyValue = configValue;
        }
        evaluatedConfigs.add(new EvaluatedConfig(propertyName, propertyValue));
      }
    } else if (isRequired) {
      throw new ConfigGenException("Unable to generate hadoop metrics configs.");
    }
  }
}
