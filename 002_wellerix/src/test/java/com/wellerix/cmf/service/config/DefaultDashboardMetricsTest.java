/*
 * Checks that the metrics plotted on each service and role status page view match the names listed
 * for that service or role in DefaultDashboardMetrics. For each view, every plot's tsquery has its
 * placeholders replaced with fixed words, is parsed, and its root metric expressions are walked
 * down to metric atoms. The atoms' display names are then looked up in the current metric schema
 * under several name variants. Names that resolve are reduced to base metric names and compared as
 * a set with the expected names. The static setup must run first, because it resets the config
 * registry and loads the CSD bundles passed to AbstractBaseTest.setup.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.tsquery.GetFactFunctionMetric;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.MetricAtom;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmf.tsquery.ScalarMetric;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistry;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test if all metrics used on the default dashboard are valid time series
 * metrics.
 */
@RunWith(MockitoJUnitRunner.class)
public class DefaultDashboardMetricsTest extends AbstractBaseTest {

  private static final Logger LOG =
      LoggerFactory.getLogger(DefaultDashboardMetricsTest.class);

  /**
   * Read once per test instance and used by getMetricInfo for every lookup, including the
   * deprecated-name check.
   */
  private MetricSchema metricSchema = MetricSchema.getCurrentSchema();

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once before any test in the class; the views fetched later depend on the bundles
    // registered here.
    LOG.info("Classpath is: " + System.getProperty("java.class.path"));
    // clean up a previouly instantiated registry
    ConfigRegistry.destroy();

    // load default CSDs
    CsdBundle atlasCsdBundle = CsdTestUtils.getAtlasBundle();
    CsdBundle hdfsCsdBundle = CsdTestUtils.getHDFSBundle();
    CsdBundle hiveCsdBundle = CsdTestUtils.getHiveBundle();
    CsdBundle hiveOnTezCsdBundle = CsdTestUtils.getHiveOnTezBundle();
    CsdBundle hueCsdBundle = CsdTestUtils.getHueBundle();
    CsdBundle impalaCsdBundle = CsdTestUtils.getImpalaBundle();
    CsdBundle kafkaCsdBundle = CsdTestUtils.getKafkaCsdBundle();
    CsdBundle knoxCsdBundle = CsdTestUtils.getKnoxBundle();
    CsdBundle livyCsdBundle = CsdTestUtils.getLivyBundle();
    CsdBundle rangerCsdBundle = CsdTestUtils.getRangerBundle();
    CsdBundle tezCsdBundle = CsdTestUtils.getTezBundle();
    CsdBundle zeppelinCsdBundle = CsdTestUtils.getZeppelinBundle();

    ImmutableList<CsdBundle> csdBundles =
        ImmutableList.of(atlasCsdBundle, hiveCsdBundle, hiveOnTezCsdBundle,
            hdfsCsdBundle, hueCsdBundle, impalaCsdBundle,
            kafkaCsdBundle, knoxCsdBundle, livyCsdBundle, rangerCsdBundle,
            tezCsdBundle, zeppelinCsdBundle);

    AbstractBaseTest
        .setup(true, true, /* loadBasicSDs */ true, /* initializeBeans */
            false, /* loadAdditionalSDs */csdBundles);
  }

  @Test
  public void validateDefaultDashboardMetrics() {
    Assert.assertNotNull(viewFactory);

    // tests service related metric names
    Set<String> services = DefaultDashboardMetrics.SERVICE_METRIC_NAMES.keySet();
    // Only services that are keys of SERVICE_METRIC_NAMES are checked, and each status page is
    // built for LATEST_CDH_RELEASE.
    for (String service : services) {
      View view =
          viewFactory.getServiceStatusPageView(service,
              CdhReleases.LATEST_CDH_RELEASE);
      Set<String> expected = DefaultDashboardMetrics.getServiceMetricNames(service);
      Set<String> actual = getBaseMetricsName(view);
      // An empty set means no plot metric resolved in the schema, whether the names were
      // deprecated or unknown or the view had no plots; such a view is skipped instead of failing.
      if (actual.isEmpty()) {
        LOG.info("{} service is coming from 3rd party CSD, "
            + "so we can't test it.", service);
        continue;
      }
      // Set equality fails on both missing and extra base names, while plot order and repeated
      // metrics do not matter.
      Assert.assertEquals(expected, actual);
    }

    // tests role level metric names
    Set<DefaultDashboardMetrics.RoleKey> roleKeys = DefaultDashboardMetrics.ROLE_METRIC_NAMES.keySet();
    // Same check as above, per (service, role) key, using the role status page.
    for (DefaultDashboardMetrics.RoleKey roleKey : roleKeys) {
      View view =
          viewFactory.getRoleStatusPageView(roleKey.getService(),
              roleKey.getRole(), CdhReleases.LATEST_CDH_RELEASE);
      Set<String> expected =
          DefaultDashboardMetrics.getRoleMetricNames(roleKey.getService(),
              roleKey.getRole());
      Set<String> actual = getBaseMetricsName(view);
      if (actual.isEmpty()) {
        LOG.info("{} service {} role is coming from 3rd party CSD, "
                + "so we can't test it.", roleKey.getService(), roleKey.getRole());
        continue;
      }
      Assert.assertEquals(expected, actual);
    }
  }

  private Set<String> getBaseMetricsName(View view) {
    List<String> metricNames = getMetricNames(view);
    List<MetricInfo> allMetricInfo = getAllMetricInfo(metricNames);
    return getBaseMetricNames(allMetricInfo);
  }

  /**
   * One query string may parse into several queries, each with several root metrics, each holding
   * several atoms; duplicates stay in the list until getBaseMetricNames collapses them.
   */
  private List<String> getMetricNames(View view) {
    return view.getViewPlots().stream()
        .map(viewPlot -> viewPlot.getPlot().getTsquery())
        .map(this::replacePlaceholders)
        .flatMap(queryString -> TsqueryUtils.getParsedQuery(queryString).stream())
        .flatMap(tsQuery -> tsQuery.getSpec().getRootMetrics().stream())
        .flatMap(this::getMetricAtoms)
        .map(Metric::getDisplayName)
        .collect(Collectors.toList());
  }

  /**
   * The parser gets concrete words in place of the placeholders, so "$SERVICENAME" becomes
   * "servicename"; all four are replaced wherever they occur.
   */
  private String replacePlaceholders(String queryString) {
    return queryString.replace("$SERVICENAME", "servicename")
        .replace("$CLUSTERID", "clusterid")
        .replace("$ROLENAME", "rolename")
        .replace("$HOSTID", "hostid");
  }

  /**
   * Walks the expression tree depth-first with an explicit stack instead of recursion. Atoms are
   * collected, and other nodes have their children pushed. Because the stack is LIFO, atoms come
   * out in reverse child order, which does not matter once the names are put in a set.
   */
  private Stream<Metric> getMetricAtoms(RootMetricExpression metricExpression) {

    List<Metric> result = new ArrayList<>();
    Stack<Metric> stack = new Stack<>();
    stack.push(metricExpression.getMetric());
    while (!stack.empty()) {
      Metric metric = stack.pop();
      // Scalar constants and getFact calls are dropped together with everything beneath them;
      // their children are never pushed.
      if (metric instanceof ScalarMetric ||
          metric instanceof GetFactFunctionMetric) {
        continue;
      }
      if (metric instanceof MetricAtom) {
        result.add(metric);
      } else {
        processChildMetrics(stack, metric);
      }
    }
    return result.stream();
  }

  /**
   * A node with null children logs a warning and contributes no atoms, so the walk continues with
   * the rest of the stack.
   */
  private void processChildMetrics(Stack<Metric> stack, Metric metric) {
    List<Metric> childMetrics = metric.getChildMetrics();
    if (childMetrics == null) {
      LOG.warn("Child metrics not found");
    } else {
      stack.addAll(childMetrics);
    }
  }

  /**
   * Names that getMetricInfo cannot resolve come back as null and are filtered out here, so they
   * never reach the comparison.
   */
  private List<MetricInfo> getAllMetricInfo(List<String> metricNames) {
    return metricNames.stream()
        .map(this::getMetricInfo)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Tries candidate names in a fixed order, and the first hit wins. For "foo_rate" it tries
   * "foo_rate", "foo", "foo_count", "total_foo", "foo_total", then "foo_num_ops". The deprecated
   * check comes first, so a deprecated name yields null even if it also has metric info.
   */
  private MetricInfo getMetricInfo(String metricName) {

    // get deprecated metric
    if( metricSchema.getDeprecatedMetricByName(metricName) != null) {
      LOG.warn("Deprecated metric found: {}", metricName);
      return null;
    }

    // get metric info by its name
    MetricInfo info = metricSchema.getMetricInfoByName(metricName);
    if (info != null) {
      return info;
    }

    // eliminate _rate and return the metic by its name
    final String baseMetricName = metricName.replaceAll("_rate$", "");
    info = metricSchema.getMetricInfoByName(baseMetricName);
    if (info != null) {
      return info;
    }

    // add _count then try it
    info = metricSchema.getMetricInfoByName(baseMetricName + "_count");
    if (info != null) {
      return info;
    }

    // add total_ at the beginning of the metric name
    info = metricSchema.getMetricInfoByName("total_" + baseMetricName);
    if (info != null) {
      return info;
    }

    // add _total at the end of the metric name
    info = metricSchema.getMetricInfoByName(baseMetricName + "_total");
    if (info != null) {
      return info;
    }

    // add _num_ops at the end of the metric name
    info = metricSchema.getMetricInfoByName(baseMetricName + "_num_ops");
    if (info != null) {
      return info;
    }

    LOG.warn("Metric name {} not found", metricName);
    return null;
  }

  private Set<String> getBaseMetricNames(List<MetricInfo> metricInfos) {
    return metricInfos.stream()
        .map(this::getBaseMetricName)
        .collect(Collectors.toSet());
  }

  /**
   * A derived metric is counted as its base metric, so a plot of a derived metric matches an
   * expected base name.
   */
  private String getBaseMetricName(MetricInfo metricInfo) {
    if (isBaseMetric(metricInfo)) {
      return metricInfo.getName();
    }
    return metricInfo.getBaseMetric();
  }

  /**
   * A null source type counts as a base metric, as do COLLECTED and CSD; any other type is mapped
   * through getBaseMetric.
   */
  private boolean isBaseMetric(MetricInfo metricInfo) {
    return metricInfo.sourceType == null ||
        MetricInfo.SourceType.COLLECTED.equals(metricInfo.sourceType) ||
        MetricInfo.SourceType.CSD.equals(metricInfo.sourceType);
  }
}
