/*
 * The Yarn utilization report: shown as UtilizationOverviewPage shows the overview, from the
 * Yarn data source of the page (options.dataSourceUrl).
 */
define("cloudera/cmf/reports/UtilizationYarnPage", ["cloudera/cmf/reports/UtilizationOverviewPage"],
    function(UtilizationOverviewPage) {
  return UtilizationOverviewPage;
});
