/*
 * Builds the metrics-source configs for a role or service from a metrics source descriptor,
 * interpolating its string fields with the context's CSD variables. A role entity type is emitted
 * when a role exists, then metrics_available. If that flag evaluates to false, output stops there.
 * Otherwise the method adds the optional metrics format, then the HTTP source settings and the
 * file source settings, each behind its own enabled flag.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.csd.components.CsdVariableProvider;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.FileSourceDescriptor;
import com.wellerix.csd.descriptors.HttpSourceDescriptor;
import com.wellerix.csd.descriptors.MetricsSourceDescriptor;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Evaluator for the metrics_source config
 */
public class MetricsSourceConfigEvaluator extends AbstractGenericConfigEvaluator {

  public static final String METRICS_AVAILABLE = "metrics_available";
  public static final String WEB_METRICS_ENABLED = "web_metrics_enabled";
  public static final String HTTP_URL = "http_url";
  public static final String HTTPS_URL = "https_url";
  public static final String SSL_ENABLED = "ssl_enabled";
  public static final String FILE_METRICS_ENABLED = "file_metrics_enabled";
  public static final String FILE_PATH = "file_path";
  public static final String ROLE_ENTITY_TYPE = "role_entity_type";
  public static final String METRICS_FORMAT = "metrics_format";

  private final StringInterpolator stringInterpolator;
  private final MetricsSourceDescriptor descriptor;

  public MetricsSourceConfigEvaluator(
      MetricsSourceDescriptor descriptor,
      StringInterpolator stringInterpolator) {
    super(null, null);
    this.descriptor = Preconditions.checkNotNull(descriptor);
    this.stringInterpolator = Preconditions.checkNotNull(stringInterpolator);
  }

  /**
   * This method is package-visible, overridable and marked for tests, so a subclass can substitute
   * the variable provider.
   */
  @VisibleForTesting
  CsdVariableProvider getCsdVariableProvider(ConfigEvaluationContext context) {
    return ConfigEvaluatorHelpers.getCsdVariableProvider(context);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName)
      throws ConfigGenException {
    // Variables used to interpolate the descriptor's fields
    CsdVariableProvider varProvider = getCsdVariableProvider(context);

    List<EvaluatedConfig> result = Lists.newArrayList();

    if (context.getRole() != null) {
      // Some services don't have roles
      TimeSeriesEntityType roleEntityType = TimeSeriesEntityType.fromRoleType(
          context.getService().getServiceType(),
          context.getRole().getRoleType());

      result.add(new EvaluatedConfig(ROLE_ENTITY_TYPE,
                                     roleEntityType.toString()));
    }

    String metricsAvailable = descriptor.getMetricsAvailable();
    if (metricsAvailable == null) {
      // If there's no metrics_available string defined, then we assume they have
      // metrics available.
      metricsAvailable = "true";
    }
    // The flag is always emitted, even when false, and its parsed value decides whether any source
    // settings follow.
    boolean available = addBooleanConfig(result, METRICS_AVAILABLE,
        metricsAvailable, varProvider);
    if (!available) {
      return result;
    }

    // The format is copied as it is, without interpolation.
    if (descriptor.getMetricsFormat() != null) {
      result.add(new EvaluatedConfig(METRICS_FORMAT, descriptor.getMetricsFormat()));
    }

    HttpSourceDescriptor httpSourceDescriptor = descriptor.getHttpSource();

    if (httpSourceDescriptor != null) {
      // The presence of an HTTP source alone enables web metrics. Either URL may be absent and is
      // then left out.
      result.add(new EvaluatedConfig(WEB_METRICS_ENABLED, "true"));

      String httpUrl = httpSourceDescriptor.getHttpUrl();
      if (httpUrl != null) {
        result.add(new EvaluatedConfig(HTTP_URL, stringInterpolator.interpolate(
                httpUrl,
                varProvider)));
      }

      String httpsUrl = httpSourceDescriptor.getHttpsUrl();
      if (httpsUrl != null) {
        result.add(new EvaluatedConfig(HTTPS_URL,
                                       stringInterpolator.interpolate(
                                           httpsUrl,
                                           varProvider)));
      }

      String sslEnabled = httpSourceDescriptor.getSslEnabled();
      if (sslEnabled != null) {
        // The SSL flag must interpolate to true or false in any letter case, or generation fails.
        addBooleanConfig(result, SSL_ENABLED, sslEnabled, varProvider);
      }
    }

    FileSourceDescriptor fileSourceDescriptor = descriptor.getFileSource();

    if (fileSourceDescriptor != null) {
      result.add(new EvaluatedConfig(FILE_METRICS_ENABLED, "true"));

      String filePath = fileSourceDescriptor.getFilePath();
      // A file source must declare a path; a null path throws NullPointerException rather than
      // ConfigGenException.
      Preconditions.checkNotNull(filePath);
      result.add(new EvaluatedConfig(FILE_PATH,
                                     stringInterpolator.interpolate(
                                         filePath,
                                         varProvider)));
    }

    return result;
  }

  /**
   * The value is interpolated first and then accepted only if it equals true or false, ignoring
   * case; the config keeps the value's original case. Example: a value interpolating to "TRUE" is
   * emitted as TRUE and returns true, while "yes" throws ConfigGenException.
   */
  private boolean addBooleanConfig(
      List<EvaluatedConfig> configs,
      String configKey,
      String toInterpolate,
      CsdVariableProvider varProvider)
      throws ConfigGenException {
    String configValue = stringInterpolator.interpolate(
        toInterpolate,
        varProvider);
    if (!configValue.equalsIgnoreCase("true") &&
        !configValue.equalsIgnoreCase("false")) {
      throw new ConfigGenException("Value for config key " + configKey +
          " should be boolean, but receive " + configValue);
    }
    configs.add(new EvaluatedConfig(configKey, configValue));
    return Boolean.parseBoolean(configValue);
  }
}
