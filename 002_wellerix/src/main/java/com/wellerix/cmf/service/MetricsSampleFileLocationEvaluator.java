package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.util.List;
import java.util.Map;

/**
 * Evaluator for generating the location of the metrics sample file.
 * If the parameter has no value, we use a default of the
 * path of the metrics.log file of the role.
 */
public class MetricsSampleFileLocationEvaluator
    extends AbstractGenericConfigEvaluator {

  /**
   * Default pattern of the metrics sample file location. It is formatted
   * with (<role log directory>, <lower-case role type>).
   */
  private static final String DEFAULT_LOGDIR_ROLETYPE_PATTERN =
    "%s/metrics-%s/metrics.log";

  private final PathParamSpec pathParamSpec;
  private final String logDirRoletypePattern;

  public MetricsSampleFileLocationEvaluator(PathParamSpec pathParamSpec,
      String logDirRoletypePattern) {
    // The role types and property names come from the path spec, so this evaluator emits exactly
    // where that spec would.
    super(pathParamSpec.getRoleTypesToEmitFor(),
          pathParamSpec.getPropertyNameMap());
    this.pathParamSpec = pathParamSpec;
    this.logDirRoletypePattern = logDirRoletypePattern;
  }

  public MetricsSampleFileLocationEvaluator(PathParamSpec pathParamSpec) {
    this(pathParamSpec, DEFAULT_LOGDIR_ROLETYPE_PATTERN);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext ctx, String propertyName) throws ConfigGenException {
    DbRole role = ctx.getRole();
    RoleHandler rh = ctx.getRh();
    Map<String, Object> configs = ctx.getConfigs();
    Preconditions.checkNotNull(rh);
    Preconditions.checkNotNull(role);

    String metricsSampleFileLocation = pathParamSpec.extract(configs);
    // Only a missing value falls back to the default; any configured value, whatever it is, is
    // used as given.
    if (metricsSampleFileLocation == null) {
      // No value configured, so fall back to the default location under the
      // role's log directory.
      metricsSampleFileLocation =
        getDefaultMetricsSampleFileLocation(rh, role, logDirRoletypePattern);
    }

    // When the role has no log directory the emitted value is null.
    return ImmutableList.of(
      new EvaluatedConfig(pathParamSpec.getPropertyName(role.getService().getServiceVersion()),
        metricsSampleFileLocation));
  }

  /**
   * Get the default value of the metrics sample file location.
   *
   * @param roleHandler The RoleHandler to consult for the default directory
   *        path.
   * @param role The role for which we are getting the default location.
   * @param logDirRoletypePattern The log directory roletype pattern.
   *
   * @return The default path of the metrics.log sample file for this role,
   *         or null if the role has no log directory.
   */
  public static String getDefaultMetricsSampleFileLocation(RoleHandler roleHandler,
      DbRole role, String logDirRoletypePattern) {
    Preconditions.checkNotNull(roleHandler);
    Preconditions.checkNotNull(role);
    String logDirectory = roleHandler.getLogDirectory(role);
    if (logDirectory == null) {
      return null;
    }
    // The pattern takes the log directory, then the role type in lower case. For example
    // "/var/log/x/" with type DATANODE gives "/var/log/x/metrics-datanode/metrics.log", with the
    // double slash removed by simplifyPath.
    return Files.simplifyPath(String.format(logDirRoletypePattern,
      logDirectory, role.getRoleType().toLowerCase()));
  }

  public static String getDefaultMetricsSampleFileLocation(RoleHandler roleHandler,
      DbRole role) {
    return getDefaultMetricsSampleFileLocation(roleHandler, role,
      DEFAULT_LOGDIR_ROLETYPE_PATTERN);
  }
}
