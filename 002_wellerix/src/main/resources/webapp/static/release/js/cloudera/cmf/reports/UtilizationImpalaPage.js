/*
 * The Impala utilization report: shown as UtilizationOverviewPage shows the overview, from the
 * Impala data source of the page (options.dataSourceUrl).
 */
define("cloudera/cmf/reports/UtilizationImpalaPage", ["cloudera/cmf/reports/UtilizationOverviewPage"],
    function(UtilizationOverviewPage) {
  return UtilizationOverviewPage;
});
