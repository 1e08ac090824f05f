/*
 * Tests how the metric filter evaluator turns a role's metric filter setting into two evaluated
 * configs: a filter type and a comma-separated list of metric ids. before() wires the mocks. The
 * context yields the config spec, role and service, and the spec's "monitoring_metric_filter"
 * parameter yields the MetricFilterConfig each test stubs. Each name metricNameN resolves to a
 * MetricInfo with id N, and the provider returns fixed health-test and dashboard id sets. The
 * expectations show names mapped to ids. Once a health-test or dashboard set is included, a
 * blacklist is folded into that set and emitted as a whitelist.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class MetricFilterEvaluatorTest {

  @Mock
  private ConfigEvaluationContext configEvaluationContext;

  @Mock
  private ConfigSpec configSpec;

  @Mock
  private DbRole dbRole;

  @Mock
  private DbService dbService;

  @Mock
  private MetricFilterParamSpec paramSpec;

  @Mock
  private MetricFilterSetProvider metricFilterSetProvider;

  @Mock
  private MetricInfo.MetricInfoSource metricInfoSource;

  /**
   * Double-brace initialised map of ten fake metrics, metricName0 to metricName9, each with an id
   * equal to its suffix, so expected id lists can be read straight off the names.
   */
  private Map<String, Long> metricNameIds = new HashMap<String, Long>() {{
    // We simulate 10 metrics with name: metricName[number] and id: [number]
    for (long i = 0; i < 10; i++) {
      put("metricName" + i, i);
    }
  }};

  /**
   * Ids the provider reports as health-test metrics.
   */
  private ImmutableSet<Integer> healthTestMetricIds = ImmutableSet.of(1, 2, 3);

  /**
   * Dashboard ids are disjoint from the health-test ids, so each test's output shows which set was
   * used.
   */
  private ImmutableSet<Integer> dashboardMetricIds = ImmutableSet.of(4, 5, 6);

  @Before
  public void before() {
    when(dbService.getServiceVersion()).thenReturn(CdhReleases.LATEST_CDH_RELEASE);

    // Only this exact parameter name is stubbed; any other name returns the mock default of null.
    doReturn(paramSpec)
        .when(configSpec)
        .getParam("monitoring_metric_filter");

    when(configEvaluationContext.getConfigSpec()).thenReturn(configSpec);
    when(configEvaluationContext.getRole()).thenReturn(dbRole);
    when(configEvaluationContext.getService()).thenReturn(dbService);

    // Each fake metric gets a counter MetricInfo built with the map value as its id, so looking up
    // metricNameN by name returns id N.
    metricNameIds.entrySet().forEach(set -> {
      MetricInfo.Builder builder = new MetricInfo.Builder(set.getKey(), set.getValue().intValue());
      builder.setCollectionFrequency(new Duration(1L));
      builder.setNumerator("bytes");
      builder.setType(MetricInfo.MetricType.COUNTER);
      when(metricInfoSource.getMetricInfoByName(set.getKey())).thenReturn(builder.build());
    });

    // The sets are stubbed for exactly the service and role the context returns, so the evaluator
    // must query with that pair to get them.
    when(metricFilterSetProvider.getHealthTestMetricSet(dbService, dbRole))
        .thenReturn(healthTestMetricIds);
    when(metricFilterSetProvider.getDashboardMetricSet(dbService, dbRole))
        .thenReturn(dashboardMetricIds);
  }

  @Test
  public void testWhitelistFilter() throws Exception {

    MetricFilterConfig metricFilterConfig = new MetricFilterConfig();
    metricFilterConfig.setFilterType(MetricFilterType.WHITELIST);
    metricFilterConfig.setMetric(Arrays.asList("metricName1", "metricName2"));
    // extract is stubbed for any value provider, so the evaluator receives this config whatever
    // source it reads from.
    when(paramSpec.extract(any(ConfigValueProvider.class))).thenReturn(metricFilterConfig);

    List<EvaluatedConfig> result = evaluatedConfigsAndAssert();
    assertEquals("whitelist", getMetricFilterType(result).getValue());
    // metricName1 and metricName2 resolve to ids 1 and 2.
    assertEquals("1,2",  getMetricFilterIdList(result).getValue());
  }

  @Test
  public void testBlacklistFilter() throws Exception {

    MetricFilterConfig metricFilterConfig = new MetricFilterConfig();
    metricFilterConfig.setFilterType(MetricFilterType.BLACKLIST);
    metricFilterConfig.setMetric(Arrays.asList("metricName1", "metricName2"));
    when(paramSpec.extract(any(ConfigValueProvider.class))).thenReturn(metricFilterConfig);

    List<EvaluatedConfig> result = evaluatedConfigsAndAssert();
    assertEquals("blacklist", getMetricFilterType(result).getValue());
    // With no extra set included, a blacklist keeps its type, and the ids are listed the same way
    // as for a whitelist.
    assertEquals("1,2",  getMetricFilterIdList(result).getValue());
  }

  @Test
  public void testWithHealthTestMetricsAndWhiteListFilter() throws Exception {

    MetricFilterConfig metricFilterConfig = new MetricFilterConfig();
    metricFilterConfig.setFilterType(MetricFilterType.WHITELIST);
    metricFilterConfig.setMetric(Arrays.asList("metricName9"));
    metricFilterConfig.setIncludeHealthTestMetricSet(true);
    when(paramSpec.extract(any(ConfigValueProvider.class))).thenReturn(metricFilterConfig);

    List<EvaluatedConfig> result = evaluatedConfigsAndAssert();
    assertEquals("whitelist", getMetricFilterType(result).getValue());
    // The health-test ids 1, 2 and 3 are merged with the whitelisted 9.
    assertEquals("1,2,3,9",  getMetricFilterIdList(result).getValue());
  }


  @Test
  public void testWithHealthTestMetricsAndBlackListFilter() throws Exception {

    MetricFilterConfig metricFilterConfig = new MetricFilterConfig();
    metricFilterConfig.setFilterType(MetricFilterType.BLACKLIST);
    metricFilterConfig.setMetric(Arrays.asList("metricName3"));
    metricFilterConfig.setIncludeHealthTestMetricSet(true);
    when(paramSpec.extract(any(ConfigValueProvider.class))).thenReturn(metricFilterConfig);

    List<EvaluatedConfig> result = evaluatedConfigsAndAssert();
    // Blacklisting metric 3 removes it from the health-test set {1,2,3}, and the remainder is
    // emitted as the whitelist "1,2".
    assertEquals("whitelist", getMetricFilterType(result).getValue());
    assertEquals("1,2",  getMetricFilterIdList(result).getValue());
  }

  @Test
  public void testWithDashboardMetrics() throws Exception {
    MetricFilterConfig metricFilterConfig = new MetricFilterConfig();
    metricFilterConfig.setFilterType(MetricFilterType.BLACKLIST);
    metricFilterConfig.setMetric(Arrays.asList("metricName6"));
    metricFilterConfig.setIncludeDashboardMetricsSet(true);
    when(paramSpec.extract(any(ConfigValueProvider.class))).thenReturn(metricFilterConfig);

    List<EvaluatedConfig> result = evaluatedConfigsAndAssert();
    // The dashboard set is folded the same way: {4,5,6} minus the blacklisted 6 leaves the
    // whitelist "4,5".
    assertEquals("whitelist", getMetricFilterType(result).getValue());
    assertEquals("4,5",  getMetricFilterIdList(result).getValue());
  }

  private List<EvaluatedConfig> evaluatedConfigsAndAssert() throws Exception {
    // The evaluator gets the provider and a supplier lambda for the metric info source, is called
    // with null as its second argument, and must return exactly two configs.
    MetricFilterEvaluator metricFilterEvaluator = new MetricFilterEvaluator(metricFilterSetProvider, () -> metricInfoSource);
    List<EvaluatedConfig> result = metricFilterEvaluator.evaluateConfig(configEvaluationContext, null);
    assertEquals(2, result.size());
    return result;
  }

  /**
   * get() throws when no config has the name, so a missing output fails the test.
   */
  private EvaluatedConfig getMetricFilterIdList(List<EvaluatedConfig> evaluatedConfigs) {
    return evaluatedConfigs.stream().filter(config -> config.getName().equals(
        "metric_filter_id_list")).findFirst().get();
  }

  private EvaluatedConfig getMetricFilterType(List<EvaluatedConfig> evaluatedConfigs) {
    return evaluatedConfigs.stream().filter(config -> config.getName().equals(
        "metric_filter_type")).findFirst().get();
  }
}
