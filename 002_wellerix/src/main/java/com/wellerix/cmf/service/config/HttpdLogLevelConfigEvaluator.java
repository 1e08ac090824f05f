package com.wellerix.cmf.service.config;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Log-Level specific config evaluator for httpd processes.
 */
public class HttpdLogLevelConfigEvaluator extends AbstractGenericConfigEvaluator {
  private static final String DEFAULT_LOG_THRESHOLD = "warn";

  private StringEnumParamSpec paramSpec;

  public HttpdLogLevelConfigEvaluator(StringEnumParamSpec paramSpec) {
    super(null, null);
    this.paramSpec = paramSpec;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    String threshold = ConfigEvaluatorHelpers.getParamSpecValue(context, paramSpec);

    // Unset values fall back to "warn" instead of failing.
    if (Strings.isNullOrEmpty(threshold)) {
      threshold = DEFAULT_LOG_THRESHOLD;
    } else if ("FATAL".equals(threshold)) {
      /*
       * The UI has a FATAL option, but httpd uses crit instead, so convert that
       * here.
       */
      threshold = "crit";
    } else if ("TRACE".equals(threshold)) {
      // Not a CommonParamsSpecs.LogLevel, but "TRACE" can be incoming.
      threshold = "trace3";
    } else if (!CommonParamSpecs.LOG_LEVEL_SET.contains(threshold)) {
      // Any value outside the known log levels aborts generation rather than writing a level httpd
      // may reject.
      throw new ConfigGenException("Illegal threshold value for " + propertyName
          + " : " + threshold);
    }

    // Always lower case.
    threshold = threshold.toLowerCase();

    // Example: "FATAL" becomes "LogLevel crit"; "INFO" becomes "LogLevel info".
    return ImmutableList.of(new EvaluatedConfig("LogLevel", threshold));
  }
}
