/*
 * Defines the JSON-valued parameter that holds a role's metric filter. parse turns the text into a
 * MetricFilterConfig, and toConfigFileString writes it back as JSON. validate checks that the
 * filter type and the metric list are present and that every metric name exists in the current
 * metric schema. The builder forces the JSON value format before construction, and the parameter
 * cannot be suppressed.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * ParamSpec that accepts the filter configuration for metrics for a role.
 * It validates that the metric names specified in the filter configuration are present in the current metric schema.
 */
public class MetricFilterParamSpec extends ParamSpecImpl<MetricFilterConfig>{
  private static final String INVALID_METRIC_NAME_MESSAGE_KEY = "message.metric_filter.invalid_metric_name";

  /**
   * Message keys for structural errors. getKey derives a key such as
   * message.metric_filter.parser.invalid_filtertype from the constant name, and none of the keys
   * takes arguments.
   */
  enum I18nKeys implements I18nKey {
    INVALID_CONFIG,
    INVALID_FILTERTYPE,
    INVALID_METRICS;

    public String getKey() {
      return String.format("message.metric_filter.parser.%s", name().toLowerCase());
    }

    public int getNumArgs() {
      return 0;
    }
  }

  protected MetricFilterParamSpec(
      Builder<?> builder) {
    super(builder);
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }

  public static class Builder<S extends Builder<S>> extends ParamSpecImpl.Builder<S, MetricFilterConfig> {
    public MetricFilterParamSpec build() {
      // The JSON value format is set on every build, so it replaces any format set on the builder
      // earlier.
      valueFormat(ParamSpec.ValueFormat.JSON);
      return new MetricFilterParamSpec(this);
    }
  }

  /**
   * The mapper is shared by all instances. With trailing tokens enabled, input such as a valid
   * object followed by extra text fails instead of the extra text being ignored.
   */
  private static ObjectMapper mapper = new ObjectMapper()
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  @Override
  public MetricFilterConfig parse(String value) throws ParamParseException {
    // Blank or whitespace-only values mean no filter and parse to null instead of failing.
    if (StringUtils.isBlank(value)) {
      return null;
    }
    try {
      MetricFilterConfig config = mapper.readValue(value, MetricFilterConfig.class);
      // Jackson returns null for the JSON literal null, which is rejected the same way as
      // malformed JSON.
      if (config == null) {
        throw new ParamParseException(this, value, I18n.t("message.validJson"));
      }

      return config;
    } catch (IOException e) {
      throw new ParamParseException(this, value, I18n.t("message.validJson"), e);
    }
  }

  @Override
  public String toConfigFileString(MetricFilterConfig value) {
    return JsonUtil2.valueAsString(value);
  }

  @Override
  protected Collection<Validation> validate(
      ServiceHandlerRegistry shr,
      ValidationContext context,
      Object value) {
    if (value == null) {
      return super.validate(shr, context, null);
    }
    MetricFilterConfig config = (MetricFilterConfig) value;

    // Structural checks run in order and stop at the first failure, so each value gets at most one
    // structural error; having both fields missing gets its own message.
    if (config.getFilterType() == null && config.getMetrics() == null) {
      return Collections.singleton(Validation.error(context, MessageWithArgs
          .of(I18nKeys.INVALID_CONFIG)));
    }
    if (config.getFilterType() == null) {
      return Collections.singleton(Validation.error(context, MessageWithArgs
          .of(I18nKeys.INVALID_FILTERTYPE)));
    }
    if (config.getMetrics() == null) {
      return Collections.singleton(Validation.error(context, MessageWithArgs
          .of(I18nKeys.INVALID_METRICS)));
    }
    List<Validation> errors = new ArrayList<>();
    // Unlike the structural checks, every unknown name is reported, one error each, and any error
    // replaces the single success check.
    for (String metricName : config.getMetrics()) {
      MetricInfo metricInfo = MetricSchema.getCurrentSchema()
          .getMetricInfoByName(metricName);

      if (metricInfo == null) {
        errors.add(Validation.error(context, MessageWithArgs.of(INVALID_METRIC_NAME_MESSAGE_KEY, metricName)));
      }
    }

    return errors.isEmpty()
        ? Collections.singleton(Validation.check(context))
        : errors;
  }
}
