/*
 * Tests parsing, validation and serialisation of the metric filter parameter spec built by
 * CommonParamSpecs.buildMetricFilterParamSpec(null). Parsing turns blank input into null and
 * rejects malformed JSON, or text after the JSON, with ParamParseException. Validation runs with a
 * shared registry and a mocked context, and always yields one result. That result is CHECK for
 * null, or for a config with a filter type and a known metric name. It is ERROR when either part
 * is missing or the name is unknown. toConfigFileString emits JSON that reads back through
 * JsonUtil2 with the same type and metrics.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.JsonUtil2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

public class MetricFilterParamSpecTest {

  /**
   * Registry passed to every validate call, built with null for its first two arguments and the
   * no-op feature manager.
   */
  private static final ServiceHandlerRegistry SERVICE_HANDLER_REGISTRY = new ServiceHandlerRegistry(
      null, null, new ServiceHandlerRegistry.NopFeatureManagerImpl());

  ValidationContext validationContext;

  @Before
  public void before() {
    // Recreated before each test, with getParamSpec stubbed so the context reports a metric filter
    // spec.
    validationContext = mock(ValidationContext.class);
    doReturn(CommonParamSpecs.buildMetricFilterParamSpec(null)).when(validationContext)
        .getParamSpec();
  }

  @Test
  public void testParseEmptyValue() throws Exception {
    // Empty, null and whitespace-only input all parse to null, so a blank value means no filter.
    MetricFilterConfig resultEmptyString = CommonParamSpecs.buildMetricFilterParamSpec(null).parse("");
    assertNull(resultEmptyString);

    MetricFilterConfig resultNull = CommonParamSpecs.buildMetricFilterParamSpec(null).parse(null);
    assertNull(resultNull);

    MetricFilterConfig resultSpace =  CommonParamSpecs.buildMetricFilterParamSpec(null).parse(" ");
    assertNull(resultSpace);
  }

  @Test(expected = ParamParseException.class)
  public void testParseInvalidJson() throws Exception {
    CommonParamSpecs.buildMetricFilterParamSpec(null).parse("{ invalid Json ");
  }

  @Test(expected = ParamParseException.class)
  public void testParseInvalidJsonWithTrailingChars() throws Exception {
    // The object itself is well formed; only the text after the closing brace makes it invalid, so
    // parsing must reject anything left over in the input.
    CommonParamSpecs.buildMetricFilterParamSpec(null).parse("{\n" +
        "  \"filterType\": \"blacklist\",\n" +
        "  \"metrics\": [\"jvm_heap_used_mb\"]\n" +
        "}some invalid token");
  }

  @Test
  public void testParseValidJson() throws Exception {
    // The JSON key is "metrics", while the setter used in the other tests is setMetric.
    MetricFilterConfig result = CommonParamSpecs.buildMetricFilterParamSpec(null).parse("{ \"filterType\": \"whitelist\"," +
        " \"metrics\": [\"metric1\", \"metric2\"] }");
    assertEquals(MetricFilterType.WHITELIST, result.getFilterType());
    assertEquals(2, result.getMetrics().size());
    assertEquals("metric1", result.getMetrics().get(0));
    assertEquals("metric2", result.getMetrics().get(1));
  }

  @Test
  public void testValidateNullConfigValue() {
    // A null value validates as CHECK, so leaving the filter unset is accepted.
    Collection<Validation> result = CommonParamSpecs.buildMetricFilterParamSpec(null)
        .validate(SERVICE_HANDLER_REGISTRY, validationContext, null);
    assertEquals(1, result.size());
    assertEquals(Validation.ValidationState.CHECK, result.stream().findFirst().get().getState());
  }

  @Test
  public void testValidateEmptyConfig() {
    // A config with neither a filter type nor metrics yields exactly one ERROR, not one per
    // missing field.
    Collection<Validation> result = CommonParamSpecs.buildMetricFilterParamSpec(null)
        .validate(SERVICE_HANDLER_REGISTRY, validationContext, new MetricFilterConfig());
    assertEquals(1, result.size());
    assertEquals(Validation.ValidationState.ERROR, result.iterator().next().getState());
  }

  @Test
  public void testValidateMissingFilterType() {
    MetricFilterConfig config = new MetricFilterConfig();
    // Metrics set to an empty list does not save a config that lacks a filter type.
    config.setMetric(new ArrayList<>());
    Collection<Validation> result = CommonParamSpecs.buildMetricFilterParamSpec(null)
        .validate(SERVICE_HANDLER_REGISTRY, validationContext, config);
    assertEquals(1, result.size());
    assertEquals(Validation.ValidationState.ERROR, result.iterator().next().getState());
  }

  @Test
  public void testValidateMissingMetrics() {
    MetricFilterConfig config = new MetricFilterConfig();
    config.setFilterType(MetricFilterType.WHITELIST);
    // Here the type is set but the metrics list is never assigned.
    Collection<Validation> result = CommonParamSpecs.buildMetricFilterParamSpec(null)
        .validate(SERVICE_HANDLER_REGISTRY, validationContext, config);
    assertEquals(1, result.size());
    assertEquals(Validation.ValidationState.ERROR, result.iterator().next().getState());
  }

  @Test
  public void testValidateInvalidMetricName() {
    MetricFilterConfig config = new MetricFilterConfig();
    config.setFilterType(MetricFilterType.WHITELIST);
    config.setMetric(Arrays.asList("invalid_metric_name"));
    // Names are checked against known metrics: this unknown one gives ERROR, while
    // jvm_heap_used_mb in the next test passes as CHECK.
    Collection<Validation> result = CommonParamSpecs.buildMetricFilterParamSpec(null)
        .validate(SERVICE_HANDLER_REGISTRY, validationContext, config);
    assertEquals(1, result.size());
    assertEquals(Validation.ValidationState.ERROR, result.stream().findFirst().get().getState());
  }

  @Test
  public void testValidateCheck() {
    MetricFilterConfig config = new MetricFilterConfig();
    config.setFilterType(MetricFilterType.WHITELIST);
    config.setMetric(Arrays.asList("jvm_heap_used_mb"));
    Collection<Validation> result = CommonParamSpecs.buildMetricFilterParamSpec(null)
        .validate(SERVICE_HANDLER_REGISTRY, validationContext, config);
    assertEquals(1, result.size());
    assertEquals(Validation.ValidationState.CHECK, result.stream().findFirst().get().getState());
  }

  @Test
  public void testToConfigFileString() {
    MetricFilterConfig config = new MetricFilterConfig();
    config.setFilterType(MetricFilterType.WHITELIST);
    config.setMetric(Arrays.asList("jvm_heap_used_mb"));
    // Round trip: serialise, parse back with JsonUtil2, then compare the type, the list size and
    // the first metric.
    String result = CommonParamSpecs.buildMetricFilterParamSpec(null)
        .toConfigFileString(config);
    MetricFilterConfig parsedResult = JsonUtil2.valueFromString(MetricFilterConfig.class, result);
    assertEquals(config.getFilterType(), parsedResult.getFilterType());
    assertEquals(config.getMetrics().size(), parsedResult.getMetrics().size());
    assertEquals(config.getMetrics().get(0), parsedResult.getMetrics().get(0));
  }

}
